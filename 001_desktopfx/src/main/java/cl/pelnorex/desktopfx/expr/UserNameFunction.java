/*
 * Implements userName(), returning the current desktop user's code after passing the argument list
 * to checkFunctionArgs.
 */
package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;

import java.util.List;

// userName():string

final class UserNameFunction extends DesktopFunction {

	UserNameFunction(Desktop desktop) {
		super("userName", 0, desktop);
	}

	@Override
	public final Object evaluate(final List<Expression> args) throws Exception {
		this.checkFunctionArgs(args);
		return this.getDesktop().getUser().getCode();
	}
}
