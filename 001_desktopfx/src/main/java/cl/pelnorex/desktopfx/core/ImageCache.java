package cl.pelnorex.desktopfx.core;

import cl.pelnorex.desktopfx.app.Log;

import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.image.Image;

/**
 * Cache of images loaded from the plugin resources or downloaded from the codebase.
 */
public final class ImageCache {

   /**
    * Cache of loaded images.
    */
   private final Map<String, Image> images;

   /**
    * Class associated to the image cache plugin for accessing internal images.
    */
   private final Class<?> ownerClass;

   /**
    * Remote image prefix, defaults to "images".
    */
   private final String downloadPrefix;

   /**
    * Base URL to download remote images, or <code>null</code> if downloads are disabled.
    */
   private final URL downloadBase;

   /**
    * Remote image download timeout, defaults to 2 seconds.
    */
   private final int downloadTimeout;

   /**
    * Default task window image, defaults to "images/window32".
    */
   private final Image window32Image;

   /**
    * The owner desktop.
    */
   private final Desktop desktop;

   /**
    * Initializes the image cache of this instance and loads configuration parameters.
    * <ul>
    * <li><code>downloadEnabled</code> indicates the boolean on equivalent configuration parameter
    *  "<code>desktopfx.images.download</code>".
    * <li><code>downloadSecure</code> indicates the boolean on equivalent configuration parameter
    *  "<code>desktopfx.images.download.secure</code>".
    * <li><code>downloadPrefix</code> indicates the prefix on equivalent configuration parameter
    *  "<code>desktopfx.images.download.prefix</code>", which by default is "<code>images</code>".
    * <li><code>downloadTimeout</code> indicates the timeout on equivalent configuration parameter
    *  "<code>desktopfx.images.download.timeout</code>", which by default is 2000.
    * </ul>
    * @param desktop the owner desktop
    * @param extension the owner plugin
    * @throws NullPointerException if <code>desktop</code> or <code>extension</code> are <code>null</code>
    */
   public ImageCache(Desktop desktop, ExtensionBase extension) {
      // Both are checked before use, because the desktop is later needed for config and HTTP
      // headers and the extension class for resource lookup.
      if (desktop == null) throw new NullPointerException("desktop is null");
      if (extension == null) throw new NullPointerException("image cache extension is null");
      this.desktop = desktop;
      this.images = new HashMap<>(200);
      this.ownerClass = extension.getClass();

      final DesktopConfig config = desktop.getConfig();
      // When downloads are off, a null downloadBase is the single flag getImage checks. Prefix and
      // timeout are then never read.
      if (!config.getBoolean("desktopfx.images.download", false)) {
         this.downloadBase = null;
         this.downloadPrefix = null;
         this.downloadTimeout = 0;
      } else {
         // With secure download on, the secure codebase replaces the plain one. The prefix is
         // resolved against whichever base is chosen.
         this.downloadBase = config.getBoolean("desktopfx.images.download.secure", false) ? desktop.getSecureCodebase() : desktop.getCodebase();
         this.downloadPrefix = config.getString("desktopfx.images.download.prefix", "images");
         // The value is in milliseconds and applies to both connect and read. A value of zero or
         // less leaves the connection's own defaults.
         this.downloadTimeout = config.getInteger("desktopfx.images.download.timeout", 2000);
      }

      // This must stay last, because getImage reads every other field. The result is null if
      // window32 is found neither locally nor remotely.
      this.window32Image = getImage("window32");
   }

   /**
    * Getter of window32 image.
    * @return the window32 image
    */
   public final Image getWindow32Image() {
      return this.window32Image;
   }

   /**
    * Getter of tree image associated to a leaf node label.
    * <br>
    * Loads specific <code>tree/<i>treeId</i></code> image, or default <code>default_tree.png</code>
    * image if the former is not found.
    * @param treeId the image name
    * @return the JavaFX image instance
    * @see #getImage(String)
    */
   public final Image getTreeImage(String treeId) {
      // An empty name is rejected with the same exception as null.
      if (treeId == null || treeId.isEmpty()) throw new NullPointerException("tree image name is null or empty");

      Image image = getImage("tree/" + treeId);
      // The fallback has an explicit extension, so only that exact file is tried. Because of the
      // throw this method never returns null.
      if (image == null && (image = getImage("default_tree.png")) == null) throw new IllegalStateException("default tree image not found");

      return image;
   }

