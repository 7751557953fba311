/*
 * Implements menuName(), returning the current desktop user's menu name after passing the argument
 * list to checkFunctionArgs.
 */
package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;

import java.util.List;

// menuName():string

final class MenuNameFunction extends DesktopFunction {

	MenuNameFunction(Desktop desktop) {
		super("menuName", 0, desktop);
	}

	@Override
	public final Object evaluate(final List<Expression> args) throws Exception {
		this.checkFunctionArgs(args);
		return this.getDesktop().getUser().getMenuName();
	}
}
