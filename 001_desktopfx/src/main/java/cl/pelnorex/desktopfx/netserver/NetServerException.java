package cl.pelnorex.desktopfx.netserver;

import cl.pelnorex.desktopfx.core.DesktopException;

/**
 * Exception signalling a NetServer failure, such as an error reply or a closed client.
 */
public class NetServerException extends DesktopException {

  /**
   * Serialized form identifier; keep it unchanged unless the serialized form of this class
   * changes.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Instantiates a new NetServer exception.
   */
  public NetServerException() {
    super();
  }

  /**
   * Instantiates a new NetServer exception.
   *
   * @param message the message
   */
  public NetServerException(String message) {
    super(message);
  }

  /**
   * Instantiates a new NetServer exception.
   *
   * @param cause the cause
   */
  public NetServerException(Throwable cause) {
    super(cause);
  }

  /**
   * Instantiates a new NetServer exception.
   *
   * @param message the message
   * @param cause the cause
   */
  public NetServerException(String message, Throwable cause) {
    super(message, cause);
  }
}
