package cl.pelnorex.desktopfx.jee.netserver;

import java.nio.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Internal DES cipher used to encrypt and decrypt message payloads.
 *  This class is thread-safe.
 */
final class DesCipher {

    /** Minimum key-length in bytes. */
    static final int MIN_KEY_LEN = 8;

    private final Cipher encryptor = Cipher.getInstance("DES/ECB/NoPadding");

    private final Cipher decryptor = Cipher.getInstance("DES/ECB/NoPadding");

    /** Initializes the instance. */
    DesCipher() throws Exception {
        setKey(new byte[8]);
    }

    /** Returns the number of bytes padding required to fill a multi-block,
     *  according to the natural block-size of the underlying cipher.
     */
    final int paddingFor(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("size is negative");
        }
        int blocksz = encryptor.getBlockSize();
        int remain;
        if (blocksz > 0 && (remain = size % blocksz) > 0) {
            return blocksz - remain;
        }
        return 0;
    }

    /** Reset the 8-byte key to the default value. */
    final void resetKey() throws Exception {
        setKey(new byte[8]);
    }

    /** Set-up value for the 8-byte cipher key.
     *  @param hexstr  hexadecimal-encoded key.
     */
    final void setKeyHex(String hexstr) throws Exception {
        if (hexstr == null) {
            throw new NullPointerException("hexstr is null");
        }
        int i, b1, b2, length = hexstr.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException(
                    "Length of hexstr is not even");
        }
        byte[] key = new byte[length / 2];
        for (i = 0; i < length;) {
            b1 = hexValue(hexstr.charAt(i++));
            b2 = hexValue(hexstr.charAt(i++));
            key[i / 2 - 1] = (byte) (b1 << 4 | b2);
        }
        setKey(key);
    }

    /** Set-up value for the 8-byte cipher key.*/
    private void setKey(byte[] key) throws Exception {
        if (key.length < MIN_KEY_LEN) {
            throw new IllegalArgumentException(
                    "crypto key length is too short");
        }
        SecretKeySpec spec = new SecretKeySpec(key, 0, MIN_KEY_LEN, "DES");
        synchronized (encryptor) {
            synchronized (decryptor) {
                encryptor.init(Cipher.ENCRYPT_MODE, spec);
                decryptor.init(Cipher.DECRYPT_MODE, spec);
            }
        }
    }

    /** Encrypts the first {@code n} bytes of the given array. */
    final byte[] encrypt(byte[] bytes, int n) throws Exception {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }
        synchronized (encryptor) {
            return encryptor.doFinal(bytes, 0, n);
        }
    }

    /** Decrypts {@code n} bytes of the given array starting at {@code off}. */
    private byte[] decrypt(byte[] bytes, int off, int n) throws Exception {
        if (bytes == null) {
            throw new NullPointerException("bytes is null");
        }
        synchronized (decryptor) {
            return decryptor.doFinal(bytes, off, n);
        }
    }

    /** Decrypts the remaining bytes of {@code buffer}, read from its array
     *  offset, and returns the result in a new {@link ByteBuffer}.
     */
    final ByteBuffer decryptBuffer(ByteBuffer buffer) throws Exception {
        if (buffer == null) {
            throw new NullPointerException("buffer is null");
        }
        byte[] bbarray = buffer.array();
        byte[] bytes = decrypt(bbarray, buffer.arrayOffset(),
                buffer.remaining());
        return ByteBuffer.wrap(bytes);
    }

    /** Returns the value for the hexadecimal {@code c} character. */
    private static int hexValue(char c) {
        int result;
        if ('0' <= c && c <= '9') {
            result = c - '0';
        } else if ('A' <= c && c <= 'F') {
            result = c - 'A' + 10;
        } else if ('a' <= c && c <= 'f') {
            result = c - 'a' + 10;
        } else {
            throw new IllegalArgumentException(
                    "Invalid hexadecimal character: "
                    + (c & 0xff) + " [" + c + "]");
        }
        return result;
    }

}
