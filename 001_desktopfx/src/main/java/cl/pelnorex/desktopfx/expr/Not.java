package cl.pelnorex.desktopfx.expr;

/**
 * Evaluates the <code>!</code> operator.
 */
final class Not implements Expression {

	/**
	 * Operand.
	 */
	private final Expression operand;

	/**
	 * Creates the operator.
	 *
	 * @param   operand operand
	 */
	Not(Expression operand) {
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
		Boolean o = Compiler.toBoolean(operand.evaluate());
		// Non-Boolean values convert through their text, so only "true" counts as true. !1 and
		// !'yes' are therefore both true.
		if (o == null) {
			throw new ExpressionException("operand of '!' is null");
		}

		// negate
		return Boolean.valueOf(!o.booleanValue());
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		return new StringBuilder("!").append(operand).toString();
	}
}
