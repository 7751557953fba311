/*
 * Performs one request-response exchange per transmit call over a new HTTP connection to the
 * channel's URL. The channel first marks the outgoing message for encryption. The message is then
 * serialized and gzip-compressed into the request body, and traced and counted in the write
 * statistics. readResponse checks the status, reads the body, decompressing it when the server
 * declares gzip, then traces and counts it. The bytes are then unserialized into the reply
 * message. Send and read failures are wrapped in IOExceptions that name the URL.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.core.DesktopTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

final class HttpNetServerClient extends NetServerClient {

  /**
   * Kept with its concrete type so that getUrl and getDesktop are reachable.
   */
  private final HttpNetServerChannel channel2;

  HttpNetServerClient(HttpNetServerChannel channel, int number, String ip, DesktopTask task) {
    super(channel, number, ip, task);
    this.channel2 = channel;
  }

  @Override
  final NetServerMessage transmit(final NetServerMessage out, final boolean flush, final long responseTimeoutDate) throws Exception {
    final URL localUrl = this.channel2.getUrl();
    HttpURLConnection connection;
    @SuppressWarnings("resource")
    URLConnection urlc = localUrl.openConnection();
    connection = (HttpURLConnection) urlc;
    connection.setAllowUserInteraction(false);
    connection.setUseCaches(false);
    connection.setDoOutput(true);
    urlc.setRequestProperty("Content-Encoding", "gzip");
    urlc.setRequestProperty("Content-Type", "application/octet-stream");
    urlc.setRequestProperty("Accept-Encoding", "gzip");
    urlc.setRequestProperty("Accept", "application/octet-stream, *;q=.2, */*;q=.2");
    this.channel2.getDesktop().initHttpSecurityHeaders(connection);

    // Zero or negative keeps the connection's default timeouts. The value is used as milliseconds
    // for both connect and read, so 30000 gives 30 s for each; a value above Integer.MAX_VALUE is
    // truncated by the cast.
    if (responseTimeoutDate > 0) {
      int connectTimeout = (int)responseTimeoutDate;
      connection.setConnectTimeout(connectTimeout);
      connection.setReadTimeout(connectTimeout);
    }

    // Called before serialize so that whatever the channel sets on the message is part of the
    // bytes sent.
    this.channel2.markEncryption(out, flush);
    byte[] outBytes = out.serialize(true);
    int outSize = outBytes.length;
    try {
      try (OutputStream httpOut = connection.getOutputStream()) {
        try (OutputStream gzipOut = new GZIPOutputStream(httpOut)) {
          gzipOut.write(outBytes, 0, outSize);
        }
      }
    } catch (Throwable t) {
      throw new IOException("Error sending request to " + localUrl, t);
    }
    // Reached only after the whole body was written; a send failure skips tracing and statistics.
    this.channel2.traceOutgoing(out.getType(), outBytes, outSize, false);
    this.channel2.recordWriteStats(outSize);

    byte[] resBytes;
    try {
      // The response is read on this call, not while writing the body.
      resBytes = readResponse(connection);
    } catch (Throwable t) {
      throw new IOException("Error reading response from " + localUrl, t);
    }
    return NetServerMessage.unserialize(resBytes, 0, resBytes.length, true);
  }

  private byte[] readResponse(HttpURLConnection connection) throws IOException {
    int code = connection.getResponseCode();
    if (code == HttpURLConnection.HTTP_OK) {
      // getContentLength returns -1 when the length is unknown, so 1024 is used instead. For a
      // length of 300, the output buffer starts at 300 and the read buffer is 300 bytes; for
      // 50000, the read buffer is capped at 1024.
      int initialBufferSize = connection.getContentLength();
      if (initialBufferSize <= 0) {
        initialBufferSize = 1024;
      }
      byte[] resBytes;
      try (ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream(initialBufferSize)) {
        try (InputStream httpIn = connection.getInputStream()) {
          final byte[] buffer = new byte[Math.min(initialBufferSize, 1024)];
          // A missing Content-Encoding header gives null and takes the raw branch.
          if ("gzip".equals(connection.getContentEncoding())) { // compressed
            try (InputStream gzipIn = new GZIPInputStream(httpIn)) { // decompress
              for (int s; (s = gzipIn.read(buffer)) >= 0;) {
                byteArrayOut.write(buffer, 0, s);
              }
            }
          } else { // regular
            for (int s; (s = httpIn.read(buffer)) >= 0;) {
              byteArrayOut.write(buffer, 0, s);
            }
          }
        }
        resBytes = byteArrayOut.toByteArray();
      }
      int resSize = resBytes.length;
      // The first byte is passed as the message type and the rest as the payload from offset 1.
      // Tracing and statistics run before the length check, so a 5-byte reply is still traced and
      // counted before it is rejected.
      this.channel2.traceIncoming(resBytes[0], resBytes, 1, resSize - 1, false);
      this.channel2.recordReadStats(resSize);
      if (resSize < 11) {
        throw new IOException("Reply bytes are too short: " + resSize);
      }
      return resBytes;
    }
    // Any status other than 200 is an error. For example, 404 with an empty reason phrase becomes
    // "404 Non-OK HTTP Status Code".
    String message = connection.getResponseMessage();
    if ((message == null) || message.isEmpty()) {
      message = "Non-OK HTTP Status Code";
    }
    throw new IOException(code + " " + message);
  }

}
