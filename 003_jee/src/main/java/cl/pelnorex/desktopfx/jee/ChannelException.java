package cl.pelnorex.desktopfx.jee;

/**
 * Generic client connection exception. May specify an additional error code for discerning the cause.
 */
public final class ChannelException extends RuntimeException 
{
	// A serial version UID
	private static final long serialVersionUID = 1L;

	/**
	 * An additional error code.
	 */
	private final int errorCode;

	/**
	 * Constructs a ChannelException with no detail message.
	 */
	public ChannelException() 
	{
		// Both constructors set the error code to 0, so 0 means no specific cause was given.
		this.errorCode = 0;
	}

	/**
	 * Constructs a ChannelException with the specified detail message.
	 * 
	 * @param message
	 *           The detail message.
	 */
	public ChannelException(String message) 
	{
		super(message);
		this.errorCode = 0;
	}
}
