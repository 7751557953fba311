/*
 * Sends one mail through the desktop's mail sender as a background task, reaching the desktop
 * through the owning dialog's face field.
 */
package cl.pelnorex.desktopfx.face;

import javafx.concurrent.Task;

/**
 * A JavaFX task to send a mail message to some recipients.
 */
final class MailSendTask extends Task<Void> {

    private ChangePasswordStage stage;
    private final String recipients;
    private final String subject;
    private final String message;

    MailSendTask(final ChangePasswordStage stage, String recipients, String subject, String message) {
        this.stage = stage;
        this.recipients = recipients;
        this.subject = subject;
        this.message = message;
    }

    /**
     * Runs on whatever thread executes the task. An exception from send marks the task as failed,
     * and the dialog reports it.
     */
    @Override
    protected final Void call() throws Exception {

        stage.face.getDesktop()
                .createMailSender()
                .addRecipients(recipients)
                .setSubject(subject)
                .setMessage(message)
                .send();

        return null;
    }
}
