/*
 * Implements stationName(), returning the name of the desktop's station rather than a user
 * property, after passing the argument list to checkFunctionArgs.
 */
package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;

import java.util.List;

// stationName():string

final class StationNameFunction extends DesktopFunction {

	StationNameFunction(Desktop desktop) {
		super("stationName", 0, desktop);
	}

	@Override
	public final Object evaluate(final List<Expression> args) throws Exception {
		this.checkFunctionArgs(args);
		return this.getDesktop().getStation().getName();
	}
}
