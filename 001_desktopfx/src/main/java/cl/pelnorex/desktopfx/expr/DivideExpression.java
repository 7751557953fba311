/*
 * Evaluates a '/' node by converting both operands to BigDecimal and dividing at the quotient
 * scale taken from the owning Compiler, rounding HALF_EVEN. The dividend is evaluated and checked
 * before the divisor is evaluated at all.
 */
package cl.pelnorex.desktopfx.expr;

import java.math.BigDecimal;
import java.math.RoundingMode;

final class DivideExpression implements Expression {

	private final Compiler compiler; // we need the compiler for the quotient scale

	private final Expression dividend; // numerator; left operand

	private final Expression divisor; // denominator; right operand

	DivideExpression(final Compiler compiler, final Expression dividend, final Expression divisor) {
		this.compiler = compiler;
		this.dividend = dividend;
		this.divisor = divisor;
	}

	@Override
	public final Object evaluate() throws Exception {
		BigDecimal n1, n2;
		if ((n1 = Compiler.toNumber(this.dividend.evaluate())) == null) {
			throw new ExpressionException("left operand of '/' is null");
		} else if ((n2 = Compiler.toNumber(this.divisor.evaluate())) == null) {
			throw new ExpressionException("right operand of '/' is null");
		} else {
			// A fixed scale prevents the ArithmeticException that BigDecimal.divide throws for
			// non-terminating quotients; at scale 2, 1 / 3 gives 0.33 and 2 / 3 gives 0.67. A zero
			// divisor still throws ArithmeticException.
			return n1.divide(n2, this.compiler.getQuotientScale(), RoundingMode.HALF_EVEN);
		}
	}

	@Override
	public final String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('(');
		sb.append(this.dividend);
		sb.append(" / ");
		sb.append(this.divisor);
		sb.append(')');
		return sb.toString();
	}

}
