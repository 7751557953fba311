/*
 * Typed read access to desktop configuration keys, plus web-server and SSL settings.
 */
package cl.pelnorex.desktopfx.core;

import javax.net.ssl.SSLContext;

/**
 * Gate to access desktop configuration data.
 */
public interface DesktopConfig {

   /* Web server */
   public boolean isIIS();
   public boolean isUnsecureEnabled();
   public SSLContext getSSLContext();

   /* Standard access */
   public Object getObject(String key);
   public String getString(String key);
   public String getString(String key, String def);
   /**
    * The second argument is the fallback value; ImageCache passes 2000 for
    * desktopfx.images.download.timeout.
    */
   public int getInteger(String key, int value);
   public long getLong(String key, long value);
   public boolean getBoolean(String key, boolean value);

}
