/*
 * Implements matches(input, regex) with two declared arguments, each evaluated and converted to a
 * string.
 */
package cl.pelnorex.desktopfx.expr;

import java.util.List;

// matches(input:string, regex:string):boolean

final class MatchesFunction extends Function {

	MatchesFunction() {
		super("matches", 2);
	}

	@Override
	public final Object evaluate(final List<Expression> args) throws Exception {
		this.checkFunctionArgs(args);
		String input = Compiler.toString(args.get(0).evaluate());
		String regex = Compiler.toString(args.get(1).evaluate());
		// String.matches needs the whole input to match, so matches('abc', 'b') is false; a null
		// input or regex also gives false.
		return input != null && regex != null && input.matches(regex) ? Boolean.TRUE : Boolean.FALSE;
	}
}
