package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.DesktopLicense;
import cl.pelnorex.desktopfx.jnlp.JnlpBasicService;
import cl.pelnorex.desktopfx.util.Base64;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.util.ThreadRandom;
import cl.pelnorex.desktopfx.util.ThreadSHA160;
import cl.pelnorex.desktopfx.util.ThreadSHA256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Properties;
import java.util.prefs.Preferences;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

/**
 * Static helpers of the desktop application.
 */
public final class Common {

	/** Initialization vector of the secure XML messages; the server's SecureXmlDecoder uses the same. */
	private static final byte[] xmlIv = { (byte) -21, (byte) 117, (byte) -6, (byte) -16, (byte) 104, (byte) 93, (byte) 55,
		(byte) 37, (byte) 18, (byte) -94, (byte) 82, (byte) 41, (byte) 118, (byte) 112, (byte) 98, (byte) -23 };

	/** AES key of the secure XML messages; the server's SecureXmlDecoder uses the same. */
	private static final byte[] xmlKey = new byte[16];

	private Common() {
	}

	/* Text */

	public static String trimOrNull(String text) {
		if (text == null) {
			return null;
		}
		final String trimmed = text.trim();
		return trimmed.isEmpty() ? null : trimmed;
	}

	public static String trimOrEmpty(String text) {
		return (text == null) ? "" : text.trim();
	}

	static String joinFields(String... fields) {
		return String.join(";", fields);
	}

	static String getErrorMessage(Throwable thrown) {
		final String message = thrown.getMessage();
		return (message == null || message.isEmpty()) ? thrown.toString() : message;
	}

	/* Versions */

	public static String getVersion() {
		final String version = Common.class.getPackage().getImplementationVersion();
		return (version != null) ? version : "1.0-SNAPSHOT";
	}

	public static String getJavaFxVersion() {
		return System.getProperty("javafx.runtime.version", System.getProperty("javafx.version", "?"));
	}

	static String getSystemInfo() {
		return String.format("java=[%s %s] javafx=[%s] os=[%s %s %s] user=[%s]",
			System.getProperty("java.vendor"), System.getProperty("java.version"), getJavaFxVersion(),
			System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"),
			System.getProperty("user.name"));
	}

	static String getTitle(DesktopLicense license, URL codebase) {
		final StringBuilder title = new StringBuilder(license.getTitle());
		title.append(" - ").append(codebase.getHost());
		if (license.getMessage() != null) {
			title.append(" (").append(license.getMessage()).append(')');
		}
		return title.toString();
	}

	/* Codebase, configuration and home directory */

	/**
	 * Returns the codebase: the JNLP codebase, else the system property "desktopfx.codebase".
	 *
	 * @return the codebase
	 * @throws IOException if the codebase is not a URL
	 */
	static URL findCodebase() throws IOException {
		URL codebase = JnlpBasicService.getCodeBase();
		if (codebase == null) {
			final String text = System.getProperty("desktopfx.codebase");
			if (text == null || text.isEmpty()) {
				throw new NullPointerException("desktopfx.codebase is null or empty");
			}
			codebase = new URL(text.endsWith("/") ? text : text + "/");
		}
		return codebase;
	}

