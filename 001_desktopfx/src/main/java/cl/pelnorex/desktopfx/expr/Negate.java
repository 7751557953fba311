package cl.pelnorex.desktopfx.expr;

import java.math.BigDecimal;

/**
 * Evaluates the <code>-</code> unary operator.
 */
final class Negate implements Expression {

	/**
	 * Operand.
	 */
	private final Expression operand;

	/**
	 * Creates the operator.
	 *
	 * @param   operand operand
	 */
	Negate(Expression operand) {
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
		// The operand's scale is kept: -(2.50) is -2.50. A Boolean operand becomes the text "true"
		// or "false", which toNumber cannot parse.
		if (o == null) {
			throw new ExpressionException("operand of unary '-' is null");
		}

		// change sign
		return o.negate();
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		// No parentheses are added around the operand.
		return new StringBuilder("-").append(operand).toString();
	}
}
