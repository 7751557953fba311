/*
 * Supplies the Spanish texts for the loader's user interface, keyed by the English text itself
 * rather than by symbolic identifiers. When the Spanish locale is chosen, Java's ResourceBundle
 * lookup resolves to this class, and each lookup returns the paired translation. The entries cover
 * object type names, confirmation messages, menu labels, dialog captions and error formats.
 */
package cl.pelnorex.desktopfx.loader;

import java.util.ListResourceBundle;

/**
 * Java finds this bundle by its name suffix for the Spanish locale. A key it lacks is looked up in
 * the parent bundle if one exists; otherwise getString throws MissingResourceException.
 */
public final class Messages_es extends ListResourceBundle
{
    /**
     * ListResourceBundle calls this lazily and caches the pairs in a map, so a fresh array per
     * call costs nothing after the first lookup.
     */
    @Override
    protected final Object[][] getContents()
    {
        // Each row is a {key, value} pair, and a lookup must match the key exactly, including the
        // trailing "..." and the quotes. Error texts keep %s in the Spanish value, so
        // String.format with one argument, such as a file name, fills it the same way in both
        // languages.
        return new Object[][] {
            {"Select an object type", "Seleccione un tipo de objeto"},
            
            // Object Types
            {"Menu", "Menú"},
            {"Plugin", "Plugin"},
            {"Properties", "Propiedades"},
            {"Service", "Servicio"},
            {"Name Filter", "Filtro de nombres"},
            
            // Messages
            {"There is no selected object type",
             "No hay un tipo de objecto seleccionado"},
            {"There are no selected items in the list",
             "No hay elementos seleccionados en la lista"},
            {"Are you sure you want to permanently delete the selected items?",
             "¿Esta seguro que desea borrar permanentemente los elementos seleccionados?"},

            // Menus
            {"Main", "Principal"},
            {"Connect...", "Conectar..."},
            {"Disconnect", "Desconectar"},
            {"Import Items...", "Importar elementos..."},
            {"Export Items...", "Exportar elementos..."},
            {"Delete Items...", "Borrar elementos..."},
            {"Exit", "Salir"},
            {"Help", "Ayuda"},
            {"About PELNOREX DesktopFX Loader", "Acerca de ACME DesktopFX Loader"},
            
            // Dialogs
            {"Select import files", "Seleccionar archivos de importación"},
            {"DesktopFX Files", "Archivos DesktopFX"},
            {"All Files", "Todos los archivos"},
            {"Select export directory", "Seleccione directorio de exportación"},
            {"PELNOREX DesktopFX Loader Version", "Versión de ACME DesktopFX Loader"},
            {"Connected User Name", "Nombre del usuario conectado"},
            {"Catalog Name", "Nombre del catálogo"},
            {"Schema Name", "Nombre del esquema"},
            {"JDBC Connection URL", "URL de la conexión JDBC"},
            {"© PELNOREX INGENIERIA S.A. (Chile). All rights reserved.",
             "© ACME SOFTWARE (Chile). Todos los derechos reservados."},
            {"Java Version", "Versión de Java"},
            {"Java Home", "Directorio de Java"},
            {"Accept", "Aceptar"},
            {"Connect to database server", "Conectar al servidor de base de datos"},
            {"Database Type", "Tipo de base de datos"},
            {"Server Type", "Tipo del servidor"},
            {"Server Address", "Dirección del servidor"},
            {"Database Name", "Base de datos"},
            {"User Name", "Nombre del usuario"},
            {"Password", "Contraseña"},
            {"Cancel", "Cancelar"},
            {"Missing database type", "Falta el tipo de base de datos"},
            {"Missing server address", "Falta la dirección del servidor"},
            
            // Errors
            {"Could not load JDBC driver: %s", "No se pudo cargar driver JDBC: %s"},
            {"Plugin file '%s' does not start with '<jnlp>'", "Archivo de plugin '%s' no comienza con '<jnlp>'"},
            {"Plugin file '%s' does not end with '</jnlp>'", "Archivo de plugin '%s' no termina con '</jnlp>'"}
        };
    }
}
