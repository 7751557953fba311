package cl.pelnorex.desktopfx.expr;

/**
 * Evaluates the <code>||</code> operator.
 */
final class Or implements Expression {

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
	Or(Expression left, Expression right) {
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
		Object l = this.left.evaluate();
		// Only the left value is converted to test it; a true left value is returned as is, so
		// 'TRUE' || x yields the string 'TRUE'. Otherwise the right value is returned unconverted
		// and may be null.
		if (l == null) {
			throw new ExpressionException("left operand of '||' is null");
		}

		// left condition
		if (Compiler.toBoolean(l).booleanValue()) {
			// true, return
			return l;
		}
		else {
			// false, evaluate the right operand
			return this.right.evaluate();
		}
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		return new StringBuilder("(").append(this.left).append(" || ").append(this.right).append(")").toString();
	}
}
