package cl.pelnorex.desktopfx.netswitch;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Formatter;

/**
 * A read-only {@code ByteBuffer} helper.
 */
final class ByteBufferUtils {

    /**
     * Shared zero-length buffer; allocate(0) can hold no data, so sharing it across callers is
     * harmless.
     */
    private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);
    private static final byte[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Returns a 16-bit signed 2's complement {@code short} value from the byte buffer.
     */
    static short readShort(final ByteBuffer buf) {
        if (buf == null) {
            throw new NullPointerException("byte buffer is null");
        } else {
            int ch2 = (buf.get() & 0xff) << 8;
            ch2 |= (buf.get() & 0xff);
            return (short) ch2;
        }
    }

    /**
     * Returns a 32-bit signed 2's complement {@code int} value from the byte buffer.
     */
    static int readInt(final ByteBuffer buf) {
        if (buf == null) {
            throw new NullPointerException("byte buffer is null");
        } else {
            // Masking with 0xff stops a negative byte from sign-extending over the higher bits
            // already set.
            int ch1 = (buf.get() & 0xff) << 24;
            ch1 |= (buf.get() & 0xff) << 16;
            ch1 |= (buf.get() & 0xff) << 8;
            ch1 |= (buf.get() & 0xff);
            return ch1;
        }
    }

    /**
     * Returns a 64-bit signed 2's complement {@code long} value from the byte buffer.
     */
    static long readLong(final ByteBuffer buf) {
        if (buf == null) {
            throw new NullPointerException("byte buffer is null");
        } else {
            // Each byte is widened to long before shifting, because an int shift by 32 or more
            // would wrap the shift distance.
            long ch1 = ((long) (buf.get() & 0xff)) << 56;
            ch1 |= ((long) (buf.get() & 0xff)) << 48;
            ch1 |= ((long) (buf.get() & 0xff)) << 40;
            ch1 |= ((long) (buf.get() & 0xff)) << 32;
            ch1 |= ((long) (buf.get() & 0xff)) << 24;
            ch1 |= ((long) (buf.get() & 0xff)) << 16;
            ch1 |= ((long) (buf.get() & 0xff)) << 8;
            ch1 |= (long) (buf.get() & 0xff);
            return ch1;
        }
    }

    /**
     * Returns a 64-bit {@code double} value from the byte buffer.
     */
    static double readDouble(final ByteBuffer buf) {
        return Double.longBitsToDouble(readLong(buf));
    }

    /**
     * Returns a 32-bit {@code float} value from the byte buffer.
     */
    static float readFloat(final ByteBuffer buf) {
        return Float.intBitsToFloat(readInt(buf));
    }

    /**
     * Returns a length-prefixed byte array from the byte buffer.
     */
    static byte[] readBytes(final ByteBuffer buf) {
        if (buf == null) {
            throw new NullPointerException("byte buffer is null");
        } else {
            // Read in VInt
            byte b;
            int length = 0;
            for (int shift = 0; shift < 32; shift += 7) {
                b = buf.get();
                length |= (b & 0x7F) << shift;
                if (b >= 0) {
                    break;
                }
            }
            if (buf == null) {
                throw new NullPointerException("byte buffer is null");
            } else if (length < 0) {
                throw new IllegalArgumentException("length is negative: " + length);
            } else {
                byte[] bytes = new byte[length];
                if (length > 0) {
                    buf.get(bytes, 0, length);
                }
                return bytes;
            }
        }
    }

    /**
     * Returns a UTF-8 encoded {@code String}  from the byte buffer.
     */
    static String readString(final ByteBuffer buf) {
        byte[] data = readBytes(buf);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Returns a hex dump of a byte buffer.
     */
    static String hexDump(final ByteBuffer buf, final boolean inbound) {
        if (buf == null) {
            throw new NullPointerException("byte buffer is null");
        } else {
            StringBuilder bytes = new StringBuilder(60);
            StringBuilder text = new StringBuilder(20);
            StringBuilder message = new StringBuilder(256);
            int limit, index, i, value, count = 0, offset = 1;
            // The Formatter writes into message, so the row prefixes and the appended text share
            // one builder in order.
            try (Formatter f = new Formatter(message)) {
                message.append(inbound ? "Inbound" : "Outbound");
                message.append(" bytes:").append(buf.remaining());
                index = buf.position();
                limit = buf.limit();
                while (index < limit) {
                    value = buf.get(index++) & 0xFF;
                    if (bytes.length() > 0) {
                        bytes.append(' ');
                    }
                    bytes.append((char) HEX_DIGITS[value >>> 4]);
                    bytes.append((char) HEX_DIGITS[value & 15]);
                    if (value == 0x20) {
                        text.append((char) 0x00B7);

                    // ! " # $ % & ' ( ) * + , - . /  0 1 2 3 4 5 6 7 8 9 : ; < = > ?  @ A B C D E F G H I J K L M N O  P Q R S T U V W X Y Z [ \ ] ^ _  ` a b c d e f g h i j k l m n o  p q r s t u v w x y z { | } ~
                    } else if (0x21 <= value && value <= 0x7E) {
                        text.append((char) value);

                    // ¡ ¢ £ ¤ ¥ ¦ § ¨ © ª « ¬ '-' ® ¯  ° ± ² ³ ´ µ ¶ · ¸ ¹ º » ¼ ½ ¾ ¿  À Á Â Ã Ä Å Æ Ç È É Ê Ë Ì Í Î Ï  Ð Ñ Ò Ó Ô Õ Ö × Ø Ù Ú Û Ü Ý Þ ß  à á â ã ä å æ ç è é ê ë ì í î ï  ð ñ ò ó ô õ ö ÷ ø ù ú û ü ý þ ÿ
                    } else if (0xA0 < value) {
                        text.append((char) value);
                    } else {
                        text.append((char) 0x00A4);
                    }

                    if (++count == 20) {
                        f.format("%n%04d: ", offset);
                        message.append(bytes).append("  ").append(text);
                        bytes.setLength(0);
                        text.setLength(0);
                        offset += 20;
                        count = 0;
                    }
                }
                if (count > 0) {
                    f.format("%n%04d: ", offset);
                    message.append(bytes);
                    // Pads a short last row so its text column lines up. Example: count 5 makes i
                    // run from 6 to 20, which adds 15 " --" fillers.
                    for (i = ++count; i <= 20; i++) {
                        message.append(" --");
                    }
                    message.append("  ").append(text);
                }
                return message.toString();
            }
        }
    }
}