   /**
    * Getter of tool image associated to a tool identifier.
    * <br>
    * Loads specific <code>tool/<i>toolId</i></code> image, or default <code>default_tool.png</code>
    * image if the former is not found.
    * @param toolId the image name
    * @return the JavaFX image instance
    * @see #getImage(String)
    */
   public final Image getToolImage(String toolId) {
      if (toolId == null || toolId.isEmpty()) throw new NullPointerException("tool image name is null or empty");

      Image image = getImage("tool/" + toolId);
      // This is the same fallback rule as getTreeImage, using default_tool.png.
      if (image == null && (image = getImage("default_tool.png")) == null) throw new IllegalStateException("default tool image not found");

      return image;
   }

   /**
    * Getter of requested image.
    * <br>
    * Loads and stores in cache the specified image file within the plugin JAR library, where the name of the 
    * image must contain a path relative to the <code>images</code> directory of the plugin class.<br>
    * If the file name has an extension, then the exact name is used, otherwise the <code>imageName.png</code>
    * and <code>imageName.jpg</code> options are evaluated in this order until a file is found.<br>
    * Then tries to download the image the same way if it was not found within the plugin JAR library and
    * the <code>downloadBase</code> address is different to <code>null</code>.
    * @param imageName the image name
    * @return the JavaFX image instance, or <code>null</code> if not found
    * @see #findLocalPath(String)
    * @see #downloadImage(String)
    * @throws NullPointerException if the image name is <code>null</code> or empty.
    */
   public final Image getImage(String imageName) {
      if (imageName == null || imageName.isEmpty()) throw new NullPointerException("image name is null or empty");

      // Cache keys are the names as requested, so "x" and "x.png" are cached separately. Misses
      // are not stored, so an unknown name is searched for and downloaded again on every call.
      Image image = this.images.get(imageName);
      if (image == null) {

         /* Names without extension try ".png" and then ".jpg" */
         boolean addPngNone = imageName.indexOf('.', imageName.lastIndexOf('/')) < 0;

         /* Local search */
         String path;
         // Only a dot after the last slash counts as an extension. "a.b/icon" tries .png then
         // .jpg, while "tree/icon.gif" is used as given.
         if (!addPngNone) {
            path = findLocalPath("images/" + imageName);
         } else if ((path = findLocalPath("images/" + imageName + ".png")) == null) {
            path = findLocalPath("images/" + imageName + ".jpg");
         }
         // The resource URL is passed as a string, and JavaFX loads the image from it.
         image = (path != null) ? new Image(path) : null;

         /* Independent downloads */
         if (image == null && this.downloadBase != null) {
            // Downloads use the same extension rule as the local search, and run only after the
            // local search fails.
            if (!addPngNone) {
               image = downloadImage(imageName);
            } else if ((image = downloadImage(imageName + ".png")) == null) {
               image = downloadImage(imageName + ".jpg");
            }
         }

         if (image != null) {
            this.images.put(imageName, image);
         }
      }

      return image;
   }

   /**
    * Internal JAR search for an image.
    * @param fileName resource name relative to the owner class
    * @return fully qualified external form of resource URL, or <code>null</code> if not found
    */
   private String findLocalPath(String fileName) {
      // A relative name resolves against the owner class's package, so "images/..." is looked for
      // next to the extension class.
      URL url = this.ownerClass.getResource(fileName);
      if (url != null) {
         return url.toExternalForm();
      }

      return null;
   }

   /**
    * Internal HTTP download of an image file.
    * @param fileName resource name including its extension
    * @return the JavaFX image instance, or <code>null</code> if not found or on failure
    * @see #downloadBase
    * @see #downloadTimeout
    */
   private Image downloadImage(String fileName) {
      // For a prefix of "images" and "tree/x.png", the path is "images/tree/x.png". It resolves
      // relative to downloadBase, so a base without a trailing slash loses its last segment.
      String path = this.downloadPrefix + "/" + fileName;

      URL fileUrl;
      try {
         fileUrl = new URL(this.downloadBase, path);
      } catch (Exception x) {
         Log.severe(x, "Malformed URL of image: " + path);
         return null;
      }

      URLConnection conn;
      try {
         conn = fileUrl.openConnection();
      } catch (Exception x) {
         Log.severe(x, "Could not open image URL: " + fileUrl);
         return null;
      }
      // The URL cache is bypassed, but a downloaded image still stays in the map for the life of
      // this cache.
      conn.setUseCaches(false);

      if (this.downloadTimeout > 0) {
         conn.setConnectTimeout(this.downloadTimeout);
         conn.setReadTimeout(this.downloadTimeout);
      }

      // Headers must be set before getInputStream opens the connection.
      desktop.initHttpSecurityHeaders(conn);

      try {
         return new Image(conn.getInputStream());
      } catch (FileNotFoundException x) {
         return null;
      } catch (Exception x) {
         Log.severe(x, "Could not download image: " + fileUrl);
         return null;
      }
   }

}
