package cl.pelnorex.desktopfx.loader.i18n;

import cl.pelnorex.desktopfx.loader.Main;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Level;

/**
 * Lectura y traducción de cadenas internacionalizadas.
 * <p>
 * Las cadenas internacionalizadas se deben colocar en un archivo de texto plano con extensión .properties. En el nombre del archivo se debe especificar el
 * lenguaje y la localizacion (p.e.: Messages_en_US.properties) pero se debe
 * dejar un nombre referencial que corresponda al idioma principal (p.e: si el idioma principal de la app es español, se debe colocar un archivo con formato
 * "Messages.properties" sin código de lenguaje y localización). Para que un archivo sea considerado como archivo I18n, debe seguir la convención detallada
 * anteriormente y además debe estar en la carpeta 'cl.pelnorex.desktopfx.loader.i18n', para que el algoritmo que usa el cargador de clases para encontrar los
 * archivos I18n pueda hacerlo (p.e: "cl/pelnorex/desktopfx/loader/i18n/Messages.properties").
 * </p>
 */
public final class I18n {
    /**
     * Referencia al bundle de mensajes i18n.
     */
    private final ResourceBundle bundle;

    /**
     * Accede y guarda el archivo i18n.
     */
    private I18n() {
        // The base name is built from this class's package, so the Messages files must sit in that
        // same package on the classpath.
        String baseName = getClass().getPackage().getName() + ".Messages";
        // The locale is read once, when the class is initialized, so a later Locale.setDefault
        // does not change the language.
        Locale locale = Locale.getDefault();
        ClassLoader loader = getClass().getClassLoader();
        ResourceBundle b;

        try {
            b = ResourceBundle.getBundle(baseName, locale, loader);
        } catch (MissingResourceException e) {
            // A missing bundle is tolerated: every lookup then returns the message text as given,
            // formatted only.
            b = null;
        }

        this.bundle = b;
    }

    /**
     * Traduce el mensaje y lo formatea con los parámetros.
     * <p>
     * El mensaje puede ser el mismo String que lo identifica o una llave que identifique al mensaje.
     * <br>
     * Ejemplo:
     * <br>
     * Si se tiene en el archivo Messages.properties:
     * <br>
     * message1=Mensaje de prueba.
     * <br>
     * message2=Mensaje de prueba, dia %s.
     * <br>
     * Se puede traducir usando uno de estas lineas:
     * <br>
     * s1 = I18n.translate("message1");
     * <br>
     * s2 = I18n.translate("message2", "6 vocales");
     * <br>
     * O directamente poniendo el String del mensaje y formateado por ejemplo así:
     * <br>
     * {@code
     * s1 = I18n.translate("Mensaje de prueba.");
     * s2 = I18n.translate("Mensaje de prueba, dia %s.", "6 vocales");
     * }
     *
     * @param msg El mensaje que se desea traducir. Puede ser una clave que lo identifique o el String completo.
     * @param vars Los parámetros con los que se formatea el String.
     * @return La traducción del mensaje con los parámetros formateados. Si no existe un mensaje correspondiente en el idioma predefinido se retorna el mismo mensaje con los parámetros formateados.
     */
    private String lookupMessage(String msg, Object... vars) {
        // Rejects null up front, because otherwise the catch-all below would only log the error.
        if (msg == null)
            throw new NullPointerException("i18n message is null");

        if (bundle != null) {
            try {
                // On a missing key, msg keeps its value, so literal text passed in is returned as
                // its own translation.
                msg = bundle.getString(msg);
            } catch (MissingResourceException e) {
                Main.logger.log(Level.WARNING, new StringBuilder().append("Resource with key [").append(msg).append("] was not found").toString());
            } catch (Throwable t) {
                Main.logger.log(Level.SEVERE, new StringBuilder().append("Error searching for resource with key [").append(msg).append("]").toString(), t);
            }
        }

        // Without vars no formatting happens, so a literal % in the text is left as is.
        if (vars != null && vars.length > 0) {
            try {
                // With "dia %s." and "6 vocales" this gives "dia 6 vocales."; a bad pattern is
                // logged and returned unformatted.
                msg = String.format(msg, vars);
            } catch (Throwable t) {
                Main.logger.log(Level.SEVERE, new StringBuilder().append("Error formating i18n message [").append(msg).append("]").toString(), t);
            }
        }

        return msg;
    }

    /**
     * Instancia la clase I18n.
     */
    private static final I18n instance = new I18n();

    /**
     * @see #lookupMessage(String,Object...)
     */
    public static String translate(String msg, Object... vars) {
        return instance.lookupMessage(msg, vars);
    }

}
