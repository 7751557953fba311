package cl.pelnorex.desktopfx.layout;

import cl.pelnorex.desktopfx.util.Convert;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Layout specification helpers: timestamps and the signature text.
 */
final class FormatUtils
{
  private FormatUtils()
  {
  }

  static String formatDate(SimpleDateFormat format, Date date)
  {
    synchronized (format)
    {
      return format.format(date);
    }
  }

  static byte[] toBytes(String text)
  {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Signature text of a layout: the digest in hexadecimal.
   */
  static String encodeBytes(byte[] bytes)
  {
    return Convert.bytesToHex(bytes);
  }
}
