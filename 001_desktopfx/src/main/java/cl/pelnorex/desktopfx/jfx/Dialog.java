package cl.pelnorex.desktopfx.jfx;

import cl.pelnorex.desktopfx.app.Log;
import cl.pelnorex.desktopfx.core.DesktopTask;
import cl.pelnorex.desktopfx.core.TaskWindow;
import cl.pelnorex.desktopfx.i18n.I18n;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * <p>
 * The modal alert window implementation allowing to display messages and gather user input. Typically
 * a dialog is created and shown as below:
 * </p><p>
 * <pre><code>
 * ...
 * // Create and show the dialog centered at the owner window.
 * String result = Dialog.showInput(context, "Please, enter some value...");
 * &#160;
 * // Check the reply.
 * if(result != null) {
 *    // Extra code...
 * }
 * ...
 * </code></pre>
 * </p>
 * 
 */
public final class Dialog {
    /**
     * <p>
     * Creates a new instance.
     * </p>
     */
    private Dialog() {
        // Nothing.
    }

    /**
     * Displays the given message into an input dialog and waits for user answer.
     * 
     * @param owner   the owner of the dialog. The parameter can be:
     *                <ul>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *                target="doc"><code>Window</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *                target="doc"><code>Scene</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *                target="doc"><code>Node</code></a> instance.</li>
     *                <li><tt>null</tt>.</li>
     *                </ul>
     * @param message the message to display.
     * 
     * @return the message introduced by the user.
     */
    public static String showInput(Object owner, String message) {
        return showInput(owner, message, null);
    }

    /**
     * Displays the given message into an input dialog and waits for user answer.
     * 
     * @param owner   the owner of the dialog. The parameter can be:
     *                <ul>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *                target="doc"><code>Window</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *                target="doc"><code>Scene</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *                target="doc"><code>Node</code></a> instance.</li>
     *                <li><tt>null</tt>.</li>
     *                </ul>
     * @param message the message to display.
     * @param title   the dialog title. If the title is null or empty then a title
     *                will be automatically resolved.
     * 
     * @return the message introduced by the user.
     */
    public static String showInput(Object owner, String message, String title) {
        return showInput(owner, message, title, null);
    }

    /**
     * Displays the given message into an input dialog and waits for user answer.
     * 
     * @param owner        the owner of the dialog. The parameter can be:
     *                     <ul>
     *                     <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *                     target="doc"><code>Window</code></a> instance.</li>
     *                     <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *                     target="doc"><code>Scene</code></a> instance.</li>
     *                     <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *                     target="doc"><code>Node</code></a> instance.</li>
     *                     <li><tt>null</tt>.</li>
     *                     </ul>
     * @param message      the message to display.
     * @param title        the dialog title. If the title is null or empty then a title
     *                     will be automatically resolved.
     * @param defaultValue the initial input value to use.
     * 
     * @return the message introduced by the user.
     * 
     * @see #resolveTitle(String, Object, DialogType)
     * @see #findWindow(Object)
     * @see #resolveMessage(String, Throwable)
     */
    public static String showInput(Object owner, String message, String title, String defaultValue) {
        // Determine the dialog type.
        DialogType type = DialogType.INPUT;

        // Create the dialog.
        TextInputDialog dialog = new TextInputDialog(defaultValue);

        // Configure the dialog.
        dialog.setContentText(resolveMessage(message, null));
        dialog.setTitle(resolveTitle(title, owner, type));
        dialog.initOwner(findWindow(owner));
        dialog.setHeaderText(null);

        // Show the dialog and retrieve the reply.
        return dialog.showAndWait().orElse(null);
    }

    /**
     * Displays the given message into an information dialog and waits for the user to accept.
     * 
     * @param owner   the owner of the dialog. The parameter can be:
     *                <ul>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *                target="doc"><code>Window</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *                target="doc"><code>Scene</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *                target="doc"><code>Node</code></a> instance.</li>
     *                <li><tt>null</tt>.</li>
     *                </ul>
     * @param message the message to display.
     */
    public static void showMessage(Object owner, String message) {
        showMessage(owner, message, null);
    }

