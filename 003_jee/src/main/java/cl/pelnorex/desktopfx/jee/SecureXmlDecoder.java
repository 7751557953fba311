/*
 * Decrypts the given bytes with AES-CBC using a fixed IV and key, drops the first four decrypted
 * bytes, gunzips the rest and unmarshals it as XML with the caller's JAXB context. The result is
 * the unmarshalled object, or null when any step throws an exception or error.
 */
package cl.pelnorex.desktopfx.jee;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

public final class SecureXmlDecoder {
    public static Object decryptAndUnmarshal(JAXBContext context, byte[] barray) {
        try {
            var ins =
                    new byte[]{
                            (byte) -21,
                            (byte) 117,
                            (byte) -6,
                            (byte) -16,
                            (byte) 104,
                            (byte) 93,
                            (byte) 55,
                            (byte) 37,
                            (byte) 18,
                            (byte) -94,
                            (byte) 82,
                            (byte) 41,
                            (byte) 118,
                            (byte) 112,
                            (byte) 98,
                            (byte) -23
                    };
            // The IV takes all 16 bytes of the table, which is AES's block size.
            var parameterSpec = new IvParameterSpec(ins, 0, 16);

            // AES key placeholder (16 bytes)
            var bytes = new byte[16];
            var keySpec = new SecretKeySpec(bytes, 0, 16, "AES");

            // With PKCS5 padding the ciphertext must be a whole number of 16-byte blocks, or the
            // final block must hold valid padding, or decryption fails and null is returned.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, parameterSpec);
            // The streams close in reverse order, so the cipher stream closes before the byte
            // source.
            try (InputStream istream = new ByteArrayInputStream(barray);
                 InputStream cistream = new CipherInputStream(istream, cipher)) {
                // discard 4-byte header
                cistream.read();
                // The read results are ignored, so input shorter than four bytes is not caught
                // here and surfaces as a gzip failure instead.
                cistream.read();
                cistream.read();
                cistream.read();

                // The gzip header has to start at plaintext offset 4, right after the skipped
                // bytes.
                try (InputStream gistream = new GZIPInputStream(cistream)) {
                    Unmarshaller unmarshaller = context.createUnmarshaller();
                    return unmarshaller.unmarshal(gistream);
                }
            }
        } catch (Throwable __) {
            // any failure yields null
        }

        return null;
    }
}
