package cl.pelnorex.desktopfx.expr;

/**
 * Evaluates the <code>? :</code> conditional operator.
 */
final class Ternary implements Expression {

	/**
	 * Condition.
	 */
	private final Expression condition;

	/**
	 * Expression evaluated when the condition is true.
	 */
	private final Expression whenTrue;

	/**
	 * Expression evaluated when the condition is false.
	 */
	private final Expression whenFalse;

	/**
	 * Default constructor.
	 *
	 * @param   condition   the condition
	 * @param   whenTrue    the expression evaluated when the condition is true
	 * @param   whenFalse   the expression evaluated when the condition is false
	 */
	Ternary(Expression condition, Expression whenTrue, Expression whenFalse) {
		this.condition = condition;
		this.whenTrue = whenTrue;
		this.whenFalse = whenFalse;
	}

	/**
	 * Evaluates an expression, producing a value.
	 *
	 * @return  the expression value
	 * @throws  ExpressionException in case of an error
	 */
	@Override
	public final Object evaluate() throws Exception {
		// condition
		Boolean b = Compiler.toBoolean(this.condition.evaluate());
		// Only a Boolean true or the text "true", ignoring case, selects whenTrue; every other
		// non-null value selects whenFalse. Only the chosen branch is evaluated, so the other may
		// hold calls that would fail. A branch may yield null; only the condition must be
		// non-null.
		if (b == null) {
			throw new ExpressionException("condition of '?:' is null");
		}

		// return the expression value
		return b.booleanValue() ? this.whenTrue.evaluate() : this.whenFalse.evaluate();
	}



	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String toString() {
		return new StringBuilder("(").append(condition).append(" ? ").append(whenTrue).append(" : ").append(whenFalse).append(")").toString();
	}
}
