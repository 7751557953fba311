package cl.pelnorex.desktopfx.jfx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.layout.StackPane;

/**
 * <p>
 * The JavaFX stack pane that loads and binds FXML content.
 * </p><p>
 * By default the FXML exists in a file named like the controller with the FXML extension. You can customize this
 * by setting a non standard filename when loading the data.
 * </p>
 */
public abstract class FxmlPane extends StackPane {
    /**
     * <p>
     * The optional classloader to use when loading the content.
     * </p>
     */
    private ClassLoader classLoader = null;

    /**
     * <p>
     * Creates a new instance.
     * </p>
     */
    protected FxmlPane() {
        // Do nothing.
    }

    /**
     * <p>
     * Returns a previously configured classloader or <tt>null</tt> if not set.
     * </p>
     * 
     * @return configured classloader or <tt>null</tt> if not specified.
     */
    protected final ClassLoader getClassLoader() {
        return classLoader;
    }

    /**
     * <p>
     * Sets a classloader to be used by the FXML loader. Setting the classloader is optional.
     * </p><p>
     * The classloader should be configured before calling any of the <code>loadFxml(...)</code>
     * methods.
     * </p>
     * 
     * @param loader the classloader or <tt>null</tt>.
     */
    protected final void setClassLoader(ClassLoader loader) {
        // Remember the loader.
        classLoader = loader;
    }

    /**
     * <p>
     * Loads the FXML content using filename based on the class name.
     * </p>
     *
     * @return the loaded content.
     * 
     * @throws IOException if an I/O Error occurs.
     */
    protected final Parent loadFxml() throws IOException {
        // getClass() is the runtime subclass. For example, a subclass named LoginPane loads
        // "LoginPane.fxml" from its own package. An anonymous subclass has an empty simple name
        // and looks for ".fxml".
        return loadFxml(getClass().getSimpleName() + ".fxml");
    }

    /**
     * <p>
     * Loads the FXML content using the specified filename and this object as controller.
     * </p>
     *
     * @param fxmlFile the FXML file name to load. If the file does not start with a forward slash (/) then it is
     *                 resolved relative to the package of this class.
     * 
     * @return the loaded content.
     * 
     * @throws IOException if an I/O Error occurs.
     */
    protected final Parent loadFxml(String fxmlFile) throws IOException {
        // Validate.
        if (fxmlFile == null || fxmlFile.isEmpty()) {
            // An empty name is rejected with the same exception as a null one.
            throw new NullPointerException("fxmlFile is null or empty");
        }

        // Resolve file.
        URL url = getClass().getResource(fxmlFile);
        if (url == null) {
            // A missing resource is reported as a FileNotFoundException, which callers receive as
            // an IOException.
            throw new FileNotFoundException("Could not find FXML: " + fxmlFile);
        }

        // Call master implementation.
        return loadFxml(url);
    }

    /**
     * <p>
     * Loads the FXML content from the given URL using this object as controller.
     * </p>
     *
     * @param fxmlURL the FXML URL to load.
     * 
     * @return the loaded content.
     * 
     * @throws IOException if an I/O Error occurs.
     */
    protected final Parent loadFxml(URL fxmlURL) throws IOException {
        // Validate.
        if (fxmlURL == null) {
            throw new NullPointerException("fxmlURL is null");
        }

        // Create loader.
        FXMLLoader loader = new FXMLLoader();

        // Configure if to set classloader.
        if (classLoader != null) {
            // Without a configured classloader, the FXMLLoader keeps its own default.
            loader.setClassLoader(classLoader);
        }

        // Load and configure.
        loader.setLocation(fxmlURL);
        // Because the controller is set here, the FXML must not declare fx:controller, or the
        // loader fails.
        loader.setController(this);

        // Load the document.
        Parent content = loader.load();

        // Add document to the stack pane.
        getChildren().clear();
        getChildren().add(content);

        // Return the parent.
        return content;
    }
}