	/**
	 * Loads the configuration from the server: "startup.jnlp" of the codebase gives the HTTPS port
	 * ("desktopfx.https.port") and the startup properties. System properties named "desktopfx.*" take precedence,
	 * but the license: it comes from the server only.
	 *
	 * @param codebase the codebase
	 * @return the configuration
	 * @throws Exception if the server cannot be reached or the answer is not a startup
	 */
	static Properties loadConfig(URL codebase) throws Exception {
		final Properties config = new Properties();
		final URLConnection connection = new URL(codebase, "startup.jnlp").openConnection();
		connection.setConnectTimeout(30_000);
		connection.setReadTimeout(60_000);
		try (InputStream input = connection.getInputStream(); DataInputStream data = new DataInputStream(input)) {
			// The stream must open with the unsigned short 0x0094 and a zero byte; any other start
			// is rejected before anything more is read.
			if (data.readUnsignedShort() != 0x0094 || data.readUnsignedByte() != 0) {
				throw new IOException("Invalid startup data from " + codebase);
			}
			// After the header come the HTTPS port as an unsigned short (0 to 65535) and the
			// length of the startup data, also an unsigned short, so that data is at most 65535
			// bytes.
			config.setProperty("desktopfx.https.port", Integer.toString(data.readUnsignedShort()));
			final byte[] startup = new byte[data.readUnsignedShort()];
			data.readFully(startup);
			// A zero length means no startup properties, and an object that is not a Properties is
			// dropped without error.
			if (startup.length > 0) {
				final Object object = readStartup(startup);
				if (object instanceof Properties) {
					config.putAll((Properties) object);
				}
			}
		}
		// System properties are copied after the server values, so they win, including
		// "desktopfx.https.port"; names under "desktopfx.license." are skipped so the license
		// comes from the server only.
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("desktopfx.") && !name.startsWith("desktopfx.license.")) {
				config.setProperty(name, System.getProperty(name));
			}
		}
		return config;
	}

	/** Reads the startup properties, resolving only the classes that a Properties object is made of. */
	private static Object readStartup(byte[] bytes) throws IOException, ClassNotFoundException {
		// The startup data is a zlib-compressed serialized Java object.
		try (ObjectInputStream input = new ObjectInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes))) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				final String name = desc.getName();
				// Hashtable must resolve too, because Properties extends it and its class
				// description is in the stream; any other class ends the read with
				// InvalidClassException.
				if (!"java.util.Properties".equals(name) && !"java.util.Hashtable".equals(name)
					&& !"java.lang.String".equals(name)) {
					throw new InvalidClassException(name, "not allowed in startup data");
				}
				return super.resolveClass(desc);
			}
		}) {
			return input.readObject();
		}
	}

	/**
	 * Returns the HTTPS codebase: the codebase when it is HTTPS, else the same host and file on "desktopfx.https.port".
	 */
	static URL getSecureCodebase(URL codebase, Properties config) throws IOException {
		if ("https".equals(codebase.getProtocol())) {
			return codebase;
		}
		// A missing port gives -1, which URL takes as the default HTTPS port; a non-numeric value
		// throws NumberFormatException.
		final String port = config.getProperty("desktopfx.https.port", "-1").trim();
		return new URL("https", codebase.getHost(), Integer.parseInt(port), codebase.getFile());
	}

	/**
	 * Returns the home directory of the codebase:
	 * &lt;LOCALAPPDATA|APPDATA|user.home&gt;/PELNOREX Software/desktopfx/&lt;codebase&gt; on Windows,
	 * ~/.pelnorex_software/desktopfx/&lt;codebase&gt; elsewhere.
	 */
	static File getHomeDirectory(URL codebase) throws IOException {
		final String osName = System.getProperty("os.name");
		File home;
		// A null "os.name" takes the Windows branch.
		if (osName != null && !osName.toLowerCase().contains("windows")) {
			home = getSubdirectory(new File(System.getProperty("user.home")), ".pelnorex_software");
		}
		else {
			final String localAppData = System.getenv("LOCALAPPDATA");
			// LOCALAPPDATA first, then APPDATA, then user.home; an environment value counts only
			// when it names an existing directory.
			File base = (localAppData != null && !localAppData.isEmpty()) ? new File(localAppData) : null;
			if (base == null || !base.isDirectory()) {
				final String appData = System.getenv("APPDATA");
				base = (appData != null && !appData.isEmpty()) ? new File(appData) : null;
				if (base == null || !base.isDirectory()) {
					base = new File(System.getProperty("user.home"));
				}
			}
			home = getSubdirectory(base, "PELNOREX Software");
		}
		home = getSubdirectory(home, "desktopfx");
		// Example: host "example.org", port 8080, path "/app/" gives "example.org_8080/app/", then
		// "example.org_8080_app_", then "example.org_8080_app"; port -1 is left out.
		final String name = (codebase.getHost() + (codebase.getPort() < 0 ? "" : "_" + codebase.getPort())
			+ codebase.getPath()).replaceAll("[^A-Za-z0-9._-]+", "_").replaceAll("_+$", "");
		return getSubdirectory(home, name);
	}

	static File getSubdirectory(File parent, String name) throws IOException {
		final File directory = new File(parent, name);
		// An existing directory is accepted as is; mkdirs also creates missing parents, and a
		// regular file of that name ends in IOException.
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("Could not create directory: " + directory);
		}
		return directory;
	}

	/* Stage bounds */

	static void restoreStageBounds(Stage stage, Preferences preferences) {
		// NaN marks a missing value, since 0 is a valid screen coordinate.
		final double x = preferences.getDouble("stage.x", Double.NaN);
		final double y = preferences.getDouble("stage.y", Double.NaN);
		final double width = preferences.getDouble("stage.width", Double.NaN);
		final double height = preferences.getDouble("stage.height", Double.NaN);
		// The bounds are applied only if some screen still overlaps them, so a window saved on a
		// removed monitor is not restored off screen.
		if (!Double.isNaN(x) && !Double.isNaN(y) && width > 0 && height > 0
			&& !Screen.getScreensForRectangle(new Rectangle2D(x, y, width, height)).isEmpty()) {
			stage.setX(x);
			stage.setY(y);
			stage.setWidth(width);
			stage.setHeight(height);
		}
		// The maximized flag is applied whether or not the bounds were.
		stage.setMaximized(preferences.getBoolean("stage.maximized", false));
	}

	static void saveStageBounds(Stage stage, Preferences preferences) {
		preferences.putBoolean("stage.maximized", stage.isMaximized());
		// Bounds are kept only for a normal window, so leaving the maximized state goes back to
		// the last normal size; the flag itself is always saved.
		if (!stage.isMaximized() && !stage.isIconified()) {
			preferences.putDouble("stage.x", stage.getX());
			preferences.putDouble("stage.y", stage.getY());
			preferences.putDouble("stage.width", stage.getWidth());
			preferences.putDouble("stage.height", stage.getHeight());
		}
	}

	/* Ciphers */

	static Cipher createCipher() throws GeneralSecurityException {
		// PKCS5 padding makes the output a multiple of 16 bytes, one full block more when the
		// input already is.
		return Cipher.getInstance("AES/CBC/PKCS5Padding");
	}

	static void initEncryptCipher(Cipher cipher, byte[] key, byte[] iv) throws GeneralSecurityException {
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(fit16(key), "AES"), new IvParameterSpec(fit16(iv)));
	}

	static void initDecryptCipher(Cipher cipher, byte[] key, byte[] iv) throws GeneralSecurityException {
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fit16(key), "AES"), new IvParameterSpec(fit16(iv)));
	}

	/** 16 bytes are used as they are; other lengths by the first 16 bytes of their SHA-256. */
	private static byte[] fit16(byte[] bytes) {
		// Example: a 32-byte key becomes the first 16 bytes of its SHA-256, while a 16-byte key is
		// used unchanged.
		return (bytes.length == 16) ? bytes : Arrays.copyOf(ThreadSHA256.getInstance().digest(bytes), 16);
	}

	/**
	 * Marshals a JAXB object as the server's SecureXmlDecoder reads it: AES(4 random bytes + GZIP(XML)).
	 */
	static byte[] marshal(JAXBContext context, Object object) throws Exception {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(1024);
		// The 4 random bytes make the first cipher block differ between messages of the same
		// object.
		final byte[] header = new byte[4];
		ThreadRandom.nextBytes(header);
		bytes.write(header);
		// The GZIP stream is closed before encrypting so its trailer is in the bytes.
		try (OutputStream gzip = new GZIPOutputStream(bytes)) {
			final Marshaller marshaller = context.createMarshaller();
			marshaller.marshal(object, gzip);
		}
		final Cipher cipher = createCipher();
		initEncryptCipher(cipher, xmlKey, xmlIv);
		return cipher.doFinal(bytes.toByteArray());
	}

	/* Automatic login */

	/**
	 * Encodes the credentials of the logged user for an automatic login on this station ("desktopfx.credentials").
	 */
	static String getAutoLoginParameters(LoginUser loginUser, String station) throws Exception {
		if (station == null || station.isEmpty()) {
			throw new NullPointerException("stationName is null or empty");
		}
		// Tab-separated "[+", user code, password, profile code, "+]"; a tab inside a field
		// changes the field count and makes decodeCredentials refuse the text, and a null field is
		// written as "null".
		final String text = new StringBuilder(100).append("[+\t").append(loginUser.getUserCode()).append('\t')
			.append(loginUser.getPassword()).append('\t').append(loginUser.getProfileCode()).append('\t').append("+]")
			.toString();
		// The key depends only on the station name, so the text decodes only on a station of the
		// same name.
		final byte[] key = stationKey(station);
		final Cipher cipher = createCipher();
		initEncryptCipher(cipher, key, key);
		return Base64.encodeBasic(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Decodes credentials made by {@link #getAutoLoginParameters} on a station of the same name.
	 *
	 * @return the 5 fields: "[+", user code, password, profile code, "+]"
	 */
	static String[] decodeCredentials(String credentials, String station) throws Exception {
		if (station == null || station.isEmpty()) {
			throw new NullPointerException("stationName is null or empty");
		}
		final byte[] key = stationKey(station);
		final Cipher cipher = createCipher();
		initDecryptCipher(cipher, key, key);
		// A wrong station key usually fails on the padding here; otherwise the marker check below
		// refuses it.
		final byte[] bytes = cipher.doFinal(java.util.Base64.getDecoder().decode(credentials.trim()));
		// split drops trailing empty strings only, and the last field is "+]", so an empty
		// password still gives 5 fields.
		final String[] parts = new String(bytes, StandardCharsets.UTF_8).split("\t");
		if (parts.length != 5 || !"[+".equals(parts[0]) || !"+]".equals(parts[4])) {
			throw new IllegalArgumentException("credentials are not valid for this station");
		}
		return parts;
	}

	private static byte[] stationKey(String station) {
		return Arrays.copyOf(ThreadSHA256.getInstance().digest(station.getBytes(StandardCharsets.UTF_8)), 16);
	}

	/**
	 * Returns the station code that an anonymous login sends after "$": the station name without the "-NN" of a
	 * second instance, as the server's login takes it.
	 */
	static String stationCode(String station) {
		// Example: "PC01-02" gives "PC01"; "PC01-2" and "-02" stay unchanged, since exactly two
		// digits and at least one character before the dash are needed.
		return station.replaceFirst("^(.+)-\\d\\d$", "$1");
	}

	/**
	 * Returns the password of an anonymous login (the server does not check it).
	 */
	static String anonymousPassword(String user, String profile, String station) {
		final MessageDigest sha1 = ThreadSHA160.getInstance();
		sha1.update(String.join("\t", user, profile, station).getBytes(StandardCharsets.UTF_8));
		// SHA-1 gives 20 bytes, 28 Base64 characters, of which the first 20 are kept; the same
		// user, profile and station always give the same password.
		return Base64.encodeBasic(sha1.digest()).substring(0, 20);
	}

}