    /**
     * Displays the given message into an information dialog and waits for the user to accept.
     * 
     * @param owner   the owner of the dialog. The parameter can be:
     *                <ul>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *                target="doc"><code>Window</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *                target="doc"><code>Scene</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *                target="doc"><code>Node</code></a> instance.</li>
     *                <li><tt>null</tt>.</li>
     *                </ul>
     * @param message the message to display.
     * @param title   the dialog title. If the title is null or empty then a title
     *                will be automatically resolved.
     */
    public static void showMessage(Object owner, String message, String title) {
        showMessage(owner, message, title, DialogType.INFO);
    }

    /**
     * Displays the given message into a message dialog and waits for the user to accept.
     * 
     * @param owner   the owner of the dialog. The parameter can be:
     *                <ul>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *                target="doc"><code>Window</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *                target="doc"><code>Scene</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *                target="doc"><code>Node</code></a> instance.</li>
     *                <li><tt>null</tt>.</li>
     *                </ul>
     * @param message the message to display.
     * @param title   the dialog title. If the title is null or empty then a title
     *                will be automatically resolved.
     * @param type    the dialog type or null for information.
     * 
     * @see #resolveTitle(String, Object, DialogType)
     * @see #findWindow(Object)
     * @see #resolveMessage(String, Throwable)
     */
    public static void showMessage(Object owner, String message, String title, DialogType type) {
        // Determine the dialog type.
        Alert.AlertType dialogType;
        switch (type != null ? type : DialogType.INFO) {
            case INFO:
                dialogType = Alert.AlertType.INFORMATION;
                break;
            case WARNING:
                dialogType = Alert.AlertType.WARNING;
                break;
            case ERROR:
                dialogType = Alert.AlertType.ERROR;
                break;
            default:
                dialogType = Alert.AlertType.INFORMATION;
                break;
        }

        // Create the dialog.
        Alert dialog = new Alert(dialogType);

        // Configure the dialog.
        dialog.setContentText(resolveMessage(message, null));
        dialog.setTitle(resolveTitle(title, owner, type));
        dialog.initOwner(findWindow(owner));
        dialog.setHeaderText(null);

        // Show the dialog.
        dialog.showAndWait();
    }

    /**
     * Displays a confirmation dialog and waits for user answer.
     * 
     * @param owner   the owner of the dialog. The parameter can be:
     *                <ul>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *                target="doc"><code>Window</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *                target="doc"><code>Scene</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *                target="doc"><code>Node</code></a> instance.</li>
     *                <li><tt>null</tt>.</li>
     *                </ul>
     * @param message the message to display.
     * 
     * @return the action chosen by the user, or {@link DialogAction#CANCEL CANCEL} if
     *         the user pressed the cancel button.
     */
    public static DialogAction showConfirm(Object owner, String message) {
        return showConfirm(owner, message, null);
    }

    /**
     * Displays a confirmation dialog and waits for user answer.
     * 
     * @param owner   the owner of the dialog. The parameter can be:
     *                <ul>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *                target="doc"><code>Window</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *                target="doc"><code>Scene</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *                target="doc"><code>Node</code></a> instance.</li>
     *                <li><tt>null</tt>.</li>
     *                </ul>
     * @param message the message to display.
     * @param title   the dialog title. If the title is null or empty then a title
     *                will be automatically resolved.
     * 
     * @return the action chosen by the user, or {@link DialogAction#CANCEL CANCEL} if
     *         the user pressed the cancel button.
     */
    public static DialogAction showConfirm(Object owner, String message, String title) {
        return showConfirm(owner, message, title, DialogOption.YES_NO);
    }

