/*
 * Evaluates a '+' node of the expression tree. Both operands are evaluated first. The node then
 * concatenates if either result is a String, and otherwise adds BigDecimals converted through
 * Compiler.toNumber. toString renders the node fully parenthesized.
 */
package cl.pelnorex.desktopfx.expr;

import java.math.BigDecimal;

final class AddExpression implements Expression {

	private final Expression left; // left operand

	private final Expression right; // right operand

	AddExpression(final Expression left, final Expression right) {
		this.left = left;
		this.right = right;
	}

	@Override
	public final Object evaluate() throws Exception {
		Object o1 = this.left.evaluate();
		Object o2 = this.right.evaluate();
		// A String on either side turns the operation into concatenation, so a String left operand
		// with a number on the right yields text, not an error.
		if (o1 instanceof String) {
			String s1 = (String) o1;
			String s2 = Compiler.toString(o2);
			return s1 + s2;
		} else if (o2 instanceof String) {
			String s1 = Compiler.toString(o1);
			String s2 = (String) o2;
			return s1 + s2;
		} else {
			BigDecimal n1, n2;
			if ((n1 = Compiler.toNumber(o1)) == null) {
				throw new ExpressionException("left operand of '+' is null");
			} else if ((n2 = Compiler.toNumber(o2)) == null) {
				throw new ExpressionException("right operand of '+' is null");
			} else {
				return n1.add(n2);
			}
		}
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		sb.append(this.left);
		sb.append(" + ");
		sb.append(this.right);
		sb.append(')');
		return sb.toString();
	}

}
