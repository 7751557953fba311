/*
 * Client that sends one request at a time and blocks until the reply carrying the same sequence
 * number arrives. transmit records the sequence under lock and waits; onMessage, given incoming
 * replies, and onError fill result and notify. A sequence of 0 means nothing is pending.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.core.DesktopTask;

import java.net.SocketTimeoutException;

final class WaitingNetServerClient extends NetServerClient {

  /* --------------------------------------------------------------------
   * SEND REQUEST (Synchronized)
   * -------------------------------------------------------------------- */

  private final Object lock = new Object();
  private int sequence;
  private Object result;

  WaitingNetServerClient(NetServerChannel channel, int number, String desc,
      DesktopTask task) {
    super(channel, number, desc, task);
  }

  /**
   * Transmit message and wait for the reply.
   */
  @Override
  final NetServerMessage transmit(final NetServerMessage request,
      final boolean echo, final long timeout) throws Exception {
    synchronized (lock) {
      // wait releases lock, so a second caller can enter while a reply is awaited; the nonzero
      // sequence makes that caller fail instead of overwriting the pending state.
      if (sequence != 0)
        throw new IllegalStateException("Another sendRequest is executing");

      try {
        sequence = request.getSequence();

        final boolean encrypted = getChannel().markEncryption(request, echo);

        getChannel().send(request.getType(), request, true, encrypted);

        // With timeout 0, until is 0, so there is no deadline and Object.wait(0) waits until
        // notified.
        final long until = timeout > 0 ? System.currentTimeMillis() + timeout : 0;

        result = null;

        do {
          lock.wait(timeout);
          if (0 < until && until < System.currentTimeMillis()) {
            throw new SocketTimeoutException("Timeout while waiting for reply");
          }
        } while (result == null);

        if (result instanceof Throwable) {
          Throwable e = (Throwable) result;
          throw new NetServerException("Error while waiting for reply", e);
        }

        return (NetServerMessage) result;

      } finally {
        result = null;
        sequence = 0;
      }
    }
  }

  @Override
  final void onMessage(final NetServerMessage msg) {
    synchronized (lock) {
      // Only a reply with the awaited sequence number fills result; other messages are ignored
      // here.
      if (msg.getSequence() == sequence) {
        sequence = 0;
        result = msg;
        lock.notify();
      }
    }
  }

  @Override
  final void onError(Throwable e) {
    synchronized (lock) {
      if (sequence != 0) {
        sequence = 0;
        result = e;
        lock.notify();
      }
    }
  }
}
