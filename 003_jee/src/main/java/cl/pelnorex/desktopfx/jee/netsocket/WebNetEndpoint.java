package cl.pelnorex.desktopfx.jee.netsocket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

/**
 * Bridges one websocket session to one TCP connection. Binary frames from the client go to the TCP
 * server, and bytes from the server come back as binary messages.
 */
public class WebNetEndpoint extends Endpoint implements InboundHandler, MessageHandler.Partial<ByteBuffer> {

  /**
   * Current websocket session.
   */
  private volatile Session session;

  /**
   * TCP/IP client for current websocket session. Note there is only one tcp client per websocket session.
   */
  private volatile EndpointConnection processor;

  /**
   * Logger initialized in this class.
   */
  private final Logger logger = Logger.getLogger(WebNetEndpoint.class.getName());

  /**
   * Called when a new connection to this endpoint is established.
   *
   * @param session the session object.
   * @param conf the EndpointConfig object, which provides the configuration
   * information.
   */
  @Override
  public void onOpen(final Session session, final EndpointConfig conf) {
    this.session = session;
    final Map<String, Object> props = conf.getUserProperties();
    final EndpointSettings aProps = (EndpointSettings) props.get("properties");
    // The TCP connection is only built here; it is connected when the first frame arrives.
    this.processor = aProps.createConnection(this);
    // The cast selects the Partial handler, so frames arrive in chunks and each chunk is forwarded
    // as it comes, with no reassembly.
    session.addMessageHandler((MessageHandler.Partial<ByteBuffer>) this);
  }

  /**
   * Called when unexpected errors occur on this websocket session.
   *
   * @param session current session.
   * @param channel reason for the error.
   */
  @Override
  public void onError(final Session session, final Throwable channel) {
    // IOExceptions are ordinary disconnects and close the session without a log entry.
    if (!(channel instanceof IOException)) {
      logError(channel, "Websocket session error occurred");
    }
    closeSession(channel);
  }

  /**
   * Called when the session for this endpoint closes.
   *
   * @param session the session about to be closed.
   * @param channel the CloseReason object, which contains the close reason and the close code.
   */
  @Override
  public void onClose(final Session session, final CloseReason channel) {
    if (channel.getCloseCode() != CloseReason.CloseCodes.NORMAL_CLOSURE) {
      logger.log(Level.WARNING, formatMessage("Websocket session closed because %s", channel));
    }
    // Both fields are cleared before closing, so later frames and inbound data are ignored.
    this.session = null;
    final EndpointConnection proc = this.processor;
    if (proc != null) {
      this.processor = null;
      proc.close();
    }
  }

  /**
   * Closes current websocket session.
   *
   * @param reason error that ends communications.
   */
  private void closeSession(final Throwable reason) {
    // Clearing the session first makes repeat calls return early, so an error seen by both onError
    // and a send failure closes only once.
    final Session session = this.session;
    if (session == null) {
      return;
    }
    this.session = null;
    final StringBuilder chain = new StringBuilder(64);
    Throwable msg = reason;
    // Joins the cause chain with ": ", using toString when a message is null.
    while (msg != null) {
      if (chain.length() > 0) {
        chain.append(": ");
      }
      final String error = msg.getMessage();
      chain.append(error != null ? error : msg.toString());
      msg = msg.getCause();
    }
    final CloseReason.CloseCode code = CloseReason.CloseCodes.UNEXPECTED_CONDITION;
    final CloseReason channel = new CloseReason(code, limitReason(chain.toString()));
    try {
      session.close(channel);
    } catch (Throwable sink) {
      logError(sink, "Error closing websocket session");
    }
  }

  /**
   * Relays data received from the TCP/IP server to the websocket session.
   *
   * @param message the ByteBuffer instance of received data.
   * @throws java.lang.Exception anything.
   */
  @Override
  public void handleInbound(final ByteBuffer message) throws Exception {
    final Session session = this.session;
    if (session != null) {
      try {
        // Each inbound buffer is sent as one complete binary message.
        session.getBasicRemote().sendBinary(message, true);
      } catch (Throwable e) {
        logError(e, "Error sending data to websocket session");
        closeSession(e);
      }
    }
  }

  /**
   * Receives data from the websocket client and forwards it to the TCP/IP server.
   *
   * @param message the ByteBuffer instance of data sent by the websocket client.
   * @param last flag indicating when the last chunk of the message has
   * arrived.
   */
  @Override
  public void onMessage(final ByteBuffer message, final boolean last) {
    final EndpointConnection proc = this.processor;
    if (proc != null) {
      try {
        // connect() runs before every send, so the TCP link is opened by the first frame from the
        // client.
        proc.connect();
        // Write failures come back through handleSendError rather than as exceptions here.
        proc.send(message, (error) -> handleSendError(error));
      } catch (Throwable e) {
        logError(e, "Error sending data to NetSwitch server");
        closeSession(e);
      }
    }
  }

  /**
   * Handles an event posted by {@link EndpointConnection} when a message has been sent.
   *
   * @param error null if message was written to network OK. Otherwise data could not be written.
   * @return false if message could not be sent.
   */
  private boolean handleSendError(final Throwable error) {
    if (error != null) {
      logError(error, "Error sending data to NetSwitch server");
      closeSession(error);
      return false;
    } else {
      return true;
    }
  }

  /**
   * Helper for consistent logging.
   *
   * @param e exception causing the incident.
   * @param pattern message template.
   * @param args vararg parameter list.
   */
  private void logError(final Throwable e, final String pattern, final Object... args) {
    logger.log(Level.SEVERE, formatMessage(pattern, args), e);
  }

  /**
   * Shortens a close reason phrase to the 123 UTF-8 bytes allowed by the websocket protocol.
   *
   * @param text reason phrase.
   * @return phrase that fits in a close frame.
   */
  private static String limitReason(final String text) {
    // Cuts to 123 chars first, then drops chars until the UTF-8 form fits in 123 bytes. For
    // example, 100 'é' chars (200 bytes) end as 61 chars (122 bytes).
    String out = text.length() > 123 ? text.substring(0, 123) : text;
    while (out.getBytes(StandardCharsets.UTF_8).length > 123) {
      out = out.substring(0, out.length() - 1);
    }
    return out;
  }

  /**
   * Formats only when args are given, so a '%' in an arg-less pattern is left alone. A format
   * error falls back to the raw pattern.
   */
  private static String formatMessage(final String pattern, final Object... args) {
    if (args.length > 0) {
      try {
        return String.format(pattern, args);
      } catch (Throwable ignored) {
      }
    }
    return pattern;
  }
}
