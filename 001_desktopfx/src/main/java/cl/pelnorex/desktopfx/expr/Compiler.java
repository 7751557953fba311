package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.i18n.I18n;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Boolean expression compiler and evaluator.
 *
 * <p>Expressions are parsed by recursive descent, from the lowest to the highest precedence:
 * conditional (<code>? :</code>), or, and, equality, relation, adding, multiplying, unary and
 * primary (string, number, function call or parenthesized expression).</p>
 */
public final class Compiler {

	/**
	 * Function name to function implementation map.
	 */
	private final ConcurrentHashMap<String, Function> functions;

	/**
	 * Quotient scale.
	 */
	private volatile int quotientScale;

	/**
	 * The default logic instance.
	 */
	private final Object defaultLogic;

	/**
	 * Instance cache.
	 */
	private final ConcurrentHashMap<String, Object> instances;

	/**
	 * Default constructor. Creates a compiler with built-in functions.
	 *
	 * @param   desktop         the desktop to which bind the built-in functions
	 * @param   defaultLogic    the default logic instance to be used during the evaluation
	 */
	public Compiler(Desktop desktop, Object defaultLogic) {
		// check
		if (desktop == null) {
			// DesktopFunction would also reject a null desktop; checking here reports it before
			// any function is built.
			throw new NullPointerException("desktop is null");
		}
		if (defaultLogic == null) {
			throw new NullPointerException("defaultLogic is null");
		}

		// function map
		this.functions = new ConcurrentHashMap<>(50);

		// default quotient scale
		this.quotientScale = 20;

		// default logic
		this.defaultLogic = defaultLogic;

		// instance cache
		this.instances = new ConcurrentHashMap<>(16);
		// Seeding the cache under the class name makes lookupInstance return this very object for
		// its class, instead of creating a second instance through the public no-argument
		// constructor.
		this.instances.put(defaultLogic.getClass().getName(), defaultLogic);

		// built-in functions
		this.addFunction(new AnonUserFunction(desktop));
		// Registration goes through addFunction, so a later function with the same name replaces
		// an earlier one; "true", "false" and "null" are zero-argument constant functions, not
		// keywords.
		this.addFunction(new CapacityFunction(desktop));
		this.addFunction(new EnvNameFunction(desktop));
		this.addFunction(new EvaluateFunction(this));
		this.addFunction(new ConstantFunction("false", Boolean.FALSE));
		this.addFunction(new HasCapacityFunction(desktop));
		this.addFunction(new HasPrivilegeFunction(desktop));
		this.addFunction(new KioskUserFunction(desktop));
		this.addFunction(new MatchesFunction());
		this.addFunction(new MenuNameFunction(desktop));
		this.addFunction(new NormalUserFunction(desktop));
		this.addFunction(new ConstantFunction("null", null));
		this.addFunction(new OfficeTypeFunction(desktop));
		this.addFunction(new StationNameFunction(desktop));
		this.addFunction(new SystemPropFunction());
		this.addFunction(new ConstantFunction("true", Boolean.TRUE));
		this.addFunction(new UserNameFunction(desktop));
		this.addFunction(new UserTypeFunction(desktop));
	}

	/**
	 * Gets the default logic instance specified when the compiler was created.
	 *
	 * @return  the default logic instance
	 */
	public final Object getDefaultLogic() {
		return this.defaultLogic;
	}

	/**
	 * Get the quotient scale.
	 *
	 * @return  the quotient scale
	 */
	public final int getQuotientScale() {
		return this.quotientScale;
	}

	/**
	 * Sets the quotient scale.
	 *
	 * @param quotientScale the quotient scale
	 */
	public final void setQuotientScale(int quotientScale) {
		// There is no range check, so any int, including a negative one, is stored. The field is
		// volatile so other threads see a change without locking.
		this.quotientScale = quotientScale;
	}

	/**
	 * Adds a function. If a function with the same name already exists, it is replaced.
	 *
	 * @param   function    the function to add
	 * @return  a previous function with the same name or null
	 */
	public final Function addFunction(Function function) {
		if (function == null) {
			throw new NullPointerException("function is null");
		}
		// Replacing affects only later compilations; an expression already compiled keeps the
		// Function object it resolved.
		return this.functions.put(function.getName(), function);
	}

