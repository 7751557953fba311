/*
 * Calls a public method by reflection on a target object. A plain name targets the Compiler's
 * default logic, while a dotted name splits at its last dot into an instance looked up through the
 * Compiler and a method name. evaluate evaluates every argument eagerly, resolves the method from
 * their runtime classes and caches it. It also unwraps InvocationTargetException, so callers see
 * the invoked method's own exception.
 */
package cl.pelnorex.desktopfx.expr;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

final class ReflectiveFunction extends Function {

	private final Object target; // logic instance used for invocation

	private final String methodName; // method name used for reflection

	/**
	 * Holds the last resolved method, reused while the argument classes equal its parameter types
	 * exactly and replaced otherwise.
	 */
	private final AtomicReference<Method> cachedMethod;

	ReflectiveFunction(final Compiler compiler, final String name) {
		super(name, 0);
		int index;
		if ((index = name.lastIndexOf('.')) < 0) {
			this.methodName = name;
			this.target = compiler.getDefaultLogic();
		} else {
			String logicName;
			if ((logicName = name.substring(0, index)) == null || logicName.isEmpty()) {
				throw new ExpressionException("Missing class name: " + name);
			}
			// For a.b.run the instance name is a.b and the method is run; a trailing dot leaves an
			// empty method name and throws.
			this.methodName = name.substring(index + 1);
			if (this.methodName == null || this.methodName.isEmpty()) {
				throw new ExpressionException("Missing method name: " + name);
			}
			this.target = compiler.lookupInstance(logicName);
		}
		this.cachedMethod = new AtomicReference<>(null);
	}

	@Override
	public final Object evaluate(final List<Expression> args) throws Exception {
		// Stays null when there are no arguments, which getMethod and invoke both treat as an
		// empty parameter list.
		Object[] params = null;
		if (args != null && args.size() > 0) {
			int size;
			params = new Object[size = args.size()];
			for (int i = 0; i < size; i++) {
				params[i] = args.get(i).evaluate();
			}
		}
		Method method = this.resolveMethod(params);
		try {
			return method.invoke(this.target, params);
			// method.invoke wraps any exceptions (even local ones!) with InvocationTargetException
		} catch (InvocationTargetException x) {
			Throwable y = x.getCause();
			if (y instanceof Exception)
				throw (Exception) y;
			else if (y instanceof Error)
				throw (Error) y;
			else
				throw x;
		}
	}

	private Method resolveMethod(Object[] params) {
		Method method;
		if ((method = this.cachedMethod.get()) == null || !matches(method, params)) {
			Class<?>[] ptypes = null;
			if (params != null && params.length != 0) {
				ptypes = new Class<?>[params.length];
				for (int i = 0, size = params.length; i < size; i++) {
					Object o = params[i];
					// A null argument is looked up as Object, and getMethod needs exact parameter
					// classes. A method declared with a supertype or primitive parameter, such as
					// int for a BigDecimal argument, is therefore not found.
					ptypes[i] = o != null ? o.getClass() : Object.class;
				}
			}
			try {
				method = this.target.getClass().getMethod(this.methodName, ptypes);
			} catch (Throwable x) {
				String mName, lName = this.target.getClass().getName();
				StringBuilder sb = new StringBuilder(lName.length() + this.methodName.length() + 30);
				sb.append(lName).append('.').append(this.methodName).append('(');
				if (ptypes != null) {
					int i = 0;
					for (Class<?> ptype : ptypes) {
						if (++i > 1)
							sb.append(',');
						sb.append(ptype.getSimpleName());
					}
				}
				sb.append(')');
				mName = sb.toString();
				throw new ExpressionException("Could not find method: " + mName, x);
			}
			this.cachedMethod.set(method);
		}
		return method;
	}

	private static boolean matches(Method method, Object[] params) {
		Class<?>[] types = method.getParameterTypes();
		int n = params != null ? params.length : 0;
		if (types.length != n)
			return false;
		for (int i = 0; i < n; i++) {
			Class<?> c = params[i] != null ? params[i].getClass() : Object.class;
			// Compares classes by identity, mirroring the exact matching getMethod performs, so a
			// cached method is only reused for identical argument classes.
			if (types[i] != c)
				return false;
		}
		return true;
	}

}
