/*
 * Implements the kioskUser() predicate with zero declared arguments. It passes the argument list
 * to checkFunctionArgs and answers true only when the current user's login type is
 * LoginType.KIOSK.
 */
package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.LoginType;

import java.util.List;

// kioskUser():boolean

final class KioskUserFunction extends DesktopFunction {

	KioskUserFunction(Desktop desktop) {
		super("kioskUser", 0, desktop);
	}

	@Override
	public final Object evaluate(final List<Expression> args) throws Exception {
		this.checkFunctionArgs(args);
		return this.getDesktop().getUser().getLoginType() == LoginType.KIOSK ? Boolean.TRUE : Boolean.FALSE;
	}
}
