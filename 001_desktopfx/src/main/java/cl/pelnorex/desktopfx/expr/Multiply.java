package cl.pelnorex.desktopfx.expr;

import java.math.BigDecimal;

/**
 * Evaluates the <code>*</code> operator.
 */
final class Multiply implements Expression {

	/**
	 * Left operand.
	 */
	private final Expression left;

	/**
	 * Right operand.
	 */
	private final Expression right;

	/**
	 * Default constructor.
	 *
	 * @param   left    the left operand
	 * @param   right   the right operand
	 */
	Multiply(Expression left, Expression right) {
		this.left = left;
		this.right = right;
	}

	/**
	 * Evaluates an expression, producing a value.
	 *
	 * @return  the expression value
	 * @throws  ExpressionException in case of an error
	 */
	@Override
	public final Object evaluate() throws Exception {
		// left value
		BigDecimal l = Compiler.toNumber(left.evaluate());
		// Operands pass through toNumber, so numeric strings multiply. The product is exact and
		// unrounded, and its scale is the sum of both scales: 1.5 * 2.25 = 3.375.
		if (l == null) {
			throw new ExpressionException("left operand of '*' is null");
		}

		// right value
		BigDecimal r = Compiler.toNumber(right.evaluate());
		if (r == null) {
			throw new ExpressionException("right operand of '*' is null");
		}

		// result
		return l.multiply(r);
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		return new StringBuilder("(").append(left).append(" * ").append(right).append(")").toString();
	}
}
