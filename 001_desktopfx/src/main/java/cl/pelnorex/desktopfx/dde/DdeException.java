package cl.pelnorex.desktopfx.dde;

import cl.pelnorex.desktopfx.core.DesktopException;

/**
 * Represents an exception that occurs during a DDE operation.
 *
 * @see DdeService */
public class DdeException extends DesktopException {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Mirrors the four DesktopException constructors. Message and cause pass through unchanged.
     */
    public DdeException() {
        super();
    }
    public DdeException(String message) {
        super(message);
    }
    public DdeException(Throwable cause) {
        super(cause);
    }
    public DdeException(String message, Throwable cause) {
        super(message, cause);
    }
    
}
