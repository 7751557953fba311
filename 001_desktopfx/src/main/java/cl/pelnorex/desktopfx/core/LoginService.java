package cl.pelnorex.desktopfx.core;

import cl.pelnorex.desktopfx.util.Settings;

/**
 * Login service configuration.
 */
public interface LoginService {

   /**
    * Getter of service name.
    * @return service name
    */
   public String getId();

   /**
    * Getter of plugin name.
    * @return plugin name
    */
   public String getPlugin();

   /**
    * Getter of main class name within the plugin.
    * @return main class name
    */
   public String getMain();

   /**
    * Getter of service title.
    * @return service title
    */
   public String getTitle();

   /**
    * Getter of service settings.
    * @return settings data
    */
   public Settings getSettings();

}
