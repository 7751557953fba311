/*
 * Client-side NetServer channel that dials the server named in its URI, over a socket from the
 * manager when SSL is requested. prepareConnection opens the socket, starts a NetServerReader on
 * its input, and then sends the hello through the base class. writeBytes sends outgoing frames,
 * and onError tears the connection down and fails a pending hello.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.core.DesktopTask;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;

/**
 * NetServer channel connected on a socket.
 */

final class SocketNetServerChannel extends NetServerChannel {

  /**
   * SSL connection indicator.
   */
  private final boolean secure;

  private final String host;
  private final int port;

  private volatile Socket socket;
  private volatile BufferedOutputStream output;
  private volatile NetServerReader reader;

  SocketNetServerChannel(NetServerManager manager, String name, URI serverURI, URI layoutURI,
      boolean encryptAll, boolean autoLogin, boolean ssl) throws Exception {
    super(manager, name, serverURI, layoutURI, encryptAll, autoLogin, ssl);
    this.secure = ssl;
    this.host = serverURI.getHost();
    this.port = serverURI.getPort();
  }

  /**
   * Create client bound to this channel.
   */
  @Override
  final NetServerClient newClient(final int number, final String desc, final DesktopTask task) {
    return new WaitingNetServerClient(this, number, desc, task);
  }

  /**
   * Connect this NetServer channel.
   */
  @Override
  final void prepareConnection(final NetServerClient c, final long timeout) throws Exception {
    socket = secure ? getManager().openSocket(host, port) : new Socket(host, port);

    output = new BufferedOutputStream(socket.getOutputStream(), 8192);

    reader = new NetServerReader(this, socket.getInputStream());
    // The reader runs before sendHello so that the hello reply can be decoded.
    reader.start();

    sendHello(c, timeout);
  }

  /**
   * Writes given data bytes to socket channel.
   */
  @Override
  final void writeBytes(final byte[] data) throws Exception {
    // A local copy of the volatile stream means a concurrent onError cannot null it mid-call; the
    // lock keeps frames from interleaving.
    final BufferedOutputStream out = output;
    if (out == null) throw new IOException("NetServer channel is not connected");

    synchronized (out) {
      out.write(data, 0, data.length);
      out.flush();
    }
  }

  // ######################################
  // ### INTERNAL OPERATIONS
  // ######################################

  @Override
  final void onError(final Throwable e) {
    // Fields are cleared before closing, so writeBytes reports not connected and a repeated call
    // does nothing; closing the socket ends the reader's read.
    final NetServerReader r = reader;
    if (r != null) {
      reader = null;
      r.interrupt();
    }

    final Socket s = socket;
    if (s != null) {
      output = null;
      socket = null;
      try {
        s.close();
      } catch (Throwable t) {
        Log.severe(t, "Error closing NetServer socket");
      }
    }

    // Wakes a caller waiting on the hello with this error.
    failHello(e);
  }
}
