/*
 * Channel that writes all bytes through one WebSocket endpoint created with it and hands out
 * waiting clients. Preparing a connection sends a hello through the base class, and channel errors
 * are reported as hello failures.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.core.DesktopTask;

import java.net.URI;

final class WebSocketNetServerChannel extends NetServerChannel {

  private final WebSocketClientEndpoint endpoint;

  WebSocketNetServerChannel(NetServerManager manager, String mode, URI serverURI, URI layoutURI, boolean useDes, boolean useSsl) throws Exception {
    // useSsl goes in the argument position where the HTTP channel passes false, and false goes
    // where it passes useSsl.
    super(manager, mode, serverURI, layoutURI, useDes, useSsl, false);
    this.endpoint = new WebSocketClientEndpoint(this, serverURI);
  }

  @Override
  final NetServerClient newClient(int number, String ip, DesktopTask task) {
    return new WaitingNetServerClient(this, number, ip, task);
  }

  @Override
  final void prepareConnection(NetServerClient netServerClient, long responseTimeoutDate) throws Exception {
    super.sendHello(netServerClient, responseTimeoutDate);
  }

  @Override
  final void writeBytes(byte[] bytes) throws Exception {
    this.endpoint.send(bytes);
  }

  @Override
  final void onError(Throwable cause) {
    super.failHello(cause);
  }

}
