package cl.pelnorex.desktopfx.netswitch;

import cl.pelnorex.desktopfx.core.DesktopException;

/**
 * NetSwitch exception.
 * 
 *
 */
public class NetSwitchException extends DesktopException {

	/**
	 * The serial id is fixed. Changing it breaks reading back instances serialized earlier.
	 */
	private static final long serialVersionUID = 0x01L;


	///	----------------------------------------------------------------
	///	Constructor and teardown:
	///	----------------------------------------------------------------

	/**
	 * Creates a new NetSwitchException.
	 */
	public NetSwitchException() {
		// Every constructor passes straight to DesktopException, so message and cause handling are
		// whatever that class provides.
		super();
	}	//	NetSwitchException()

	/**
	 * Creates a new NetSwitchException with the specified message.
	 * 
	 * @param message Exception message.
	 */
	public NetSwitchException(String message) {
		super(message);
	}	//	NetSwitchException()

	/**
	 * Creates a new NetSwitchException with the specified cause.
	 * 
	 * @param cause Cause.
	 */
	public NetSwitchException(Throwable cause) {
		super(cause);
	}	//	NetSwitchException()

	/**
	 * Creates a new NetSwitchException with the specified message and cause.
	 * 
	 * @param message Exception message.
	 * @param cause Cause.
	 */
	public NetSwitchException(String message, Throwable cause) {
		super(message, cause);
	}	//	NetSwitchException()

}	//	NetSwitchException.
