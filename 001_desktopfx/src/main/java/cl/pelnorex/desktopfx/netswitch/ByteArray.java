/*
 * A growable byte array that encoders append to. Integers are written big-endian, and byte arrays
 * and strings are written with a 7-bit length prefix, in the layout that Buffers reads back. Every
 * write goes through ensureWritable first, which may swap in a larger array, so any reference to
 * array must be read again after a write. readableBytes and toString cover the span from readIndex
 * to writeIndex.
 */
package cl.pelnorex.desktopfx.netswitch;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class ByteArray implements Serializable
{
private static final long serialVersionUID = 1L;

public byte[] array;
public int readIndex;
/**
 * Next position to write. It only moves forward, and the array's length never drops below it.
 */
private int writeIndex;

public ByteArray(final int size)
    {
    if (size < 0)
        throw new IllegalArgumentException("size is negative");
    this.array = new byte[size];
    this.readIndex = this.writeIndex = 0;
    }

/**
 * Grows the array to double its length, or to the exact size needed if that is larger. With length
 * 16, writeIndex 14 and 4 bytes needed, 18 > 16, so a 32-byte array is made and all 16 old bytes
 * are copied.
 */
public final void ensureWritable(final int neededBytes)
    {
    final int length;
    if ((this.writeIndex + neededBytes) <= (length = this.array.length))
        return;
    final byte[] newArray =
        new byte[Math.max(length << 1, this.writeIndex + neededBytes)];
    System.arraycopy(this.array, 0, newArray, 0, length);
    this.array = newArray;
    }

/**
 * Only the low 8 bits of value are stored, so callers can pass shifted ints without masking them.
 */
public final void writeByte(final int value)
    {
    this.ensureWritable(1);
    this.array[this.writeIndex ++] = (byte)value;
    }

public final void writeShort(final int value)
    {
    this.ensureWritable(2);
    this.writeByte(value >>> 8);
    this.writeByte(value);
    }

public final void writeInt(final int value)
    {
    this.ensureWritable(4);
    this.writeByte(value >>> 24);
    this.writeByte(value >>> 16);
    this.writeByte(value >>> 8);
    this.writeByte(value);
    }

public final void writeLong(final long value)
    {
    this.ensureWritable(8);
    this.writeByte((int)(value >>> 56));
    this.writeByte((int)(value >>> 48));
    this.writeByte((int)(value >>> 40));
    this.writeByte((int)(value >>> 32));
    this.writeByte((int)(value >>> 24));
    this.writeByte((int)(value >>> 16));
    this.writeByte((int)(value >>> 8));
    this.writeByte((int)(value >>> 0));
    }

public final void writeFloat(final float value)
    { writeInt(Float.floatToIntBits(value)); }

public final void writeDouble(final double value)
    { writeLong(Double.doubleToLongBits(value)); }

public final void writeBytes(final byte[] bytes, final int length)
    {
    if (bytes == null)
        throw new NullPointerException("bytes is null");
    if (length < 0)
        throw new IllegalArgumentException("length is negative");
    if (length > bytes.length)
        throw new IndexOutOfBoundsException("access outside array bounds");
    if (length > 0)
        {
        this.ensureWritable(length);
        System.arraycopy(bytes, 0, this.array, this.writeIndex, length);
        this.writeIndex += length;
        }
    }

/**
 * Emits the low 7 bits first and sets the top bit on every byte except the last. For example, 300
 * writes 0xAC then 0x02, and 0 writes a single 0x00.
 */
private void write7bitInt(final int value)
    {
    if (value < 0)
        throw new IllegalArgumentException("value is negative");
    int x = value;
    do
        {
        int b = x & 0x7F; // get low 7 bits
        x >>>= 7;
        if (x > 0)
            this.writeByte((b | 0x80));
        else
            this.writeByte(b);
        }
    while (x > 0);
    }

/**
 * The prefix is the byte count, so for a string it counts UTF-8 bytes, not characters.
 */
public final void write7bitBytes(final byte[] bytes)
    {
    if (bytes == null)
        throw new NullPointerException("bytes is null");
    final int length = bytes.length;
    this.write7bitInt(length);
    if (length > 0)
        this.writeBytes(bytes, length);
    }

public final void write7bitString(final String str)
    {
    if (str == null)
        throw new NullPointerException("str is null");
    this.write7bitBytes(str.getBytes(StandardCharsets.UTF_8));
    }

public final int readableBytes()
    { return(this.writeIndex - this.readIndex); }

@Override
public final String toString()
    { return(this.toString(StandardCharsets.UTF_8)); }

/**
 * Decodes only the unread span from readIndex to writeIndex and leaves both indexes unchanged.
 */
private String toString(Charset charset)
    {
    if (charset == null)
        throw new NullPointerException("charset is null");
    final int length = this.readableBytes();
    return(new String(this.array, this.readIndex, length, charset));
    }

}