    /**
     * Displays a confirmation dialog and waits for user answer.
     * 
     * @param owner   the owner of the dialog. The parameter can be:
     *                <ul>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *                target="doc"><code>Window</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *                target="doc"><code>Scene</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *                target="doc"><code>Node</code></a> instance.</li>
     *                <li><tt>null</tt>.</li>
     *                </ul>
     * @param message the message to display.
     * @param title   the dialog title. If the title is null or empty then a title
     *                will be automatically resolved.
     * @param option  the dialog options.
     * 
     * @return the action chosen by the user, or {@link DialogAction#CANCEL CANCEL} if
     *         the user pressed the cancel button.
     * 
     * @see #resolveTitle(String, Object, DialogType)
     * @see #findWindow(Object)
     * @see #resolveMessage(String, Throwable)
     */
    public static DialogAction showConfirm(Object owner, String message, String title, DialogOption option) {
        // Determine the dialog type.
        DialogType type = DialogType.CONFIRM;

        // Create the dialog.
        Alert dialog = new Alert(Alert.AlertType.CONFIRMATION);

        // Configure the dialog.
        dialog.setContentText(resolveMessage(message, null));
        dialog.setTitle(resolveTitle(title, owner, type));
        dialog.initOwner(findWindow(owner));
        dialog.setHeaderText(null);

        // Integrate options.
        DialogAction result = DialogAction.CANCEL;
        ButtonType attachButton = ButtonType.FINISH;
        switch (option != null && option != DialogOption.DEFAULT ? option
                : type != null ? type.getDefaultOption() : DialogType.INFO.getDefaultOption()) {
            case OK_ONLY:
                result = DialogAction.CANCEL;
                dialog.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            break;
            case YES_NO:
                result = DialogAction.NO;
                dialog.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO);
            break;
            case YES_NO_ATTACH:
                result = DialogAction.NO;
                ButtonBar.ButtonData spot = ButtonBar.ButtonData.LEFT;
                attachButton = new ButtonType(I18n.i18n(owner instanceof Stage ? "Attach" : "Detach"), spot);
                dialog.getButtonTypes().setAll(attachButton, ButtonType.YES, ButtonType.NO);
            break;
            case YES_NO_CANCEL:
                result = DialogAction.CANCEL;
                dialog.getButtonTypes().setAll(ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
            break;
            case OK_CANCEL:
            default:
                result = DialogAction.CANCEL;
                dialog.getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
            break;
        }

        // Show the dialog and retrieve the action.
        ButtonType reply = dialog.showAndWait().get();

        // Convert the button type into action.
        if (reply == ButtonType.CANCEL) {
            return DialogAction.CANCEL;
        } else if (reply == ButtonType.CLOSE) {
            return DialogAction.CLOSE;
        } else if (reply == ButtonType.NO) {
            return DialogAction.NO;
        } else if (reply == ButtonType.YES) {
            return DialogAction.YES;
        } else if (reply == ButtonType.OK) {
            return DialogAction.OK;
        } else if (reply == attachButton) {
            return DialogAction.ATTACH_DETACH;
        } else {
            return result;
        }
    }

    /**
     * Displays the given error message acquired from the given throwable into an
     * error dialog and waits for the user to accept.
     * 
     * @param owner the owner of the dialog. The parameter can be:
     *              <ul>
     *              <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *              target="doc"><code>Window</code></a> instance.</li>
     *              <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *              target="doc"><code>Scene</code></a> instance.</li>
     *              <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *              target="doc"><code>Node</code></a> instance.</li>
     *              <li><tt>null</tt>.</li>
     *              </ul>
     * @param error the error to display.
     */
    public static void showError(Object owner, Throwable error) {
        showError(owner, null, error);
    }

    /**
     * Displays the given error message into an error dialog and waits for the user to accept.
     * 
     * @param owner   the owner of the dialog. The parameter can be:
     *                <ul>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *                target="doc"><code>Window</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *                target="doc"><code>Scene</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *                target="doc"><code>Node</code></a> instance.</li>
     *                <li><tt>null</tt>.</li>
     *                </ul>
     * @param message the message to display.
     * @param error   the error to display.
     */
    public static void showError(Object owner, String message, Throwable error) {
        showError(owner, message, null, error);
    }

