/*
 * Reads and writes a span of the message made of repeated child elements as raw text, with no
 * conversion. Index -1 covers every occurrence at once; any other index covers one element. Its
 * formatted width is the sum of the formatted widths of the layout fields whose parent is this
 * one.
 */
package cl.pelnorex.desktopfx.layout;

import java.util.Locale;

final class ListField extends LayoutField {

  private static final long serialVersionUID = 1L;

  /**
   * Computed on the first getFormattedLength call and never reset, so child fields must all be in
   * the layout by then.
   */
  private Integer			  formattedLength;

  ListField(final Layout layout, final String name, final int length, final int occurs, final String initial, final Locale locale) {
    this(layout, name, length, occurs, initial, 0, 1, locale);
  }

  ListField(final Layout layout, final String name, final int length, final int occurs, final String initial, final int fieldOffset, final int fieldOccurs, final Locale locale) {
    super(FieldType.LIST, layout, name, length, 0, initial, fieldOffset, fieldOccurs, locale);
    // Replaces the occurrence count given to super with the explicit count, or with the length
    // when that count is zero or negative; for example, occurs 0 and length 12 give 12.
    this.fieldOccurs = occurs > 0 ? occurs : length;
  }

  @Override
  public final int getFormattedLength() {
    if(formattedLength == null) {
      int length = 0;

      for(final LayoutField field : getLayout().fields()) {
        if(field.getParent() == this)
          length += field.getFormattedLength();
      }

      formattedLength = length;
    }

    return formattedLength;
  }

  @Override
  public final void setNull(final LayoutMessage message, final int occurs) {
    setString(message, occurs, null);
  }

  @Override
  public final String getString(final LayoutMessage message, final int occurs, final boolean strict) {
    final int beginIndex;
    final int endIndex;
    // With offset 10, length 5 and 3 occurrences, index -1 spans [10, 25). Other indexes take one
    // element starting at getOffset.
    if(occurs == -1) {
      beginIndex = fieldOffset;
      endIndex   = fieldOffset + fieldLength * fieldOccurs;
    }
    else {
      beginIndex = getOffset(occurs);
      endIndex   = beginIndex + fieldLength;
    }
    return message.getSubstring(beginIndex, endIndex);
  }

  @Override
  public final void setString(final LayoutMessage message, final int occurs, final String value, final boolean strict) {
    final int beginIndex;
    final int endIndex;
    if(occurs == -1) {
      beginIndex = fieldOffset;
      endIndex   = fieldOffset + fieldLength * fieldOccurs;
    }
    else {
      beginIndex = getOffset(occurs);
      endIndex   = beginIndex + fieldLength;
    }
    message.setSubstring(beginIndex, endIndex, value);
  }
}
