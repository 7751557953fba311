/*
 * A text-typed layout field; the shorter constructor delegates with 0 and one occurrence to the
 * full one, which passes FieldType.TEXT and a fixed 0 offset to LayoutField.
 */
package cl.pelnorex.desktopfx.layout;

import java.util.Locale;

final class LayoutTextField extends LayoutField {
  private static final long serialVersionUID = 1L;

  LayoutTextField(Layout layout, String name, int length, String label, Locale locale) {
    this(layout, name, length, label, 0, 1, locale);
  }

  LayoutTextField(Layout layout, String name, int keyGroup, String label, int size, int occurs, Locale locale) {
    super(FieldType.TEXT, layout, name, keyGroup, 0, label, size, occurs, locale);
  }

}
