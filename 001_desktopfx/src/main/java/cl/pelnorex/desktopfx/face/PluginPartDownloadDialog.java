/*
 * Shows an undecorated, application-modal progress bar over the desktop face while a
 * PartDownloadTask fetches one plugin part on a daemon thread. The static download entry point
 * blocks in showAndWait. The task starts only when the stage is shown, and the success, failure
 * and cancellation handlers all hide the stage, which ends that wait. download then reads the task
 * result with get() and rethrows any failure as a DesktopException naming the part.
 */
package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.core.DesktopException;
import cl.pelnorex.desktopfx.i18n.I18n;

import java.net.URL;
import java.util.concurrent.ExecutionException;

import javafx.concurrent.WorkerStateEvent;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Modal stage showing the progress of a plugin part download.
 * 
 * @see PartDownloadTask
 */
final class PluginPartDownloadDialog extends Stage {
    
    /**
     * Owned by this dialog. It is started from centerAndStart and read again in download after the
     * dialog closes.
     */
    private final PartDownloadTask downloadTask;
    private final ProgressBar progressBar;
    private final String partName;

    
    /**
     * face, partName and url must be non-null and partName non-empty; otherwise this throws
     * NullPointerException before any stage setup.
     */
    private PluginPartDownloadDialog(DesktopFace face, String partName, URL url) {
        if (face == null) throw new NullPointerException("face is null");
        if (partName == null || partName.isEmpty()) throw new NullPointerException("partName is null or empty");
        if (url == null) throw new NullPointerException("plugins URL is null");
        this.partName = partName;

        // Configure this shell Stage
        setResizable(false);
        // Centering and starting happen on shown. At that point the stage has its real size, and
        // showAndWait is already waiting for the hide() calls that the task handlers make.
        setOnShown((WindowEvent event) -> {
            centerAndStart(event);
        });
        initStyle(StageStyle.UNDECORATED);
        initModality(Modality.APPLICATION_MODAL);
        initOwner(face.getScene().getWindow());
        
        // Create its content
        HBox box;
        String text;
        double width;
        
        // Create the download task
        progressBar = new ProgressBar();
        downloadTask = new PartDownloadTask(partName, url);
        // Every terminal state of the task hides the dialog, so showAndWait in download always
        // returns once the task finishes.
        downloadTask.setOnFailed((WorkerStateEvent event) -> {
            hide();
        });
        downloadTask.setOnCancelled((WorkerStateEvent event) -> {
            hide();
        });
        downloadTask.setOnSucceeded((WorkerStateEvent event) -> {
            hide();
        });
        // Each new task message replaces the tooltip set below.
        downloadTask.messageProperty().addListener((observable, oldValue, newValue) -> {
            this.progressBar.setTooltip(new Tooltip(newValue));
        });
        // Task progress starts at -1, which the ProgressBar renders as indeterminate until real
        // progress is reported.
        downloadTask.progressProperty().addListener((observable, oldValue, newValue) -> {
            this.progressBar.setProgress(newValue.doubleValue());
        });
                
        // Create the progress bar container
        (box = new HBox()).setCursor(Cursor.WAIT);
        box.setPadding(new Insets(1, 1, 1, 1));

        // Create a progress bar with a tooltip
        width = face.getWidth();
        // Half of the face width, truncated, by 25 high. A face 1001 wide gives a bar 500 wide.
        progressBar.setPrefSize((int)(width / 2.0), 25.0);
        text = I18n.i18n("Downloading", partName);
        progressBar.setTooltip(new Tooltip(text));
        box.getChildren().add(progressBar);
        
        // Create the scene and set it as our content
        setScene(new Scene(box));
        sizeToScene();
    }

    
    
    private void centerAndStart(WindowEvent event) {
        
        // Center the dialog on its owner
        Window w;
        if ((w = getOwner()) != null) {
            // Centers on the owner. An owner at x=100 with width 800 and a dialog 400 wide gives x
            // = 100 + (800 - 400) / 2 = 300.
            setX(w.getX() + (w.getWidth() - getWidth()) / 2.0);
            setY(w.getY() + (w.getHeight() - getHeight()) / 2.0);
        }
        
        // Launch the download task and return
        Thread thread;
        (thread = new Thread(downloadTask)).setDaemon(true);
        thread.start();
    }

    
    /**
     * Returns normally only when the task succeeded. Any failure, including cancellation or
     * interruption raised by get(), surfaces as a DesktopException.
     */
    static void download(DesktopFace face, String partName, URL url) {

        // Show the dialog and wait until it is hidden
        PluginPartDownloadDialog dlg;
        (dlg = new PluginPartDownloadDialog(face, partName, url)).showAndWait();

        try {
            
            // Throw any uncaught exception from the download task
            dlg.downloadTask.get();
        } catch (ExecutionException ex) {
            // ExecutionException is unwrapped so the download task's own exception becomes the
            // cause.
            Throwable cause = ex.getCause();
            throw new DesktopException(new StringBuilder("Error downloading plugin part '").append(dlg.partName).append("'").toString(), cause);
        } catch (Throwable ex) {
            throw new DesktopException(new StringBuilder("Error downloading plugin part '").append(dlg.partName).append("'").toString(), ex);
        }
    }
}
