package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;

import java.util.List;

/**
 * Gets the server environment name.
 */
final class EnvNameFunction extends DesktopFunction {

	/**
	 * Default constructor.
	 *
	 * @param   desktop the desktop
	 */
	EnvNameFunction(Desktop desktop) {
		super("envName", 0, desktop);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object evaluate(List<Expression> args) throws Exception {
		checkFunctionArgs(args);
		// Takes no arguments and returns the environment name exactly as the desktop reports it.
		return getDesktop().getServerEnvironName();
	}
}
