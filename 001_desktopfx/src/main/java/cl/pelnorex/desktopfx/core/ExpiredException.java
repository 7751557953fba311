/*
 * Final, unchecked subtype of DesktopException, so a catch of DesktopException also catches it;
 * its constructors pass message and cause straight to the parent.
 */
package cl.pelnorex.desktopfx.core;

/**
 * Desktop expiration exception.
 */
public final class ExpiredException extends DesktopException {

   private static final long serialVersionUID = 1L;

   public ExpiredException() {
      super();
   }

   public ExpiredException(String message) {
      super(message);
   }

   public ExpiredException(Throwable cause) {
      super(cause);
   }

   public ExpiredException(String message, Throwable cause) {
      super(message, cause);
   }

}
