/*
 * Sends serialized bytes to the server as a gzip-compressed HTTP request, and creates HTTP clients
 * that share this channel's URL and desktop for their own exchanges. The URL is derived once from
 * the server URI and the desktop is taken from the manager. Each writeBytes call opens a fresh
 * connection with the same headers the client uses, streams the body, reads only the status code,
 * and disconnects in every case.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.DesktopTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPOutputStream;

final class HttpNetServerChannel extends NetServerChannel {

  private final Desktop desktop;
  private final URL url;

  HttpNetServerChannel(NetServerManager netServerManager, String mode, URI serverURI, URI layoutURI, boolean useDes, boolean useSsl) throws Exception {
    super(netServerManager, mode, serverURI, layoutURI, useDes, false, useSsl);
    this.url = serverURI.toURL();
    this.desktop = netServerManager.getCore();
  }

  final Desktop getDesktop() {
    return this.desktop;
  }

  final URL getUrl() {
    return this.url;
  }

  @Override
  final NetServerClient newClient(int number, String ip, DesktopTask task) {
    return new HttpNetServerClient(this, number, ip, task);
  }

  @Override
  final void writeBytes(final byte[] bytes) throws Exception {
    final URL localUrl = this.url;
    @SuppressWarnings("resource")
    URLConnection urlc = localUrl.openConnection();
    HttpURLConnection connection = (HttpURLConnection) urlc;
    connection.setAllowUserInteraction(false);
    connection.setUseCaches(false);
    connection.setDoOutput(true);
    urlc.setRequestProperty("Content-Encoding", "gzip");
    urlc.setRequestProperty("Content-Type", "application/octet-stream");
    urlc.setRequestProperty("Accept-Encoding", "gzip");
    urlc.setRequestProperty("Accept", "application/octet-stream, *;q=.2, */*;q=.2");
    this.desktop.initHttpSecurityHeaders(connection);
    try {
      try (OutputStream httpOut = connection.getOutputStream()) {
        // The gzip stream is closed first, which writes the gzip trailer before the HTTP output
        // stream is closed.
        try (OutputStream gzipOut = new GZIPOutputStream(httpOut)) {
          gzipOut.write(bytes, 0, bytes.length);
        }
      }
      // Reading the status code makes the connection complete the exchange; the status and any
      // body are discarded, so a non-200 reply does not raise an error here.
      connection.getResponseCode();
    } catch (Throwable t) {
      // Any failure, including one from getResponseCode, is rethrown as an IOException naming the
      // URL.
      throw new IOException("Error sending request to " + localUrl, t);
    } finally {
      connection.disconnect();
    }
  }

}
