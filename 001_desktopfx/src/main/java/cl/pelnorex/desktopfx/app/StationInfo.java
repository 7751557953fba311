package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.DesktopStation;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.util.OsType;
import cl.pelnorex.desktopfx.util.ThreadSHA160;

import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.prefs.Preferences;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Station information implementation.
 *
 */
final class StationInfo implements DesktopStation {
	private final Preferences preferences;
	private final StringProperty serialValue;
	private final StringProperty nameValue;
	private final byte[] key;
	
	/**
	 * Create a station instance. The station machine name and serial will be read from previous settings
	 * or a new station will be created if there is none already.
	 *
	 * @param preferences a preferences instance
	 * @param portIndex the physical port index
	 */
	StationInfo(final Preferences preferences, final int portIndex) throws Exception {
		if (preferences == null) {
			throw new NullPointerException("preferences is null");
		}
		
		this.preferences = preferences;
		this.nameValue = new SimpleStringProperty(this, "name", null);
		this.serialValue = new SimpleStringProperty(this, "serial", null);
		
		// The first four bytes are the host id, big-endian, and the rest are fixed, so a stored
		// code only decodes on a host giving the same id.
		final byte[] k = new byte[8];
		final int id = computeHostId();
		
		k[0] = (byte) (id >>> 24);
		k[1] = (byte) (id >>> 16);
		k[2] = (byte) (id >>> 8);
		k[3] = (byte) (id);
		k[4] = 0;
		k[5] = 0;
		k[6] = 0x20;
		k[7] = 0x01;
		this.key = k;
		
		String name = null;
		String serial = null;
		String code;
		
		// The stored name is reused only when name and code are both non-empty and the code
		// decodes for that exact name; otherwise a new station is created.
		if (((name = readSetting("ClientName")) != null) && !name.isEmpty() &&
				((code = readSetting("ClientCode")) != null) && !code.isEmpty()) {
			serial = decodeSerial(code, name);
		}
		
		if (serial == null) {
			// Random name of 8 uppercase hex digits in parentheses, e.g. "(1A2B3C4D)".
			// Long.toHexString drops leading zeros, so more digits are appended until at least 8
			// exist.
			final Random rnd = new Random();
			String text = Long.toHexString(rnd.nextLong());
			while (text.length() < 8) {
				text += Long.toHexString(rnd.nextLong());
			}
			text = "(".concat(text.substring(0, 8).toUpperCase()).concat(")");
			serial = createStation(text);
			name = text;
		}
		
		// The suffix is added to the name in memory only, never stored; index 3 gives "-03", 12
		// gives "-12", index 0 adds nothing.
		if (portIndex > 0) {
			String num = Integer.toString(portIndex);
			if (num.length() == 1) {
				num = "0".concat(num);
			}
			name = name.concat("-").concat(num);
		}
		
		this.nameValue.set(name);
		this.serialValue.set(serial);
	}
	
	/**
	 * The read-only station name property.
	 *
	 * @return the name property
	 */
	@Override
	public final ReadOnlyStringProperty nameProperty() {
		return nameValue;
	}
	
	/**
	 * Returns the station name.
	 *
	 * @return the name
	 */
	@Override
	public final String getName() {
		return nameValue.get();
	}
	
	/**
	 * Change the current station name and password for future runs of this application. This won't
	 * affect the current running application. The new station name and password must not be null
	 * or empty.
	 * <p>
	 * To clear the current workstation name you can use "[CLEAR_STATION]" as the station name
	 * and the appropriate station password. This will set the workstation name to a random name.
     *
	 * @param name the workstation name
	 * @param password the password as chars
	 * 
	 * @throws IllegalArgumentException if the station password is invalid for the given name
	 * @throws NullPointerException if any of the parameters are null or empty
	 */
	@Override
	public final void changeName(final String name, final char[] password) {
		if (name == null || name.isEmpty()) {
			throw new NullPointerException("station name is null or empty");
		}
		if (password == null || password.length == 0) {
			throw new NullPointerException("station password is null or empty");
		}
		
		// The checksum runs over the uppercased name, so case does not matter. Example: "A" (code
		// 65) gives (1*11 + 997*65) % 99973 = 64816, so the password is "64816".
		final String text = name.toUpperCase();
		int value = 1;
		for (int i = 0, len = text.length(); i < len; i++) {
            value = (value * 11 + passTable[i % passTable.length] * ((int) text.charAt(i))) % 99_973;
        }
		
		// The password must be the decimal digits of a value from 0 to 99972, with no leading
		// zeros.
		final char[] check = String.valueOf(value).toCharArray();
		if (!Arrays.equals(check, password)) {
			throw new IllegalArgumentException("station password is invalid");
		}
		
		// The password for this command is the checksum of "[CLEAR_STATION]" itself.
		if ("[CLEAR_STATION]".equals(text)) {
			final Random rnd = new Random();
			String newText = Long.toHexString(rnd.nextLong());
			while (newText.length() < 8) {
				newText += Long.toHexString(rnd.nextLong());
			}
			newText = "(".concat(newText.substring(0, 8).toUpperCase()).concat(")");
			 createStation(newText);
			 return;
		}
		
		// Only the stored settings change; the name and serial properties keep their values until
		// the next run.
		this.createStation(text);
	}
	
