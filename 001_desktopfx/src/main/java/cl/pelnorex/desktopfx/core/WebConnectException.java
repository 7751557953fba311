package cl.pelnorex.desktopfx.core;

import javax.xml.ws.WebServiceException;

/** Excepción producto de un error asociado a la capa Web de JDesktop. */
public class WebConnectException extends WebServiceException {
    
    /**
     * Fixed version id keeps serialized instances compatible across builds while the class adds no
     * fields of its own.
     */
    private static final long serialVersionUID = 1L;
    
    /** Constructs a new exception with null as its detail message. The cause is
     * not initialized, and may subsequently be initialized by a call to
     * {@link #initCause}.
     *
     * @see javax.xml.ws.WebServiceException#WebServiceException() */
    public WebConnectException() {
    }
    
    /** Constructs a new exception with the specified detail message. The cause is
     * not initialized, and may subsequently be initialized by a call to
     * {@link #initCause}.
     *
     * @param message The detail message. The detail message is saved for later
     * retrieval by the {@link #getMessage()} method.
     * @see javax.xml.ws.WebServiceException#WebServiceException(java.lang.String) */
    public WebConnectException(String message) {
        // The cause stays unset here, so initCause may still be called once. The message-and-cause
        // constructor sets it, and a later initCause would then throw IllegalStateException.
        super(message);
    }
    
    /** Constructs a new exception with the specified cause and a detail message of
     * <tt>(cause==null ? null : cause.toString())</tt> (which typically contains
     * the class and detail message of cause).
     *
     * @param cause the cause (which is saved for later retrieval by the
     * {@link #getCause()} method). (A null value is permitted, and
     * indicates that the cause is nonexistent or unknown.)
     * @see javax.xml.ws.WebServiceException#WebServiceException(java.lang.Throwable) */
    public WebConnectException(Throwable cause) {
        super(cause);
    }
    
    /** Constructs a new exception with the specified detail message and cause.
     *
     * <p> Note that the detail message associated with <code>cause</code> is <i>not</i> automatically
     * incorporated into this exception's detail message.
     *
     * @param message The detail message (which is saved for later retrieval
     * by the {@link #getMessage()} method).
     * @param cause the cause (which is saved for later retrieval by the
     * {@link #getCause()} method). (A null value is permitted, and
     * indicates that the cause is nonexistent or unknown.) */
    public WebConnectException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
