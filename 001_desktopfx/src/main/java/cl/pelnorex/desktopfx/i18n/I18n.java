package cl.pelnorex.desktopfx.i18n;

import cl.pelnorex.desktopfx.util.I18nBase;

/**
 * <p>
 * The internationalization utility.
 * </p><p>
 * Use this class as follows:
 * <pre><code>
 * &#160;
 * // Retrieve a localized message using resource key without arguments.
 * String s1 = I18n.i18n("message_key");
 * &#160;
 * // Retrieve a localized message using resource key with arguments.
 * String s2 = I18n.i18n("message_key_with_args", "arg1", "arg2", "argN");
 * &#160;
 * </code></pre>
 * </p>
 */
public final class I18n extends I18nBase {
    /**
     * <p>
     * Creates a new instance.
     * </p>
     */
    private I18n() {
        // The class and base name are handed to I18nBase, which decides how the message bundle is
        // located and loaded.
        super(I18n.class, "Messages");
    }

    /**
     * <p>
     * The shared instance.
     * </p>
     */
    private final static I18n instance = new I18n();

    /**
     * <p>
     * Retrieves the value of the given message key and formats it with the specified arguments.
     * </p>
     * 
     * @param key the message key. The key can contain formatting parameters with or without indices.
     * 
     * @param args an optional list of arguments.
     * 
     * @return the message.
     */
    public static String i18n(final String key, final Object... args) {
        // Every call goes through the one instance created when this class is initialized.
        return instance.tr(key, args);
    }
}
