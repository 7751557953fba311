/*
 * Reads and writes the big-endian fixed-width values and 7-bit length-prefixed byte runs that
 * ByteArray writes, and renders a buffer as a hex dump. Each reader uses relative gets, so it
 * advances the buffer's position and throws when too few bytes remain. The hex dump reads by
 * absolute index and leaves the position unchanged.
 */
package cl.pelnorex.desktopfx.netswitch;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Formatter;

public final class Buffers
{
/**
 * Big-endian: bytes 0x12 0x34 give 0x1234. Masking with 0xFF stops a negative byte such as 0xFF
 * from sign-extending into the upper bits before the shift.
 */
public static short readShort(final ByteBuffer buffer)
    {
    if (buffer == null)
        throw new NullPointerException("byte buffer is null");
    return
        ((short)(
        ((buffer.get() & 0x00FF) << 8) |
        ((buffer.get() & 0x00FF) << 0)
        ));
    }

public static int readInt(final ByteBuffer buffer)
    {
    if (buffer == null)
        throw new NullPointerException("byte buffer is null");
    return
        (
        ((buffer.get() & 0x00FF) << 24) |
        ((buffer.get() & 0x00FF) << 16) |
        ((buffer.get() & 0x00FF) << 8) |
        ((buffer.get() & 0x00FF) << 0)
        );
    }

public static long readLong(final ByteBuffer buffer)
    {
    if (buffer == null)
        throw new NullPointerException("byte buffer is null");
    return
        (
        (((long)(buffer.get() & 0x00FF)) << 56) |
        (((long)(buffer.get() & 0x00FF)) << 48) |
        (((long)(buffer.get() & 0x00FF)) << 40) |
        (((long)(buffer.get() & 0x00FF)) << 32) |
        (((long)(buffer.get() & 0x00FF)) << 24) |
        (((long)(buffer.get() & 0x00FF)) << 16) |
        (((long)(buffer.get() & 0x00FF)) << 8) |
        (((long)(buffer.get() & 0x00FF)) << 0)
        );
    }

public static double readDouble(final ByteBuffer buffer)
    {
    return(Double.longBitsToDouble(readLong(buffer)));
    }

public static float readFloat(final ByteBuffer buffer)
    {
    return(Float.intBitsToFloat(readInt(buffer)));
    }

/**
 * The length is a variable-length integer, low 7-bit group first, and each byte with its top bit
 * set means another byte follows. For example, 0xAC 0x02 gives 0x2C | (2 << 7) = 300, and then 300
 * bytes are copied into a new array.
 */
public static byte[] read7bitBytes(final ByteBuffer buffer)
    {
    if (buffer == null)
        throw new NullPointerException("byte buffer is null");
// read length
    final int length;
    int data = 0;
    // At most five length bytes are read, since five 7-bit groups cover the 32 bits of an int.
    for (int index = 0, shift = 0; index < 5; index ++, shift += 7)
        {
        final int b = buffer.get();
        data |= ((b & 0x7F) << shift);
        // A signed byte is non-negative exactly when its top bit is clear, which marks the last
        // length byte.
        if (b >= 0) break;
        }
    length = data;
    // A length whose group in the top bits reaches the sign bit becomes negative and is rejected
    // here rather than in the array allocation.
    if (length < 0)
        throw new IllegalArgumentException("length is negative: " + length);
    final byte[] array = new byte[length];
    if (length > 0) buffer.get(array, 0, length);
    return(array);
    }

public static String read7bitString(final ByteBuffer buffer)
    {
    return(new String(read7bitBytes(buffer), StandardCharsets.UTF_8));
    }

private static final byte[] HEX_DIGITS = new byte[]{
    '0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};

/**
 * Builds a header with the direction and remaining byte count, then lines of 20 bytes each. Every
 * line holds a four-digit counter, the hex pairs and a character column. The counter starts at 1
 * and grows by 20, so the lines read 0001, 0021, 0041.
 */
static String hexDump(final ByteBuffer buffer, final boolean inbound)
    {
    if (buffer == null)
        throw new NullPointerException("byte buffer is null");
    final StringBuilder out = new StringBuilder(256);
    try (final Formatter formatter = new Formatter(out))
        {
        int count = 0, lineno = 1;
        final StringBuilder hex = new StringBuilder(60);
        final StringBuilder ascii = new StringBuilder(20);
        out.append(inbound ? "Inbound" : "Outbound");
        out.append(" bytes:").append(buffer.remaining());
        for (int c, p = buffer.position(), m = buffer.limit(); p < m; p ++)
            {
            c = (buffer.get(p) & 0xFF);
            if (hex.length() > 0) hex.append(' ');
            hex.append((char)HEX_DIGITS[c >>> 4]).append((char)HEX_DIGITS[c & 0x0F]);
            // A space shows as a middle dot, printable ASCII and bytes above 0xA0 show as
            // themselves, and other bytes show as a currency sign.
            if (c == 0x20)
                ascii.append('·');
            else if (c > 0x20 && c <= 0x7E)
                ascii.append((char)c);
            else if (c > 0xA0)
                ascii.append((char)c);
            else ascii.append('¤');
            if (++count == 20)
                {
                formatter.format("%n%04d: ", lineno);
                out.append(hex).append("  ").append(ascii);
                hex.setLength(0); ascii.setLength(0);
                lineno += 20; count = 0;
                }
            }
        // A partial last line is padded with " --" for each missing byte, so its character column
        // lines up with full lines.
        if (count > 0)
            {
            formatter.format("%n%04d: ", lineno);
            out.append(hex);
            while (++count <= 20) out.append(" --");
            out.append("  ").append(ascii);
            }
        return(out.toString());
        }
    }

}
