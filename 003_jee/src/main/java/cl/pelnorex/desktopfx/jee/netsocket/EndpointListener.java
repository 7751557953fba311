/*
 * Registers two WebNetEndpoint websocket endpoints when the web application starts, one configured
 * from init parameters prefixed "netswitch." and one from "netserver.". Each EndpointSettings
 * object is stored in its endpoint config, where WebNetEndpoint.onOpen reads it. If the servlet
 * context or the ServerContainer is absent, nothing is registered.
 */
package cl.pelnorex.desktopfx.jee.netsocket;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

/**
 * Servlet container listener that registers two (2) endpoint configurations for a {@link WebNetEndpoint}:
 * one for NetSwitch and one for NetServer.
 */
@WebListener
public class EndpointListener implements ServletContextListener {
  private final Logger logger = Logger.getLogger(getClass().getName());

  @Override
  public void contextInitialized(final ServletContextEvent event) {
    final ServletContext servletContext = event.getServletContext();
    if (servletContext == null) {
      logger.severe("ServletContext is not available");
      return;
    }

    // Attribute name under which a JSR 356 container publishes its ServerContainer.
    final String container = "javax.websocket.server.ServerContainer";
    final ServerContainer serverContainer = (ServerContainer) servletContext.getAttribute(container);
    if (serverContainer == null) {
      logger.severe("ServerContainer is not available");
      return;
    }

    // EndpointSettings throws when its "uri" parameter is missing or invalid. This call is outside
    // the try, so such a failure leaves contextInitialized and the NetServer endpoint is not
    // registered.
    final EndpointSettings netswitch = new EndpointSettings(servletContext, "netswitch");
    logger.info(netswitch.toString());
    // The path comes from "netswitch.path" when set, otherwise "/netswitchws".
    final ServerEndpointConfig config1 = netswitch.createEndpointConfig("netswitchws");
    try {
      serverContainer.addEndpoint(config1);
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "Could not define NetSwitch endpoint", e);
    }

    final EndpointSettings netserver = new EndpointSettings(servletContext, "netserver");
    logger.info(netserver.toString());
    final ServerEndpointConfig config2 = netserver.createEndpointConfig("netserverws");
    try {
      serverContainer.addEndpoint(config2);
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "Could not define NetServer endpoint", e);
    }
  }

  @Override
  public void contextDestroyed(final ServletContextEvent event) {
    logger.info("contextDestroyed was called");
  }
}
