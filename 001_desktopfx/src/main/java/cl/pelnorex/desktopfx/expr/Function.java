package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.i18n.I18n;

import java.util.List;

/**
 * Callable function.
 */
public abstract class Function {

	/**
	 * Function name.
	 */
	private final String name;

	/**
	 * Argument count.
	 */
	private final int argc;

	/**
	 * Creates a function.
	 *
	 * @param   name    name
	 * @param   argc    arguments count
	 * @throws  NullPointerException if the name is null or empty
	 * @throws  IllegalArgumentException if argc is negative
	 */
	public Function(String name, int argc) {
		// An empty name is rejected with NullPointerException as well, matching Compiler.compile.
		if (name == null || name.isEmpty()) {
			throw new NullPointerException("function name is null or empty");
		}
		// Zero is valid and is used by the constant functions and by functions that take no
		// arguments.
		if (argc < 0) {
			throw new IllegalArgumentException("argc is negative: " + argc);
		}

		this.name = name;
		this.argc = argc;
	}

	/**
	 * Gets the function name.
	 *
	 * @return  the function name
	 */
	public final String getName() {
		return this.name;
	}

	/**
	 * Gets the function argument count.
	 *
	 * @return  the function argument count
	 */
	public final int getArgc() {
		return this.argc;
	}

	/**
	 * Checks if the function has enough arguments.
	 *
	 * @param   args    the arguments of a function call
	 * @throws  ExpressionException if there are
	 *          not enough arguments
	 */
	protected final void checkFunctionArgs(List<Expression> args) {
		// count
		int count = args != null ? args.size() : 0;

		// check
		if (count < this.argc) {
			// Only a minimum is enforced, so extra arguments pass, e.g. capacity("a", "b"). A call
			// without parentheses has null args, which counts as zero.
			String message;
			// There are separate message keys for one argument and for several.
			if (this.argc == 1) {
				message = I18n.i18n("ReqArgs1", getName());
			}
			else {
				message = I18n.i18n("ReqArgsN", getName(), Integer.valueOf(this.argc));
			}

			throw new ExpressionException(message);
		}
	}

	/**
	 * Calculates the result of the function.
	 *
	 * <p>Implementations must check the number of arguments by calling
	 * {@link #checkFunctionArgs(List)}. The programmer can omit this call
	 * when the code checks the arguments itself.</p>
	 *
	 * @param   args    the arguments of a function call
	 * @return  the result of the function
	 * @throws  ExpressionException if any of
	 *          the argument is invalid
	 */
	public abstract Object evaluate(List<Expression> args) throws Exception;
}
