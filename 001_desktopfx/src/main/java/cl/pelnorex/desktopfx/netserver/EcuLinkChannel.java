/*
 * Runs a NetServer channel to which the EcuLink device connects in, rather than one that dials
 * out. open decodes the station master key and starts an EcuLinkListener. Each accepted socket
 * reaches attachSocket, which drops any previous connection through onError, starts a
 * NetServerReader, and blocks in handshake until the decoder calls dispatchHelloReply or onError
 * calls failBoot. Those three methods share lock, sequence and result, and a nonzero sequence
 * means a boot reply is awaited. After the handshake the channel is marked connected and, when
 * auto-login is on, a throwaway client logs in.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.util.Convert;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;

final class EcuLinkChannel extends NetServerChannel {

  /**
   * Guards sequence and result, and is the monitor that handshake waits on and that the reply and
   * error paths notify.
   */
  private final Object lock = new Object();

  /**
   * Bytes decoded from the 16-character station master key; installed in the encryptor at the
   * start of every handshake.
   */
  private volatile byte[] key;
  private volatile EcuLinkListener listener;

  private volatile Socket socket;
  private volatile BufferedOutputStream output;
  private volatile NetServerReader reader;
  /**
   * Nonzero only while handshake is waiting; dispatchHelloReply and failBoot ignore calls while it
   * is 0, so a reply that arrives outside a handshake never fills result.
   */
  private int sequence;
  /**
   * Holds either the reply message or the Throwable that ended the wait; null means the handshake
   * is still waiting.
   */
  private Object result;

  EcuLinkChannel(NetServerManager manager, String name, URI serverURI,
      URI layoutURI, boolean encryptAll, boolean autoLogin)
          throws Exception {
    super(manager, name, serverURI, layoutURI, encryptAll, autoLogin, false);
  }

  /**
   * Create client bound to this channel.
   */
  @Override
  final NetServerClient newClient(final int number, final String desc,
      final DesktopTask task) {
    return new WaitingNetServerClient(this, number, desc, task);
  }

  @Override
  protected final void logChannelProperties() {
    // properties are logged by open()
  }

  /**
   * Open this NetServer channel.
   */
  @Override
  final void open() throws Exception {
    resetStats();

    final String keyString = getStationMasterKey();
    // A null key, or one not exactly 16 characters long, stops open before the listener is
    // started.
    if (keyString == null || keyString.length() != 16)
      throw new IllegalArgumentException("Invalid station master key");

    this.key = Convert.hexToBytes(keyString);

    listener = new EcuLinkListener(this);
    listener.start();

    Log.info("NetServerChannel=[%s] serverURI=[%s] layoutURI=[%s] encryptAll=[%s] autoLogin=[%s]", //
        getName(), getNetServerURI(), getLayoutURI(), getEncryptAll(), getAutoLogin());
  }

  /**
   * Check that an EcuLink device is connected.
   */
  @Override
  final void connect(final NetServerClient c, final long timeout)
      throws Exception {
    // Nothing is dialled here; the call only fails when no device socket is attached, so clients
    // depend on the device having connected in first.
    checkOpen();
    if (!isConnected())
      throw new IOException("EcuLink channel is not connected");
  }

  /**
   * EcuLink new client connection.
   */
  final void attachSocket(final Socket socket) throws Exception {
    // Tears down any previous reader and socket, and fails a pending handshake, before the new
    // socket replaces them.
    onError(new NetServerException("New EcuLink socket connection"));

    this.socket = socket;

    output = new BufferedOutputStream(socket.getOutputStream(), 8192);

    reader = new NetServerReader(this, socket.getInputStream());
    // The reader is started before the BOOT request is sent so that the reply can be decoded and
    // passed to dispatchHelloReply.
    reader.start();

    handshake();

    // Reached only if handshake returned without throwing.
    setConnected(true);

    if (getAutoLogin()) {
      final String name = getName() + " Auto-Login";
      Throwable error = null;
      // The dummy client exists only for this login; try-with-resources closes it whether login
      // succeeds or fails.
      try (final NetServerClient dummy = createClient(name, null)) {
        try {
          login(dummy, 2000);
        } catch (Throwable t) {
          error = t;
          throw t;
        }
      } catch (Throwable t) {
        // The outer catch rethrows the login failure when there was one, otherwise the failure
        // raised while closing the client; rethrow lets checked throwables pass through unwrapped.
        if (error == null) error = t;
        else if (error != t) error.addSuppressed(t);
        throw rethrow(error);
      }
    }
  }

  private final void handshake() throws Exception {
    synchronized (lock) {
      try {
        // Fixed 2000 ms limit for the BOOT reply.
        final long timeout = 2000;

        // Setting a nonzero sequence before sending opens the window in which dispatchHelloReply
        // and failBoot accept a result.
        sequence = 32;

        getEncryptor().setKey(key);

        final NetServerMessage request = new NetServerMessage();

        request.setType('B');
        request.setOpCode(32);
        request.setLabel(72, "*");
        request.setLabel(67, "K*");
        request.setLabel(83, "PDTSER");

        request.setSequence(sequence);
        request.setSessionID(33);
        request.setTranCode('*');

        final String version = getManager().getVersion();

        request.setProtCode(version.charAt(0));
        request.setData(version.substring(1));

        send('B', request, true, true);

        final long until = timeout > 0 ? System.currentTimeMillis() + timeout : 0;

        // The reader cannot store a result before this line, because it must take lock, which this
        // thread keeps until wait releases it.
        result = null;

        do {
          // wait releases lock so the reader can deliver. The loop repeats on wakeups until result
          // is set, and the deadline is tested before result, so a reply seen after 2000 ms still
          // ends in SocketTimeoutException.
          lock.wait(timeout);
          if (0 < until && until < System.currentTimeMillis()) {
            throw new SocketTimeoutException("Timeout while waiting for BOOT reply");
          }
        } while (result == null);

        if (result instanceof Throwable) {
          Throwable e = (Throwable) result;
          throw new NetServerException("Error while waiting for BOOT reply", e);
        }

      } finally {
        // Resetting sequence to 0 makes later replies and errors be ignored once the handshake has
        // ended, either way.
        result = null;
        sequence = 0;
      }
    }
  }

  @Override
  final void dispatchHelloReply(final NetServerMessage msg) {
    synchronized (lock) {
      if (sequence != 0) {
        sequence = 0;
        result = msg;
        lock.notify();
      }
    }
  }

  private void failBoot(Throwable e) {
    synchronized (lock) {
      // Same pattern as dispatchHelloReply but stores the error, so a waiting handshake wakes and
      // throws NetServerException.
      if (sequence != 0) {
        sequence = 0;
        result = e;
        lock.notify();
      }
    }
  }

  /**
   * Writes given data bytes to socket channel.
   */
  @Override
  final void writeBytes(final byte[] data) throws Exception {
    // Reads the volatile field once, so a concurrent onError that nulls it cannot disturb a write
    // in progress; synchronizing on the stream keeps whole frames from interleaving.
    final BufferedOutputStream out = output;
    if (out == null) throw new IOException("NetServer channel is not connected");

    synchronized (out) {
      out.write(data, 0, data.length);
      out.flush();
    }
  }

  @Override
  public final void release() {
    // Clearing listener before closing means a second release does not close it again.
    final EcuLinkListener l = listener;
    if (l != null) {
      listener = null;
      try {
        l.closeListener();
      } catch (Throwable t) {
        Log.severe(t, "Error closing NetServer listener");
      }
    }
    super.release();
  }

  // ######################################
  // ### INTERNAL OPERATIONS
  // ######################################

  @Override
  final void onError(final Throwable e) {
    // Fields are nulled before closing, so writeBytes reports not connected; closing the socket
    // also ends the reader's blocking read.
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

    failBoot(e);
    setConnected(false);
  }

  /* rethrows any throwable without declaring it */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
