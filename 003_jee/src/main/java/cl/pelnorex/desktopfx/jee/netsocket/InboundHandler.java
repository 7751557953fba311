package cl.pelnorex.desktopfx.jee.netsocket;

import java.nio.ByteBuffer;

/**
 * Provides a method to dispatch inbound data received by the TCP/IP client.
 */
interface InboundHandler {

  /**
   * Processes data received by the TCP/IP client. Could convert the binary array into a message type to be processed.
   *
   * @param data incoming data payload.
   * @throws java.lang.Exception anything.
   */
  void handleInbound(final ByteBuffer data) throws Exception;
}