    /**
     * Displays the given error message into an error dialog and waits for the user to accept.
     * 
     * @param owner   the owner of the dialog. The parameter can be:
     *                <ul>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *                target="doc"><code>Window</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *                target="doc"><code>Scene</code></a> instance.</li>
     *                <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *                target="doc"><code>Node</code></a> instance.</li>
     *                <li><tt>null</tt>.</li>
     *                </ul>
     * @param message the message to display.
     * @param title   the dialog title. If the title is null or empty then a title
     *                will be automatically resolved.
     * @param error   the error to display.
     * 
     * @see #resolveTitle(String, Object, DialogType)
     * @see #findWindow(Object)
     * @see #resolveMessage(String, Throwable)
     */
    public static void showError(Object owner, String message, String title, Throwable error) {
        // Determine the dialog type.
        DialogType type = DialogType.ERROR;

        // Create the dialog.
        Alert dialog = new Alert(Alert.AlertType.ERROR);

        // Configure the dialog.
        dialog.setContentText(resolveMessage(message, error));
        dialog.setTitle(resolveTitle(title, owner, type));
        dialog.initOwner(findWindow(owner));
        dialog.setHeaderText(null);

        // Check if we have the error.
        if (error != null) {
            // Log the error.
            Log.severe(error, message);

            // Allocate string output to hold the stacktrace.
            StringWriter writer = new StringWriter();
            try (PrintWriter printWriter = new PrintWriter(writer)) {
                // Append the message and the stacktrace.
                printWriter.println(dialog.getContentText());
                error.printStackTrace(printWriter);
            }

            // Create the detailed area.
            TextArea area = new TextArea(writer.toString());
            area.setEditable(false);
            area.setWrapText(false);
            area.setMaxWidth(Double.MAX_VALUE);
            area.setMaxHeight(Double.MAX_VALUE);
            GridPane.setVgrow(area, Priority.ALWAYS);
            GridPane.setHgrow(area, Priority.ALWAYS);

            // Add the area to the container grid.
            GridPane grid = new GridPane();
            grid.setMaxWidth(Double.MAX_VALUE);
            grid.add(area, 0, 0);

            // Add the grid to the dialog.
            dialog.getDialogPane().setExpandableContent(grid);
        }

        // Show the dialog.
        dialog.showAndWait();
    }

    // Finds the JavaFX window for the given owner.
    private static Window findWindow(Object owner) {
        // Retrieve the owner window.
        if (owner instanceof Window) {
            return (Window) owner;
        } else if (owner instanceof DesktopTask) {
            return ((DesktopTask) owner).getStage();
        } else if (owner instanceof Scene) {
            return ((Scene) owner).getWindow();
        } else if (owner instanceof Node) {
            Scene scene = ((Node) owner).getScene();
            if (scene != null) {
                return scene.getWindow();
            }
        }
        return null;
    }

    // Finds and returns a suitable default dialog title based on the given configuration.
    private static String resolveTitle(String title, Object owner, DialogType type) {
        // Check if the user has provided a title.
        if (title != null && !title.isEmpty()) {
            return title;
        }

        // Retrieve the title of the owner window.
        if (owner instanceof Stage) {
            return ((Stage) owner).getTitle();
        } else if (owner instanceof DesktopTask) {
            return ((DesktopTask) owner).getWindow().getTitle();
        } else if (owner instanceof Node) {
            // Search for any parent task window.
            Node node = (Node) owner;
            Node current = node;
            while(current != null) {
                if(current instanceof TaskWindow) {
                    return ((TaskWindow) current).getTitle();
                } else {
                    current = current.getParent();
                }
            }

            // Search for any parent stage.
            Scene scene = node.getScene();
            Window window;
            if(scene != null && (window = scene.getWindow()) instanceof Stage) {
                return ((Stage) window).getTitle();
            }
        } else if (type != null) {
            return type.getDefaultTitle();
        }

        // Use default title.
        return I18n.i18n("DialogTitle");
    }

    // Finds and returns a suitable default dialog message based on the given configuration.
    private static String resolveMessage(String message, Throwable error) {
        // Check if the user has set a message.
        if (message != null && !message.isEmpty()) {
            return message;
        }

        // Check if we have an error.
        if (error == null) {
            // Use default message.
            return I18n.i18n("DialogMessage");
        }

        // Get the message and if empty get the string representation.
        String detailedMessage = error.getMessage();
        if (detailedMessage != null && !detailedMessage.isEmpty()) {
            return detailedMessage;
        } else {
            return error.toString();
        }
    }
}
