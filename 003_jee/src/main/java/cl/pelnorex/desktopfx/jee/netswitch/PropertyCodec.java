/*
 * Encodes and decodes typed property values in a compact binary form. writeProperty picks the wire
 * form from ValueType.fromValue and writes a one-byte type ID from 0xF2 to 0xFE, then the name,
 * then the value, through a ByteBuf. readValue is given the type ID and reads only the value from
 * a ByteBuffer, using the read helpers. Fixed-size numbers are big-endian, and byte arrays and
 * strings carry a 7-bit variable-length size prefix. Every reader advances the buffer position by
 * exactly the bytes it consumes, so values must be read in the order they were written.
 */
package cl.pelnorex.desktopfx.jee.netswitch;

import cl.pelnorex.desktopfx.jee.ByteBuf;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Defines a property encoder-decoder.
 *
 */
final class PropertyCodec {

    /**
     * Reads four bytes big-endian: 00 00 01 02 yields 258. Masking with 0xFF stops sign extension
     * of negative bytes.
     */
    static int readInt(ByteBuffer buffer) {
        if (buffer == null) {
            throw new NullPointerException("byte buffer is null");
        }
        return (buffer.get() & 0xFF) << 24 | (buffer.get() & 0xFF) << 16 |
                (buffer.get() & 0xFF) <<  8 | (buffer.get() & 0xFF);
    }

    private static long readLong(ByteBuffer buffer) {
        if (buffer == null) {
            throw new NullPointerException("byte buffer is null");
        }
        // Each byte is widened to long before shifting; an int shifted by 56 would actually shift
        // by 24 and corrupt the result.
        return (long)(buffer.get() & 0xFF) << 56 | (long)(buffer.get() & 0xFF) << 48 |
               (long)(buffer.get() & 0xFF) << 40 | (long)(buffer.get() & 0xFF) << 32 |
               (long)(buffer.get() & 0xFF) << 24 | (long)(buffer.get() & 0xFF) << 16 |
               (long)(buffer.get() & 0xFF) <<  8 | (long)(buffer.get() & 0xFF);
    }

    /**
     * Reads a length-prefixed byte array. The length is stored low 7 bits first, and a set high
     * bit means another length byte follows.
     */
    static byte[] readBytes(ByteBuffer buffer) {
        if (buffer == null) {
            throw new NullPointerException("byte buffer is null");
        }
        // Read the length as a variable-length integer (7 bits per byte):
        int length = 0;
        // At most five length bytes are read, at shifts 0, 7, 14, 21 and 28. Bits of the fifth
        // byte beyond 32 are lost, and a length that ends up negative is rejected below.
        for (int shift = 0; shift < 4 * 8; shift += 7) {
            byte val = buffer.get();
            length |= (val & 0x7F) << shift;
            // A non-negative signed byte has its high bit clear, which ends the length. For
            // example, AC 02 gives 0x2C | 2 << 7 = 300.
            if (val >= 0) {
                break;
            }
        }
        return PropertyCodec.readBytes(buffer, length);
    }

