package cl.pelnorex.desktopfx.util;

import cl.pelnorex.desktopfx.app.Log;

import java.util.Formatter;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base class for internationalization. This class is designed to manage internationalized messages for
 * applications, handling variable substitution in formats.
 *
 */
public abstract class I18nBase {
	
	private final ResourceBundle bundle;
	
	private final StringBuilder buffer;
	private final Formatter formatter;
	
	/**
	 * The bundle base name is the package of resClass plus the prefix: "a.b" and "msgs" give
	 * "a.b.msgs". The default locale is read once here, so later locale changes are not seen.
	 */
	protected I18nBase(Class<?> resClass, String resPrefix) {
		if (resClass == null) {
			throw new NullPointerException("resClass is null");
		}

		if (resPrefix == null || resPrefix.isEmpty()) {
			// An empty prefix is also reported as a NullPointerException.
			throw new NullPointerException("resPrefix is null or empty");
		}

		String packName = resClass.getPackage().getName();
		StringBuilder aux = new StringBuilder();
		aux.append(packName);
		aux.append('.');
		aux.append(resPrefix);
		String resBaseName = aux.toString();

		Locale locale = Locale.getDefault();
		ClassLoader loader = resClass.getClassLoader();

		ResourceBundle bundle = null;
        try {
        	bundle = ResourceBundle.getBundle(resBaseName, locale, loader);
		} catch (MissingResourceException e) {
			// no bundle: keys are returned untranslated
		}
        
        this.bundle = bundle;
        
        this.buffer = new StringBuilder();
        this.formatter = new Formatter(buffer);
	}
	
	/**
	 * Looks for a message in the current resource bundle.
	 * If not found, 'key' is returned.
	 * 
	 * @param key The i18n message key.
	 * @return The message value in the bundle.
	 */
	private String lookup(String key) {
		// The key itself is the result when there is no bundle or the key is missing.
		String value = key;
		
		if (bundle != null) {
			try {
				value = bundle.getString(key);
			} catch (MissingResourceException e) {
				onResourceNotFound(key);
			} catch (Throwable th) {
				onSearchError(th, key);
			}
		}
		
		return value;
	}

	/**
	 * Called when the resource key was not found in the bundle.
	 * The default implementation simply logs the event.
	 * @param key The resource key being searched.
	 */
	protected void onResourceNotFound(String key) {
		Log.warn("Resource with key [%s] was not found", key);
	}

	/**
	 * Called when an exception occurs searching for a resource in the bundle.
	 * The default implementation simply logs the event with the exception info.
	 *  
	 * @param th The exception object.
	 * @param key The resource key being searched.
	 */
	protected void onSearchError(Throwable th, String key) {
		Log.severe(th, "Error searching for resource with key [%s]", key);
	}

	/**
	 * Format the message and arguments.
	 * 
	 * @param message The i18n message to format.
	 * @param args The optional arguments.
	 * @return The substituted message.
	 */
	private synchronized String format(String message, Object... args) {
		// With no arguments the text is returned as is, so a '%' in it is never read as a format.
		if (args != null && args.length>0) {
			try {
				// Cleared first so the result holds only this message.
				buffer.setLength(0);
				
				formatter.format(message, args);
				
				return formatter.toString();
			} catch (Throwable th) {
				onFormatError(th, message, args);
				// On a format error the looked-up text is returned unformatted.
				return message;
			}
		} else {
			return message;
		}
	}

	/**
	 * Called when an exception occurs formatting the i18n message.
	 * @param th The exception object.
	 * @param message The i18n message to format.
	 * @param args The optional arguments.
	 */
	protected void onFormatError(Throwable th, String message, Object... args) {
		Log.severe(th, "Error formating i18n message [%s]", message);
	}

	/**
	 * Searches and formats the message considering the arguments into the translated String.
	 * 
	 * @param message The i18n message key.
	 * @param args The optional arguments.
	 * @return The substituted message.
	 */
	public final String tr(String message, Object... args) {
		if (message == null) {
			throw new NullPointerException("i18n message is null");
		}
		
		// Lookup
		message = lookup(message);
		
		// Format
		message = format(message, args);
		
		return message;
	}

}
