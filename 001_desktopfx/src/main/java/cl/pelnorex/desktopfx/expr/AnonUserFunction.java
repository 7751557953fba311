package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.LoginType;

import java.util.List;

/**
 * Checks whether the user logged in anonymously.
 */
final class AnonUserFunction extends DesktopFunction {

	/**
	 * Default constructor.
	 *
	 * @param   desktop the desktop
	 */
	AnonUserFunction(Desktop desktop) {
		// Registered as "anonUser" with no required arguments.
		super("anonUser", 0, desktop);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object evaluate(List<Expression> args) throws Exception {
		checkFunctionArgs(args);
		// Any login type other than ANONYMOUS yields false, never null.
		return getDesktop().getUser().getLoginType() == LoginType.ANONYMOUS ? Boolean.TRUE : Boolean.FALSE;
	}
}
