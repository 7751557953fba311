package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.DesktopException;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.jfx.Dialog;

import java.net.URL;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * Visual container used instead of a task if there was an error during plugin
 * initialization.
 */
public final class PluginLoadError extends HBox {

    /**
     * Creates a panel to show the loading error of a plugin.
     */
    public PluginLoadError(DesktopTask task) {
        // Check arguments
        if (task == null) {
            throw new NullPointerException("task is null");
        }

        // Try to display warning icon where the plugin should have been
        setAlignment(Pos.CENTER);
        StringBuilder msg = new StringBuilder(128);
        // The error is passed as the task's Throwable argument. If it is null, the loop is skipped
        // and the tooltip is empty.
        Throwable err = task.getArgument(Throwable.class);
        for (Throwable th = err; th != null; th = th.getCause()) {
            if (msg.length() > 0) {
                msg.append('\n');
            }
            // DesktopException messages are shown bare. Other causes, and any null message, fall
            // back to toString, which includes the class name. The cause chain is listed one line
            // per cause.
            String text = (th instanceof DesktopException ? th.getMessage() : null);
            msg.append(text != null ? text : th.toString());
        }
        String txt = msg.toString();
        // The icon is looked up next to this class in its package. A missing resource fails here
        // with a NullPointerException.
        URL url = this.getClass().getResource("warning.png");
        Image image = new Image(url.toExternalForm());
        ImageView iview = new ImageView(image);
        Tooltip tip = new Tooltip(txt);
        Tooltip.install(iview, tip);
        iview.setFocusTraversable(false);
        getChildren().add(iview);

        // Schedule the error dialog
        Platform.runLater(() -> {
            Dialog.showError(this, txt, err);
        });
    }
}
