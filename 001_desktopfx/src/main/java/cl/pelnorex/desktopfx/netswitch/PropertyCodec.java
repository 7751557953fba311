/*
 * Encodes a keyed property into a GrowableByteBuffer as a type byte, then the key as a
 * length-prefixed UTF-8 string, then a value laid out by type, and decodes that value back from a
 * ByteBuffer with ByteBufferUtils. writeProperty picks its branch through a lazily built table
 * from PropertyType ordinals to case numbers, while readProperty switches on the type byte
 * directly. The two sides must agree on the codes 0xF2 through 0xFE and on each value layout.
 * flattenMessages is a separate helper that joins an exception chain into one string.
 */
package cl.pelnorex.desktopfx.netswitch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A helper class for marshalling/unmarshalling NetSwitch properties.
 */
final class PropertyCodec {

    /**
     * Writes a NetSwitch property to the buffer.
     */
    static void writeProperty(final GrowableByteBuffer buf, final String key, final Serializable value) {
        // The table turns the PropertyType constant into a case number; UNDEFINED maps to 14,
        // which, like any unmapped slot, reaches the default branch and throws. Example: the int 5
        // under key "a" writes 0xFA, then 0x01 0x61 for the key, then 00 00 00 05, seven bytes in
        // all.
        switch (buildOrdinalMap()[PropertyType.valueOf(value).ordinal()]) {
            case 1: {
                final BigDecimal decimal = (BigDecimal) value;
                buf.writeByte(0b1111_0010);
                buf.writeString(key);
                // Written as its decimal string, so new BigDecimal(String) on read restores both
                // the unscaled value and the scale.
                buf.writeString(decimal.toString());
                break;
            }
            case 2: {
                final BigInteger integer = (BigInteger) value;
                buf.writeByte(0b1111_0011);
                buf.writeString(key);
                // Two's-complement big-endian bytes, which the BigInteger(byte[]) constructor on
                // read turns back into the same value.
                buf.writeByteArray(integer.toByteArray());
                break;
            }
            case 3: {
                final boolean booleanValue = (boolean) value;
                buf.writeByte(0b1111_0100);
                buf.writeString(key);
                // Stored as 1 or 0; the reader treats any nonzero byte as true.
                buf.writeByte(booleanValue ? 1 : 0);
                break;
            }
            case 4: {
                final byte byteValue = (byte) value;
                buf.writeByte(0b1111_0101);
                buf.writeString(key);
                buf.writeByte(byteValue);
                break;
            }
            case 5: {
                final byte[] bytes = (byte[]) value;
                buf.writeByte(0b1111_0110);
                buf.writeString(key);
                buf.writeByteArray(bytes);
                break;
            }
            case 6: {
                final Date date = (Date) value;
                buf.writeByte(0b1111_0111);
                buf.writeString(key);
                // Only epoch milliseconds are kept, so the reader gets a plain Date with the same
                // time.
                buf.writeLong(date.getTime());
                break;
            }
            case 7: {
                final double doubleValue = (double) value;
                buf.writeByte(0b1111_1000);
                buf.writeString(key);
                buf.writeDouble(doubleValue);
                break;
            }
            case 8: {
                final float floatValue = (float) value;
                buf.writeByte(0b1111_1001);
                buf.writeString(key);
                buf.writeFloat(floatValue);
                break;
            }
            case 9: {
                final int intValue = (int) value;
                buf.writeByte(0b1111_1010);
                buf.writeString(key);
                buf.writeInt(intValue);
                break;
            }
            case 10: {
                final long longValue = (long) value;
                buf.writeByte(0b1111_1011);
                buf.writeString(key);
                buf.writeLong(longValue);
                break;
            }
            case 11: {
                final Serializable object = value;
                if (!(object instanceof ObjectWrapper)) {
                    throw new IllegalArgumentException("object is not a wrapper");
                }
                // The wrapper supplies its bytes, serializing the held object if needed. The
                // reader wraps these bytes in a new ObjectWrapper, so deserialization on the
                // receiving side waits until getObject is called.
                final byte[] bytes = ((ObjectWrapper) object).getBytes();
                if (bytes == null) {
                    throw new NullPointerException("wrapped object is null");
                }
                buf.writeByte(0b1111_1100);
                buf.writeString(key);
                buf.writeByteArray(bytes);
                break;
            }
            case 12: {
                final short shortValue = (short) value;
                buf.writeByte(0b1111_1101);
                buf.writeString(key);
                buf.writeShort(shortValue);
                break;
            }
            case 13: {
                final String stringValue = (String) value;
                buf.writeByte(0b1111_1110);
                buf.writeString(key);
                buf.writeString(stringValue);
                break;
            }
            default: {
                String errorinfo = (value != null) ? value.getClass().getSimpleName() : "null";
                throw new IllegalArgumentException("Property '" + key + "' with invalid value: " + errorinfo);
            }
        }
    }