	/**
	 * Removes the function registered under the name of the given function.
	 * If no function with that name exists, nothing happens.
	 *
	 * @param   function    the function whose name is removed
	 * @return  the removed function or null
	 */
	public final Function removeFunction(Function function) {
		if (function == null) {
			throw new NullPointerException("function is null");
		}
		// Removal is by name only, so whatever function is registered under that name is removed,
		// even if it is a different object than the argument.
		return this.functions.remove(function.getName());
	}

	/**
	 * Looks up an instance from the instance cache.
	 *
	 * <p>If not found in the cache, a new instance is created with the default constructor,
	 * and put in the cache.</p>
	 *
	 * @param   name    the class name
	 * @return  the instance (never null)
	 */
	final Object lookupInstance(String name) {
		// look up the instance cache
		Object instance = this.instances.get(name);
		// Two threads can both miss here and both instantiate; putIfAbsent keeps the first stored
		// instance, so every caller gets the same one.
		if (instance == null) {
			// create a new instance
			instance = instantiate(name);

			// put in the cache
			Object prev = this.instances.putIfAbsent(name, instance);

			// if a previous instance has been put concurrently there,
			// return it and the new instance may be garbage-collected
			if (prev != null) {
				instance = prev;
			}
		}

		return instance;
	}

	/**
	 * Dynamically creates an object of the specified class.
	 *
	 * @param   name    the class name
	 * @return  the object (never null)
	 * @throws  ExpressionException in case of an error
	 */
	private static Object instantiate(String name) {
		// class
		Class<?> clazz;
		try {
			// Any Throwable, including linkage and static initializer errors, is wrapped, so
			// callers only ever see ExpressionException.
			clazz = Class.forName(name);
		}
		catch (Throwable t) {
			throw new ExpressionException("Could not load class: " + name, t);
		}

		// constructor
		Constructor<?> ctor;
		try {
			ctor = clazz.getConstructor();
		}
		catch (Throwable t) {
			throw new ExpressionException("Could not find default constructor of class: " + name, t);
		}

		// instance
		try {
			return ctor.newInstance();
		}
		catch (InvocationTargetException e) {
			// Unwrapping passes on the exception thrown by the constructor itself rather than the
			// reflective wrapper.
			throw new ExpressionException("Could not create instance of class: " + name, e.getCause());
		}
		catch (Throwable t) {
			throw new ExpressionException("Could not create instance of class: " + name, t);
		}
	}

	/**
	 * Compiles a boolean expression.
	 *
	 * @param   expr    the boolean expression to compile
	 * @return  the compiled expression
	 * @throws  NullPointerException if {@code expr} is null or empty
	 * @throws  ExpressionException in case of an error
	 */
	public final Expression compile(String expr) {
		// check
		if (expr == null || expr.isEmpty()) {
			// An empty expression is reported as NullPointerException, not ExpressionException.
			throw new NullPointerException("expr is null or empty");
		}

		// tokenizer
		Tokenizer tok = new Tokenizer(expr);

		// first token
		tok.nextToken();

		// parse
		Expression re = parseConditional(tok);

		// final token (end of input)
		if (tok.getTokenType() != -1) {
			// Token type -1 marks end of input; any token left over, as in "a b", means the text
			// was not fully consumed.
			throw createError(tok, I18n.i18n("ExpectEnd"));
		}

		// return the compiled expression
		return re;
	}

	/**
	 * Parses the ConditionalExpr rule.
	 *
	 * @param   tok     the tokenizer
	 * @return  the expression
	 * @throws  ExpressionException in case of an error
	 */
	private Expression parseConditional(Tokenizer tok) {
		// condition
		Expression re = parseOr(tok);
		// Both branches recurse into this rule, so "a ? b : c ? d : e" groups as a ? b : (c ? d :
		// e).
		if (tok.getTokenType() == '?') {
			// whenTrue
			tok.nextToken();
			Expression whenTrue = parseConditional(tok);

			// ':'
			if (tok.getTokenType() != ':') {
				throw createError(tok, I18n.i18n("ExpectColon"));
			}

			// whenFalse
			tok.nextToken();
			Expression whenFalse = parseConditional(tok);

			// conditional
			re = new Ternary(re, whenTrue, whenFalse);
		}

		return re;
	}

