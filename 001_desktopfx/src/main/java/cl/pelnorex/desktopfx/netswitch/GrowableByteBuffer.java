package cl.pelnorex.desktopfx.netswitch;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A growable primitive data type byte array buffer.
 */
final class GrowableByteBuffer implements Serializable {

    private static final long serialVersionUID = 1L;

    private int writeIndex;
    private int readIndex;
    private byte[] array;

    /**
     * Creates a new buffer with the given capacity.
     */
    GrowableByteBuffer(int capacity) {
        if (capacity < 0) {
            throw new IllegalArgumentException("size is negative");
        } else {
            array = new byte[capacity];
            readIndex = 0;
            writeIndex = 0;
        }
    }

    /**
     * Retrieves the underlying byte array.
     */
    final byte[] getArray() {
        return array;
    }

    /**
     * (internal) Adjusts the buffer capacity.
     */
    private void ensureCapacity(int additional) {
        int oldCapacity = array.length;
        int requiredCapacity = writeIndex + additional;
        if (requiredCapacity > oldCapacity) {
            byte[] newStore = new byte[Math.max(oldCapacity << 1, requiredCapacity)];
            System.arraycopy(array, 0, newStore, 0, oldCapacity);
            array = newStore;
        }
    }

    /**
     * Appends a 1-byte (8-bit) unsigned integer using 'low orders of the int' to the buffer.
     */
    final void writeByte(int value) {
        // Only the low 8 bits of value are stored.
        ensureCapacity(1);
        array[writeIndex++] = (byte) value;
    }

    /**
     * Appends a 2-byte (16-bit) unsigned integer using 'low orders of the int' to the buffer.
     */
    final void writeShort(int value) {
        // Reserves all bytes up front; the ensureCapacity calls inside writeByte then find the
        // room already there.
        ensureCapacity(2);
        writeByte(value >>> 8);
        writeByte(value);
    }

    /**
     * Appends a 4-byte (32-bit) unsigned integer using 'low orders of the int' to the buffer.
     */
    final void writeInt(int value) {
        ensureCapacity(4);
	    writeByte(value >>> 24);
        writeByte(value >>> 16);
        writeByte(value >>> 8);
        writeByte(value);
    }

    /**
     * Appends a 8-byte (64-bit) unsigned integer using 'low orders of the long' to the buffer.
     */
    final void writeLong(long value) {
        ensureCapacity(8);
        writeByte((int) (value >>> 56));
        writeByte((int) (value >>> 48));
        writeByte((int) (value >>> 40));
        writeByte((int) (value >>> 32));
        writeByte((int) (value >>> 24));
        writeByte((int) (value >>> 16));
        writeByte((int) (value >>> 8));
        writeByte((int) value);
    }

    /**
     * Appends a 4-byte (32-bit) {@code float} value to the buffer.
     */
    final void writeFloat(float value) {
        writeInt(Float.floatToIntBits(value));
    }

    /**
     * Appends a 8-byte (64-bit) {@code double} value to the buffer.
     */
    final void writeDouble(double value) {
        writeLong(Double.doubleToLongBits(value));
    }

    /**
     * Appends the bytes from the specified {@code bytes} array starting at position {@code 0} up to {@code length} to the buffer.
     * @param bytes The byte source. The byte array cannot be {@code null}
     * @param length The number of bytes to be written. The argument must be an integer value greater than or equal to {@code 0}
     * @throws NullPointerException If the byte array is {@code null}
     * @throws IllegalArgumentException If the {@code length} is negative
     * @throws IndexOutOfBoundsException If the {@code length} is greater than the byte array size
     */
    final void writeBytes(byte[] bytes, int length) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative");
        }
        if (length <= bytes.length) {
            if (length > 0) {
                ensureCapacity(length);
                System.arraycopy(bytes, 0, this.array, writeIndex, length);
                writeIndex += length;
            }
        } else {
            throw new IndexOutOfBoundsException("access outside array bounds");
        }
    }

    /**
     * Appends an integer value specifying the number of bytes in <i>byte_data</i>, followed by <i>byte_data</i> to the buffer.
     * @param bytes The byte source. The byte array cannot be {@code null}
     * @throws NullPointerException If the byte array is {@code null}
     * @throws IllegalArgumentException If the array size is negative
     */
    final void writeByteArray(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        } else {
            int len = bytes.length;
            if (len < 0) {
                throw new IllegalArgumentException("value is negative");
            } else {
                do {
                    int cur = len & 0x7f;
                    len >>>= 7;
                    if (len > 0) {
                        cur |= 0x80;
                    }
                    writeByte(cur);
                } while (len > 0);
                if (bytes.length > 0) {
                    writeBytes(bytes, bytes.length);
                }
            }
        }
    }

    /**
     * Appends a UTF-8 encoded {@code String} to the buffer.
     * @param str The string source. The string cannot be {@code null}
     * @throws NullPointerException If the string is {@code null}
     */
    final void writeString(String str) {
        if (str == null) {
            throw new NullPointerException("str is null");
        } else {
            writeByteArray(str.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Retrieves the number of readable bytes in the buffer.
     */
    final int readableBytes() {
        return writeIndex - readIndex;
    }

    /**
     * Retrieves a {@code ByteBuffer} representation of the internal data.
     */
    final ByteBuffer toByteBuffer() {
        // Wraps the internal array without copying it, so later writes can change the view, and a
        // later growth detaches it from the buffer.
        return ByteBuffer.wrap(array, readIndex, readableBytes());
    }

    /**
     * Returns a decoded {@code String} representation of the internal data.
     */
    @Override
    public final String toString() {
        Charset charset = StandardCharsets.UTF_8;
        if (charset == null) {
            throw new NullPointerException("charset is null");
        } else {
            return new String(array, readIndex, readableBytes(), charset);
        }
    }
}
