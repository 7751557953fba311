package cl.pelnorex.desktopfx.jfx;

import cl.pelnorex.desktopfx.i18n.I18n;

import java.net.URL;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * <p>
 * The dialog window allowing execution of an asynchronous {@link Task} with optional support for cancellation.
 * This stage is used typically to perform long running tasks off the JavaFX application thread to avoid blocking
 * of the application UI. The dialog is transparent and application modal, and is positioned centered with respect
 * to its owner. Showing the dialog starts the execution of the task. The dialog will be automatically
 * closed when execution is finished, cancelled or has failed.
 * </p>
 * 
 * @param <T> the type returned by the callable controlled by this object.
 * 
 */
public final class AsyncTaskStage<T> extends Stage {
    /**
     * <p>
     * The optional cancel button, or <tt>null</tt> if the task does not support cancellation.
     * </p>
     */
    private final Button cancelButton;

    /**
     * <p>
     * The service used for tasks.
     * </p>
     */
    private final Service<T> service;

    /**
     * <p>
     * The exception thrown on task exception, or <tt>null</tt> if the task executed without errors.
     * </p>
     */
    private Exception failure;

    /**
     * <p>
     * The returned value on task success.
     * </p>
     */
    private T result;

    /**
     * Creates a new instance controlling the given callable running asynchronously.
     * 
     * @param owner the owner of this window. The parameter can be:
     *              <ul>
     *              <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *              target="doc"><code>Window</code></a> instance.</li>
     *              <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *              target="doc"><code>Scene</code></a> instance.</li>
     *              <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *              target="doc"><code>Node</code></a> instance.</li>
     *              <li><tt>null</tt>.</li>
     *              </ul>
     * @param cancellable <tt>true</tt> to include a cancel button in the dialog, and <tt>false</tt> otherwise.
     * @param callable    the implementation of the asynchronous task.
     */
    public AsyncTaskStage(Object owner, final boolean cancellable, final Callable<T> callable) {
        this(owner, cancellable, new Task<T>() {
            /**
             * Implements {@link Task#call() call()}.
             */
            @Override
            protected final T call() throws Exception {
                // This check runs inside call() on the worker thread, so a null callable is not
                // rejected by the constructor. It surfaces later as the failure rethrown by
                // showAndWaitForTaskValue().
                if (callable == null) {
                    throw new NullPointerException("callable is null");
                }
                return callable.call();
            }
        });
    }

