package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.DesktopException;
import cl.pelnorex.desktopfx.core.ModalEvent;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.jnlp.JnlpBasicService;
import cl.pelnorex.desktopfx.jnlp.JnlpDownloadService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.Normalizer;

import javafx.event.EventHandler;
import javafx.scene.Node;

/**
 * Provides location services for a plugin.
 */
final class PluginLocation
{

    /**
     * Normalize a name to allow comparison.
     *
     * @param name the name
     *
     * @return the normalized name
     */
    static String normalizeName(final String name)
    {
        // Null and empty names are returned unchanged.
        if (name == null || name.isEmpty())
            return name;
        // NFD splits accented letters into a base letter and combining marks. The filter then
        // keeps only ASCII, so "Éxito" becomes "exito". Characters with no ASCII base, including
        // surrogate halves, are dropped entirely.
        return Normalizer.normalize(
            name, Normalizer.Form.NFD).chars().filter(
                c -> c <= 0x7f).collect(StringBuilder::new,
                    StringBuilder::appendCodePoint,
                    StringBuilder::append).toString().toLowerCase();
    }

    /**
     * Resolve a URL based on another one, encapsulating any parsing
     * error found in the argument in an exception.
     *
     * @param url the base URL
     * @param path the path
     *
     * @return the resolved URL
     *
     * @throws IllegalArgumentException if the resolution fails
     */
    private static URL resolveUrl(final URL url, final String path)
    {
        try
        {
            return new URL(url, path);
        }
        catch (MalformedURLException ex)
        {
            throw new IllegalArgumentException(
                I18n.i18n("InvalidURL", path), ex);
        }
    }

    /** The parent desktop face */
    private final DesktopFace face;

    /** The plugin base name */
    private final String name;

    /** The plugin home directory */
    private final File directory;

    /** The plugin resources server base codebase */
    private final URL codebase;

    /** The secure plugin resources server base codebase */
    private final URL secureCodebase;

    /** The plugin resources and JNLP loaded flag */
    private boolean jnlpChecked;

    /**
     * Construct a plugin location for the given plugin. The plugin
     * directory is created under the desktop home directory.
     * <p>
     * If the desktop is configured for IIS then the desktop codebases
     * are used as they are; otherwise the plugin name is resolved as
     * a path against them.
     *
     * @param face the parent desktop face
     * @param name the plugin base name
     *
     * @throws NullPointerException if the given name is null or empty
     * @throws IllegalArgumentException if the name has an invalid
     * path syntax
     */
    PluginLocation(final DesktopFace face, final String name)
    {
        if (name == null || name.isEmpty())
            throw new NullPointerException("plugin name is null or empty");
        this.face = face;
        this.name = name;
        final Desktop desktop;
        // The directory is only computed here. getDirectory creates it on first use.
        directory = new File(
            (desktop = face.getDesktop()).getHomeDirectory(), name);
        if (desktop.getConfig().isIIS())
        {
            codebase = desktop.getCodebase();
            secureCodebase = desktop.getSecureCodebase();
        }
        else
        {
            final String path = "/" + name + "/";
            codebase = resolveUrl(desktop.getCodebase(), path);
            secureCodebase = resolveUrl(desktop.getSecureCodebase(), path);
        }
    }

    /**
     * Return the plugin name.
     *
     * @return the plugin name
     */
    final String getName()
    {
        return name;
    }

    /**
     * Return the plugin resources server base codebase.
     *
     * @return the plugin resources server base codebase
     */
    final URL getCodebase2()
    {
        return codebase;
    }

    /**
     * Return the plugin resources secure server base codebase.
     *
     * @return the plugin resources secure server base codebase
     */
    final URL getSecureCodebase()
    {
        return secureCodebase;
    }

    /**
     * Return the plugin directory.
     *
     * @return the plugin directory
     *
     * @throws DesktopException if the directory can't be created
     */
    final File getDirectory()
    {
        // mkdir creates only the last level, so it fails when the home directory is missing or a
        // file already has this name.
        if (!directory.isDirectory())
            if (!directory.mkdir())
                throw new DesktopException(
                    "Could not create directory: " + directory);
        return directory;
    }

    /**
     * Create the plugin using the desktop loader and based on the
     * given arguments.
     *
     * @param main the plugin main class
     * @param arg the task argument
     * @param parent the parent plugin of the new task
     * @param leaf the menu leaf to bind to
     * @param window the task window to attach to
     * @param handler an optional handler for modal dialogs
     *
     * @return the created plugin
     *
     * @throws NullPointerException if the main is null or empty,
     * or if the task window is null
     */
    final PluginTaskPane createPlugin(
        final String main, final Object arg, final PluginTaskPane parent,
        final MenuLeaf leaf, final FaceTaskWindow window,
        final EventHandler<ModalEvent> handler)
    {
        if (main == null || main.isEmpty())
            throw new NullPointerException("plugin main is null or empty");
        if (window == null)
            throw new NullPointerException("plugin window is null");
        // create the plugin instance using the desktop loader
        try
        {
            // check once for the vendor plugins JNLP package
            if (!jnlpChecked)
            {
                // extract the vendor string from the main class
                final String[] array;
                // The vendor is the second segment when the main class has at least three. For
                // example, "a.b.c.Main" gives "b"; shorter names fall back to "pelnorex".
                final String vendor = ((array =
                    main.split("\\.")).length >= 3) ? array[1] : "pelnorex";
                // download only if the JNLP service is available
                // and the resource is cached
                final String name = "plugins-" + vendor + ".jnlp";
                final URL url;
                try
                {
                    // This resolves against the desktop codebase, not the plugin codebase.
                    url = new URL(face.getDesktop().getCodebase(), name);
                }
                catch (MalformedURLException ex)
                {
                    throw new DesktopException(
                        I18n.i18n("InvalidURL", name), ex);
                }
                if (JnlpBasicService.isAvailable())
                    if (JnlpDownloadService.isResourceCached(url, null))
                        PluginPartDownloadDialog.download(face, this.name, url);
                // mark as checked
                jnlpChecked = true;
            }
            return new PluginTaskPane(face, this,
                loadPluginClass(main),
                arg, leaf, parent, window, handler);
        }
        catch (Throwable t)
        {
            // Any failure here, including from the JNLP step, becomes a PluginLoadError pane
            // carrying the throwable. The leaf, parent and handler are dropped, and only the
            // argument checks above throw to the caller.
            return new PluginTaskPane(face, this,
                // pass the plugin error class and the
                // exception as argument into the plugin loader
                PluginLoadError.class, t, null, null, window, null);
        }
    }

    /**
     * Check a plugin main class and return it loaded.
     *
     * @param main the plugin main
     *
     * @return the main class
     *
     * @throws DesktopException if the loading fails, or
     * if the main class is not a subclass of {@link Node}
     */
    private static Class<? extends Node> loadPluginClass(final String main)
    {
        final Class<?> clas;
        // load the class within a try/catch statement
        /// to encapsulate the checked ClassNotFound
        /// exception in an unchecked desktop exception
        try
        {
            // The single-argument forName uses this class's loader and runs the class's static
            // initialization.
            clas = Class.forName(main);
        }
        catch (ClassNotFoundException ex)
        {
            throw new DesktopException(
                I18n.i18n("ErrorLoadClass", main), ex);
        }
        // A class that is not a JavaFX Node is rejected before any instance is created.
        if (!Node.class.isAssignableFrom(clas))
            throw new DesktopException(
                I18n.i18n("NotNodeFX", main));
        return clas.asSubclass(Node.class);
    }

}
