/*
 * Default bundle for the base name; it adds nothing and inherits every English message from
 * I18n_en.
 */
package cl.pelnorex.desktopfx.jee.i18n;

public final class I18n extends I18n_en
{
}
