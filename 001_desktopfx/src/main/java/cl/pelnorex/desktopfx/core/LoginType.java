package cl.pelnorex.desktopfx.core;

/**
 * Login types.
 */
public enum LoginType {

   /**
    * No valid profile after logout.
    */
   LOGOUT,

   /**
    * Anonymous user profile.
    */
   ANONYMOUS,

   /**
    * Kiosk profile.
    */
   KIOSK,

   /**
    * Normal profile of an authenticated user.
    */
   NORMAL

}
