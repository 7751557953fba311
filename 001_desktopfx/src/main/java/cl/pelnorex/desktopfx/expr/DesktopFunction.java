package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;

/**
 * A function bound to a {@link Desktop}.
 */
abstract class DesktopFunction extends Function {

	/**
	 * Reference to the desktop.
	 */
	private final Desktop desktop;

	/**
	 * Creates the function.
	 *
	 * @param   name    name
	 * @param   argc    arguments count
	 * @param   desktop the desktop
	 * @throws  NullPointerException if the name is null or empty or if the desktop is null
	 * @throws  IllegalArgumentException if argc is negative
	 */
	DesktopFunction(String name, int argc, Desktop desktop) {
		// super runs first, so an invalid name or a negative argc is reported before a null
		// desktop.
		super(name, argc);

		// Every subclass relies on a non-null desktop in evaluate.
		if (desktop == null) {
			throw new NullPointerException("function desktop is null");
		}
		this.desktop = desktop;
	}

	/**
	 * Gets the user desktop.
	 *
	 * @return the user desktop
	 */
	final Desktop getDesktop() {
		return this.desktop;
	}
}
