/*
 * Adds an Authorization header to each WebSocket opening handshake. The value is fetched from the
 * desktop core at the time of each request, and the handshake response is passed through
 * unchanged.
 */
package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.app.DesktopCore;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.HandshakeResponse;

final class WebSocketAuthConfigurator extends ClientEndpointConfig.Configurator {

  private final DesktopCore core;

  WebSocketAuthConfigurator(WebSocketNetServerChannel channel) {
    // The core is captured once; only the header value is looked up again on every handshake.
    this.core = channel.getManager().getCore();
  }

  @Override
  public final void beforeRequest(Map<String, List<String>> headers) {
    super.beforeRequest(headers);
    // Send Authorization header
    headers.put("Authorization", Collections.singletonList(this.core.getHttpAuthorizationHeaderValue()));
  }

  @Override
  public final void afterResponse(HandshakeResponse hr) {
    super.afterResponse(hr);
  }

}