	/**
	 * The read-only station serial number property.
	 *
	 * @return the serial number
	 */
	@Override
	public final ReadOnlyStringProperty serialProperty() {
		return serialValue;
	}
	
	/**
	 * Returns the station serial number.
	 *
	 * @return the serial
	 */
	@Override
	public final String getSerial() {
		return serialValue.get();
	}
	
	/**
	 * Create a new station from the specified machine name.
	 *
	 * @param name the station name
	 * 
	 * @return the station serial
	 */
	private String createStation(final String name) {
		final String text = name.toUpperCase();
		final String serial = encodeSerial(text);
		
		writeSetting("ClientName", text);
		writeSetting("ClientCode", serial);
		return decodeSerial(serial, text);
	}
	
	/**
	 * Returns the serial string scrambled with the specified machine name.
	 *
	 * @param name the station name
	 * 
	 * @return the encoded serial
	 */
	private String encodeSerial(final String name) {
		try {
			// Up to 16 hex digits, fewer when the random value has leading zeros; missing
			// positions are padded with '0' below.
			String serial = Long.toHexString(new Random().nextLong());
			String text = serial.toUpperCase();
			
			int sl = text.length();
			final int nl = name.length();
			final StringBuilder bc = new StringBuilder(32);
			
			// Serial and name characters are interleaved in pairs, padding the serial with '0' and
			// the name with '\0'. The count is at least 16 and a multiple of 4, so the byte length
			// is a multiple of 8, as DES without padding requires. A 10-character name gives 16
			// pairs, 32 bytes and 64 hex digits.
			for (int i = 0, len = Math.max(16, (nl + 3) / 4 * 4); i < len; i++) {
				bc.append(i < sl ? text.charAt(i) : '0');
				bc.append(i < nl ? name.charAt(i) : '\0');
			}
			
			serial = bc.toString();
			
			// ISO-8859-1 turns each char into one byte, keeping the two-bytes-per-position layout
			// intact.
			final byte[] n = serial.getBytes(StandardCharsets.ISO_8859_1);
			final Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
			
			final byte[] c = cipher.doFinal(n, 0, n.length);
			final String e = Convert.bytesToHex(c);
			
			return e.toUpperCase();
		} catch (final Throwable e) {
            Log.severe(e, "Could not encode the station serial");
		}

		return null;
	}
	
	/**
	 * Returns the encoded string deciphered from the specified machine name.
	 *
	 * @param encoded the encoded serial
	 * @param name the station name
	 * 
	 * @return the decoded serial
	 */
	private String decodeSerial(final String encoded, final String name) {
		try {
			final byte[] c = Convert.hexToBytes(encoded);
			final Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			
			int i = 0;
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, i, 8, "DES"));
			
			final StringBuilder sb = new StringBuilder(16);
			final StringBuilder sn = new StringBuilder(16);
			final byte[] b = cipher.doFinal(c, 0, c.length);
			final String txt = new String(b, StandardCharsets.ISO_8859_1);
			char character;
			
			// Even positions rebuild the serial and odd positions the name; '\0' padding is
			// dropped, but the '0' padding stays, so the serial has at least 16 characters.
			for (i = 0; i < txt.length();) {
				if ((character = txt.charAt(i++)) != '\0') {
					sb.append(character);
				}
				if ((character = txt.charAt(i++)) != '\0') {
					sn.append(character);
				}
			}
			
			final String n2 = sn.toString();
			// A different key or edited settings give a mismatch; it is logged and null is
			// returned, so the constructor then creates a new station.
			if (n2.equals(name)) {
				return sb.substring(0, 8);
			}
			
