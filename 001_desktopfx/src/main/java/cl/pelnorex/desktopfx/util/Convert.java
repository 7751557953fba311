package cl.pelnorex.desktopfx.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Utility methods to convert between data types.
 *
 */
public final class Convert {
	
	/**
	 * Constructor.
	 */
	private Convert() {
	}
	
	/**
	 * Returns a new character array that contains the caracters of the specified string.
	 * 
	 * If <code>str</code> is null, then null is returned.
	 * 
	 * @param s The string.
	 * @return The new character array or null if <code>str</code> is null.
	 */
	public static char[] strToChars(String s) {
		if (s != null) {
			return s.toCharArray();
		} else {
			return null;
		}
	}
	
	/**
	 * Left fill a string with a givel character to increase its lenght to the desired value.
	 * 
	 * @param c The character to fill with.
	 * @param s The source string.
	 * @param len The desired length of the result.
	 * @return The new string created.
	 */
	public static String leftFill(char c, String s, int len) {
		if (s == null) {
			throw new NullPointerException("text null");
		}
		
		if (len < 0) {
			throw new IllegalArgumentException("size is negative: " + len);
		}

		int n;
		// A string already at or over len comes back unchanged, never cut. Example: leftFill('0',
		// "42", 5) gives "00042".
		if ((n = len - s.length()) <= 0) {
			return s;
		} else {
			StringBuilder buffer = new StringBuilder(len);
			
			while (n-->0) {
				buffer.append(c);
			}
			
			return buffer.append(s).toString();
		}
	}
	
	/**
	 * Converts an array of unicode characters into an byte array using UTF-8 encoding.
	 * 
	 * @param cs The array of characters or null.
	 * @return The byte array encoded in UTF-8 or null if <code>cs</code> is null.
	 */
	public static byte[] charsToBytes(char[] cs) {
		byte[] b = null;
		
		if (cs != null) {
			ByteBuffer bb = StandardCharsets.UTF_8.encode(CharBuffer.wrap(cs));
			b = new byte[bb.remaining()];
			bb.get(b);
		}
		
		return b;
	}
	
	/**
	 * Converts an character sequence into an array of unicodes for each character.
	 * 
	 * @param s The character sequence.
	 * @return The array of characters or null.
	 */
	public static char[] charsToArray(CharSequence s) {
		char[] cs = null;
		if (s != null) {
			cs = new char[s.length()];
			for (int i=0; i<cs.length; i++) {
				cs[i] = s.charAt(i);
			}
		}
		
		return cs;
	}
	
	/**
	 * Right fill a string with a given character to increase its length to the desired value.
	 * 
	 * @param text The source string.
	 * @param ch The character to fill with.
	 * @param size The desired size.
	 * @return A new string.
	 */
	public static String rightFill(String text, char ch, int size) {
		if (text == null) {
			throw new NullPointerException("text null");
		}
		
		if (size < 0) {
			throw new IllegalArgumentException("size is negative: " + size);
		}

		int n;
		// A string already at or over size comes back unchanged. Example: rightFill("ab", '.', 4)
		// gives "ab..".
		if ((n = size - text.length()) <= 0) {
			return text;
		} else {
			StringBuilder b = new StringBuilder(size);
			b.append(text);
			
			while (n-->0) {
				b.append(ch);
			}
			
			return b.toString();
		}
	}
	
	/**
	 * Shortens a string from its end until its UTF-8 form takes at most the given number of bytes.
	 * 
	 * @param text The source string.
	 * @param maxBytes The most UTF-8 bytes.
	 * @return The string, or its longest start that fits.
	 */
	public static String limitUtf8(String text, int maxBytes) {
		// One char is removed per pass and the rest encoded again, so the cost grows with how much
		// is cut. Example: "héllo" takes 6 bytes; with maxBytes 5 it becomes "héll". A null text
		// throws NullPointerException.
		while (text.getBytes(StandardCharsets.UTF_8).length > maxBytes) {
			text = text.substring(0, text.length() - 1);
		}
		return text;
	}
	
	/**
	 * Converts bytes to hexadecimal represented as an ASCII string.
	 * 
	 * @param bytes An array of bytes.
	 * @return The string.
	 */
	public static String bytesToHex(byte[] bytes) {
		if (bytes != null) {
			StringBuilder str = new StringBuilder(bytes.length*2);

			for (int i = 0; i < bytes.length; i++) {
		        // The mask makes the byte unsigned so both indexes stay in 0..15; without it a
		        // negative byte would index past the table. Example: byte -1 gives "ff".
		        int n = bytes[i] & 0xFF;
				str.append(hexDigits[n >>> 4]);
		        str.append(hexDigits[n & 0x0F]);
			}

			return str.toString();
		} else {
			throw new NullPointerException("bytes is null");
		}
	}
	
