/*
 * Models one fixed-width field inside a LayoutMessage. It turns an occurrence index into a
 * character range and reads or writes that range through the message. Typed accessors for chars,
 * doubles, integers and longs all go through the overridable getString/setString or
 * getNumber/setNumber hooks, so subclasses mainly override those hooks plus the date and value
 * ones. In this class the number and date hooks throw UnsupportedOperationException. A field
 * attached to a ListField through attachTo takes the parent's occurrence count, and its absolute
 * offset is the parent's offset plus its own relative one.
 */
package cl.pelnorex.desktopfx.layout;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

public abstract class LayoutField implements Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Fixed at construction; fieldDefval keeps the default exactly as supplied and may be null.
   */
  final FieldType fieldType;
  final Layout    fieldLayout;
  final String    fieldDefval;
  final String    fieldName;
  final int       fieldScale;

           /**
            * Mutable after construction: fieldParent, fieldOffset and fieldOccurs change through
            * attachTo, and locale and grouping change through their setters.
            */
           boolean         fieldGroupingUsed;
           ListField       fieldParent;
           String          fieldDefault;
           Locale          fieldLocale;
           int             fieldLength;
           int             fieldOffset;
           int             fieldOccurs;

  /**
   * Rejects a null type and a null or empty name with NullPointerException, and rejects a
   * non-positive length or occurs, a negative offset, or a scale outside 0..length. For example,
   * length 5 accepts scale 5 but rejects scale 6. Layout, default and locale are not checked and
   * may be null.
   */
  LayoutField(FieldType fieldType,
              Layout    fieldLayout,
              String    fieldName,
              int       fieldLength,
              int       fieldScale,
              String    fieldDefval,
              int       fieldOffset,
              int       fieldOccurs,
              Locale    fieldLocale)
  {
    if(fieldType == null)
    {
      throw new NullPointerException("Field type is null");
    }
    if((fieldName == null) || (fieldName.isEmpty()))
    {
      throw new NullPointerException("Field name is null or empty");
    }
    if(fieldLength <= 0)
    {
      throw new IllegalArgumentException("Invalid field length: " + fieldLength);
    }
    if((fieldScale < 0) || (fieldScale > fieldLength))
    {
      throw new IllegalArgumentException("Invalid field scale: " + fieldScale);
    }
    if(fieldOffset < 0)
    {
      throw new IllegalArgumentException("Invalid field offset: " + fieldOffset);
    }
    if(fieldOccurs <= 0)
    {
      throw new IllegalArgumentException("Invalid field occurs: " + fieldOccurs);
    }
    this.fieldType        = fieldType;
    this.fieldLayout      = fieldLayout;
    this.fieldDefval      = fieldDefval;
    this.fieldScale       = fieldScale;
    this.fieldName        = fieldName;
    // A null definition becomes the empty string, so this class's getDefault never returns null.
    this.fieldDefault     = ((fieldDefval != null) ? fieldDefval.trim() : "");
    // Grouping starts enabled; setGroupingUsed can turn it off before formats are built.
    this.fieldGroupingUsed= true;
    this.fieldLength      = fieldLength;
    this.fieldParent      = null;
    this.fieldOffset      = fieldOffset;
    this.fieldOccurs      = fieldOccurs;
    this.fieldLocale      = fieldLocale;
  }

  public final FieldType getType()
  {
    return this.fieldType;
  }

  public final Layout getLayout()
  {
    return this.fieldLayout;
  }

  public final String getName()
  {
    return this.fieldName;
  }

  public final int getLength()
  {
    return this.fieldLength;
  }

  public final int getScale()
  {
    return this.fieldScale;
  }

  public final int getOccurs()
  {
    return this.fieldOccurs;
  }

  /**
   * Subclasses may override this to report a display width different from the stored length.
   */
  public int getFormattedLength()
  {
    return this.getLength();
  }

  public final Locale getLocale()
  {
    return this.fieldLocale;
  }

  public void setLocale(Locale locale)
  {
    this.fieldLocale = locale;
  }

  public final boolean isGroupingUsed()
  {
    return this.fieldGroupingUsed;
  }

  public void setGroupingUsed(boolean groupingUsed)
  {
    this.fieldGroupingUsed = groupingUsed;
  }

  public final String getDefinedDefault()
  {
    return this.fieldDefval;
  }

  public String getDefault()
  {
    return this.fieldDefault;
  }

  /**
   * Goes through setString rather than setSubstring, so any subclass conversion also applies to
   * the default.
   */
  public void setDefault(LayoutMessage message, int index)
  {
    this.setString(message, index, this.getDefault());
  }

  // Places this field inside a parent list field at the given relative offset
  final int attachTo(ListField parent, int offset)
  {
    // A child inherits the parent's occurrence count, replacing the one given at construction.
    // With a null parent the count is kept and the offset becomes absolute.
    if(parent != null)
    {
      this.fieldOccurs= parent.getOccurs();
    }
    this.fieldParent= parent;
    this.fieldOffset= offset;

    // The return value is the field's own length, not the new offset.
    return this.fieldLength;
  }

  public final LayoutField getParent()
  {
    return this.fieldParent;
  }

  /**
   * Example: offset 10, length 4, occurs 3 gives index 2 → 10 + 2*4 = 18, while index 3 throws.
   * Under a parent, the index is checked by the parent, and a child at relative offset 6 yields
   * parent.getOffset(i) + 6; the child's own length is not multiplied by the index.
   */
  public final int getOffset(int index)
  {
    ListField parent;

    if((parent = this.fieldParent) != null)
    {
      return parent.getOffset(index) + this.fieldOffset;
    }
    if((index < 0) || (index >= this.fieldOccurs))
    {
      throw new IndexOutOfBoundsException("Index out-of-bounds: " + index);
    }
    return this.fieldOffset + (index * this.fieldLength);
  }

  public final boolean isNull(LayoutMessage message, int index)
  {
    if(message == null)
    {
      throw new NullPointerException("message is null");
    }
    // The field covers the half-open range [begIndex, begIndex + length) of the message.
    int begIndex= this.getOffset(index);
    int endIndex= begIndex + this.fieldLength;
    return message.isNull(begIndex, endIndex);
  }

  public void setNull(LayoutMessage message, int index)
  {
    // Writes a null value directly, bypassing any setString conversion in subclasses.
    this.setSubstring(message, index, null);
  }

  public final String getSubstring(LayoutMessage message, int index)
  {
    // The short form trims both sides.
    return this.getSubstring(message, index, true, true);
  }

  public final String getSubstring(LayoutMessage message, int index, boolean trimLeft, boolean trimRight)
  {
    if(message == null)
    {
      throw new NullPointerException("message is null");
    }
    int begIndex= this.getOffset(index);
    int endIndex= begIndex + this.fieldLength;
    return message.getSubstring(begIndex, endIndex, trimLeft, trimRight);
  }

  public final void setSubstring(LayoutMessage message, int index, String value)
  {
    this.setSubstring(message, index, value, false);
  }

  public final void setSubstring(LayoutMessage message, int index, String value, boolean exactLength)
  {
    if(message == null)
    {
      throw new NullPointerException("message is null");
    }
    // exactLength only rejects values longer than the field; shorter or null values pass. Without
    // the flag, an over-long value is handed to the message unchanged.
    if((exactLength) && (value != null) && (value.length() > this.fieldLength))
    {
      throw new IllegalArgumentException("value is too long: " + value);
    }
    int begIndex= this.getOffset(index);
    int endIndex= begIndex + this.fieldLength;
    message.setSubstring(begIndex, endIndex, value);
  }

  String readString(LayoutMessage message, int index)
  {
    return this.getString(message, index);
  }

  public final String getString(LayoutMessage message, int index)
  {
    return this.getString(message, index, false);
  }

  /**
   * This implementation ignores trimRight and always returns the substring trimmed on both sides.
   * So getString(message, index, false) still loses trailing blanks unless a subclass overrides
   * this.
   */
  public String getString(LayoutMessage message, int index, boolean trimRight)
  {
    return this.getSubstring(message, index);
  }

  /**
   * getXmlValue reads through this method, so a subclass override also changes the XML value.
   */
  String getPlainString(LayoutMessage message, int index)
  {
    return this.getString(message, index, false);
  }

  final String getXmlValue(LayoutMessage message, int index)
  {
    return this.getPlainString(message, index);
  }

  public final void setString(LayoutMessage message, int index, String value)
  {
    this.setString(message, index, value, false);
  }

  public void setString(LayoutMessage message, int index, String value, boolean exactLength)
  {
    this.setSubstring(message, index, value, exactLength);
  }

  public final Character getChar(LayoutMessage message, int index)
  {
    return this.getChar(message, index, false);
  }

  public final Character getChar(LayoutMessage message, int index, boolean trimRight)
  {
    String buffer;

    if((buffer = this.getString(message, index, trimRight)) != null)
    {
      // A non-null but empty string yields a space rather than null; null comes back only when
      // getString returns null.
      return buffer.length() > 0 ? buffer.charAt(0) : ' ';
    }
    return null;
  }

  public final void setChar(LayoutMessage message, int index, Character value)
  {
    this.setChar(message, index, value, false);
  }

  public final void setChar(LayoutMessage message, int index, Character value, boolean exactLength)
  {
    this.setString(message, index, (value != null) ? String.valueOf(value) : null, exactLength);
  }

  public final BigDecimal getNumber(LayoutMessage message, int index)
  {
    return this.getNumber(message, index, false);
  }

  public BigDecimal getNumber(LayoutMessage message, int index, boolean trimRight)
  {
    // Numeric subclasses override this; getDouble, getInteger and getLong all depend on it.
    throw new UnsupportedOperationException("Field " + this.fieldName + " is not a NUMBER");
  }

  public final void setNumber(LayoutMessage message, int index, BigDecimal value)
  {
    this.setNumber(message, index, value, false);
  }

  public void setNumber(LayoutMessage message, int index, BigDecimal value, boolean exactLength)
  {
    throw new UnsupportedOperationException("Field " + this.fieldName + " is not a NUMBER");
  }

  public final Double getDouble(LayoutMessage message, int index)
  {
    return this.getDouble(message, index, false);
  }

  public final Double getDouble(LayoutMessage message, int index, boolean trimRight)
  {
    BigDecimal buffer;

    if((buffer = this.getNumber(message, index, trimRight)) != null)
    {
      return buffer.doubleValue();
    }
    return null;
  }

  public final void setDouble(LayoutMessage message, int index, Double value)
  {
    this.setDouble(message, index, value, false);
  }

  public final void setDouble(LayoutMessage message, int index, Double value, boolean exactLength)
  {
    // Double.toString gives the shortest decimal form, so 0.1 becomes BigDecimal 0.1 rather than
    // the long binary expansion that new BigDecimal(0.1) would produce.
    this.setNumber(message, index, (value != null) ? new BigDecimal(Double.toString(value)) : null, exactLength);
  }

  public final Integer getInteger(LayoutMessage message, int index)
  {
    return this.getInteger(message, index, false);
  }

  public final Integer getInteger(LayoutMessage message, int index, boolean trimRight)
  {
    BigDecimal buffer;

    if((buffer = this.getNumber(message, index, trimRight)) != null)
    {
      // intValue drops the fraction (12.9 → 12) and, for values beyond the int range, keeps only
      // the low-order 32 bits without any error.
      return buffer.intValue();
    }
    return null;
  }

  public final void setInteger(LayoutMessage message, int index, Integer value)
  {
    this.setInteger(message, index, value, false);
  }

  public final void setInteger(LayoutMessage message, int index, Integer value, boolean exactLength)
  {
    this.setNumber(message, index, (value != null) ? BigDecimal.valueOf(value) : null, exactLength);
  }

  public final Long getLong(LayoutMessage message, int index)
  {
    return this.getLong(message, index, false);
  }

  public final Long getLong(LayoutMessage message, int index, boolean trimRight)
  {
    BigDecimal buffer;

    if((buffer = this.getNumber(message, index, trimRight)) != null)
    {
      // longValue likewise truncates the fraction and wraps silently when the value exceeds the
      // long range.
      return buffer.longValue();
    }
    return null;
  }

  public final void setLong(LayoutMessage message, int index, Long value)
  {
    this.setLong(message, index, value, false);
  }

  public final void setLong(LayoutMessage message, int index, Long value, boolean exactLength)
  {
    this.setNumber(message, index, (value != null) ? BigDecimal.valueOf(value) : null, exactLength);
  }

  public final Date getDate(LayoutMessage message, int index)
  {
    return this.getDate(message, index, false);
  }

  public Date getDate(LayoutMessage message, int index, boolean trimRight)
  {
    // Date subclasses override this and its setter counterpart.
    throw new UnsupportedOperationException("Field " + this.fieldName + " is not a DATE");
  }

  public final void setDate(LayoutMessage message, int index, Date value)
  {
    this.setDate(message, index, value, false);
  }

  public void setDate(LayoutMessage message, int index, Date value, boolean exactLength)
  {
    throw new UnsupportedOperationException("Field " + this.fieldName + " is not a DATE");
  }

  public final Object getValue(LayoutMessage message, int index)
  {
    return this.getValue(message, index, false);
  }

  public Object getValue(LayoutMessage message, int index, boolean trimRight)
  {
    // By default the value of a field is its string form.
    return this.getString(message, index, trimRight);
  }

  public final void setValue(LayoutMessage message, int index, Object value)
  {
    this.setValue(message, index, value, false);
  }

  /**
   * This class accepts only null or a String; any other type raises ValueFormatException, so typed
   * fields must override this to accept numbers or dates.
   */
  public void setValue(LayoutMessage message, int index, Object value, boolean exactLength)
  {
    if(value == null)
    {
      this.setString(message, index, null, exactLength);
    }
    else if(value instanceof String)
    {
      this.setString(message, index, (String)value, exactLength);
    }
    else
    {
      throw new ValueFormatException("value is not a String");
    }
  }

  static DecimalFormat createDecimalFormat(boolean groupingUsed, int fieldScale, Locale fieldLocale)
  {
    // Grouping selects a pattern with thousands separators, e.g. "#,##0" versus "0". A positive
    // scale appends a decimal point followed by whatever FieldFormatter.pad("", fieldScale)
    // returns.
    String   dfPattern= groupingUsed ? "#,##0" : "0";
    if(fieldScale > 0)
    {
      dfPattern+= "." + FieldFormatter.pad("", fieldScale);
    }
    DecimalFormat df;
    // With a null locale, the DecimalFormat(String) constructor uses the symbols of the default
    // format locale. A given locale decides the decimal and grouping characters.
    if(fieldLocale != null)
    {
      df= new DecimalFormat(dfPattern, new DecimalFormatSymbols(fieldLocale));
    }
    else
    {
      df= new DecimalFormat(dfPattern);
    }
    // Makes parse return BigDecimal instead of Long or Double, so fractional digits are kept
    // exactly rather than rounded through binary floating point.
    df.setParseBigDecimal(true);

    return df;
  }
}
