/*
 * Call node that binds a Function to its argument expressions, which are not yet evaluated;
 * evaluate hands the whole list over, so the function decides when and whether each argument is
 * evaluated. toString prints the name followed by a comma-separated argument list.
 */
package cl.pelnorex.desktopfx.expr;

import java.util.List;

final class FunctionCallExpression implements Expression {
	private final Function function; // Function to be invoked
	private final List<Expression> arguments; // Parameter expressions

	FunctionCallExpression(final Function function, final List<Expression> arguments) {
		if (function == null) {
			throw new NullPointerException("function is null");
		}
		this.function = function;
		this.arguments = arguments;
	}

	@Override
	public final Object evaluate() throws Exception {
		return this.function.evaluate(this.arguments);
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder(200);
		sb.append(this.function.getName());
		// A null argument list prints the bare name without parentheses, while an empty list
		// prints name().
		if (this.arguments != null) {
			sb.append('(');
			int i = 0;
			for (Expression argument : this.arguments) {
				if (++i > 1) {
					sb.append(", ");
				}
				sb.append(argument);
			}
			sb.append(')');
		}
		return sb.toString();
	}
}
