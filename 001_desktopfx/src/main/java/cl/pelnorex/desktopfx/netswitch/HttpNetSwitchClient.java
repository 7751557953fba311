/*
 * Sends each NetSwitch request as its own gzip-compressed HTTP POST to the channel's URL and
 * decodes the reply from that same connection's response body, so no reader thread is involved.
 * request configures the connection, writes the body and then calls readResponse, which checks the
 * status, decompresses if needed and collects the body. Both directions go to the channel's
 * traceMessage and byte counters. Writes count the uncompressed request size and reads count the
 * decoded reply size.
 */
package cl.pelnorex.desktopfx.netswitch;

import cl.pelnorex.desktopfx.core.DesktopTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * A NetSwitch client that sends each request as an HTTP POST and reads the
 * reply from the HTTP response.
 *
 * @see NetSwitchClient
 */
final class HttpNetSwitchClient extends NetSwitchClient {
    
    /**
     * The field is kept as the HTTP subtype so the client can reach getUrl and the Desktop
     * returned by resetCounters.
     */
    private final HttpNetSwitchChannel channel;

    HttpNetSwitchClient(final HttpNetSwitchChannel channel, final String sessionID,
            final String type, final DesktopTask taskToSpawn) {
        super(channel, sessionID, type, taskToSpawn);
        this.channel = channel;
    }

    /**
     * A synchronous POST request. A response PDU is obtained through this
     * method.
     *
     * @param request the request message
     * @param timeout optional timeout for blocking operations
     * @return the response message
     * @throws Exception on any IO error
     */
    @Override
    final NetSwitchMessage request(final NetSwitchMessage request, final long timeout) throws Exception {
        final URL url = channel.getUrl();
        // A new connection is opened for every call, so a request shares no connection state with
        // earlier ones.
        final URLConnection urlconn = url.openConnection();
        final HttpURLConnection connection = (HttpURLConnection) urlconn;
        connection.setAllowUserInteraction(false);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        urlconn.setRequestProperty("Content-Encoding", "gzip");
        urlconn.setRequestProperty("Content-Type", "application/octet-stream");
        urlconn.setRequestProperty("Accept-Encoding", "gzip");
        urlconn.setRequestProperty("Accept", "application/octet-stream, *;q=.2, */*;q=.2");
        // resetCounters returns the channel's Desktop, whose initHttpSecurityHeaders adds headers
        // to this connection before any body is written.
        channel.resetCounters().initHttpSecurityHeaders(connection);
        // A timeout of 0 or less keeps the connection's default timeouts; otherwise the same value
        // in milliseconds bounds both connecting and each read.
        if (timeout > 0) {
            connection.setConnectTimeout((int)timeout);
            connection.setReadTimeout((int) timeout);
        }
        final ByteBuffer buffer = request.toBuffer();
        final byte[] array = buffer.array();
        final int offset = buffer.arrayOffset();
        final int length = buffer.remaining();
        try {
            // Closing the GZIP stream first writes its trailer, and the outer close then ends the
            // request body.
            try (OutputStream out = connection.getOutputStream()) {
                try (OutputStream gz1 = new GZIPOutputStream(out)) {
                    gz1.write(array, offset, length);
                }
            }
        } catch (final Throwable t) {
            throw new IOException("Error sending request to " + url, t);
        }
        // Tracing and the write count happen only after the body was sent without error; length is
        // the uncompressed size.
        channel.traceMessage(buffer, false);
        channel.recordWrite(length);
        final ByteBuffer response;
        try {
            response = readResponse(connection);
        } catch (final Throwable t) {
            throw new IOException("Error reading response from " + url, t);
        }
        final NetSwitchMessage reply = new NetSwitchMessage();
        reply.fromBuffer(response);
        return reply;
    }

    private ByteBuffer readResponse(final HttpURLConnection connection) throws IOException {
        // getResponseCode blocks for the status line, and any status other than 200, including
        // other 2xx codes, is treated as an error.
        final int iRespCode = connection.getResponseCode();
        if (iRespCode != HttpURLConnection.HTTP_OK) {
            String errmsg = connection.getResponseMessage();
            if (errmsg == null || errmsg.isEmpty())
                errmsg = "Non-OK HTTP Status Code";
            throw new IOException(iRespCode + " " + errmsg);
        }
        // The content length is -1 when unknown, and 1024 is then used as the starting capacity;
        // with gzip the header gives the compressed size, so it is only an initial size.
        final int nDefaultLength = 1024;
        int length = connection.getContentLength();
        if (length <= 0)
            length = nDefaultLength;
        final GrowableByteBuffer response = new GrowableByteBuffer(length);
        try (InputStream iss = connection.getInputStream()) {
            // The copy chunk is at most 1024 bytes, or smaller when the declared length is
            // smaller.
            final byte[] array = new byte[Math.min(length, nDefaultLength)];
            int read;
            // Only an exact "gzip" Content-Encoding is decompressed; any other or absent value is
            // copied as received.
            if (!"gzip".equals(connection.getContentEncoding())) {
                while ((read = iss.read(array)) >= 0)
                    response.writeBytes(array, read);
            } else {
                try (InputStream iss1 = new GZIPInputStream(iss)) {
                    while ((read = iss1.read(array)) >= 0)
                        response.writeBytes(array, read);
                }
            }
        }
        // size is taken before the conversion and counts decoded bytes, not the bytes on the wire.
        final int size = response.readableBytes();
        final ByteBuffer buffer = response.toByteBuffer();
        channel.traceMessage(buffer, true);
        channel.recordRead(size);
        return buffer;
    }

}
