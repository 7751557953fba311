package cl.pelnorex.desktopfx.jee.netsocket;

import cl.pelnorex.desktopfx.jee.ChannelClient;

import java.net.URI;
import java.nio.ByteBuffer;

/**
 * Raw byte relay: ByteBuffers pass through without framing, and each read is handed whole to the
 * handler.
 */
final class EndpointConnection extends ChannelClient {
  private final InboundHandler handler;

  /**
   * Builds a new connection.
   *
   * @param receiver the name tag of current tcp/ip connection.
   * @param uri the URI of the target server for this client.
   * @param handler receiver of inbound data.
   */
  EndpointConnection(final String receiver, final URI uri,
      final WebNetEndpoint handler) {
    super(receiver, uri);
    if (handler == null)
      throw new NullPointerException("message handler is null");

    this.handler = handler;
  }

  /**
   * Takes all remaining inbound bytes as one message.
   */
  @Override
  protected final Object decode(final ByteBuffer data) throws Exception {
    // The slice shares content from the current position. Moving the position to the limit marks
    // every byte consumed, so nothing is decoded twice.
    final ByteBuffer msg = data.slice();
    data.position(data.limit());
    return msg;
  }

  @Override
  protected final ByteBuffer encode(final Object inp) throws Exception {
    // Only ByteBuffers may be sent through this connection; the buffer goes out as is.
    return (ByteBuffer) inp;
  }

  /**
   * Receives data from the tcp/ip server and relays it to the websocket server.
   *
   * @param message incoming data payload.
   */
  @Override
  protected final void onMessage(final Object message) throws Exception {
    final ByteBuffer msg = (ByteBuffer) message;
    this.handler.handleInbound(msg);
  }
}
