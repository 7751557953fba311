/*
 * Implements hasPrivilege(privilegeId): the single argument is converted to a number and checked
 * against the current desktop user's privileges.
 */
package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;

import java.math.BigDecimal;
import java.util.List;

// hasPrivilege(privilegeId:number):boolean

final class HasPrivilegeFunction extends DesktopFunction {

	HasPrivilegeFunction(Desktop desktop) {
		super("hasPrivilege", 1, desktop);
	}

	@Override
	public final Object evaluate(final List<Expression> args) throws Exception {
		this.checkFunctionArgs(args);
		BigDecimal privilegeId;
		// A null id yields false instead of an error; intValueExact throws ArithmeticException for
		// ids such as 1.5 or ones beyond int range.
		if ((privilegeId = Compiler.toNumber(args.get(0).evaluate())) == null) {
			return Boolean.FALSE;
		} else {
			return this.getDesktop().getUser().hasPrivilege(privilegeId.intValueExact());
		}
	}

}
