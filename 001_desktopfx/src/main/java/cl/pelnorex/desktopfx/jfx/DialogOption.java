package cl.pelnorex.desktopfx.jfx;

/**
 * <p>
 * The possible configurations of buttons on JavaFX dialogs.
 * </p>
 * 
 * @see Dialog
 * 
 */
public enum DialogOption {
    /**
     * <p>
     * The default options
     * </p>
     */
    DEFAULT,

    /**
     * <p>
     * The dialog contains an informational button with text OK.
     * </p>
     */
    OK_ONLY,

    /**
     * <p>
     * The dialog contains informational button with text OK and a cancel button.
     * </p>
     */
    OK_CANCEL,

    /**
     * <p>
     * The dialog contains yes/no buttons.
     * </p>
     */
    YES_NO,

    /**
     * <p>
     * The dialog contains the buttons yes, no and cancel.
     * </p>
     */
    YES_NO_CANCEL,

    /**
     * <p>
     * The dialog contains the buttons yes, no and attach/detach.
     * </p>
     */
    YES_NO_ATTACH
}