	/**
	 * Parses the <code>OrExpr</code> rule.
	 *
	 * @param   tok     the tokenizer
	 * @return  the expression
	 * @throws  ExpressionException in case of an error
	 */
	private Expression parseOr(Tokenizer tok) {
		// left operand
		Expression re = parseAnd(tok);

		// or
		while (tok.getTokenType() == -9) {
			// right operand
			tok.nextToken();
			// Token -9 is ||. The loop makes it left-associative: "a || b || c" builds Or(Or(a,
			// b), c).
			re = new Or(re, parseAnd(tok));
		}

		return re;
	}

	/**
	 * Parses the <code>AndExpr</code> rule.
	 *
	 * @param   tok     the tokenizer
	 * @return  the expression
	 * @throws  ExpressionException in case of an error
	 */
	private Expression parseAnd(Tokenizer tok) {
		// left operand
		Expression re = parseEquality(tok);

		// and
		while (tok.getTokenType() == -10) {
			// right operand
			tok.nextToken();
			// Token -10 is &&, grouped from the left like ||.
			re = new AndExpression(re, parseEquality(tok));
		}

		return re;
	}

	/**
	 * Parses the <code>Equality</code> rule.
	 *
	 * @param   tok     the tokenizer
	 * @return  the expression
	 * @throws  ExpressionException in case of an error
	 */
	private Expression parseEquality(Tokenizer tok) {
		// left operand
		Expression re = parseRelational(tok);

		// operator
		switch (tok.getTokenType()) {
			// equality
			case -5:
				// There is no loop here, so equality does not chain. In "a == b != c" the second
				// operator is left unconsumed and compile rejects it.
				tok.nextToken();
				re = new EqualsExpression(re, parseRelational(tok));
				break;

			// inequality
			case -8:
				tok.nextToken();
				re = new NotEqual(re, parseRelational(tok));
				break;
		}

		return re;
	}

	/**
	 * Parses the <code>Relation</code> rule.
	 *
	 * @param   tok     the tokenizer
	 * @return  the expression
	 * @throws  ExpressionException in case of an error
	 */
	private Expression parseRelational(Tokenizer tok) {
		// left operand
		Expression re = parseAdditive(tok);

		// operator
		switch (tok.getTokenType()) {
			// less than
			case '<':
				// Relations do not chain either; "1 < 2 < 3" fails at the second '<'.
				tok.nextToken();
				re = new LessThan(re, parseAdditive(tok));
				break;

			// less or equal
			case -7:
				tok.nextToken();
				re = new LessOrEqual(re, parseAdditive(tok));
				break;

			// greater or equal
			case -6:
				tok.nextToken();
				re = new GreaterEqualExpression(re, parseAdditive(tok));
				break;

			// greater than
			case '>':
				tok.nextToken();
				re = new GreaterThan(re, parseAdditive(tok));
			break;
		}

		return re;
	}

	/**
	 * Parses the <code>Adding</code> rule.
	 *
	 * @param   tok     the tokenizer
	 * @return  the expression
	 * @throws  ExpressionException in case of an error
	 */
	private Expression parseAdditive(Tokenizer tok) {
		// left operand
		Expression re = parseMultiplicative(tok);

		// operators
		L: while (true) {
			// check the token
			switch (tok.getTokenType()) {
				// addition
				case '+':
					tok.nextToken();
					// Left-associative: "8 - 3 - 2" is (8 - 3) - 2 = 3, not 7.
					re = new AddExpression(re, parseMultiplicative(tok));
					break;

				// subtraction
				case '-':
					tok.nextToken();
					re = new Subtract(re, parseMultiplicative(tok));
					break;

				// complete
				default:
					break L;
			}
		}

		return re;
	}