	/**
	 * Hexadecimal characters.
	 */
	private static final char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Converts hexadecimal ASCII string to an array of bytes.
	 * 
	 * @param str The hexadecimal string.
	 * @return The array of bytes.
	 */
	public static byte[] hexToBytes(String str) {
		if (str != null) {
			int n;
			// Two characters make one byte, so odd lengths are rejected. Example: "0aFf" gives
			// {0x0a, (byte) 0xff}.
			if ((n = str.length()) % 2 == 0) {
				byte[] b = new byte[n/2]; 
				int i = 0, j = 0;
				while (i < n) {
					int n1 = hexToNibble(str.charAt(i++));
					int n2 = hexToNibble(str.charAt(i++));
					b[j++] = (byte) (n1 << 4 | n2);
				}
				
				return b;
			} else {
				throw new IllegalArgumentException("Length of str is not even");
			}
		} else {
			throw new NullPointerException("str is null");
		}
	}
	
	/**
	 * Converts ASCII hexadecimal characters ([0-F][a-f]) to nibble (4 bits) integers (0..F). 
	 * @param ch The ASCII hexadecimal character.
	 * @return The nibble (4 bits) integer.
	 */
	public static int hexToNibble(char ch) {
		// Both cases are accepted, though bytesToHex only writes lowercase.
		if ('0' <= ch && ch <= '9') {
			return ch - '0';
		} else if ('A' <= ch && ch <= 'F') {
			return ch - 'A' + 10;
		} else if ('a' <= ch && ch <= 'f') {
			return ch - 'a' + 10;
		} else {
			throw new IllegalArgumentException("Invalid hexadecimal character: " + ch);
		}
	}
	
	
	/**
	 * DatatypeFactory for converting GregorianCalendars to XMLGregorianCalendars and viceversa.
	 * Create one instance and reuse it.
	 */
	private static DatatypeFactory datatypeFactory = null;