    /**
     * A length of zero returns an empty array without touching the buffer. Too few remaining bytes
     * makes ByteBuffer.get throw BufferUnderflowException.
     */
    private static byte[] readBytes(ByteBuffer buffer, int length) {
        if (buffer == null) {
            throw new NullPointerException("byte buffer is null");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        byte[] bytes = new byte[length];
        if (0 < length) {
            buffer.get(bytes, 0, length);
        }
        return bytes;
    }

    /**
     * The bytes are always decoded as UTF-8.
     */
    static String readString(ByteBuffer buffer) {
        byte[] textBytes = PropertyCodec.readBytes(buffer);
        return new String(textBytes, StandardCharsets.UTF_8);
    }

    @SuppressWarnings("BoxingBoxedValue")
    static void writeProperty(ByteBuf buf, String name, Serializable value) {
        switch (ValueType.fromValue(value)) {
            case BIG_DECIMAL -> {
                BigDecimal bigVal = (BigDecimal)value;
                buf.writeByte(0xF2); // BIG_DECIMAL ID
                buf.writeString(name);
                // BigDecimal travels as its toString text, which new BigDecimal(String) parses
                // back with the same scale.
                buf.writeString(bigVal.toString());
            }
            case BIG_INTEGER -> {
                BigInteger bigVal = (BigInteger)value;
                buf.writeByte(0xF3); // BIG_INTEGER ID
                buf.writeString(name);
                // Two's-complement bytes, which the BigInteger(byte[]) constructor in readValue
                // turns back into the same value.
                buf.writeVarBytes(bigVal.toByteArray());
            }
            case BOOLEAN -> {
                Boolean booVal = (Boolean)value;
                buf.writeByte(0xF4); // BOOLEAN ID
                buf.writeString(name);
                // Written as 1 or 0; readValue treats any non-zero byte as true.
                buf.writeByte(booVal.booleanValue() ? 1 : 0);
            }
            case BYTE -> {
                Byte byteVal = (Byte)value;
                buf.writeByte(0xF5); // BYTE ID
                buf.writeString(name);
                buf.writeByte(byteVal.byteValue());
            }
            case BYTE_ARRAY -> {
                byte[] baryVal = (byte[])value;
                buf.writeByte(0xF6); // BYTE_ARRAY ID
                buf.writeString(name);
                buf.writeVarBytes(baryVal);
            }
            case DATE -> {
                Date dateVal = (Date)value;
                buf.writeByte(0xF7); // DATE ID
                buf.writeString(name);
                // Stored as epoch milliseconds.
                buf.writeLong(dateVal.getTime());
            }
            case DOUBLE -> {
                Double dbleVal = (Double)value;
                buf.writeByte(0xF8); // DOUBLE ID
                buf.writeString(name);
                // Floating values travel as their IEEE 754 bit patterns, so they come back
                // exactly.
                buf.writeLong(Double.doubleToLongBits(dbleVal));
            }
            case FLOAT -> {
                Float fltVal = (Float)value;
                buf.writeByte(0xF9); // FLOAT ID
                buf.writeString(name);
                buf.writeInt(Float.floatToIntBits(fltVal));
            }
            case INTEGER -> {
                Integer intVal = (Integer)value;
                buf.writeByte(0xFA); // INTEGER ID
                buf.writeString(name);
                buf.writeInt(intVal.intValue());
            }
            case LONG -> {
                Long longVal = (Long)value;
                buf.writeByte(0xFB); // LONG ID
                buf.writeString(name);
                buf.writeLong(longVal.longValue());
            }
            case OBJECT -> {
                if (value instanceof ObjectWrapper) {
                    ObjectWrapper wrapper = (ObjectWrapper)value;
                    byte[] baryVal;
                    // A wrapper holding no bytes is refused before anything is written, so no
                    // partial property is left in the buffer.
                    if ((baryVal = wrapper.getObjectBytes()) == null) {
                        throw new NullPointerException("wrapped object is null");
                    }
                    buf.writeByte(0xFC); // OBJECT ID
                    buf.writeString(name);
                    buf.writeVarBytes(baryVal);
                    
                } else {
                    throw new IllegalArgumentException("object is not a wrapper");
                }
            }
            case SHORT -> {
                Short shoVal = (Short)value;
                buf.writeByte(0xFD); // SHORT ID
                buf.writeString(name);
                buf.writeShort(shoVal.shortValue());
            }
            case STRING -> {
                String stringVal = (String)value;
                buf.writeByte(0xFE); // STRING ID
                buf.writeString(name);
                buf.writeString(stringVal);
            }
            default -> {
                // The message names the value's simple class, or "null".
                String strType = (null != value ? value.getClass().getSimpleName() : "null");
                throw new IllegalArgumentException(new StringBuilder(64).
                        append("Property '").append(name).append("' with invalid value: ").
                        append(strType).toString());
            }
        }
    }

    /**
     * Each case must consume exactly what the matching writeProperty case wrote; a type ID with no
     * case falls through to the exception below.
     */
    static Serializable readValue(ByteBuffer buffer, int typeId) {
        switch(typeId) {
            case 0xF2: return new BigDecimal(PropertyCodec.readString(buffer));
            case 0xF3: return new BigInteger(PropertyCodec.readBytes(buffer));
            // Autoboxed to Boolean.
            case 0xF4: return buffer.get() != 0;
            case 0xF5: return Byte.valueOf(buffer.get());
            case 0xF6: return PropertyCodec.readBytes(buffer);
            case 0xF7: return new Date(PropertyCodec.readLong(buffer));
            case 0xF8: return Double.longBitsToDouble(PropertyCodec.readLong(buffer));
            case 0xF9: return Float.intBitsToFloat(PropertyCodec.readInt(buffer));
            case 0xFA: return Integer.valueOf(PropertyCodec.readInt(buffer));
            case 0xFB: return Long.valueOf(PropertyCodec.readLong(buffer));
            case 0xFC: return new ObjectWrapper(PropertyCodec.readBytes(buffer));
            case 0xFD:
                if (buffer == null) {
                    throw new NullPointerException("byte buffer is null");
                }
                // Handled inline as two big-endian bytes: FF FE gives 0xFFFE, and the short cast
                // makes that -2.
                return Short.valueOf((short)((buffer.get() & 0xFF) << 8 | (buffer.get() & 0xFF)));
            case 0xFE: return PropertyCodec.readString(buffer);
        }
        throw new IllegalArgumentException("Invalid type mark: " + typeId);
    }
}