    /**
     * Reads a NetSwitch property from the buffer.
     */
    static Serializable readProperty(final ByteBuffer buf, final int typeCode) {
        // Reads only the value. The type byte has already been taken as typeCode, and the key is
        // not read here, so buf must be positioned just past the key. Each branch advances buf by
        // exactly the bytes its writeProperty branch wrote.
        switch (typeCode) {
            case 0b1111_0010: return new BigDecimal(ByteBufferUtils.readString(buf));
            case 0b1111_0011: return new BigInteger(ByteBufferUtils.readBytes(buf));
            case 0b1111_0100: return (buf.get() != 0);
            case 0b1111_0101: return buf.get();
            case 0b1111_0110: return ByteBufferUtils.readBytes(buf);
            case 0b1111_0111: return new Date(ByteBufferUtils.readLong(buf));
            case 0b1111_1000: return ByteBufferUtils.readDouble(buf);
            case 0b1111_1001: return ByteBufferUtils.readFloat(buf);
            case 0b1111_1010: return ByteBufferUtils.readInt(buf);
            case 0b1111_1011: return ByteBufferUtils.readLong(buf);
            case 0b1111_1100: return new ObjectWrapper(ByteBufferUtils.readBytes(buf));
            case 0b1111_1101: return ByteBufferUtils.readShort(buf);
            case 0b1111_1110: return ByteBufferUtils.readString(buf);
        }
        // Any code other than the thirteen above lands here.
        throw new IllegalArgumentException("Invalid type mark: " + typeCode);
    }

    /**
     * Lazily built map from {@link PropertyType} ordinals to the case numbers used by
     * {@link #writeProperty}.
     */
    private static volatile int[] ordinalMap;
    /**
     * Two threads may each build a table, but both fill it with the same content, and the volatile
     * write publishes only a completed array. Each entry is set inside its own try, so a
     * PropertyType constant that cannot be resolved leaves its slot 0, which sends that type to
     * the default branch of writeProperty.
     */
    private static int[] buildOrdinalMap() {
        int[] map;
        if ((map = ordinalMap) != null)
            return map;
        map = new int[PropertyType.values().length];
        try { map[PropertyType.BIG_DECIMAL.ordinal()] = 1; } catch (NoSuchFieldError e) {}
        try { map[PropertyType.BIG_INTEGER.ordinal()] = 2; } catch (NoSuchFieldError e) {}
        try { map[PropertyType.BOOLEAN.ordinal()] = 3; } catch (NoSuchFieldError e) {}
        try { map[PropertyType.BYTE.ordinal()] = 4; } catch (NoSuchFieldError e) {}
        try { map[PropertyType.BYTE_ARRAY.ordinal()] = 5; } catch (NoSuchFieldError e) {}
        try { map[PropertyType.DATE.ordinal()] = 6; } catch (NoSuchFieldError e) {}
        try { map[PropertyType.DOUBLE.ordinal()] = 7; } catch (NoSuchFieldError e) {}
        try { map[PropertyType.FLOAT.ordinal()] = 8; } catch (NoSuchFieldError e) {}
        try { map[PropertyType.INTEGER.ordinal()] = 9; } catch (NoSuchFieldError e) {}
        try { map[PropertyType.LONG.ordinal()] = 10; } catch (NoSuchFieldError e) {}
        try { map[PropertyType.OBJECT.ordinal()] = 11; } catch (NoSuchFieldError e) {}
        try { map[PropertyType.SHORT.ordinal()] = 12; } catch (NoSuchFieldError e) {}
        try { map[PropertyType.STRING.ordinal()] = 13; } catch (NoSuchFieldError e) {}
        try { map[PropertyType.UNDEFINED.ordinal()] = 14; } catch (NoSuchFieldError e) {}
        ordinalMap = map;
        return map;
    }

    /**
     * Joins the messages of a throwable and all of its causes.
     */
    static String flattenMessages(Throwable e) {
        StringBuilder stackerror;
        Throwable cause = e;
        stackerror = new StringBuilder(64);
        // Walks getCause until null, separating entries with ": " and using toString when a
        // message is null. Example: an IOException "read failed" caused by a RuntimeException with
        // no message yields "read failed: java.lang.RuntimeException".
        while (cause != null) {
            if (stackerror.length() > 0) {
                stackerror.append(": ");
            }
            String cmsg = cause.getMessage();
            stackerror.append((cmsg != null) ? cmsg : cause.toString());
            cause = cause.getCause();
        }
        return stackerror.toString();
    }
}
