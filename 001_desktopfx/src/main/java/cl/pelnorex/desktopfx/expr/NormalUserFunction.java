/*
 * Implements the normalUser() predicate with zero declared arguments. It answers true only when
 * the current user's login type is LoginType.NORMAL, after checkFunctionArgs runs.
 */
package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.LoginType;

import java.util.List;

// normalUser():boolean

final class NormalUserFunction extends DesktopFunction {

	NormalUserFunction(Desktop desktop) {
		super("normalUser", 0, desktop);
	}

	@Override
	public final Object evaluate(final List<Expression> args) throws Exception {
		this.checkFunctionArgs(args);
		return this.getDesktop().getUser().getLoginType() == LoginType.NORMAL ? Boolean.TRUE : Boolean.FALSE;
	}
}
