package cl.pelnorex.desktopfx.core;

/**
 * Object access level.
 */
public enum AccessLevel {

   /**
    * These codes are what gets stored in the database, so renumbering them would orphan rows that
    * already exist. PROFILE is the only non-negative code.
    */
   GLOBAL (-2),
   USER   (-1),
   PROFILE(0);

   /**
    * Internal code to store in database.
    */
   private final int code;

   AccessLevel(int code) {
      this.code = code;
   }

   /**
    * Returns the internal code to store in database.
    * @return the internal code
    */
   public final int getCode() {
      return this.code;
   }

}
