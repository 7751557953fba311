/*
 * Evaluates '==' by evaluating both operands in order, throwing ExpressionException when either
 * yields null. Otherwise it delegates the comparison to Compiler.compare.
 */
package cl.pelnorex.desktopfx.expr;

final class EqualsExpression implements Expression {

	private final Expression left;

	private final Expression right;

	EqualsExpression(final Expression left, final Expression right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public final Object evaluate() throws Exception {
		Object o1, o2;
		if ((o1 = this.left.evaluate()) == null) {
			throw new ExpressionException("left operand of '==' is null");
		} else if ((o2 = this.right.evaluate()) == null) {
			throw new ExpressionException("right operand of '==' is null");
		} else {
			// Equality means Compiler.compare returns zero, not Object.equals, so the compare
			// rules decide mixed-type cases.
			return Compiler.compare(o1, o2) == 0 ? Boolean.TRUE : Boolean.FALSE;
		}
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		sb.append(this.left);
		sb.append(" == ");
		sb.append(this.right);
		sb.append(')');
		return sb.toString();
	}

}
