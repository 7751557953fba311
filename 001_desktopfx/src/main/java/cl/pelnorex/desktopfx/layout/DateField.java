/*
 * Converts a date held in the message as a fixed-width digit sequence to and from java.util.Date
 * and dash-separated display text. The sequence is YYMM, YYMMDD or YYYYMMDD for lengths 4, 6 or 8.
 * Reads go through getSubstring, parseSequence and formatDate; writes go through parseDate or a
 * given Date, then formatSequence and setSubstring. Date(0) marks an empty date: the all-zero
 * sequence, the zero display string and failed non-strict parses all map to it. The shared
 * SimpleDateFormat instances are locked around each use because that class keeps mutable state.
 */
package cl.pelnorex.desktopfx.layout;

import cl.pelnorex.desktopfx.i18n.I18n;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class DateField extends LayoutField {

  private static final long	serialVersionUID = 1L;

  /**
   * Used only by getPlainString, which gives a yyyy-MM-dd form whatever the field length.
   */
  private static final SimpleDateFormat isoFormat			   = new SimpleDateFormat("yyyy-MM-dd");

  private static final SimpleDateFormat monthYearFormat		   = new SimpleDateFormat("MM-yy");

  private static final SimpleDateFormat dayMonthYearFormat	   = new SimpleDateFormat("dd-MM-yy");

  private static final SimpleDateFormat dayMonthFullYearFormat = new SimpleDateFormat("dd-MM-yyyy");

  private static final SimpleDateFormat compactYearMonthFormat = new SimpleDateFormat("yyMM");

  private static final SimpleDateFormat compactDateFormat	   = new SimpleDateFormat("yyMMdd");

  private static final SimpleDateFormat fullCompactDateFormat  = new SimpleDateFormat("yyyyMMdd");

  /**
   * Both this field and dateFormat point at the static formats picked by length, so every
   * DateField of that length shares the locks taken on them.
   */
  private final SimpleDateFormat sequenceFormat;

  private final SimpleDateFormat dateFormat;

  /**
   * All-zero stored form for the field's length. It is read as Date(0) and written for Date(0), so
   * an empty date round-trips.
   */
  private final String nullSequence;

  /**
   * Display form of an empty date. parseDate turns it into Date(0), and formatDate returns it for
   * Date(0).
   */
  private final String nullString;

  /**
   * Null only when the default text is "*". In that case getDefaultDate supplies the current date
   * on each call.
   */
  private final Date   defaultDate;

  DateField(final Layout layout, final String name, final int length, final String initial, final Locale locale) {
    this(layout, name, length, initial, 0, 1, locale);
  }

  DateField(final Layout layout, final String name, final int length, final String initial, final int fieldOffset, final int occurs, final Locale locale) {
    super(FieldType.DATE, layout, name, length, 0, initial, fieldOffset, occurs, locale);

    // Length picks both formats: for example, length 6 stores "240315" and shows "15-03-24". Any
    // other length is rejected.
    switch(length) {
      case 4:
        nullString     = "00-00";
        nullSequence   = "0000";
        dateFormat	   = monthYearFormat;
        sequenceFormat = compactYearMonthFormat;
        break;
      case 6:
        nullString     = "00-00-00";
        nullSequence   = "000000";
        dateFormat	   = dayMonthYearFormat;
        sequenceFormat = compactDateFormat;
        break;
      case 8:
        nullString     = "00-00-0000";
        nullSequence   = "00000000";
        dateFormat	   = dayMonthFullYearFormat;
        sequenceFormat = fullCompactDateFormat;
        break;
      default :
        throw new IllegalArgumentException("Invalid date length: " + length);
    }

    // Trims the text and turns '/' into '-', so a default like "15/03/24" parses with the dash
    // pattern; an empty result falls back to the zero display string.
    fieldDefault = normalizeDateText(fieldDefault);

    if(fieldDefault.isEmpty())
      fieldDefault = nullString;

    // Parsed non-strictly, so an unparseable default becomes Date(0) instead of failing
    // construction.
    defaultDate = "*".equals(fieldDefault) ? null : parseDate(fieldDefault, false);
  }

  @Override
  public final int getFormattedLength() {
    int length = getLength();

    // YYMM, YYMMDD or YYYYMMDD
    if(length >= 6)
      length++; // -

    // Widths come out as 5 for MM-yy, 8 for dd-MM-yy and 10 for dd-MM-yyyy.
    return length + 1; // -
  }

  @Override
  public final String getDefault() {
    // With a "*" default, the text is rebuilt from today's date on every call.
    return defaultDate != null ? fieldDefault : formatDate(dateFormat, new Date());
  }

  @Override
  public final void setDefault(final LayoutMessage message, final int occurs) {
    try {
      // If writing the default throws, the current date is written instead.
      setDate(message, occurs, getDefaultDate());
    }
    catch(final Throwable exception) {
      setDate(message, occurs, new Date());
    }
  }

  @Override
  final String getPlainString(final LayoutMessage message, final int occurs) {
    return formatDate(isoFormat, getDate(message, occurs, false));
  }

  @Override
  public final String getString(final LayoutMessage message, final int occurs, final boolean strict) {
    return formatDate(dateFormat, getDate(message, occurs, strict));
  }

  @Override
  public final void setString(final LayoutMessage message, final int occurs, final String value, final boolean strict) {
    if(value == null) {
      setNull(message, occurs);
    }
    else if("*".equals(value)) {
      // A literal "*" writes the current date rather than being parsed.
      setDate(message, occurs, new Date(), strict);
    }
    else {
      setDate(message, occurs, parseDate(value, strict), strict);
    }
  }

  @Override
  public final Date getDate(final LayoutMessage message, final int occurs, final boolean strict) {
    return parseSequence(getSubstring(message, occurs), strict);
  }

  @Override
  public final void setDate(final LayoutMessage message, final int occurs, final Date value, final boolean strict) {
    if(value == null)
      setNull(message, occurs);
    else
      setSubstring(message, occurs, formatSequence(value), strict);
  }

  /**
   * Empty text yields the default date, and an all-zero or non-positive sequence yields Date(0).
   * Non-numeric text throws when strict and otherwise also yields Date(0).
   */
  private Date parseSequence(final String value, final boolean strict) {
    if(value == null)
      return null;

    if(value.isEmpty())
      return getDefaultDate();

    if(value.equals(nullSequence))
      return zeroDate();

    int number;
    try {
      number = Integer.parseInt(value);
    }
    catch(final Throwable exception) {
      if(strict)
        throw new ValueFormatException(I18n.i18n("InvalidDate", value), exception);

      return zeroDate();
    }

    if(strict && number < 0)
      throw new ValueFormatException(I18n.i18n("InvalidDate", value));

    if(number <= 0)
      return zeroDate();

    int year;
    int month;
    int day;

    switch(getLength()) {
      case 4:
        // For length 4, "2403" gives 24, which becomes year 2024, and month 3; the day is fixed at
        // 1.
        year  = number / 100 % 100;

        // Two-digit years pivot at 51: 51 to 99 become 1951 to 1999, and 0 to 50 become 2000 to
        // 2050.
        year += year >= 51 ? 1900 : 2000;

        month = number % 100;
        day   = 1;
        break;
      case 6:
        year  = number / 10000 % 100;

        year += year >= 51 ? 1900 : 2000;

        month = number / 100 % 100;
        day   = number % 100;
        break;
      default :
        year  = number / 10000 % 10000;

        // A four-digit year whose value is below 100, as in "00510315", gets the same two-digit
        // pivot and becomes 1951.
        if(year < 100)
          year += year >= 51 ? 1900 : 2000;

        month = number / 100 % 100;
        day   = number % 100;
    }

    final Calendar calendar = Calendar.getInstance();

    // The calendar is non-lenient, so getTime throws for impossible values such as month 13 or
    // February 30. Strict mode reports these, and non-strict mode turns them into Date(0).
    calendar.setLenient(false);
    calendar.set(Calendar.YEAR, year);
    calendar.set(Calendar.MONTH, month - 1);
    calendar.set(Calendar.DATE, day);
    calendar.set(Calendar.HOUR, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    try {
      return calendar.getTime();
    }
    catch(final Throwable exception) {
      if(strict)
        throw new ValueFormatException(I18n.i18n("InvalidDate", value), exception);
      return zeroDate();
    }
  }

  private String formatSequence(final Date value) {
    if(value.getTime() == 0)
      return nullSequence;

    final SimpleDateFormat format = sequenceFormat;
    synchronized(format) {
      return format.format(value);
    }
  }

  @Override
  public final void setValue(final LayoutMessage message, final int occurs, final Object value, final boolean strict) {
    // In non-strict mode, a value of any other type is written as the empty date.
    if(value == null)
      setDate(message, occurs, null, strict);
    else if(value instanceof Date)
      setDate(message, occurs, (Date)value, strict);
    else if(!strict)
      setDate(message, occurs, zeroDate(), strict);
    else
      throw new ValueFormatException(I18n.i18n("NotDate", value.getClass().getName()));
  }

  private static Date zeroDate() {
    return new Date(0);
  }

  private Date getDefaultDate() {
    return defaultDate == null ? new Date() : defaultDate;
  }

  private String normalizeDateText(final String value) {
    return value != null ? value.trim().replace('/', '-') : nullString;
  }

  private String formatDate(final SimpleDateFormat format, final Date value) {
    if(value == null)
      return null;

    if(value.getTime() == 0)
      return nullString;

    synchronized(format) {
      return format.format(value);
    }
  }

  private Date parseDate(final String value, final boolean strict) {
    try {
      final String text = normalizeDateText(value);

      if(text.equals(nullString))
        return zeroDate();

      synchronized(dateFormat) {
        return dateFormat.parse(text);
      }
    }
    catch(final Throwable exception) {
      if(strict)
        throw new ValueFormatException(I18n.i18n("InvalidDate", value), exception);
      return zeroDate();
    }
  }

  @Override
  public final Object getValue(final LayoutMessage message, final int occurs, final boolean strict) {
    return getDate(message, occurs, strict);
  }
}
