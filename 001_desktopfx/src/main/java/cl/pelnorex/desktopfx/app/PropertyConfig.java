/*
 * Reads desktop settings by key from a Properties object, turns text into numbers and flags with a
 * caller-given default, and builds the SSL context once, on demand.
 */
package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.DesktopConfig;

import java.io.File;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Desktop configuration over the configuration properties.
 */
final class PropertyConfig implements DesktopConfig {

	private final Properties properties;
	private final File homeDirectory;
	private SSLContext sslContext;

	PropertyConfig(Properties properties, File homeDirectory) {
		// A null Properties fails here at construction rather than at the first lookup.
		if (properties == null) {
			throw new NullPointerException("properties is null");
		}
		this.properties = properties;
		this.homeDirectory = homeDirectory;
	}

	/* Web server */

	@Override
	public final boolean isIIS() {
		return getBoolean("desktopfx.server.iis", false);
	}

	@Override
	public final boolean isUnsecureEnabled() {
		return getBoolean("desktopfx.https.trustall", false);
	}

	@Override
	public final synchronized SSLContext getSSLContext() {
		// Built on the first call and reused after that; the method is synchronized, so concurrent
		// first calls build only one context. When desktopfx.https.trustall is true, the context
		// uses WebTrustManager; otherwise it is the JVM default.
		if (sslContext == null) {
			try {
				if (isUnsecureEnabled()) {
					sslContext = SSLContext.getInstance("TLSv1.2");
					sslContext.init(null, new TrustManager[] { new WebTrustManager() }, null);
				}
				else {
					sslContext = SSLContext.getDefault();
				}
			}
			catch (Exception e) {
				throw new IllegalStateException("Could not initialize the SSL context", e);
			}
		}
		return sslContext;
	}

	/* Standard access */

	@Override
	public final Object getObject(String key) {
		return properties.get(key);
	}

	@Override
	public final String getString(String key) {
		return properties.getProperty(key);
	}

	@Override
	public final String getString(String key, String def) {
		return properties.getProperty(key, def);
	}

	@Override
	public final int getInteger(String key, int value) {
		final String text = getString(key);
		// A missing or blank value gives the default; other text is trimmed and parsed, so " 42 "
		// gives 42 and "abc" throws NumberFormatException.
		return (text == null || text.trim().isEmpty()) ? value : Integer.parseInt(text.trim());
	}

	@Override
	public final long getLong(String key, long value) {
		final String text = getString(key);
		return (text == null || text.trim().isEmpty()) ? value : Long.parseLong(text.trim());
	}

	@Override
	public final boolean getBoolean(String key, boolean value) {
		final String text = getString(key);
		// Trimmed text other than "true" in any letter case, such as "yes", gives false rather
		// than the default.
		return (text == null || text.trim().isEmpty()) ? value : Boolean.parseBoolean(text.trim());
	}

}
