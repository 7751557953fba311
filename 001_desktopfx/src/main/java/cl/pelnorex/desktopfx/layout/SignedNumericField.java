/*
 * Stores a signed decimal as fixed-width digits with an implied decimal point and the sign
 * overpunched into the last digit. getNumber decodes the overpunch, parses the digits and shifts
 * the point left by the scale. setNumber rounds, shifts the point right, encodes the sign in the
 * style the message asks for and pads. Display text uses locale DecimalFormats that setLocale
 * rebuilds. A default of "*" means the current time of day read as a number.
 */
package cl.pelnorex.desktopfx.layout;

import cl.pelnorex.desktopfx.i18n.I18n;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class SignedNumericField extends LayoutField {

  private static final long	  serialVersionUID	   = 1L;

  private static final SimpleDateFormat hourFormat	   = new SimpleDateFormat("HH");

  private static final SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("HHmm");

  private static final SimpleDateFormat hourMinuteSecondFormat = new SimpleDateFormat("HHmmss");

  private final boolean		  isSpecialDefault;

  private final BigDecimal	  defaultNumber;

  /**
   * Chosen by length: up to 2 gives HH, up to 4 gives HHmm, and longer gives HHmmss. At 14:05:09,
   * a length-6 field gets "140509".
   */
  private final SimpleDateFormat hhmmss;

  private DecimalFormat		  formatNoGroups;

  private DecimalFormat		  formatGroups;

  SignedNumericField(final Layout layout, final String name, final int length, final int scale, final String initial, final Locale locale) {
    this(FieldType.SIGNED, layout, name, length, scale, initial, 0, 1, locale);
  }

  SignedNumericField(final FieldType type, final Layout layout, final String name, final int length, final int scale, final String initial, final int fieldOffset, final int occurs, final Locale locale) {
    super(type, layout, name, length, scale, initial, fieldOffset, occurs, locale);

    formatGroups   = createDecimalFormat(true, scale, locale);
    formatNoGroups = createDecimalFormat(false, scale, locale);

    if(fieldDefault.isEmpty())
      fieldDefault = "0";

    isSpecialDefault = "*".equals(fieldDefault);

    if(fieldLength <= 2)
      hhmmss = hourFormat;
    else if(fieldLength <= 4)
      hhmmss = hourMinuteFormat;
    else
      hhmmss = hourMinuteSecondFormat;

    // parseNumber runs here before defaultNumber is assigned, so its fallback for an unparseable
    // default returns null.
    defaultNumber = isSpecialDefault ? BigDecimal.ZERO : parseNumber(fieldDefault, false);
  }

  @Override
  public int getFormattedLength() {
    // With length 9, scale 2 and grouping on: 7 integer digits plus 2 separators, plus the point
    // and 2 decimals, plus the sign, give 13, as in "-1,234,567.89".
    final int scale = getScale();
    int length = getLength() - scale;

    if(fieldGroupingUsed)
      length += (length - 1) / 3;

    if(scale > 0)
      length += 1 + scale; // -xxx.xxx

    return length + 1; // -xxx
  }

  @Override
  public void setLocale(final Locale locale) {
    super.setLocale(locale);

    formatGroups   = createDecimalFormat(true, fieldScale, locale);
    formatNoGroups = createDecimalFormat(false, fieldScale, locale);
  }

  @Override
  public String getDefault() {
    return isSpecialDefault ? formatCurrentTime() : fieldDefault;
  }

  @Override
  public void setDefault(final LayoutMessage message, final int occurs) {
    try {
      setNumber(message, occurs, getDefaultNumber());
    }
    catch(final Throwable exception) {
      setNumber(message, occurs, BigDecimal.ZERO);
    }
  }

  @Override
  final String getPlainString(final LayoutMessage message, final int occurs) {
    final BigDecimal value = getNumber(message, occurs);
    return value != null ? value.toPlainString() : null;
  }

  @Override
  public String getString(final LayoutMessage message, final int occurs, final boolean strict) {
    final BigDecimal value = getNumber(message, occurs);
    return value == null ? null : FieldFormatter.format(fieldGroupingUsed ? formatGroups : formatNoGroups, value);
  }

  @Override
  public void setString(final LayoutMessage message, final int occurs, final String value, final boolean strict) {
    if(value == null)
      setNull(message, occurs);
    else if("*".equals(value))
      setNumber(message, occurs, parseNumber(formatCurrentTime(), strict), strict);
    else
      setNumber(message, occurs, parseNumber(value, strict), strict);
  }

  @Override
  public BigDecimal getNumber(final LayoutMessage message, final int occurs, final boolean strict) {
    String sequence = getSubstring(message, occurs);

    if(sequence == null)
      return null;

    final int length = sequence.length();

    // Empty storage reads as the default number.
    if(length == 0)
      return getDefaultNumber();

    final char lastChar = sequence.charAt(length - 1);
    boolean   negative  = false;
    char last;

    if(!Character.isDigit(lastChar)) {
      if('\u00b0' <= lastChar && lastChar <= '\u00b9') { // 0xb0 a 0xb9
        negative = true;
        last = (char)(lastChar & ~0x80);
      }
      else if(lastChar == '}') {
        negative = true;
        last = '0';
      }
      else if(lastChar == '{')
        last = '0';
      else if('J' <= lastChar && lastChar <= 'R') {
        negative = true;
        last = (char)('1' + lastChar - 'J');
      }
      else if('A' <= lastChar && lastChar <= 'I')
        last = (char)('1' + lastChar - 'A');
      else if(strict)
        throw new ValueFormatException(I18n.i18n("InvalidOverpunch", Integer.valueOf(lastChar)));
      else
        last = '0';

      final String cut = sequence.substring(0, length - 1);

      sequence = cut + last;
    }

    // At scale 2, "00012J" becomes "000121", parses to 121, shifts to 1.21 and is negated to
    // -1.21.
    BigDecimal value = parseNumber(sequence, strict);

    if(fieldScale > 0)
      value = value.movePointLeft(fieldScale);

    if(negative)
      value = value.negate();
    return value;
  }

  @Override
  public void setNumber(final LayoutMessage message, final int occurs, BigDecimal value, final boolean strict) {
    if(value == null) {
      setNull(message, occurs);
      return;
    }

    // ANSI style marks a negative with '}' or 'J'-'R'; otherwise bit 0x80 is set on the last
    // digit.
    final boolean ansi = message.isSignANSI();
    final BigDecimal original = value;
    final boolean negative;

    if(value.signum() < 0) {
      value	   = value.negate();
      negative = true;
    }
    else
      negative = false;
    // Rounds half-even to the scale and then drops the point: 1.215 at scale 2 becomes 1.22, then
    // 122.
    value = value.setScale(fieldScale, RoundingMode.HALF_EVEN);
    if(fieldScale > 0)
      value = value.movePointRight(fieldScale);

    String sequence = value.toBigInteger().toString();
    int    length	= sequence.length();

    // Overflow throws when strict. Otherwise only the rightmost fieldLength digits are kept, so
    // 1234567 in a length-5 field stores 34567.
    if(length > fieldLength) {
      if(strict)
        throw new ValueFormatException(I18n.i18n("NumberToLarge", original));
      length   = fieldLength;
      sequence = sequence.substring(sequence.length() - length);
    }

    // Only the last digit of the absolute value is changed: -1.21 at scale 2 stores "12J" in ANSI
    // style before padding.
    if(negative) {
      final char lastChar = sequence.charAt(length - 1);
      char last;
      if(!ansi)
        last = (char)(lastChar | 0x80);
      else if(lastChar == '0')
        last = '}';
      else
        last = (char)('J' + lastChar - '1');
      sequence = sequence.substring(0, length - 1) + last;
    }
    setSubstring(message, occurs, FieldFormatter.pad(sequence, fieldLength), strict);
  }

  @Override
  public void setValue(final LayoutMessage message, final int occurs, final Object value, final boolean strict) {
    if(value == null)
      setNumber(message, occurs, null, strict);
    else if(value instanceof BigDecimal)
      setNumber(message, occurs, (BigDecimal)value, strict);
    else if(!strict)
      setNumber(message, occurs, defaultNumber, strict);
    else
      throw new ValueFormatException(I18n.i18n("NotNumber", value.getClass().getName()));
  }

  private String formatCurrentTime() {
    return FieldFormatter.format(hhmmss, new Date());
  }

  private BigDecimal getDefaultNumber() {
    // With a "*" default, the current time is reparsed on each call.
    return !isSpecialDefault ? defaultNumber : parseNumber(formatCurrentTime(), false);
  }

  private BigDecimal parseNumber(final String sequence, final boolean strict) {
    final String    text = sequence.trim();

    final BigDecimal value;

    // Blank text throws when strict and yields defaultNumber otherwise.
    if(text.isEmpty()) {
      if(strict)
        throw new ValueFormatException(I18n.i18n("NullNumber"));
      return defaultNumber;
    }

    final DecimalFormat	format = formatGroups;
    final ParsePosition position = new ParsePosition(0);

    synchronized(format) {
      value = (BigDecimal)format.parse(text, position);
    }

    final int pos = position.getIndex();
    // The parse must consume the whole trimmed text. "12abc" stops at index 2, so it is rejected
    // when strict or replaced by defaultNumber otherwise.
    if(value != null && pos != 0 && pos >= text.length())
      return value;

    if(strict)
      throw new ValueFormatException(I18n.i18n("InvalidNumber", text));
    return defaultNumber;
  }

  @Override
  public Object getValue(final LayoutMessage message, final int occurs, final boolean strict) {
    return getNumber(message, occurs, strict);
  }
}
