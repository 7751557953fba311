package cl.pelnorex.desktopfx.layout;

import cl.pelnorex.desktopfx.util.Convert;

import java.text.Format;

/**
 * Field text helpers shared by the layout fields.
 */
final class FieldFormatter
{
  private FieldFormatter()
  {
  }

  /**
   * Left-fills the text with zeros up to the length.
   */
  static String pad(String text, int length)
  {
    return Convert.leftFill('0', text, length);
  }

  /**
   * Formats a value with a format shared between threads.
   */
  static String format(Format format, Object value)
  {
    synchronized (format)
    {
      return format.format(value);
    }
  }
}
