/*
 * Implements systemProp(name [, default]) by reading a JVM system property.
 */
package cl.pelnorex.desktopfx.expr;

import java.util.List;

// systemProp(name:string [,defaultValue:string]):string

final class SystemPropFunction extends Function {

	SystemPropFunction() {
		super("systemProp", 1);
	}

	@Override
	public final Object evaluate(final List<Expression> args) throws Exception {
		this.checkFunctionArgs(args);
		String name, defaultValue;
		// A null or empty name returns null before any lookup, since System.getProperty rejects
		// both; a second argument becomes the fallback value.
		if ((name = Compiler.toString(args.get(0).evaluate())) == null || name.isEmpty()) {
			return null;
		}
		if (args.size() >= 2) {
			defaultValue = Compiler.toString(args.get(1).evaluate());
			return System.getProperty(name, defaultValue);
		} else {
			return System.getProperty(name);
		}
	}
}
