/*
 * Restricts an ALPHA layout field to ASCII letters and spaces by filtering values on both read and
 * write before the parent LayoutField handles them. When the trim flag is set, any other character
 * raises ValueFormatException instead of being silently dropped.
 */
package cl.pelnorex.desktopfx.layout;

import cl.pelnorex.desktopfx.i18n.I18n;

import java.util.Locale;
import java.util.regex.Pattern;

final class AlphaField extends LayoutField {

    AlphaField(Layout parent, String name, int length, String defaultValue, Locale locale) {
        // Single-occurrence form: delegates with offset 0 and one occurrence.
        this(parent, name, length, defaultValue, 0, 1, locale);
    }

    AlphaField(Layout parent, String name, int length, String defaultValue, int offset, int occurs, Locale locale) {
        super(FieldType.ALPHA, parent, name, length, 0, defaultValue, offset, occurs, locale);
    }

    @Override
    public final String getString(LayoutMessage body, int part, boolean trimRight) {
        final String s = super.getString(body, part, trimRight);
        if ((s != null) && (s.length() > 0)) {
            // Every run of characters outside the pattern is removed, so "AB-1 C" reads as "AB C";
            // with trimRight set, that mismatch throws instead.
            final String stripped = NON_ALPHA_PATTERN.matcher(s).replaceAll("");
            if (trimRight && !stripped.equals(s)) {
                throw new ValueFormatException(I18n.i18n("InvalidAlpha", s));
            }
            return stripped;
        } else {
            return s;
        }
    }

    @Override
    public final void setString(LayoutMessage body, int part, String value, boolean trimLeft) {
        final String stripped;
        if ((value != null) && (value.length() > 0)) {
            stripped = NON_ALPHA_PATTERN.matcher(value).replaceAll("");
            if (trimLeft && !value.equals(stripped)) {
                throw new ValueFormatException(I18n.i18n("InvalidAlpha", value));
            }
        } else {
            // Null and empty values skip filtering and reach the parent unchanged.
            stripped = value;
        }
        super.setString(body, part, stripped, trimLeft);
    }

    /**
     * Matches runs of anything other than ASCII letters and the space character.
     */
    private static final Pattern NON_ALPHA_PATTERN = Pattern.compile("[^A-Za-z ]+");

    private static final long serialVersionUID = 1L;
}
