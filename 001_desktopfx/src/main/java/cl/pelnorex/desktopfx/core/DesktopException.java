/*
 * Unchecked base exception for desktop failures, so callers need not declare it; its four
 * constructors pass message and cause unchanged to RuntimeException.
 */
package cl.pelnorex.desktopfx.core;

/**
 * Desktop base exception.
 */
public class DesktopException extends RuntimeException {

   private static final long serialVersionUID = 1L;

   public DesktopException() {
      super();
   }

   public DesktopException(String message) {
      super(message);
   }

   public DesktopException(Throwable cause) {
      super(cause);
   }

   public DesktopException(String message, Throwable cause) {
      super(message, cause);
   }

}
