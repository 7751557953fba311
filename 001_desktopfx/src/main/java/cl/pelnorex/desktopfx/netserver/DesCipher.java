package cl.pelnorex.desktopfx.netserver;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is a helper class that encrypt or decrypt a buffer using the
 * javax.crypto packages. The mode of encryption/decryption is DES.
 */
final class DesCipher
{
  private final Cipher encryptor;
  private final Cipher decryptor;

  /**
   * Returns the unescaped version of the ciphered blocks produced by the
   * NetServer so they can be handled as normal blocks.
   */
  static byte[] unescapeDle(byte[] source, int len)
  {
    // Too short to contain any escape after the two leading bytes
    if (len < 3)
      return source;

    // Output baos
    ByteArrayOutputStream bo = new ByteArrayOutputStream(9000);
    byte c, c2;
    int rep;

    // Copy the two leading bytes unchanged
    bo.write(source[0]);
    bo.write(source[1]);

    // Now start from index = 2
    for (int i = 2; i < len; i++)
    {
      switch (c = source[i])
      {
        case 0x10:  // DLE
          i++;
          if (i < len)
          {
            if ((c2 = source[i]) != 0x10)
            {
              // Repeated value, the next byte in the stream is counting how
              // many times to repeat
              i++;
              if (i < len)
              {
                rep = source[i]&0xFF;       // Get the value for repetitions
                while (rep-- > 0) bo.write(c2);  // Write c2 rep times
              }
              else throw new IllegalArgumentException("Wrong DLE sequence");
            }
            else
              bo.write(0x10);
          }
          else throw new IllegalArgumentException("Wrong DLE sequence");
          break;

        default:
          bo.write(c);
          break;
      }
    }

    // Return the resulting buffer
    return bo.toByteArray();
  }

  /**
   * The default constructor builds the DES encryption and decryption objects.
   */
  DesCipher()
  {
    try
    {
      encryptor = Cipher.getInstance("DES/ECB/NoPadding");
    }
    catch (GeneralSecurityException gse)
    {
      throw new NetServerException("Could not create encryptor", gse);
    }

    try
    {
      decryptor = Cipher.getInstance("DES/ECB/NoPadding");
    }
    catch (GeneralSecurityException gse)
    {
      throw new NetServerException("Could not create decryptor", gse);
    }

    // Initialize with an empty key
    setKey(new byte[8]);
  }

  /**
   * Returns the number of bytes needed to pad the given length to a whole
   * cipher block.
   */
  final int getPadLength(int dataLength)
  {
    if (dataLength < 0)
      throw new IllegalArgumentException("size is negative");

    // Pad only handled when size is positive
    int blockSize;
    if ((blockSize = encryptor.getBlockSize()) > 0)
    {
      // Here size is handled since is greater than zero
      int padLength;
      if ((padLength = dataLength % blockSize) > 0)
        return blockSize - padLength;
    }
    return 0;
  }

  /**
   * Reset the key cipher for later usage.
   */
  final void reset()
  {
    setKey(new byte[8]);
  }

  /**
   * Sets the key for the cipher. This key should have at least 8 bytes as
   * only the first 8 bytes will be used to build the key itself.
   */
  final void setKey(byte[] keyData)
  {
    // Arguments validation
    if (keyData == null)
      throw new NullPointerException("crypto key is null");
    if (keyData.length < 8)
      throw new IllegalArgumentException("crypto key length is too short");

    // Create the secret key based solely on the first 8 bytes of the crypto key
    SecretKeySpec sk = new SecretKeySpec(keyData, 0, 8, "DES");

    // Now initialize the encryption engine and the decryption engine using as
    // many locks as cipher objects are in use
    synchronized (encryptor)
    {
      synchronized (decryptor)
      {
        // Initialize depending on the mode using the same key
        try
        {
          encryptor.init(Cipher.ENCRYPT_MODE, sk);
        }
        catch (GeneralSecurityException gse)
        {
          throw new NetServerException("Could not initialize encryptor key", gse);
        }

        try
        {
          decryptor.init(Cipher.DECRYPT_MODE, sk);
        }
        catch (GeneralSecurityException gse)
        {
          throw new NetServerException("Could not initialize decryptor key", gse);
        }
      }
    }
  }

  /**
   * Encrypt the bytes provided with length bytes starting at position 0 and
   * return the encrypted result in a new byte array.
   */
  final byte[] encrypt(byte[] bytes, int length)
  {
    // Argument validation
    if (bytes == null)
      throw new NullPointerException("bytes is null");

    // Synchronized to the encryptor object
    synchronized (encryptor)
    {
      try
      {
        return encryptor.doFinal(bytes, 0, length);
      }
      catch (GeneralSecurityException gse)
      {
        throw new NetServerException("Could not encrypt bytes", gse);
      }
    }
  }

  /**
   * Decrypt the bytes provided with length bytes starting at position 0 and
   * return the decrypted result in a new byte array.
   */
  final byte[] decrypt(byte[] bytes, int length)
  {
    // Argument validation
    if (bytes == null)
      throw new NullPointerException("bytes is null");

    // Synchronized to the decryptor object
    synchronized (decryptor)
    {
      try
      {
        return decryptor.doFinal(bytes, 0, length);
      }
      catch (GeneralSecurityException gse)
      {
        throw new NetServerException("Could not decrypt bytes", gse);
      }
    }
  }

  /**
   * Returns the complete chain of messages as one.
   * Note that some exceptions do not have message so this method will
   * traverse all the chained exceptions looking for messages replacing nulls
   * by the exception's string representation.
   */
  static String chainMessages(Throwable t)
  {
    // Create the builder
    StringBuilder sb = new StringBuilder(64);

    // Cycle to get all data
    while (t != null)
    {
      if (sb.length() > 0) sb.append(": ");   // Add the separator
      String msg = t.getMessage();        // Get the message
      sb.append((msg != null) ? msg : t.toString());  // Append the message
      t = t.getCause();           // Advance to the cause if any
    }

    // After traversing all the chain return the string
    return sb.toString();
  }
}