    /**
     * <p>
     * Creates a new instance controlling the given task.
     * </p>
     * 
     * @param owner       the owner of this window. The parameter can be:
     *                    <ul>
     *                    <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/stage/Window.html"
     *                    target="doc"><code>Window</code></a> instance.</li>
     *                    <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Scene.html"
     *                    target="doc"><code>Scene</code></a> instance.</li>
     *                    <li>A JavaFX <a href="http://docs.oracle.com/javase/8/javafx/api/javafx/scene/Node.html"
     *                    target="doc"><code>Node</code></a> instance.</li>
     *                    <li><tt>null</tt>.</li>
     *                    </ul>
     * @param cancellable <tt>true</tt> to include a cancel button in the dialog, and <tt>false</tt> otherwise.
     * @param task        the implementation of the asynchronous task.
     * 
     * @throws IllegalArgumentException on invalid owner.
     * 
     * @throws IllegalStateException if cannot find <code>AsyncTaskStage.css</code>.
     */
    public AsyncTaskStage(Object owner, boolean cancellable, Task<T> task) {
        // Validate the task.
        if (task == null) {
            // A null task is rejected before any window state is configured.
            throw new NullPointerException("task is null");
        }

        // Make this window non-resizable.
        setResizable(false);

        // Add showing handler.
        setOnShown(event -> {
            // The task is started from the shown handler rather than here, so the dialog is
            // visible and its size is known before centering and before work begins.
            onShown((WindowEvent) event);
        });

        // Determine the owner window.
        Window ownerWindow = null;
        // A Scene that is not yet in a window, or a Node without a scene, yields a null owner, and
        // the dialog opens unowned. Any other non-null type is rejected.
        if (owner instanceof Window) {
            ownerWindow = (Window) owner;
        } else if (owner instanceof Scene) {
            ownerWindow = ((Scene) owner).getWindow();
        } else if (owner instanceof Node) {
            Scene scene = ((Node) owner).getScene();
            if (scene != null) {
                ownerWindow = scene.getWindow();
            }
        } else if (owner != null) {
            throw new IllegalArgumentException("Invalid owner: " + owner.getClass().getName());
        }
        // The owner, style and modality must be set before the stage is first shown, or the Stage
        // API throws.
        initOwner(ownerWindow);

        // Create stage.
        initStyle(StageStyle.TRANSPARENT);
        // Application modality blocks input to every other window of the application while the
        // task runs.
        initModality(Modality.APPLICATION_MODAL);

        // Create and add root pane with progress indicator.
        StackPane pane = new StackPane();
        pane.getStyleClass().add("astage-root-pane");
        pane.setPadding(new Insets(10));
        pane.setAlignment(Pos.CENTER);

        ProgressIndicator indicator = new ProgressIndicator();
        indicator.getStyleClass().add("progress-indicator");
        // With 10 pixels of padding on each side, the pane's preferred size becomes 320 by 320,
        // which sizeToScene() then gives the window. No progress is ever set, so the indicator
        // stays indeterminate.
        indicator.setPrefSize(300.0d, 300.0d);
        pane.getChildren().add(indicator);

        // Check if to add cancel button.
        if (cancellable) {
            // Add cancel button.
            cancelButton = new Button(I18n.i18n("Cancel"));
            cancelButton.getStyleClass().add("cancel-button");
            cancelButton.setOnAction(event -> {
                onCancel((ActionEvent) event);
            });
            // Keeping the button out of focus traversal stops keyboard focus from landing on it
            // when the dialog opens.
            cancelButton.setFocusTraversable(false);
            cancelButton.setCursor(Cursor.HAND);
            // The pane centers all children, so the button is drawn over the middle of the
            // indicator.
            pane.getChildren().add(cancelButton);
        } else {
            cancelButton = null;
        }

        // Create scene.
        URL cssURL = getClass().getResource("AsyncTaskStage.css");
        // The stylesheet is resolved relative to this class's package. If it is absent,
        // construction fails before any scene exists.
        if (cssURL == null) {
            throw new IllegalStateException("Missing AsyncTaskStage.css");
        }
        Scene scene = new Scene(pane);
        scene.getStylesheets().add(cssURL.toExternalForm());
        // The transparent fill and the transparent stage style together leave only the pane's
        // styled content visible.
        scene.setFill(Color.TRANSPARENT);
        setScene(scene);

        // Size window based on the scene.
        sizeToScene();

        // Create service and attach to task.
        this.service = new Service<T>() {
            // The same task instance is returned every time. A Task can run only once, so each
            // stage supports a single show.
            @Override
            protected final Task<T> createTask() {
                return task;
            }
        };

        // Set cancelled handler.
        this.service.setOnCancelled(event -> {
            // A cancelled run leaves failure null and result null, so showAndWaitForTaskValue()
            // returns null. Service handlers run on the JavaFX application thread, the same thread
            // that reads these fields after showAndWait().
            result = null;
            hide();
        });

        // Add success handler.
        this.service.setOnSucceeded(event -> {
            // hide() is what releases showAndWait(), so the result must be stored first.
            result = service.getValue();
            hide();
        });

        // Add error handler.
        this.service.setOnFailed(event -> {
            // A non-Exception throwable, such as an Error, is wrapped as the cause of a new
            // Exception, because the caller can only rethrow an Exception. A null throwable gets a
            // generic message.
            Throwable error = service.getException();
            if (error instanceof Exception) {
                failure = (Exception) error;
            } else if (error != null) {
                failure = new Exception(error);
            } else {
                failure = new Exception("Unknown task error");
            }
            hide();
        });
    }

    // Called when the dialog is shown.
    private void onShown(WindowEvent event) {
        // Position window at the center of the owner.
        Window owner = getOwner();
        if (owner != null) {
            // Example: an owner at x=100 with width 800 and a dialog of width 320 gives x = 100 +
            // (800 - 320) / 2 = 340.
            setX(owner.getX() + (owner.getWidth() - getWidth()) / 2d);
            setY(owner.getY() + (owner.getHeight() - getHeight()) / 2d);
        }

        // Start the task.
        service.start();
    }

    // Called when the user hits on the cancel button.
    private void onCancel(ActionEvent event) {
        // Disable the cancel button.
        if (cancelButton != null) {
            // Disabling the button prevents repeated cancel requests while the cancellation
            // completes.
            cancelButton.setDisable(true);
        }

        // Cancel underlying task.
        if (!service.cancel()) {
            // cancel() returns false when the service has already finished. The dialog is still
            // closed by whichever completion handler fires.
            Logger.getLogger(getClass().getName()).severe("Could not cancel the asynchronous task");
        }
    }

    /**
     * <p>
     * Shows the stage and waits until the task run by this window executed to completion.
     * </p>
     * 
     * @return the value returned by the callable controlled by this window.
     * 
     * @throws Exception on error while executing the callable.
     */
    public final T showAndWaitForTaskValue() throws Exception {
        // Show and wait for the task.
        showAndWait();

        // Check if the task failed.
        if (failure != null) {
            // The stored exception is rethrown as is. It is never cleared, so it remains set for
            // the life of this stage.
            throw failure;
        }

        // Return the value returned by the task.
        return result;
    }
}
