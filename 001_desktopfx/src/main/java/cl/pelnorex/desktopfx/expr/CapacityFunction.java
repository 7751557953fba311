package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.UserCapacity;

import java.util.List;

/**
 * Gets the value of a capacity, or null if the name is null or empty
 * or the user has no such capacity.
 */
final class CapacityFunction extends DesktopFunction {

	/**
	 * Default constructor.
	 *
	 * @param   desktop the desktop
	 */
	CapacityFunction(Desktop desktop) {
		super("capacity", 1, desktop);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object evaluate(List<Expression> args) throws Exception {
		checkFunctionArgs(args);

		// capacity name
		String name = Compiler.toString(args.get(0).evaluate());
		// A null or empty name returns null without reaching the user session, the same result as
		// a capacity the user lacks.
		if (name == null || name.isEmpty()) {
			// null capacity name
			return null;
		}

		// get the capacity from the user session
		UserCapacity cap = getDesktop().getUser().getCapacity(name);
		// A missing capacity yields null rather than an error.
		return cap != null ? cap.getValue() : null;
	}
}
