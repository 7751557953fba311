package cl.pelnorex.desktopfx.netswitch;

import cl.pelnorex.desktopfx.core.DesktopTask;

import java.net.URI;
import java.nio.ByteBuffer;

/**
 * NetSwitch channel that carries messages over one websocket endpoint, which is reused for every
 * send.
 */
final class WebSocketNetSwitchChannel extends NetSwitchChannel {

    private final WebSocketEndpoint endpoint;

    /**
     * Create a new channel with the specified parameters.
     *
     * @param manager the owning NetSwitchManager instance
     * @param name the channel name
     * @param netSwitchURI the remote host URI
     * @param layoutURI the layout URI
     * @param clientName the client name
     * @param clientPass the client password
     * @throws Exception on any error
     * @see URI
     */
    WebSocketNetSwitchChannel(final NetSwitchManager manager, final String name,
            final URI netSwitchURI, final URI layoutURI,
            final String clientName, final String clientPass) throws Exception {
        super(manager, name, netSwitchURI, layoutURI, clientName, clientPass);
        // The constructor only configures the endpoint; the connection is opened on the first
        // send.
        endpoint = new WebSocketEndpoint(this, netSwitchURI);
    }

    /**
     * @param sessionID a predefined id
     * @param typ the client type
     * @param taskToSpawn the predefined DesktopTask instance to spawn
     * @return a new remote client
     */
    @Override
    final NetSwitchClient newClient(final String sessionID, final String typ, final DesktopTask taskToSpawn) {
        return new SyncNetSwitchClient(this, sessionID, typ, taskToSpawn);
    }

    /**
     * Send a pre-built NetSwitch message over the websocket connection.
     *
     * @param buffer the ByteBuffer-encoded NetSwitchMessage
     * @throws Exception on any error
     */
    @Override
    final void writeBuffer(final ByteBuffer buffer) throws Exception {
        // May connect first, and fails with IOException if no open session results.
        endpoint.send(buffer);
    }

}
