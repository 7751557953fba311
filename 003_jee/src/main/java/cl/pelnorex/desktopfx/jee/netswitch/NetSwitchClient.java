/*
 * Runs the client side of a NET/SWITCH channel on top of ChannelClient. Bytes are turned into
 * NetSwitchMessage objects by decode and encode, and onMessage routes each decoded message.
 * sendAndWait tags a request with a unique reply path, parks the calling thread on a ReplyWaiter
 * stored in the shared waiters map, and wakes when onMessage finds a Reply carrying that same
 * path. onConnected uses this round trip to log in with the client credentials, and onClosed
 * clears the server details it recorded.
 */
package cl.pelnorex.desktopfx.jee.netswitch;

import cl.pelnorex.desktopfx.jee.ChannelClient;

import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Defines a NET/SWITCH client that connects to a NET/SWITCH server.
 *
 */
final class NetSwitchClient extends ChannelClient {

    /**
     * Holds one pending reply; its monitor is the lock sendAndWait waits on and onMessage notifies
     * under, so reply is only read or written while holding it.
     */
    static final class ReplyWaiter {
        NetSwitchMessage reply;
    }

    private final String clientName;
    private final String clientPass;
    /**
     * Maps the full reply path of each request in flight to its waiter; both the waiting thread
     * and the message thread remove entries, which is why a concurrent map is used.
     */
    private final ConcurrentHashMap<String, ReplyWaiter> waiters;
    /**
     * Volatile because they are written in onConnected and cleared in onClosed, possibly on a
     * different thread from the readers.
     */
    private volatile String netSwitchVersion;
    private volatile String netSwitchName;
    private volatile String channelName;

    NetSwitchClient(String name, URI url, String clientName, String clientPass) {
        super(name, url);
        // An empty name is rejected with NullPointerException too, while clientPass is stored
        // without any check.
        if (clientName == null || clientName.isEmpty()) {
            throw new NullPointerException("clientName is null or empty");
        }
        this.clientName = clientName;
        this.clientPass = clientPass;
        this.waiters = new ConcurrentHashMap<>(64);
    }

    @Override
    protected final void onConnected() throws Exception {
        NetSwitchMessage request = new NetSwitchMessage(NetSwitchMessage.Type.Connect);
        request.setProperty("clientName", this.clientName);
        request.setProperty("clientPass", this.clientPass);
        // The login must be answered within 2000 ms, otherwise sendAndWait throws
        // SocketTimeoutException and the connect fails.
        NetSwitchMessage reply = this.sendAndWait(request, 2000L);
        // A non-zero status means the login was refused, and the reply text becomes the exception
        // message.
        if (reply.getStatus() != 0) {
            throw new Exception(reply.getTextData());
        } else {
            this.netSwitchVersion = reply.getProperty("netSwitchVersion");
            this.netSwitchName = reply.getProperty("netSwitchName");
            this.channelName = reply.getProperty("channelName");
        }
    }

    @Override
    protected final void onClosed() {
        this.netSwitchVersion = null;
        this.netSwitchName = null;
        this.channelName = null;
    }

    /**
     * Returns the matching Reply with its ReplyPath label set back to the caller's value; a
     * timeoutMillis of 0 waits with no deadline, because both wait(0) and the deadline test treat
     * zero as unbounded.
     */
    final NetSwitchMessage sendAndWait(NetSwitchMessage request, long timeoutMillis)
                                                    throws InterruptedException, SocketTimeoutException, Exception {
        this.connect();
        
        /*
         * Set the reply path in the message and add a reply waiter:
         */
        final String replyPath = "WebSwitch" + this.nextId();
        final String oldPath = request.getLabel(NetSwitchMessage.Label.ReplyPath);
        // With nextId() returning 7 and an old path "a/b", the key becomes "WebSwitch7/a/b"; the
        // reply must echo exactly this string to be matched.
        final String newPath = new StringBuilder(replyPath).append('/').append(oldPath).toString();
        request.setLabel(NetSwitchMessage.Label.ReplyPath, newPath);
        final ReplyWaiter waiter = new ReplyWaiter();
        // The waiter must be registered before sending, or a fast reply could arrive with no entry
        // to find.
        if (null != this.waiters.putIfAbsent(newPath, waiter)) {
            throw new IllegalStateException("Waiter key is already in use");
        }
        
        /*
         * Send the message and wait for the reply:
         */
        NetSwitchMessage reply;
        // Holding the waiter lock from before send until wait releases it means onMessage cannot
        // notify in between, so the notification is never lost.
        synchronized (waiter) {
            try {
                this.send(request);
                final long streamReplyTimeout = timeoutMillis;
                long timeoutDeadline = System.currentTimeMillis() + streamReplyTimeout;
                waiter.reply = null;
                do {
                    waiter.wait(timeoutMillis);
                    // The loop also absorbs spurious wakeups; only an elapsed deadline with a
                    // positive timeout ends it without a reply.
                    if (0L < streamReplyTimeout && timeoutDeadline < System.currentTimeMillis()) {
                        throw new SocketTimeoutException("Timeout while waiting for reply");
                    }
                } while (null == waiter.reply);
                reply = waiter.reply;
                // Undoes the prefix added above so the caller sees its own reply path.
                reply.setLabel(NetSwitchMessage.Label.ReplyPath, oldPath);
            } finally {
                // Runs on success, timeout or interrupt, so a reply arriving later finds no waiter
                // and is dropped by onMessage.
                this.waiters.remove(newPath);
            }
        }
        return reply;
    }

