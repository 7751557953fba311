/*
 * Evaluates '&&' with short-circuiting: the right operand is evaluated only when the left one
 * converts to true through Compiler.toBoolean. The result is an operand's own value, not a new
 * Boolean.
 */
package cl.pelnorex.desktopfx.expr;

final class AndExpression implements Expression {

	private final Expression left; // left operand

	private final Expression right; // right operand

	AndExpression(final Expression left, final Expression right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public final Object evaluate() throws Exception {
		// short-circuit logic implemented here
		Object o1;
		if ((o1 = this.left.evaluate()) == null) {
			throw new ExpressionException("left operand of '&&' is null");
		} else if (!Compiler.toBoolean(o1)) {
			// The falsy left value is returned unchanged; a null left throws before this test.
			return o1;
		} else {
			return this.right.evaluate();
		}
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		sb.append(this.left);
		sb.append(" && ");
		sb.append(this.right);
		sb.append(')');
		return sb.toString();
	}
}
