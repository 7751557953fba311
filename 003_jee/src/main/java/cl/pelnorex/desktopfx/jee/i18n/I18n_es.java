/*
 * Spanish versions of the same messages, picked for the es locale through the standard
 * ResourceBundle naming of a language suffix on the base name.
 */
package cl.pelnorex.desktopfx.jee.i18n;

import java.util.ListResourceBundle;

public class I18n_es extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        // Keys must match the English bundle exactly, and each value keeps the same specifiers in
        // the same order, so one call site serves both languages. workstation.restricted, for
        // instance, still takes the integer first and the string second even though the sentence
        // is reworded. A key missing here is resolved from the parent that
        // ResourceBundle.getBundle attaches, the base I18n bundle.
        Object[][] contents = new Object[][]{
            {"account.blocked",          "La cuenta está bloqueada"},
            {"account.disabled",         "La cuenta %s está deshabilitada"},
            {"account.expired",          "La cuenta %s ha caducado"},
            {"account.invalid",          "A la cuenta %s le falta la hora de inicio de sesión"},
            {"login.invalid",            "Nombre de usuario y/o contraseña inválido"},
            {"password.expired",         "La contraseña ha caducado"},
            {"password.inmutable",       "No se le permite cambiar la contraseña"},
            {"password.misformed",       "La contraseña debe contener caracteres alfanuméricos"},
            {"password.repeated",        "La contraseña ya ha sido utilizada"},
            {"password.short",           "La contraseña debe contener al menos %d caracteres"},
            {"please.wait",              "Debe esperar %d segundos antes de iniciar sesión"},
            {"profile.invalid",          "La cuenta %s no posee el perfil %d"},
            {"profile.missing",          "La cuenta %s no tiene ningún perfil definido"},
            {"workstation.disabled",     "La estación de trabajo %s está deshabilitada"},
            {"workstation.undefined",    "La estación de trabajo %s no está definida"},
            {"workstation.badserial",    "Estación de trabajo %s con número de serie inválido"},
            {"workstation.restricted",   "El perfil %d no puede operar en la estación de trabajo %s"},
            {"wrong.answer",             "La respuesta es incorrecta"},
            {"missing.email",            "La cuenta %s no tiene una dirección de correo"}
        };
        return contents;
    }
}