    /**
     * Extracts one frame, made of a 4-byte big-endian payload length followed by the payload, or
     * returns null after passing the number of missing bytes to setQueueLimit.
     */
    @Override
    protected final Object decode(ByteBuffer encoded) throws Exception {
        ByteBuffer data = encoded;
        int total = data.remaining();
        if (4 > total) {
            this.setQueueLimit(4 -total);
            return null;
        }
        final int position = data.position();
        int msgSize = 0;
        msgSize += (data.get(position + 0) & 0xff) << 24; // msgSize byte #3 (most significant byte)
        msgSize += (data.get(position + 1) & 0xff) << 16; // msgSize byte #2
        msgSize += (data.get(position + 2) & 0xff) << 8;  // msgSize byte #1
        msgSize += (data.get(position + 3) & 0xff);       // msgSize byte #0 (least significant byte)
        // msgSize now counts the header too: header bytes 00 00 00 0A give 10 + 4 = 14.
        msgSize += 4;
        if (msgSize > total) {
            // With 6 bytes buffered and msgSize 14, the shortfall passed on is 8.
            this.setQueueLimit(msgSize -total);
            return null;
        }
        // The slice, header included, is limited to exactly one frame, so decode cannot read into
        // the next message.
        final ByteBuffer messageData = data.slice();
        messageData.limit(msgSize);
        // Leaves any following bytes in place for the next call.
        data.position(position +msgSize); // Advance position
        NetSwitchMessage message = new NetSwitchMessage();
        message.decode(messageData);
        return message;
    }

    @Override
    protected final ByteBuffer encode(Object obje) throws Exception {
        return ((NetSwitchMessage)obje).toByteBuffer();
    }

    @Override
    protected final void onMessage(Object obje) throws Exception {
        NetSwitchMessage message = (NetSwitchMessage)obje;
        NetSwitchMessage.Type type = message.getType();
        switch (type) {
            case Stop: {
                throw new Exception("Stop message: " + message.getTextData());
            }
            case Reply: {
                final String replyPath = message.getLabel(NetSwitchMessage.Label.ReplyPath);
                if (null == replyPath || replyPath.isEmpty()) {
                    return; // Silently ignore
                }
                // Removing here, rather than only in sendAndWait, ensures that a duplicate reply
                // with the same path is ignored.
                final ReplyWaiter waiter = this.waiters.remove(replyPath);
                if (null == waiter) {
                    return; // Silently ignore
                }
                synchronized(waiter) {
                    waiter.reply = message;
                    waiter.notify();
                }
                break;
            }
            // Answers each multicast by asking the NETSWITCH server's MCAST_DISABLE service to
            // turn off multicasts for the named service.
            case Multicast: {
                final String svName = message.getLabel(NetSwitchMessage.Label.ServiceName);
                if (null == svName || svName.isEmpty()) {
                    return; // Silently ignore
                }
                NetSwitchMessage request = new NetSwitchMessage(NetSwitchMessage.Type.Request);
                request.setLabel(NetSwitchMessage.Label.ServerName, "NETSWITCH");
                request.setLabel(NetSwitchMessage.Label.ServiceName, "MCAST_DISABLE");
                request.setTextData(svName);
                this.send(request);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid message type: " + type);
            }
        }
    }

}
