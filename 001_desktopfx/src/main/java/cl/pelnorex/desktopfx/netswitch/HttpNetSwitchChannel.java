package cl.pelnorex.desktopfx.netswitch;

import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.DesktopTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

/**
 * A NetSwitch channel that sends messages as HTTP POST requests.
 *
 * @see NetSwitchChannel
 */
final class HttpNetSwitchChannel extends NetSwitchChannel {

    /**
     * Every request opens a new connection to this URL.
     */
    private final URL url;
    private final Desktop desktop;

    /**
     * Create a new channel with the specified parameters.
     *
     * @param manager the owning NetSwitchManager instance
     * @param name the channel name
     * @param netSwitchURI the remote host URI
     * @param layoutURI the layout URI
     * @param clientName the client name
     * @param clientPass the client password
     * @throws Exception on any error
     * @see Desktop
     * @see URI
     */
    HttpNetSwitchChannel(final NetSwitchManager manager, final String name,
            final URI netSwitchURI, final URI layoutURI,
            final String clientName, final String clientPass) throws Exception {
        super(manager, name, netSwitchURI, layoutURI, clientName, clientPass);
        url = netSwitchURI.toURL();
        desktop = manager.getCore();
    }

    /**
     * Return the Desktop instance of this channel.
     *
     * @return a basic Desktop instance
     */
    final Desktop resetCounters() {
        return desktop;
    }

    /**
     * Obtain the real URL instance for this channel.
     *
     * @return a basic URL instance
     */
    final URL getUrl() {
        return url;
    }

    /**
     * Create a HTTP-type remote client for request forwarding.
     *
     * @param sessionID a predefined id
     * @param typ the client type
     * @param taskToSpawn the predefined DesktopTask instance to spawn
     * @return a new HTTP-type remote client
     */
    @Override
    final NetSwitchClient newClient(final String sessionID, final String typ, final DesktopTask taskToSpawn) {
        return new HttpNetSwitchClient(this, sessionID, typ, taskToSpawn);
    }

    /**
     * Write a pre-built NetSwitch request over HTTP by performing some
     * actions: <br/>
     * <ul>
     * <li>Configure the connection with some properties</li>
     * <li>Initialize custom HTTP security headers</li>
     * <li>Write the buffer through a GZIP stream</li>
     * <li>Dispose of the streams after transmission</li>
     * </ul>
     *
     * @param buffer the ByteBuffer-encoded NetSwitchMessage
     * @throws Exception on any error
     */
    @Override
    final void writeBuffer(final ByteBuffer buffer) throws Exception {
        final URLConnection urlconn = url.openConnection();
        final HttpURLConnection connection = (HttpURLConnection) urlconn;
        connection.setAllowUserInteraction(false);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        // The body is written through GZIP, so this header must stay in step with the stream
        // below.
        urlconn.setRequestProperty("Content-Encoding", "gzip");
        urlconn.setRequestProperty("Content-Type", "application/octet-stream");
        urlconn.setRequestProperty("Accept-Encoding", "gzip");
        urlconn.setRequestProperty("Accept", "application/octet-stream, *;q=.2, */*;q=.2");
        // Added after the fixed headers, so it can override any of them.
        desktop.initHttpSecurityHeaders(connection);
        final byte[] array = buffer.array();
        final int offset = buffer.arrayOffset();
        final int length = buffer.remaining();
        try {
            try (OutputStream out = connection.getOutputStream()) {
                // Closing the GZIP stream first writes its trailer, before the outer stream
                // closes.
                try (OutputStream gz1 = new GZIPOutputStream(out)) {
                    gz1.write(array, offset, length);
                }
            }
            // Asking for the status is what completes the exchange. A code of 400 or above counts
            // as failure.
            final int code = connection.getResponseCode();
            if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
        } catch (final Throwable t) {
            // Every failure, including the status check above, is rethrown as an IOException
            // naming the URL.
            throw new IOException("Error sending request to " + url, t);
        }
    }

}
