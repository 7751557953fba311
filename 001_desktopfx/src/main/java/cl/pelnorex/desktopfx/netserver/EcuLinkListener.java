/*
 * Background daemon thread that binds a server socket to the host and port of the channel's server
 * URI and accepts EcuLink connections until the channel closes. Each accepted socket is checked
 * against an optional address list. If allowed, it is handed to EcuLinkChannel.attachSocket on the
 * JavaFX application thread; otherwise it is closed. closeListener, called from the channel's
 * release, closes the server socket so the blocking accept ends.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.app.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

final class EcuLinkListener extends Thread {

  /**
   * Resolved once in the constructor from the channel's EcuLink list, split on single spaces; an
   * empty list accepts any remote address. A name that cannot be resolved makes the constructor
   * throw, so open fails.
   */
  private final List<InetAddress> addresses;
  private final EcuLinkChannel channel;
  private volatile ServerSocket serverSocket;

  EcuLinkListener(final EcuLinkChannel channel) throws Exception {
    this.channel = channel;
    setName("NetServer Listener");
    setDaemon(true);
    this.addresses = new ArrayList<>();
    final String ecuLinkList = channel.getEcuLinkList();
    if (ecuLinkList != null && !ecuLinkList.isEmpty()) {
      final String[] array = ecuLinkList.split(" ");
      for (String part : array) addresses.add(InetAddress.getByName(part));
    }
  }

  @Override
  public final void run() {
    try {
      try (final ServerSocket s = new ServerSocket()) {
        // Published before bind, so a bind failure is reported as a disconnect.
        this.serverSocket = s;

        final URI serverURI = channel.getNetServerURI();
        final String host = serverURI.getHost();
        final int port = serverURI.getPort();
        s.bind(new InetSocketAddress(host, port));

        while (!channel.isClosed()) {
          final Socket socket = s.accept();

          if (channel.isClosed()) { // channel closed while waiting
            socket.close();
            continue;
          }

          boolean found = true;
          // Only the remote IP address is compared, not the port.
          if (!addresses.isEmpty()) {
            found = false;
            InetSocketAddress endpoint = (InetSocketAddress) socket.getRemoteSocketAddress();
            final InetAddress e = endpoint.getAddress();
            for (InetAddress a : addresses) {
              if (a.equals(e)) {
                found = true;
                break;
              }
            }
          }

          if (found) {
            final Runnable action = () -> {
              try {
                channel.attachSocket(socket);
              } catch (Throwable t) {
                final String msg = DesCipher.chainMessages(t);
                Log.error("EcuLink connection error: %s", msg);
                channel.onError(t);
              }
            };
            // attachSocket, including its handshake wait, runs on the JavaFX thread rather than on
            // this accept loop, which goes straight back to accept.
            Platform.runLater(action);
          } else {
            Log.warn("Invalid EcuLink endpoint: %s", socket);
            socket.close();
          }
        }
      }
    } catch (final Throwable e) {
      // closeListener nulls serverSocket before closing it, so an accept failure caused by that
      // close is reported with disconnect false. Any other failure after the server socket was
      // created reports true.
      final boolean disconnect = serverSocket != null;
      channel.handleError(e, disconnect);
    } finally {
      serverSocket = null;
    }
  }

  final void closeListener() throws IOException {
    final ServerSocket s = serverSocket;
    if (s == null) return;
    serverSocket = null;
    s.close();
  }
}
