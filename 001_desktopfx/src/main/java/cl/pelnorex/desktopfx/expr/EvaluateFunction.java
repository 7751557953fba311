package cl.pelnorex.desktopfx.expr;

import java.util.List;

/**
 * Evaluate a boolean expression.
 */
final class EvaluateFunction extends Function {

	/**
	 * The compiler used to compile the expression.
	 */
	private final Compiler compiler;

	/**
	 * Default constructor.
	 *
	 * @param   compiler    the compiler
	 */
	EvaluateFunction(Compiler compiler) {
		super("evaluate", 1);
		this.compiler = compiler;
	}

	/**
	 * Gets the function result.
	 *
	 * @param   args    the function arguments
	 * @return  the value
	 * @throws  ExpressionException if any of the argument is invalid
	 */
	@Override
	public final Object evaluate(List<Expression> args) throws Exception {
		// The argument's value is compiled anew on every call. A null or empty string therefore
		// raises NullPointerException from compile, not ExpressionException.
		checkFunctionArgs(args);

		// expression
		String expr = Compiler.toString(args.get(0).evaluate());

		// compile and evaluate
		return this.compiler.compile(expr).evaluate();
	}


}
