/*
 * Carries a net-server channel's binary traffic over a client WebSocket. Outgoing bytes go through
 * send, which opens the connection when none is open. Incoming binary messages are fed to a
 * MessageDecoder. Errors and closes are reported back to the channel through handleError. The
 * session field is the shared state: onOpen sets it, and onClose and closeWithError clear it, so
 * the next send reconnects.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.app.WebHostVerifier;
import cl.pelnorex.desktopfx.util.Convert;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import javax.net.ssl.SSLContext;
import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.CloseReason.CloseCodes;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

import org.glassfish.tyrus.client.ClientManager;
import org.glassfish.tyrus.client.SslEngineConfigurator;

final class WebSocketClientEndpoint extends Endpoint implements MessageHandler.Whole<ByteBuffer> {
  private final WebSocketContainer container;
  private final ClientEndpointConfig config;
  private final MessageDecoder inboundHandler;
  private final WebSocketNetServerChannel channel;
  private final URI uri;
  /**
   * Volatile and copied to a local before each use, since a callback may clear it while send or
   * closeWithError is still working with it.
   */
  private volatile Session session;

  WebSocketClientEndpoint(WebSocketNetServerChannel channel, URI serverURI) throws Exception {
    this.uri = serverURI;
    this.container = ContainerProvider.getWebSocketContainer();
    // Every handshake made with this config goes through a WebSocketAuthConfigurator built for the
    // channel.
    this.config = ClientEndpointConfig.Builder.create().configurator(new WebSocketAuthConfigurator(channel)).build();
    // Configure secure WebSocket
    if ("wss".equals(serverURI.getScheme()) && channel.getDesktopConfig().isUnsecureEnabled()) {
      // Only wss URIs with the unsecure option set get the config's SSLContext and a
      // WebHostVerifier hostname check; the cast below relies on the container being a Tyrus
      // ClientManager.
      SSLContext sslContext = channel.getDesktopConfig().getSSLContext();
      SslEngineConfigurator sslEngineConfigurator = new SslEngineConfigurator(sslContext);
      sslEngineConfigurator.setHostnameVerifier(new WebHostVerifier());
      ((ClientManager) this.container).getProperties().put("org.glassfish.tyrus.client.sslEngineConfigurator", sslEngineConfigurator);
    }
    this.inboundHandler = new MessageDecoder(channel);
    this.channel = channel;
  }

  @Override
  public final void onOpen(Session session, EndpointConfig config) {
    this.session = session;
    session.addMessageHandler(this);
  }

  @Override
  public final void onError(Session session, Throwable thr) {
    // IOExceptions are not logged here, but every error still closes the session.
    if (!(thr instanceof IOException)) {
      Log.severe(thr, "Websocket session error occurred");
    }
    closeWithError(thr);
  }

  @Override
  public final void onClose(Session session, CloseReason closeReason) {
    session.removeMessageHandler(this);
    this.session = null;
    if (!CloseCodes.NORMAL_CLOSURE.equals(closeReason.getCloseCode())) {
      Log.warn("Websocket session closed because %s", closeReason);
    }
    // Every close, normal or not, is passed to the channel as an IOException, with false as the
    // second argument.
    channel.handleError(new IOException("Websocket session closed because " + closeReason), false);
  }

  private void closeWithError(Throwable cause) {
    // The channel is told first, even when no session is left; clearing the field before closing
    // means a later error skips the close.
    channel.handleError(cause, channel.isConnected());
    Session localSession = this.session;
    if (localSession == null) {
      return;
    }
    this.session = null;
    if (!localSession.isOpen()) {
      return;
    }
    // a close reason holds at most 123 bytes
    String reason = Convert.limitUtf8(DesCipher.chainMessages(cause), 123);
    // UNEXPECTED_CONDITION tells the peer that this side ended because of an error.
    CloseReason closeReason = new CloseReason(CloseCodes.UNEXPECTED_CONDITION, reason);
    try {
      localSession.close(closeReason);
    } catch (Throwable t) {
      Log.severe(t, "Error closing websocket session");
    }
  }

  final void send(final byte[] bytes) throws Exception {
    Session localSession = this.session;
    if ((localSession == null) || !localSession.isOpen()) {
      // On success onOpen stores the new session, so the field is read again below instead of
      // using the value this call returns.
      this.container.connectToServer(this, this.config, this.uri);
    }
    if (((localSession = this.session) == null) || !localSession.isOpen()) {
      throw new IOException("NetServer channel is not connected");
    }
    ByteBuffer bb = ByteBuffer.wrap(bytes);
    // Sends the whole array as one final binary message, blocking until it is sent.
    localSession.getBasicRemote().sendBinary(bb, true);
  }

  @Override
  public final void onMessage(ByteBuffer bb) {
    try {
      this.inboundHandler.feed(bb);
    } catch (Throwable t) {
      // A decoding failure ends the session rather than skipping the bad message.
      closeWithError(t);
    }
  }

}
