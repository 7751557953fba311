/*
 * A growable byte buffer that appends data at writeIndex and exposes the bytes from readIndex to
 * writeIndex as the readable region. Writes check capacity first and grow the backing array as
 * needed. Integers go out big-endian, and byte arrays and UTF-8 strings get a variable-length
 * length prefix. The readers (asByteBuffer, toByteArray, toString and writeTo) all take the
 * readable region. Only the constructors and reset set readIndex, always to 0, so in the shown
 * code that region starts at offset 0.
 */
package cl.pelnorex.desktopfx.jee;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class ByteBuf implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Capacity is array.length and can exceed writeIndex; bytes past writeIndex are zeros or
     * leftovers from before a reset.
     */
    private byte[] array;
    private int readIndex;
    private int writeIndex;

    public ByteBuf(int size) {
        if (size < 0) throw new IllegalArgumentException("size is negative");

        array = new byte[size];
        readIndex = 0;
        writeIndex = 0;
    }

    /**
     * The clone keeps later writes from touching the caller's array, and setting writeIndex to the
     * full length makes every copied byte readable.
     */
    public ByteBuf(byte[] bytes) {
        if (bytes == null) throw new NullPointerException("bytes is null");

        array = bytes.clone();
        readIndex = 0;
        writeIndex = array.length;
    }

    /**
     * Returns the internal array.
     */
    public byte[] getArray() {
        // This is the live backing array, not a copy, and valid data ends at getWriteIndex; a
        // later growth swaps in a new array, so a held reference stops tracking writes.
        return array;
    }

    private void ensureCapacity(int required) {
        int capacity = array.length;
        // The argument is a count of extra bytes, turned here into the absolute end needed; e.g.
        // capacity 10, writeIndex 8, required 4 gives 12 > 10, so the array grows to max(20, 12) =
        // 20.
        required += writeIndex;
        if (required <= capacity) return;

        // With capacity 0 the doubling gives 0, so max falls back to the exact size needed.
        int newCapacity = Math.max(capacity << 1, required);
        byte[] newArray = new byte[newCapacity];
        System.arraycopy(array, 0, newArray, 0, capacity);
        array = newArray;
    }

    /**
     * Keeps the array and its contents; later writes overwrite from offset 0.
     */
    public void reset() {
        readIndex = 0;
        writeIndex = 0;
    }

    public int getReadIndex() {
        return readIndex;
    }

    public int getWriteIndex() {
        return writeIndex;
    }

    public void writeByte(int value) {
        ensureCapacity(1);

        array[writeIndex] = (byte) value;
        writeIndex += 1;
    }

    public void writeShort(int value) {
        ensureCapacity(2);

        // Big-endian, high byte first: 0x1234 is written as 0x12 then 0x34; writeByte's cast drops
        // the higher bits.
        writeByte(value >>> 8);
        writeByte(value);
    }

    public void writeInt(int value) {
        ensureCapacity(4);

        writeByte(value >>> 24);
        writeByte(value >>> 16);
        writeByte(value >>> 8);
        writeByte(value);
    }

    public void writeLong(long value) {
        ensureCapacity(8);

        writeByte((int) (value >>> 56));
        writeByte((int) (value >>> 48));
        writeByte((int) (value >>> 40));
        writeByte((int) (value >>> 32));
        writeByte((int) (value >>> 24));
        writeByte((int) (value >>> 16));
        writeByte((int) (value >>> 8));
        writeByte((int) (value));
    }

    public void writeBytes(byte[] bytes, int pos, int len) {
        if (bytes == null) throw new NullPointerException("bytes is null");
        if (pos < 0) throw new IllegalArgumentException("offset is negative");
        if (len < 0) throw new IllegalArgumentException("length is negative");
        if (pos + len > bytes.length)
            throw new IndexOutOfBoundsException("access outside array bounds");

        if (len > 0) {
            ensureCapacity(len);

            System.arraycopy(bytes, pos, array, writeIndex, len);
            writeIndex += len;
        }
    }

    public void writeBuffer(ByteBuf barray) {
        if (barray == null) throw new NullPointerException("barray is null");
        // Copies the other buffer's readable region without moving its indices.
        writeBytes(barray.array, barray.readIndex, barray.readableBytes());
    }

    public void writeVarBytes(byte[] bytes) {
        if (bytes == null) throw new NullPointerException("bytes is null");
        if (bytes.length < 0) throw new IllegalArgumentException("value is negative");

        // length prefix: 7 bits per byte, high bit marks continuation
        int value = bytes.length;
        // Each prefix byte carries 7 bits, low bits first: length 300 gives 300 & 0x7F = 44 and
        // 300 >> 7 = 2, so the bytes 0xAC then 0x02 are written.
        int lower = value & 0x7F;
        if ((value >>= 7) == 0)
            writeByte(lower);
        else {

            writeByte(0x80 | lower);
            lower = value & 0x7F;
            if ((value >>= 7) == 0) writeByte(lower);
            else {

                writeByte(0x80 | lower);
                lower = value & 0x7F;
                if ((value >>= 7) == 0) writeByte(lower);
                else {

                    writeByte(0x80 | lower);
                    lower = value & 0x7F;
                    if ((value >>= 7) == 0) writeByte(lower);
                    else {

                        writeByte(0x80 | lower);
                        // The fifth byte keeps only 3 bits, so the prefix covers 4 * 7 + 3 = 31
                        // bits, enough for any array length.
                        writeByte(value & 0x07);
                    }
                }
            }
        }

        // An empty array still gets its one-byte prefix of 0.
        if (bytes.length > 0) writeBytes(bytes, 0, bytes.length);
    }

    public void writeString(String str) {
        if (str == null) throw new NullPointerException("str is null");

        writeVarBytes(str.getBytes(StandardCharsets.UTF_8));
    }

    public int readableBytes() {
        return writeIndex - readIndex;
    }

    /**
     * The bound is array.length, not writeIndex, so positions past the written data are accepted;
     * the mask returns 0..255.
     */
    public int getByte(int pos) {
        if (pos < 0 || pos >= array.length)
            throw new IndexOutOfBoundsException("index is out-of-bounds");

        return array[pos] & 0xFF;
    }

    public ByteBuffer asByteBuffer() {
        int len = readableBytes();
        // The wrapper shares the array, so writes through it change this buffer; its position and
        // limit mark the readable region.
        return ByteBuffer.wrap(array, readIndex, len);
    }

    public byte[] toByteArray() {
        int len = readableBytes();
        byte[] bytes = new byte[len];
        System.arraycopy(array, readIndex, bytes, 0, len);
        return bytes;
    }

    @Override
    public String toString() {
        return this.toString(StandardCharsets.UTF_8);
    }

    private String toString(Charset charset) {
        if (charset == null) throw new NullPointerException("charset is null");

        int len = readableBytes();
        return new String(array, readIndex, len, charset);
    }

    public void writeTo(OutputStream ostream) throws IOException {
        if (ostream == null) throw new NullPointerException("output stream is null");

        int len = readableBytes();
        // readIndex is not advanced, so repeated calls write the same bytes again.
        ostream.write(array, readIndex, len);
    }
}
