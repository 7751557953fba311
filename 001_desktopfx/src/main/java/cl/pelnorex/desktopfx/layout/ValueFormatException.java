/*
 * Unchecked exception for a field value with an invalid format, thrown by AlphaField when strict
 * filtering finds characters to drop.
 */
package cl.pelnorex.desktopfx.layout;

public class ValueFormatException extends RuntimeException {

    public ValueFormatException() {
    }

    public ValueFormatException(String message) {
        super(message);
    }

    public ValueFormatException(Throwable cause) {
        super(cause);
    }

    public ValueFormatException(String message, Throwable cause) {
        super(message, cause);
    }

    private static final long serialVersionUID = 1L;
}
