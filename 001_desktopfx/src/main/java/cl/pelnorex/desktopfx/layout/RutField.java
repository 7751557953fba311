/*
 * Stores a RUT as fixed-width text: the last character is a check digit computed modulo 11, and
 * the rest is the number. setString parses free input such as "12.345.678-5", verifies or marks
 * the check digit and writes the padded sequence. formatRut reads it back, optionally grouping
 * digits with the locale's DecimalFormat. An all-zero sequence and failed non-strict parses map to
 * "0-0".
 */
package cl.pelnorex.desktopfx.layout;

import cl.pelnorex.desktopfx.i18n.I18n;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RutField extends LayoutField {

  private static final long	 serialVersionUID = 1L;

  /**
   * Group 1 is the number, which must start with a digit and may contain ',' and '.'. Group 2 is
   * an optional check character after '-': a digit, K, k or '?'.
   */
  private static final Pattern rutPattern = Pattern.compile("^(\\d[\\d,.]*)(?:-([\\dKk?]))?$");

  private final String		 nullSequence;

  private DecimalFormat		   formatNoGroups;

  private DecimalFormat		   formatGroups;

  RutField(final Layout layout, final String name, final int length, final String initial, final Locale locale) {
    this(layout, name, length, initial, 0, 1, locale);
  }

  RutField(final Layout layout, final String name, final int length, final String initial, final int fieldOffset, final int occurs, final Locale locale) {
    super(FieldType.RUT, layout, name, length, 1, initial, fieldOffset, occurs, locale);

    // Needs at least one number digit besides the check digit.
    if(fieldLength <= 1)
      throw new IllegalArgumentException("Invalid RUT length: " + fieldLength);

    formatGroups   = createDecimalFormat(true, 0, locale);
    formatNoGroups = createDecimalFormat(false, 0, locale);

    if(fieldDefault.isEmpty())
      fieldDefault = "0-0";

    int count = fieldLength;
    {
      final char[] array = new char[fieldLength];
      while(--count >= 0)
        array[count] = '0';
      nullSequence = new String(array);
    }
  }

  @Override
  public final int getFormattedLength() {
    // Length 9 leaves 8 digits, and grouping adds (8 - 1) / 3 = 2 separators. The '-' and the
    // check digit then bring the width to 12, as in "12.345.678-5".
    int length = getLength() - 1;
    if(fieldGroupingUsed)
      length += (length - 1) / 3;
    return length + 1 + 1; // - and check digit
  }

  @Override
  public final void setLocale(final Locale locale) {
    super.setLocale(locale);

    formatGroups   = createDecimalFormat(true, 0, locale);
    formatNoGroups = createDecimalFormat(false, 0, locale);
  }

  @Override
  public final void setDefault(final LayoutMessage message, final int occurs) {
    try {
      super.setDefault(message, occurs);
    }
    catch(final Throwable exception) {
      setString(message, occurs, "0-0");
    }
  }

  @Override
  final String getPlainString(final LayoutMessage message, final int occurs) {
    return formatRut(getSubstring(message, occurs), false, false);
  }

  @Override
  public final String getString(final LayoutMessage message, final int occurs, final boolean strict) {
    return formatRut(getSubstring(message, occurs), strict, true);
  }

  @Override
  public final void setString(LayoutMessage message, final int occurs, final String value, final boolean strict) {
    String text;

    if(value == null) {
      setNull(message, occurs);
      return;
    }

    String source = value.trim();

    text    = source;

    // Text that fails the pattern is rejected when strict and stored as all zeros otherwise.
    final Matcher matcher = rutPattern.matcher(text);

    // Try to parse rut with check digit
    if(matcher.matches()) {
      final String numSequence = matcher.group(1);
      final String claSequence = matcher.group(2);

      // Input without a check digit is stored with '?'. A stored '?' is later shown as is, without
      // verification.
      char check = claSequence != null ? claSequence.charAt(0) : '?';
      // Reparsed through the grouping format and rewritten as plain digits, so separators are gone
      // before the check digit is appended.
      text    = parseRutNumber(numSequence, strict).toPlainString();

      if(check != '?')
        check = verifyCheckDigit(text, check, strict);

      text  += check;
      final int length = text.length();
      // When the result is too long for the field, strict mode rejects it, and non-strict mode
      // keeps only the rightmost fieldLength characters, losing leading digits.
      if(length <= fieldLength)
        text = FieldFormatter.pad(text, fieldLength);
      else if(strict)
        throw new ValueFormatException(I18n.i18n("RutTooLong", source));
      else
        text = text.substring(length - fieldLength);
    }
    else if(strict) {
      throw new ValueFormatException(I18n.i18n("InvalidRut", text));
    }
    else
      text = nullSequence;
    setSubstring(message, occurs, text, strict);
  }

  private String formatRut(final String text, final boolean strict, final boolean groups) {
    if(text == null)
      return null;

    final int    length = text.length();
    long  number;
    char  check;
    String numberText;

    // Empty storage shows the default text, and all zeros show "0-0".
    if(length == 0)
      return getDefault();

    if(text.equals(nullSequence))
      return "0-0";

    // The last stored character is the check digit, and everything before it is the number.
    numberText = text.substring(0, length - 1);
    check   = text.charAt(length - 1);
    try {
      number = Long.parseLong(numberText);
    }
    catch(final Throwable exception) {
      if(strict)
        throw new ValueFormatException(I18n.i18n("InvalidRut", text), exception);
      return "0-0";
    }

    if(check != '?')
      check = verifyCheckDigit(numberText, check, strict);

    numberText = groups ? FieldFormatter.format(fieldGroupingUsed ? formatGroups : formatNoGroups, number) : Long.toString(number);
    numberText += '-';
    numberText += check;
    return numberText;
  }

  private BigDecimal parseRutNumber(final String source, final boolean strict) {
    final DecimalFormat format = formatGroups;
    try {
      synchronized(format) {
        return(BigDecimal)format.parse(source);
      }
    }
    catch(final Throwable exception) {
      if(strict)
        throw new ValueFormatException(I18n.i18n("InvalidRut", source), exception);
      return BigDecimal.ZERO;
    }
  }

  /**
   * Weights the digits 2, 3, 4, 5, 6, 7 from the right, repeating, and takes 11 minus the sum mod
   * 11. For "12345678" the sum is 138, and 138 % 11 is 6, so the check digit is 5.
   */
  private static char verifyCheckDigit(final String string, char check, final boolean strict) {
    int table = 2;
    int sum   = 0;
    for(int i = string.length() - 1; i >= 0; --i) {
      sum += (string.charAt(i) - '0') * table;
      if(++table > 7)
        table = 2;
    }
    final int digit  = 11 - sum % 11;
    // A result of 11 maps to '0', and 10 maps to 'K'.
    final char verifyDigit = digit == 11 ? '0' : digit == 10 ? 'K' : (char)(digit + '0');

    if(check == 'k')
      check = 'K';

    if(check != verifyDigit) {
      if(strict)
        throw new ValueFormatException(I18n.i18n("InvalidRut", string + "-" + check));
      // A mismatch throws when strict. Otherwise the digit is replaced by '?', so it is kept as
      // unverified.
      check = '?';
    }
    return check;
  }
}
