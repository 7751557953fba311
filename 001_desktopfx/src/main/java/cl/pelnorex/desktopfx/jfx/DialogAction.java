package cl.pelnorex.desktopfx.jfx;

/**
 * <p>
 * The possible user actions replied to a question presented to the user via a modal window.
 * </p>
 * 
 * @see Dialog
 * 
 * @see DialogOption
 * 
 */
public enum DialogAction {
    /**
     * <p>
     * The user replied with a close operation.
     * </p>
     */
    CLOSE,

    /**
     * <p>
     * The user replied confirmation or acknowledgment.
     * </p>
     */
    OK,

    /**
     * <p>
     * The user replied yes.
     * </p>
     */
    YES,

    /**
     * <p>
     * The user replied no.
     * </p>
     */
    NO,

    /**
     * <p>
     * The user replied to cancel the action.
     * </p>
     */
    CANCEL,

    /**
     * <p>
     * The user replied to attach or detach.
     * </p>
     */
    ATTACH_DETACH
}
