/*
 * Splits an expression string into tokens on demand. Each nextToken call skips whitespace, reads
 * one token starting at current, and stores its text and type for getToken and getTokenType.
 * Multi-character kinds get negative type codes, from -1 for end of input to -10 for '&&'. Any
 * other single character uses its own char code. One character of lookahead lives in current.
 */
package cl.pelnorex.desktopfx.expr;

import cl.pelnorex.desktopfx.i18n.I18n;

final class Tokenizer {

	private final String input;
	private final int length;
	private final StringBuilder buffer;

	private String token;
	private int tokenType;
	private int position;
	private char current;

	Tokenizer(String input) {
		if (input == null) {
			throw new NullPointerException("buffer is null");
		}
		this.length = input.length();
		this.input = input;
		this.buffer = new StringBuilder();
		this.position = 0;
		// Primes current with the first character so nextToken can dispatch on it at once; an
		// empty input starts at '\0', the end marker.
		advance();
	}

	final String getToken() {
		return this.token;
	}

	final int getTokenType() {
		return this.tokenType;
	}

	final int nextToken() {
		// skip whitespace
		while (this.current > 0 && this.current <= ' ') {
			advance();
		}
		// get the next token
		this.token = null;
		switch (this.current) {
		case '\0':
			this.token = "[EOS]";
			this.tokenType = -1; // end of stream
			break;
		case '|':
			// advance consumes the first character here, so when no second character pairs with
			// it, current already holds the next one and the single-character branch must not
			// advance again.
			if (advance() == '|') {
				this.token = "||";
				this.tokenType = -9; // logical or
				advance();
			} else {
				this.token = "|";
				this.tokenType = (int) '|';
			}
			break;
		case '&':
			if (advance() == '&') {
				this.token = "&&";
				this.tokenType = -10; // logical and
				advance();
			} else {
				this.token = "&";
				this.tokenType = (int) '&';
			}
			break;
		case '=':
			if (advance() == '=') {
				this.token = "==";
				this.tokenType = -5; // equals
				advance();
			} else {
				this.token = "=";
				this.tokenType = (int) '=';
			}
			break;
		case '!':
			if (advance() == '=') {
				this.token = "!=";
				this.tokenType = -8; // not equals
				advance();
			} else {
				this.token = "!";
				this.tokenType = (int) '!';
			}
			break;
		case '>':
			if (advance() == '=') {
				this.token = ">=";
				this.tokenType = -6; // greater or equal
				advance();
			} else {
				this.token = ">";
				this.tokenType = (int) '>';
			}
			break;
		case '<':
			if (advance() == '=') {
				this.token = "<=";
				this.tokenType = -7; // less or equal
				advance();
			} else {
				this.token = "<";
				this.tokenType = (int) '<';
			}
			break;
		case '"':
		case '\'':
			this.buffer.setLength(0);
			final char end = this.current;
			while (advance() != '\0' && this.current != end) {
				// A backslash takes the following character literally, so 'it\'s' yields it's. A
				// backslash at the end of input is dropped, and the missing-quote error then
				// fires.
				if (this.current != '\\' || advance() != '\0')
					this.buffer.append(this.current);
			}
			if (this.current != end)
				throw new ExpressionException(I18n.i18n("MissingQuo"));
			this.token = this.buffer.toString();
			this.tokenType = -4; // string literal
			advance();
			break;
		default:
			if (isIdentifierStart(this.current)) {
				this.buffer.setLength(0);
				int length;
				do {
					this.buffer.append(this.current);
				} while (isIdentifierStart(advance()) || isDigit(this.current));
				// Dotted names such as a.b.c form one identifier token; a dot not followed by a
				// letter, underscore or dollar, as in a. or a.1, throws.
				while (this.current == '.') {
					this.buffer.append(this.current);
					length = this.buffer.length();
					if (isIdentifierStart(advance())) {
						do {
							this.buffer.append(this.current);
						} while (isIdentifierStart(advance()) || isDigit(this.current));
					}
					if (this.buffer.length() == length) {
						throw new ExpressionException(I18n.i18n("MissingDot"));
					}
				}
				this.token = this.buffer.toString();
				this.tokenType = -2; // identifier
			} else if (isDigit(this.current)) {
				this.buffer.setLength(0);
				do {
					this.buffer.append(this.current);
				} while (isDigit(advance()));
				// Reads digits, an optional dot, then more digits, so 12. is a token while a sign
				// or exponent is not part of it.
				if (this.current == '.') {
					this.buffer.append(this.current);
					while (isDigit(advance())) {
						this.buffer.append(this.current);
					}
				}
				this.token = this.buffer.toString();
				this.tokenType = -3; // number literal
			} else {
				this.token = String.valueOf(this.current);
				this.tokenType = this.current;
				advance();
			}
			break;
		}
		return this.tokenType;
	}

	private char advance() {
		// Yields '\0' once input runs out, so a NUL character inside the input also ends the
		// stream.
		return this.current = this.position < this.length ? this.input.charAt(this.position++) : '\0';
	}

	private final static boolean isLetter(final char ch) {
		return 'a' <= ch && ch <= 'z' || 'A' <= ch && ch <= 'Z';
	}

	private final static boolean isDigit(final char ch) {
		return '0' <= ch && ch <= '9';
	}

	private final static boolean isIdentifierStart(final char ch) {
		return isLetter(ch) || ch == '_' || ch == '$';
	}

}
