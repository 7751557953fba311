package cl.pelnorex.desktopfx.core;

/**
 * Base plugin class with lifecycle methods.
 */
public class ExtensionBase {

   /**
    * Starts the plugin service.
    * @param desktop session manager access
    * @throws Exception thrown on failure
    */
   public void start(Desktop desktop) throws Exception {
   }

   /**
    * Shuts down the plugin service.
    * @throws Exception thrown on failure
    */
   public void stop() throws Exception {
   }

}
