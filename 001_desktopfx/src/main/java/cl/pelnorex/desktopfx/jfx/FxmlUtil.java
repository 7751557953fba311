package cl.pelnorex.desktopfx.jfx;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

/**
 * <p>
 * The utility class to load FXML contents into Java controllers.
 * </p>
 */
public final class FxmlUtil {
    /**
     * <p>
     * Creates a new instance.
     * </p>
     */
    private FxmlUtil() {
        // Do nothing.
    }

    /**
     * <p>
     * Loads the FXML content using filename based on the controller name.
     * </p>
     * 
     * @param controller the controller.
     * 
     * @return the loaded content.
     * 
     * @throws IOException if an I/O Error occurs.
     * 
     * @see #load(Object, String)
     */
    public static Parent load(Object controller) throws IOException {
        if(controller == null) {
            throw new NullPointerException("controller is null");
        }
        // The runtime class name is used. For example, a controller of class SettingsController
        // loads "SettingsController.fxml" from the controller's package.
        String filename = controller.getClass().getSimpleName() + ".fxml";
        return load(controller, filename);
    }

    /**
     * <p>
     * Loads the FXML content using the specified filename and the given controller.
     * </p>
     *
     * @param controller the controller.
     * 
     * @param fxmlFile   the FXML file name to load. If the file does not start with a forward slash (/) then it is
     *                   resolved relative to the package of the controller class.
     * 
     * @return the loaded content.
     * 
     * @throws IOException if an I/O Error occurs.
     */
    public static Parent load(Object controller, String fxmlFile) throws IOException {
        // Validate.
        if(controller == null) {
            throw new NullPointerException("controller is null");
        } else if (fxmlFile == null || fxmlFile.isEmpty()) {
            throw new NullPointerException("fxmlFile is null or empty");
        }

        // Resolve file.
        URL url = controller.getClass().getResource(fxmlFile);
        if (url == null) {
            throw new FileNotFoundException("Could not find FXML: " + fxmlFile);
        }

        // Call master implementation.
        return load(controller, url);
    }

    /**
     * <p>
     * Loads the FXML content from the given URL using the given controller.
     * </p>
     *
     * @param controller the controller.
     * 
     * @param fxmlURL the FXML URL to load.
     * 
     * @return the loaded content.
     * 
     * @throws IOException if an I/O Error occurs.
     */
    public static Parent load(Object controller, URL fxmlURL) throws IOException {
        // Validate.
        if(controller == null) {
            throw new NullPointerException("controller is null");
        } else if (fxmlURL == null) {
            throw new NullPointerException("fxmlURL is null");
        }

        // Create loader.
        FXMLLoader loader = new FXMLLoader();

        // Load and configure.
        loader.setLocation(fxmlURL);
        // The controller is set in code, so the FXML must not declare fx:controller. Unlike
        // FxmlPane, the result is returned without being attached to any node.
        loader.setController(controller);

        // Load the document.
        return loader.load();
    }
}
