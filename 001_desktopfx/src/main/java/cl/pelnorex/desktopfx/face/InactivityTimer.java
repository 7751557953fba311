package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.app.Log;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.InputEvent;
import javafx.util.Duration;

/**
 * Session inactivity timeout timer.
 */
final class InactivityTimer {

    private final EventHandler<InputEvent> filter;
    private final DesktopFace face;
    private final Timeline timeline;
    private final int maxInactivity;
    private long lastActivity;
    private int timeoutMillis;
    private int timeoutMinutes;

    /**
     * Creates a timeout timer for the desktop face.
     */
    InactivityTimer(DesktopFace face) {
        this.face = face;
        filter = (InputEvent e) -> onInput(e);
        EventHandler<ActionEvent> act = (ActionEvent e) -> onTimeout(e);
        // The timeline checks every 10 seconds, so a lock can fire up to 10 seconds after the
        // timeout is reached.
        KeyFrame frame = new KeyFrame(Duration.seconds(10), act);
        timeline = new Timeline(frame);
        timeline.setCycleCount(Animation.INDEFINITE);
        // Negative configured values are clamped to 0, and 0 means no inactivity timeout.
        maxInactivity = Math.max(face.getDesktop().getConfig().getInteger("desktopfx.max.inactivity", 0), 0);
        timeoutMinutes = maxInactivity;
        // Minutes are converted to milliseconds, for example 15 gives 900000. The int
        // multiplication overflows above 35791 minutes.
        timeoutMillis = timeoutMinutes * 60000;
    }

    /**
     * Returns the maximum allowed inactivity in minutes.
     */
    final int getMaxInactivity() {
        return (maxInactivity);
    }

    /**
     * Obtains the timeout in minutes.
     */
    final int getTimeoutMinutes() {
        return timeoutMinutes;
    }

    /**
     * Obtains the current idle time in seconds.
     */
    final int getIdleSeconds() {
        // The value is only meaningful after start, since lastActivity is 0 until then.
        return (int) ((System.currentTimeMillis() - lastActivity) / 1000);
    }

    /**
     * Starts the timer and the user input watch.
     */
    final void start(int timeoutMinutes) {
        // Stopping first keeps the filter from being registered twice and restarts the timeline
        // from zero.
        stop();
        this.timeoutMinutes = Math.max(timeoutMinutes, 0);
        timeoutMillis = this.timeoutMinutes * 60000;
        lastActivity = System.currentTimeMillis();
        // Input is tracked even when the timeout is 0, so the idle time stays current.
        face.addEventFilter(InputEvent.ANY, filter);
        if (timeoutMillis > 0) {
            timeline.playFromStart();
        }
    }

    /**
     * Stops the timer and the user input watch.
     */
    final void stop() {
        face.removeEventFilter(InputEvent.ANY, filter);
        timeline.stop();
        timeoutMillis = 0;
    }

    /**
     * Registers the user input event as an activity time mark.
     */
    final void onInput(InputEvent e) {
        lastActivity = System.currentTimeMillis();
    }

    /**
     * Notifies the face when the idle time reaches the timeout.
     */
    private void onTimeout(ActionEvent event) {
        try {
            // stop() sets timeoutMillis to 0, so a tick that arrives after stopping ends the
            // timeline.
            if (timeoutMillis <= 0) {
                stop();
                return;
            }
            long now = System.currentTimeMillis();
            long idle = now - lastActivity;
            if (idle >= timeoutMillis) {
                // This repeats on every 10-second tick until new input resets lastActivity.
                face.scheduleLockCheck();
            }
        } catch (Throwable t) {
            // The error is caught so a failure here does not escape the animation handler.
            Log.severe(t, "Error executing key frame finished handler");
        }
    }
}
