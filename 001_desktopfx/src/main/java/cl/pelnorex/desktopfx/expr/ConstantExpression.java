/*
 * Leaf node that holds a literal; evaluate returns the literal unchanged, and toString writes it
 * back as source text.
 */
package cl.pelnorex.desktopfx.expr;

import java.io.Serializable;

final class ConstantExpression implements Expression {

	private final Object value; // Serializable

	ConstantExpression(final Serializable value) {
		this.value = value;
	}

	@Override
	public final Object evaluate() throws Exception {
		return this.value;
	}

	@Override
	public final String toString() {
		if (this.value instanceof String) {
			String s = (String) this.value;
			StringBuilder sb = new StringBuilder();
			sb.append('\'');
			// Embedded single quotes are escaped, so it's becomes 'it\'s', which Tokenizer reads
			// back as the same text.
			sb.append(s.replace("'", "\\'"));
			sb.append('\'');
			return sb.toString();
		} else {
			return String.valueOf(this.value);
		}
	}

}
