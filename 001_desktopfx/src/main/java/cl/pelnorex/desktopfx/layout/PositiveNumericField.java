/*
 * Narrows the signed numeric field to non-negative values. It drops the sign column from the
 * formatted width. On both read and write, a negative value is rejected when strict; otherwise it
 * is replaced by its absolute value before the superclass handles it.
 */
package cl.pelnorex.desktopfx.layout;

import cl.pelnorex.desktopfx.i18n.I18n;

import java.math.BigDecimal;
import java.util.Locale;

final class PositiveNumericField extends SignedNumericField {

  private static final long serialVersionUID = 1L;

  PositiveNumericField(final Layout layout, final String name, final int length, final int scale, final String initial, final Locale locale) {
    this(layout, name, length, scale, initial, 0, 1, locale);
  }

  PositiveNumericField(final Layout layout, final String name, final int length, final int scale, final String initial, final int fieldOffset, final int occurs, final Locale locale) {
    super(FieldType.NUMERIC, layout, name, length, scale, initial, fieldOffset, occurs, locale);
  }

  @Override
  public final int getFormattedLength() {
    // One less than the signed width, which reserves a character for '-'.
    return super.getFormattedLength() - 1;
  }

  @Override
  public final BigDecimal getNumber(final LayoutMessage message, final int occurs, final boolean strict) {
    BigDecimal value = super.getNumber(message, occurs, strict);

    // In non-strict mode, a stored -12.50 is returned as 12.50 rather than failing.
    if(value != null && value.signum() < 0) {
      if(strict)
        throw new ValueFormatException(I18n.i18n("NegativeNumber", value));
      value = value.negate();
    }
    return value;
  }

  @Override
  public final void setNumber(final LayoutMessage message, final int occurs, BigDecimal value, final boolean strict) {
    if(value != null && value.signum() < 0) {
      if(strict)
        throw new ValueFormatException(I18n.i18n("NegativeNumber", value));
      value = value.negate();
    }
    super.setNumber(message, occurs, value, strict);
  }
}