	/**
	 * Parses the <code>Multiplying</code> rule.
	 *
	 * @param   tok     the tokenizer
	 * @return  the expression
	 * @throws  ExpressionException in case of an error
	 */
	private Expression parseMultiplicative(Tokenizer tok) {
		// left operand
		Expression re = parseUnary(tok);

		// operators
		L: while (true) {
			// check the token
			switch (tok.getTokenType()) {
				// multiplication
				case '*':
					tok.nextToken();
					re = new Multiply(re, parseUnary(tok));
					break;

				// division
				case '/':
					tok.nextToken();
					// Of the binary operators, only division receives the compiler.
					re = new DivideExpression(this, re, parseUnary(tok));
					break;

				// modulo
				case '%':
					tok.nextToken();
					re = new Modulo(re, parseUnary(tok));
					break;

				// complete
				default:
					break L;
			}
		}

		return re;
	}

	/**
	 * Parses the <code>Unary</code> rule.
	 *
	 * @param   tok     the tokenizer
	 * @return  the expression
	 * @throws  ExpressionException in case of an error
	 */
	private Expression parseUnary(Tokenizer tok) {
		switch (tok.getTokenType()) {
			// unary plus
			case '+':
				tok.nextToken();
				// Unary rules recurse, so "--x" and "!-x" nest. They bind tighter than '*', so "-a
				// * b" is (-a) * b.
				return new UnaryPlus(parseUnary(tok));

			// unary minus
			case '-':
				tok.nextToken();
				return new Negate(parseUnary(tok));

			// logical not
			case '!':
				tok.nextToken();
				return new Not(parseUnary(tok));

			// other
			default:
				return parsePrimary(tok);
		}
	}

	/**
	 * Parses the <code>Primary</code> rule.
	 *
	 * @param   tok     the tokenizer
	 * @return  the expression
	 * @throws  ExpressionException in case of an error
	 */
	private Expression parsePrimary(Tokenizer tok) {
		// select
		Expression re;
		switch (tok.getTokenType()) {
			// nested expression
			case '(':
				tok.nextToken();

				// expression
				re = parseConditional(tok);

				// ')'
				if (tok.getTokenType() != ')') {
					throw createError(tok, I18n.i18n("ExpectParen"));
				}

				tok.nextToken();
				break;

			// string constant
			case -4:
				// constant
				re = new ConstantExpression(tok.getToken());
				tok.nextToken();
				break;

			// number constant
			case -3:
				// constant
				re = new ConstantExpression(new BigDecimal(tok.getToken()));
				tok.nextToken();
				break;

			// call (identifier)
			case -2:
				// name
				String name = tok.getToken();

				// lookup the function implementation
				Function func = this.functions.get(name);
				// Unknown names get a ReflectiveFunction stored in the shared map. putIfAbsent
				// keeps the first one if two compilations race, and addFunction can still replace
				// it later.
				if (func == null) {
					func = new ReflectiveFunction(this, name);
					Function prev = this.functions.putIfAbsent(name, func);
					if (prev != null) {
						func = prev;
					}
				}

				// parse function call
				re = parseCall(tok, func);
				break;

			// default
			default:
				// syntax error
				throw createError(tok, I18n.i18n("ExpectNumStrIdPar"));
		}

		return re;
	}

	/**
	 * Parses the <code>Call</code> rule.
	 *
	 * @param   tok     the tokenizer
	 * @param   func    the function definition
	 * @return  the expression
	 * @throws  ExpressionException in case of an error
	 */
	private Expression parseCall(Tokenizer tok, Function func) {
		// next token
		tok.nextToken();

		// argument list
		List<Expression> args = null;
		// Parentheses are optional: a bare name such as "true" is a call with null arguments. An
		// argument is parsed right after '(', so "f()" is a syntax error.
		if (tok.getTokenType() == '(') {
			// argument list
			args = new ArrayList<>(2);

			// arguments
			do {
				// next argument
				tok.nextToken();

				// argument
				Expression arg = parseConditional(tok);
				args.add(arg);

				// ',' is consumed at the start of the next iteration
			}
			while (tok.getTokenType() == ',');

			// ')'
			if (tok.getTokenType() != ')') {
				throw createError(tok, I18n.i18n("ExpectParen"));
			}

			tok.nextToken();
		}

		return new FunctionCallExpression(func, args);
	}

