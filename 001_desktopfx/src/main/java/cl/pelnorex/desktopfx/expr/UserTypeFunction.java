/*
 * Implements userType(), returning the current user's profile type as a BigDecimal so arithmetic
 * and comparison nodes can treat it as a number.
 */
package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;

import java.math.BigDecimal;
import java.util.List;

// userType():number

final class UserTypeFunction extends DesktopFunction {

	UserTypeFunction(Desktop desktop) {
		super("userType", 0, desktop);
	}

	@Override
	public final Object evaluate(final List<Expression> args) throws Exception {
		this.checkFunctionArgs(args);
		return new BigDecimal(this.getDesktop().getUser().getProfileType());
	}
}
