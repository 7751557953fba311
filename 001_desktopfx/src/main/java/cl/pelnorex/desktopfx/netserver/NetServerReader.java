/*
 * Daemon thread that reads the socket stream in chunks of up to 8192 bytes and feeds each one to a
 * MessageDecoder built for the same channel. Any failure, including end of stream or a decoding
 * error, ends the thread and goes to channel.handleError.
 */
package cl.pelnorex.desktopfx.netserver;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.nio.ByteBuffer;

final class NetServerReader extends Thread {

  private final NetServerChannel channel;
  private final InputStream input;
  private final MessageDecoder decoder;

  NetServerReader(NetServerChannel channel, InputStream input) {
    this.channel = channel;
    setName("NetServer Reader");
    setDaemon(true);
    this.input = new BufferedInputStream(input, 8192);
    this.decoder = new MessageDecoder(channel);
  }

  @Override
  public final void run() {
    final byte[] bytes = new byte[8192];
    try {
      while (!isInterrupted()) {
        final int read;
        read = input.read(bytes, 0, bytes.length);
        // read returns -1 only at end of stream; turning it into an EOFException reports the
        // closed connection through the error path.
        if (read <= 0) throw new EOFException("End of input stream has been reached");
        // The same array is reused for every read, which works because feed copies the bytes into
        // its own buffer before returning.
        decoder.feed(ByteBuffer.wrap(bytes, 0, read));
      }
    } catch (Throwable e) {
      // Passes the channel's connected state at the time of failure as the disconnect flag.
      channel.handleError(e, channel.isConnected());
    }
  }
}
