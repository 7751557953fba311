package cl.pelnorex.desktopfx.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Named string settings of the desktop, a login or a plugin. Stored on the server as objects of type SETTINGS.
 */
public class Settings implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, String> values = new HashMap<>();

	/**
	 * Sets the value of a setting.
	 *
	 * @param name the setting name
	 * @param value the setting value
	 */
	public final synchronized void put(String name, String value) {
		values.put(name, value);
	}

	/**
	 * Copies every property into these settings.
	 *
	 * @param properties the properties
	 */
	public final synchronized void putAll(Properties properties) {
		for (String name : properties.stringPropertyNames()) {
			values.put(name, properties.getProperty(name));
		}
	}

	/**
	 * Copies other settings into these settings.
	 *
	 * @param settings the settings
	 */
	public final void putAll(Settings settings) {
		final Map<String, String> copy;
		synchronized (settings) {
			copy = new HashMap<>(settings.values);
		}
		synchronized (this) {
			values.putAll(copy);
		}
	}

	/**
	 * Returns the value of a setting.
	 *
	 * @param name the setting name
	 * @return the value, or null when there is no such setting
	 */
	public final synchronized String getString(String name) {
		return values.get(name);
	}

}