			throw new IllegalArgumentException("Decoded name [" + n2 + "] does not match expected name [" + name + "]");
		} catch (final Throwable e) {
            Log.severe(e, "Could not decode the station serial");
		}

		return null;
	}
	
	/**
	 * Read the specified setting key from the Windows registry or the current preferences.
	 *
	 * @param name the key name
	 * 
	 * @return the key value
	 */
	private String readSetting(final String name) {
		try {
			// Windows keeps the settings in the registry through Jni; other systems use the
			// preferences node. Errors become IllegalStateException, which the constructor passes
			// on.
			if (OsType.isWindows()) {
				return Jni.regRead(
						-2_147_483_647,
						"Software\\VB and VBA Program Settings\\Chabretual\\EcuACS01\\Clients",
						name);
			} else {
				return preferences.get(name, null);
			}
		} catch (final Throwable e) {
			throw new IllegalStateException("Could not read station key: " + name, e);
		}
	}
	
	/**
	 * Write the specified key value to the Windows registry or the current preferences.
	 *
	 * @param name the key name
	 * @param value the key value
	 */
	private void writeSetting(final String name, final String value) {
		try {
			if (OsType.isWindows()) {
				Jni.regWrite(
						-2147483647,
						"Software\\VB and VBA Program Settings\\Chabretual\\EcuACS01\\Clients",
						name, value);
			} else {
				preferences.put(name, value);
			}
		} catch (final Throwable e) {
            throw new IllegalStateException("Could not write station key: " + name, e);
		}
	}
	
	/**
	 * Returns a computer identifier unique to this computer, based on specific hardware and software
	 * pieces of information of the computer.
	 *
	 * @return the computer identifier
	 * 
	 * @throws Exception if the host data cannot be obtained
	 */
	private static int computeHostId() throws Exception {
		//Windows native approach
		if (OsType.isWindows()) {
			try {
				// If the native call fails, the generic approach below is used instead.
				return Jni.getSerialNumber();
			} catch (final Throwable e) {
                Log.severe(e, "Error while obtaining station data");
			}
		}
		
		//Generic approach
		final StringBuilder hostData = new StringBuilder(256);
		
		// A missing property appends the text "null", which still gives a stable id.
		hostData.append(System.getProperty(new String(new byte[] { 117, 115, 101, 114, 46, 110, 97, 109, 101 })));
		hostData.append(System.getProperty(new String(new byte[] { 111, 115, 46, 110, 97, 109, 101 })));
		hostData.append(System.getProperty(new String(new byte[] { 111, 115, 46, 97, 114, 99, 104 })));
		hostData.append(System.getProperty(new String(new byte[] { 111, 115, 46, 118, 101, 114, 115, 105, 111, 110 })));
		
		//Compute or retrieve network interfaces' hardware addresses (MAC addresses)
		final List<String> macAddresses;
		final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		
		if (interfaces != null) {
			macAddresses = new ArrayList<>(10);
			NetworkInterface iface;
			
			while (interfaces.hasMoreElements()) {
				// Loopback, virtual and point-to-point interfaces, and any without a hardware
				// address, are left out of the id.
				if ((iface = interfaces.nextElement()) == null ||
						iface.isLoopback() || iface.isVirtual() || iface.isPointToPoint()) {
                    continue;
                }
				
                final byte[] mac = iface.getHardwareAddress();
				if (mac == null || mac.length == 0) {
                    continue;
                }

				macAddresses.add(Convert.bytesToHex(mac));
			}
			
			// Sorting keeps the id the same whatever order the interfaces are listed in.
			Collections.sort(macAddresses);
		} else {
			macAddresses = null;
		}
		
		if (macAddresses != null) {
			for (final String mac : macAddresses) {
                hostData.append(mac);
            }
		}
		
		//Compute the SHA-1 digest of the computed host data
		final byte[] data = hostData.toString().getBytes(StandardCharsets.UTF_8);
		final MessageDigest sha1 = ThreadSHA160.getInstance();
		sha1.update(data, 0, data.length);
		
		// intValue keeps the low 32 bits, the last four bytes of the 20-byte digest.
		return new BigInteger(sha1.digest()).intValue();
	}
	
	/**
	 * Table for password checksum calculation.
	 */
	private static final int[] passTable = {
        997, 1009, 1019, 1021, 1033, 1039, 1049, 1051,
        1063, 1069, 1087, 1997, 1999, 2003, 2011, 2017
    };
}
