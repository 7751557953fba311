/*
 * Turns the channel's asynchronous replies into a blocking call: request tags the message with a
 * fresh reply path, sends it, and waits on lock until onReply or onError stores a result in reply.
 * A non-null replyPath marks a request in flight, allowing one at a time per client.
 */
package cl.pelnorex.desktopfx.netswitch;

import cl.pelnorex.desktopfx.core.DesktopTask;

import java.net.SocketTimeoutException;

/**
 * A blocking NetSwitch client.
 */
final class SyncNetSwitchClient extends NetSwitchClient {

    private final Object lock = new Object();
    private String replyPath;
    private Object reply;

    SyncNetSwitchClient(NetSwitchChannel channel, String id, String key, DesktopTask task) {
        super(channel, id, key, task);
    }

    @Override
    final NetSwitchMessage request(NetSwitchMessage message, long timeout) throws Exception {
        long deadLine;
        synchronized (lock) {
            if (replyPath == null) {
                try {
                    replyPath = getChannel().nextReplyPath(getId());
                    message.putLabel(NetSwitchMessage.Label.ReplyPath, replyPath);
                    getChannel().sendMessage(message);
                    if (timeout > 0) {
                        deadLine = (System.currentTimeMillis() + timeout);
                    } else {
                        deadLine = 0;
                    }
                    reply = null;
                    do {
                        // wait releases lock so onReply and onError can run, and the loop absorbs
                        // spurious wakeups. A timeout of 0 waits with no deadline; a negative one
                        // is rejected by Object.wait. Example: a timeout of 5000 sets deadLine to
                        // now plus 5000 and throws once that has passed with no reply.
                        lock.wait(timeout);
                        if (0 < deadLine && deadLine < System.currentTimeMillis()) {
                            throw new SocketTimeoutException("Timeout while waiting for reply");
                        }
                    } while (reply == null);
                    if (reply instanceof Throwable) {
                        throw new NetSwitchException("Error while waiting for reply", (Throwable) reply);
                    }
                    return (NetSwitchMessage) reply;
                } finally {
                    // Clearing both fields in every outcome frees the client for the next request.
                    // A reply arriving later no longer matches replyPath and is dropped.
                    reply = null;
                    replyPath = null;
                }
            } else {
                throw new IllegalStateException("Another sendRequest is executing");
            }
        }
    }

    @Override
    final void onReply(String replyPath, NetSwitchMessage reply) {
        synchronized (lock) {
            if (replyPath.equals(this.replyPath)) {
                this.reply = reply;
                lock.notify();
            }
        }
    }

    @Override
    final void onError(Throwable e) {
        synchronized (lock) {
            // An error is passed on only to a request that is waiting and has no reply yet.
            if (replyPath != null && reply == null) {
                this.reply = e;
                lock.notify();
            }
        }
    }
}
