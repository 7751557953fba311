/*
 * Carries NetSwitch messages for one channel over a WebSocket client session. `send` connects to
 * the URI on demand, then writes each buffer as one binary frame. Incoming binary frames are added
 * to a read buffer and split into length-prefixed messages. Each message is routed to the channel
 * as a reply or a multicast. Errors and closes are reported to the channel through `handleError`.
 * The `session` field is shared between the container callbacks and `send`, and is cleared
 * whenever the session ends.
 */
package cl.pelnorex.desktopfx.netswitch;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.app.WebHostVerifier;
import cl.pelnorex.desktopfx.util.Convert;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslEngineConfigurator;

final class WebSocketEndpoint extends Endpoint implements MessageHandler.Whole<ByteBuffer> {
    
    private final WebSocketContainer container;
    private final ClientEndpointConfig config;
    private final WebSocketNetSwitchChannel channel;
    private final URI uri;

    /**
     * Unread bytes lie between position and limit; the buffer is replaced by a larger one when an
     * incoming frame cannot fit.
     */
    private volatile ByteBuffer readBuffer;
    /**
     * Set by `onOpen` and cleared on close or error, so `send` can tell when it must reconnect.
     */
    private volatile Session session;

    WebSocketEndpoint(WebSocketNetSwitchChannel channel, URI uri) throws Exception {
        this.channel = channel;
        this.uri = uri;
        container = ContainerProvider.getWebSocketContainer();
        config = ClientEndpointConfig.Builder.create().configurator(new WebSocketAuthConfigurator(channel)).build();
        if ("wss".equals(uri.getScheme())) {
            if (channel.getConfig2().isUnsecureEnabled()) {
                SSLContext sslContext = channel.getConfig2().getSSLContext();
                // The configurator is put into the container's properties, so it only affects
                // connections made after this constructor.
                final SslEngineConfigurator sec = new SslEngineConfigurator(sslContext);
                sec.setHostnameVerifier(new WebHostVerifier());
                ((ClientManager)container).getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sec);
            }
        }
        // Flipping right after allocation leaves position and limit at 0, an empty buffer with all
        // 256 bytes free after the limit.
        readBuffer = ByteBuffer.allocate(256);
        readBuffer.flip();
    }

    @Override
    public final void onOpen(Session session, EndpointConfig ec) {
        this.session = session;
        session.addMessageHandler(this);
    }

    @Override
    public final void onError(Session session, Throwable thr) {
        // Any other error is logged as severe; an `IOException` is not logged, but both kinds
        // still close the session.
        if (!(thr instanceof IOException)) {
            Log.severe(thr, "Websocket session error occurred");
        }
        closeSession(thr);
    }

    @Override
    public final void onClose(Session session, CloseReason cr) {
        session.removeMessageHandler(this);
        this.session = null;
        if (cr.getCloseCode() != CloseReason.CloseCodes.NORMAL_CLOSURE) {
            Log.warn("Websocket session closed because %s", cr);
        }
        // A closed session is passed to the channel as an `IOException`, with false as the second
        // argument.
        channel.handleError(new IOException("Websocket session closed because " + cr), false);
    }
    
    private void closeSession(Throwable thr) {
        // The channel hears of the error before the session is dropped, even when no session
        // exists.
        channel.handleError(thr, channel.isConnected());
        final Session session = this.session;
        if (session == null) {
            return;
        }
        // Clearing the field first makes a later `send` reconnect, and makes a repeated error
        // return early without closing twice.
        this.session = null;
        if (!session.isOpen()) {
            return;
        }
        // a close reason holds at most 123 bytes
        final String reason = Convert.limitUtf8(PropertyCodec.flattenMessages(thr), 123);
        final CloseReason cr = new CloseReason(CloseReason.CloseCodes.UNEXPECTED_CONDITION, reason);
        try {
            session.close(cr);
        } catch (Throwable t) {
            Log.severe(t, "Error closing websocket session");
        }
    }

    final void send(ByteBuffer buffer) throws Exception {
        Session session = this.session;
        if ((session == null) || (!session.isOpen())) {
            // `onOpen` stores the new session, which is read again below.
            container.connectToServer(this, config, uri);
        }
        session = this.session;
        if ((session == null) || (!session.isOpen())) {
            throw new IOException("NetSwitch channel is not connected");
        }
        session.getBasicRemote().sendBinary(buffer, true);
    }
    
    @Override
    public final void onMessage(ByteBuffer data) {
        try {
            ByteBuffer itsb, readBuffer = this.readBuffer;
            int oldLimit = readBuffer.limit();
            int capacity = readBuffer.capacity();
            int itsl = data.remaining();
            // Case one: the frame fits after the limit. For example, capacity 256, position 10,
            // limit 50 and 100 new bytes: they land at 50..150, the limit becomes 150, and `reset`
            // restores position 10.
            if (itsl <= (capacity - oldLimit)) {
                readBuffer.mark();
                readBuffer.position(oldLimit);
                readBuffer.limit(capacity);
                readBuffer.put(data);
                readBuffer.limit(oldLimit + itsl);
                readBuffer.reset();
                itsb = readBuffer;
            }
            else if ((readBuffer.remaining() + itsl) <= capacity) {
                // Case two: unread plus new bytes fit once compacted. For example, position 200,
                // limit 250 and 100 new bytes: the 50 unread bytes move to the front, the put
                // brings them to 150, and `flip` gives 0..150.
                readBuffer.compact();
                readBuffer.put(data);
                readBuffer.flip();
                itsb = readBuffer;
            }
            else {
                capacity = readBuffer.remaining() + itsl;
                // The size rounds up to the next multiple of 256 strictly above the need, e.g. 300
                // bytes gives 512 and 256 gives 512.
                capacity = ((capacity / 256) + 1) * 256;
                itsb = ByteBuffer.allocate(capacity);
                itsb.put(readBuffer);
                itsb.put(data);
                itsb.flip();
            }
            this.readBuffer = itsb;
            int remaining;
            NetSwitchMessage msg;
            NetSwitchMessage.Type type;
            // Each message is prefixed by its 4-byte length
            while ((remaining = itsb.remaining()) >= 4) {
                // An absolute read, so the position stays on the prefix, which the sliced message
                // still includes.
                int bodyLen = itsb.getInt(itsb.position());
                // Capping at `MAX_VALUE - 4` keeps `4 + bodyLen` from overflowing.
                if (bodyLen < 0 || bodyLen > Integer.MAX_VALUE - 4) {
                    throw new IOException("Invalid message length: " + bodyLen);
                }
                int msgLen = 4 + bodyLen;
                // A partial message stays buffered until later frames complete it.
                if (msgLen > remaining) {
                    break;
                }
                msg = new NetSwitchMessage();
                msg.fromBuffer(itsb.slice(itsb.position(), msgLen));
                itsb.position(itsb.position() + msgLen);
                type = msg.getType();
                switch (type) {
                    case Reply:
                        channel.routeReply(msg);
                        break;
                    case Multicast:
                        channel.dispatchMulticast(msg);
                        break;
                    default:
                        Log.warn("Unexpected message type: %s", type);
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure here, including a bad length or a parse error, ends the session.
            closeSession(t);
        }
    }
    
}
