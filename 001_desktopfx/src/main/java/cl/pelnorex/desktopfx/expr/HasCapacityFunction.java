package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;

import java.util.List;

/**
 * User has the specified capacity.
 */
final class HasCapacityFunction extends DesktopFunction {

	/**
	 * Default constructor.
	 *
	 * @param   desktop the desktop
	 */
	HasCapacityFunction(Desktop desktop) {
		super("hasCapacity", 1, desktop);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final Object evaluate(List<Expression> args) throws Exception {
		checkFunctionArgs(args);

		// capacity name
		String name = Compiler.toString(args.get(0).evaluate());
		// A null or empty name yields false rather than an error; otherwise presence alone counts,
		// whatever the capacity's value.
		if (name == null || name.isEmpty()) {
			// null capacity name
			return Boolean.FALSE;
		}

		// check if the user has the capacity in his session
		return getDesktop().getUser().getCapacity(name) != null ? Boolean.TRUE : Boolean.FALSE;
	}
}
