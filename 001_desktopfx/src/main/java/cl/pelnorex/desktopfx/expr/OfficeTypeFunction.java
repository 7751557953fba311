/*
 * Implements officeType(), wrapping the current user's office type in a BigDecimal so it combines
 * with other numeric values in expressions.
 */
package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;

import java.math.BigDecimal;
import java.util.List;

// officeType():number

final class OfficeTypeFunction extends DesktopFunction {

	OfficeTypeFunction(Desktop desktop) {
		super("officeType", 0, desktop);
	}

	@Override
	public final Object evaluate(final List<Expression> args) throws Exception {
		this.checkFunctionArgs(args);
		return new BigDecimal(this.getDesktop().getUser().getOfficeType());
	}
}
