package cl.pelnorex.desktopfx.expr;

/**
 * Compiled expression.
 */
public interface Expression {

	/**
	 * Evaluates an expression, producing a value.
	 *
	 * @return  the expression value
	 * @throws  ExpressionException in case of an error
	 */
	 public Object evaluate() throws Exception;
}
