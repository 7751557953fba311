package cl.pelnorex.desktopfx.expr;

import java.util.List;

/**
 * Constant function.
 */
final class ConstantFunction extends Function {

	/**
	 * Value.
	 */
	private final Object value;

	/**
	 * Default constructor.
	 *
	 * @param   name    function name
	 * @param   value   constant value
	 */
	ConstantFunction(String name, Object value) {
		super(name, 0);
		this.value = value;
	}

	/**
	 * Gets the function result.
	 *
	 * @param   args    the function arguments (ignored)
	 * @return  the value
	 */
	@Override
	public final Object evaluate(List<Expression> args) throws Exception {
		// The argument count is zero and args are never checked, so "true(1)" is accepted and its
		// argument ignored.
		return this.value;
	}
}