	/**
	 * Gets DatatypeFactory, initializing it if necessary.
	 * @return DatatypeFactory instance.
	 */
	private static DatatypeFactory getDatatypeFactory() {
		// Created on first use and kept for all later calls.
		if (datatypeFactory == null) {
			try {
				datatypeFactory = DatatypeFactory.newInstance();
			} catch (DatatypeConfigurationException e) {
				// Wrapped as unchecked so the converters need not declare it.
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		
		return datatypeFactory;
	}

	/**
	 * Converts GregorianCalendar to XMLGregorianCalendar.
	 * @param gcal GregorianCalendar.
	 * @return XMLGregorianCalendar.
	 */
	public static XMLGregorianCalendar gcalToXcal(GregorianCalendar gcal) {
		if (gcal == null) {
			throw new NullPointerException("gcal is null");
		}

		return getDatatypeFactory().newXMLGregorianCalendar(gcal);
	}

	/**
	 * Converts a Date to an XMLGregorianCalendar
	 * @param date Date.
	 * @return XMLGregorianCalendar.
	 */
	public static XMLGregorianCalendar dateToXcal(Date date) {
		if (date == null) {
			throw new NullPointerException("date is null");
		}
		
		// A new GregorianCalendar uses the default time zone, so the result carries that zone's
		// offset.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTime(date);
		
		return gcalToXcal(gc);
	}

	/**
	 * Converts a LocalDateTime to an XMLGregorianCalendar
	 * @param local LocalDateTime.
	 * @return XMLGregorianCalendar.
	 */
	public static XMLGregorianCalendar dateToXcal(LocalDateTime local) {
		if (local == null) {
			throw new NullPointerException("date is null");
		}
		
		// LocalDateTime has no zone, so it is read as a time in the system default zone.
		Date date = Date.from(local.atZone(ZoneId.systemDefault()).toInstant());

		return dateToXcal(date);
	}

	/**
	 * Converts a number of milliseconds to XMLGregorianCalendar
	 * @param msec Milliseconds since 01/01/1970 00:00 GMT.
	 * @return XMLGregorianCalendar.
	 */
	public static XMLGregorianCalendar msecToXcal(long msec) {
		GregorianCalendar gcal = new GregorianCalendar();
		gcal.setTimeInMillis(msec);
		
		return gcalToXcal(gcal);
	}

	/**
	 * Converts a number of milliseconds to LocalDateTime
	 * @param msec Milliseconds since 01/01/1970 00:00 GMT.
	 * @return LocalDateTime.
	 */
	public static LocalDateTime msecToLocalDateTime(long msec) {
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(msec), ZoneId.systemDefault());
	}
	
	/**
	 * Converts XMLGregorianCalendar to a GregorianCalendar
	 * @param xcal XMLGregorianCalendar
	 * @return GregorianCalendar
	 */
	public static GregorianCalendar xcalToGcal(XMLGregorianCalendar xcal) {
		if (xcal == null) {
			throw new NullPointerException("xcal is null");
		}
		
		return xcal.toGregorianCalendar();
	}

	/**
	 * Converts XMLGregorianCalendar to a Date
	 * @param xcal XMLGregorianCalendar
	 * @return Date
	 */
	public static Date xcalToDate(XMLGregorianCalendar xcal) {
		if (xcal == null) {
			throw new NullPointerException("xcal is null");
		}
		
		return xcalToGcal(xcal).getTime();
	}
	
	/**
	 * Converts XMLGregorianCalendar to a LocalDateTime
	 * @param xcal XMLGregorianCalendar.
	 * @return LocalDateTime.
	 */
	public static LocalDateTime xcalToLocalDateTime(XMLGregorianCalendar xcal) {
		if (xcal == null) {
			throw new NullPointerException("xcal is null");
		}

		// The result is expressed in the system default zone whatever offset xcal holds.
		return LocalDateTime.ofInstant(Instant.ofEpochMilli(xcal.toGregorianCalendar().getTimeInMillis()), ZoneId.systemDefault());
	}

	/**
	 * Converts XMLGregorianCalendar to a number of milliseconds.
	 * @param xcal XMLGregorianCalendar
	 * @return Milliseconds since 01/01/1970 00:00 GMT.
	 */
	public static long xcalToMsec(XMLGregorianCalendar xcal) {
		if (xcal == null) {
			throw new NullPointerException("xcal is null");
		}
		
		return xcalToGcal(xcal).getTimeInMillis();
	}
	
	/**
	 * Converts a string into a byte array compressed with Deflate.
	 * 
	 * @param str The string to compress.
	 * @return The compressed data.
	 * @throws IOException 
	 */
	public static byte[] strToCompressedBytes(String str) throws IOException {
		byte[] r = null;
		if (str != null) {
			// Null in gives null out; the text is encoded as UTF-8 before compressing.
			r = compressBytes(str.getBytes(StandardCharsets.UTF_8));
		}
		return r;
	}

	/**
	 * Converts a byte array compressed with Deflate into a string.
	 * 
	 * @param bytes The data to uncompress.
	 * @return The uncompressed string.
	 * @throws IOException 
	 */
	public static String compressedBytesToStr(byte[] bytes) throws IOException {
		String r = null;
		if (bytes != null) {
			byte[] b = uncompressBytes(bytes);
			if (b != null) {
				r = new String(b, StandardCharsets.UTF_8);
			}
		}
		return r;
	}
	
	/**
	 * Compresses a byte array using Deflate.
	 * 
	 * @param bytes The array of bytes to compress.
	 * @return The compressed data.
	 * @throws IOException 
	 */
	public static byte[] compressBytes(byte[] bytes) throws IOException {
		byte[] compressedBytes = null;
		
		if (bytes != null) {
			ByteArrayInputStream input = new ByteArrayInputStream(bytes);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			// Closing the deflater writes the end of the stream, so toByteArray must come after
			// this block or the data is incomplete.
			try (DeflaterOutputStream output = new DeflaterOutputStream(baos)) {
				byte[] buffer = new byte[1024];
				int count;
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			}
			
			compressedBytes = baos.toByteArray();
		}
		
		return compressedBytes;
	}
	
	/**
	 * Uncompresses a byte array that was compressed with Deflate.
	 * 
	 * @param bytes The byte array to uncompress.
	 * @return The uncompressed data.
	 * @throws IOException 
	 */
	public static byte[] uncompressBytes(byte[] bytes) throws IOException {
		byte[] uncompressedBytes = null;
		
		if (bytes != null) {
			ByteArrayInputStream input = new ByteArrayInputStream(bytes);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			// Reads until the end of the inflated data; malformed input raises a ZipException,
			// which is an IOException.
			try (InflaterInputStream output = new InflaterInputStream(input)) {
				byte[] buffer = new byte[1024];
				int count;
				while ((count = output.read(buffer)) != -1) {
					baos.write(buffer, 0, count);
				}
			}
			
			uncompressedBytes = baos.toByteArray();
		}
		
		return uncompressedBytes;
	}
	
	
	/**
	 * Serializes and compresses an object and returns the serialized representation as a byte array.
	 * 
	 * @param object The object to serialize.
	 * @return The serialized data.
	 * @throws IOException 
	 */
	public static byte[] serializeObject(Object object) throws IOException {
		// A null object gives null, not an empty array.
		byte[] bytes = null;
		
		if (object != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			try (DeflaterOutputStream deflate = new DeflaterOutputStream(baos)) {
				// Closing the object stream closes the deflater too, which finishes the compressed
				// data before toByteArray.
				try (ObjectOutputStream oos = new ObjectOutputStream(deflate)) {
					oos.writeObject(object);
				}
			}
			
			bytes = baos.toByteArray();
		}
		
		return bytes;
	}
	
	
	/**
	 * Reads an object that was serialized using the serializeObject method from a byte array.
	 * 
	 * @param bytes
	 * @return The unserialized data.
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	public static Object unserializeObject(byte[] bytes) throws IOException, ClassNotFoundException {
		Object res = null;
		
		if (bytes != null) {
			// Expects the layout of serializeObject: a Deflate stream holding a Java object
			// stream, with no leading byte.
			res = unserializeObject(new ByteArrayInputStream(bytes));
		}
		
		return res;
	}

	/**
	 * Reads a serialized object from an stream.
	 * 
	 * @param input The input stream.
	 * @return The unserialized object.
	 * @throws IOException
	 * @throws ClassNotFoundException 
	 */
	public static Object unserializeObject(InputStream input) throws IOException, ClassNotFoundException {
		Object res;
		
		if (input != null) {
			// Closing these streams also closes the given input.
			try (InflaterInputStream infil = new InflaterInputStream(input)) {
				try (ObjectInputStream ois = new ObjectInputStream(infil)) {
					res =  ois.readObject();
				}
			}
		} else {	
			throw new NullPointerException("input stream is null");
		}

		return res;
	}

	/**
	 * Serializes an object and returns the data as a byte array.
	 * The object must inherit from Serializable class.
	 * 
	 * @param obj The object to serialize.
	 * @return The serialized data.
	 * @throws IOException 
	 */
	public static byte[] objectToBytes(Serializable obj) throws Exception {
		if (obj != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			// Layout: byte 0 is the low byte of the current time, then the deflated object stream,
			// each byte XORed with the previous output byte. The same object thus gives different
			// bytes from call to call.
			byte key = (byte) System.currentTimeMillis();
			baos.write(key);

			try (DeflaterOutputStream deflate = new DeflaterOutputStream(baos)) {
				try (ObjectOutputStream oos = new ObjectOutputStream(deflate)) {
					oos.writeObject(obj);
				}
			}
			
			byte[] bytes = baos.toByteArray();
			
			// Only the low 8 bits of x matter, since each result is cast back to a byte.
			int x = key;
			for (int i=1; i<bytes.length; i++) {
				bytes[i] = (byte) (bytes[i] ^ x);
				// The chain uses the already encoded byte. Example: with key 0x12, data 0x78
				// becomes 0x6a, then data 0x9c becomes 0x9c ^ 0x6a = 0xf6.
				x = bytes[i];
			}
			
			return bytes;
		} else {
			throw new NullPointerException("object is null");
		}
	}
	
	
	/**
	 * Reads an object that was serialized using the objectToBytes method from a byte array.
	 * 
	 * @param bytes The input data to unserialize.
	 * @param cls The class type object.
	 * @return The unserialized object.
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	public static <T> T objectFromBytes(byte[] bytes, Class<T> cls) throws Exception {
		T res;
		
		// An empty array is rejected too, since byte 0 must hold the key.
		if (bytes != null && bytes.length > 0) {
			if (cls != null) {
				// Decodes the caller's array in place, so the same array cannot be decoded a
				// second time.
				byte x = bytes[0];
				int n = bytes.length;
				for (int i=1; i<n; i++) {
					// The encoded byte is saved before it is overwritten because the encoder
					// chained on encoded bytes.
					byte b = bytes[i];
					bytes[i] = (byte) (bytes[i] ^ x);
					x = b;
				}
				
				// Skips byte 0, the key.
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes, 1, n-1);
				try (InflaterInputStream indil = new InflaterInputStream(bais)) {
					try (ObjectInputStream ois = new ObjectInputStream(indil)) {
						// Throws ClassCastException if the stored object is not a cls.
						res =  cls.cast(ois.readObject());
					}
				}
			} else {
				throw new NullPointerException("class type is null");
			}
		} else {
			throw new NullPointerException("bytes is null or empty");
		}

		return res;
	}

}
