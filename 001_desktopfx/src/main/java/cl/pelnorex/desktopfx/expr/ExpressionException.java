package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.DesktopException;

/**
 * Boolean expressions evaluation exception.
 */
public class ExpressionException extends DesktopException {

	/**
	 * Class serial's version UID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor with no arguments.
	 */
	public ExpressionException() {
		super();
	}

	/**
	 * Constructor with a description.
	 *
	 * @param s the description
	 */
	public ExpressionException(String s) {
		// Compiler.createError and the operator classes use this form with a ready-made message.
		super(s);
	}

	/**
	 * Constructor with a cause.
	 *
	 * @param t the cause
	 */
	public ExpressionException(Throwable t) {
		super(t);
	}

	/**
	 * Constructor with a description and a cause.
	 *
	 * @param s the description
	 * @param t the cause
	 */
	public ExpressionException(String s, Throwable t) {
		// Compiler.instantiate uses this form, passing the constructor's own exception once it is
		// unwrapped from InvocationTargetException.
		super(s, t);
	}
}
