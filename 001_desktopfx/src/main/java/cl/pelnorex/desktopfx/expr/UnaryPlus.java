package cl.pelnorex.desktopfx.expr;

import java.math.BigDecimal;

/**
 * Evaluates the <code>+</code> unary operator.
 */
final class UnaryPlus implements Expression {

	/**
	 * Operand.
	 */
	private final Expression operand;

	/**
	 * Creates the operator.
	 *
	 * @param   operand operand
	 */
	UnaryPlus(Expression operand) {
		this.operand = operand;
	}

	/**
	 * Evaluates an expression, producing a value.
	 *
	 * @return  the expression value
	 * @throws  ExpressionException in case of an error
	 */
	@Override
	public final Object evaluate() throws Exception {
		// operand value
		BigDecimal o = Compiler.toNumber(operand.evaluate());
		// The operand is converted to a number, so +'5' yields the BigDecimal 5 and makes later
		// comparisons numeric; +'x' throws NumberFormatException.
		if (o == null) {
			throw new ExpressionException("operand of unary '+' is null");
		}

		// no changes
		return o;
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		return new StringBuilder("+").append(operand).toString();
	}
}