	/**
	 * Creates a syntax error exception.
	 *
	 * @param   tok     the tokenizer
	 * @param   tt      the expected token message
	 * @return  the exception
	 */
	private static ExpressionException createError(Tokenizer tok, String tt) {
		// load the error message
		String token = tok.getToken();
		// The message carries the text of the token where parsing stopped.
		String mess = I18n.i18n("ExpectError", token, tt);

		// create the exception
		return new ExpressionException(mess);
	}

	/**
	 * Converts the object to string, if it is not null.
	 *
	 * @param obj the object to convert
	 *
	 * @return  the object as string or <code>null</code>
	 */
	public static String toString(Object obj) {
		return obj != null ? obj.toString() : null;
	}

	/**
	 * Converts the object to boolean.
	 *
	 * @param o the object to convert
	 * @return  the object as boolean or <code>null</code>
	 */
	public static Boolean toBoolean(Object o) {
		if (o == null) {
			return null;
		}
		else if (o instanceof Boolean) {
			return (Boolean) o;
		}
		else {
			// Only text equal to "true", ignoring case, gives true; a number 1 or the string "yes"
			// gives false.
			return Boolean.valueOf(o.toString());
		}
	}

	/**
	 * Converts the object to number.
	 *
	 * @param o the object to convert
	 * @return  the object as number or <code>null</code>
	 */
	public static BigDecimal toNumber(Object o) {
		if (o == null) {
			return null;
		}
		else if (o instanceof Number) {
			if (o instanceof BigDecimal) {
				return (BigDecimal) o;
			}
			else if (o instanceof Integer) {
				return new BigDecimal(((Integer) o).intValue());
			}
			else if (o instanceof Long) {
				return new BigDecimal(((Long) o).longValue());
			}
			else if (o instanceof Double) {
				// BigDecimal(double) keeps the exact binary value: 0.1d becomes
				// 0.1000000000000000055511151231257827021181583404541015625.
				return new BigDecimal(((Double) o).doubleValue());
			}
			else if (o instanceof Float) {
				return new BigDecimal(((Float) o).floatValue());
			}
			else if (o instanceof Short) {
				return new BigDecimal(((Short) o).shortValue());
			}
			else if (o instanceof Byte) {
				return new BigDecimal(((Byte) o).byteValue());
			}
			else if (o instanceof BigInteger) {
				return new BigDecimal((BigInteger) o);
			}
		}

		// Strings and other types are parsed from their text; text that is not a number throws
		// NumberFormatException.
		return new BigDecimal(o.toString());
	}

	/**
	 * Compares two objects of any data type, with the following rules:
	 *
	 * <ol>
	 *   <li>If any of the operands is a <code>BigDecimal</code>, the other operand is converted to <code>BigDecimal</code> by calling {@link #toNumber(Object)}.</li>
	 *   <li>Otherwise, the two operands are converted to <code>String</code> by calling {@link #toString(Object)}, and the comparison
	 *       is done between them.</li>
	 * </ol>
	 *
	 * @param   objA    operand A
	 * @param   objB    operand B
	 * @return  comparison result
	 */
	public static int compare(Object objA, Object objB) {
		int re;
		// A BigDecimal on either side makes the comparison numeric: the string "10" against the
		// number 9 gives 10 > 9. Otherwise strings compare by character, so "10" < "9".
		if (objA instanceof BigDecimal) {
			BigDecimal a = (BigDecimal) objA;
			BigDecimal b = toNumber(objB);
			re = a.compareTo(b);
		} else if (objB instanceof BigDecimal) {
			BigDecimal a = toNumber(objA);
			BigDecimal b = (BigDecimal) objB;
			re = a.compareTo(b);
		} else {
			// Callers must pass non-null operands; the relational classes check this before
			// calling.
			String a = toString(objA);
			String b = toString(objB);
			re = a.compareTo(b);
		}

		return re;
	}
}
