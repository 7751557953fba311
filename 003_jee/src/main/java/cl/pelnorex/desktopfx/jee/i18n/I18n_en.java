/*
 * English messages for login, password, profile and workstation checks, keyed by short dotted
 * names that ResourceBundle lookups resolve.
 */
package cl.pelnorex.desktopfx.jee.i18n;

import java.util.ListResourceBundle;

public class I18n_en extends ListResourceBundle
{
    @Override
    protected Object[][] getContents()
    {
        // Values are format patterns with %s and %d specifiers, so callers must pass arguments in
        // the order and type each key expects. For example, profile.invalid takes a string then an
        // integer, while workstation.restricted takes an integer then a string. A fresh array is
        // built on each call, and ListResourceBundle reads it when it first needs its contents.
        Object[][] contents = new Object[][]{
            {"account.blocked",          "The account is blocked"},
            {"account.disabled",         "Account %s is disabled"},
            {"account.expired",          "Account %s has expired"},
            {"account.invalid",          "Account %s is missing logon time"},
            {"login.invalid",            "Invalid user name and/or password"},
            {"password.expired",         "The password has expired"},
            {"password.inmutable",       "You are not allowed to change the password"},
            {"password.misformed",       "The password must contain alphanumeric characters"},
            {"password.repeated",        "The password has already been used"},
            {"password.short",           "The password must be at least %d characters long"},
            {"please.wait",              "You must wait %d seconds before logging in"},
            {"profile.invalid",          "Account %s does not have profile %d"},
            {"profile.missing",          "Account %s has no profile defined"},
            {"workstation.disabled",     "Workstation %s is disabled"},
            {"workstation.undefined",    "Workstation %s is not defined"},
            {"workstation.badserial",    "Workstation %s with invalid serial number"},
            {"workstation.restricted",   "Profile %d is not allowed to operate on workstation %s"},
            {"wrong.answer",             "The answer is incorrect"},
            {"missing.email",            "Account %s does not have an email address"}
        };
        return contents;
    }
}
