/*
 * Session-wide service interface passed to plugins through ExtensionBase.start, exposing
 * configuration, the current user and station, the JavaFX stage and image cache, server HTTP and
 * web-service setup, stored objects, login and mail. ImageCache shows one path through it: its
 * constructor reads getConfig() flags to choose getSecureCodebase() or getCodebase() as the
 * download base, and every download then calls initHttpSecurityHeaders on the connection before
 * reading. Stored-object methods are keyed by an AccessLevel, an ObjectType and a name, and
 * several calls declare a checked Exception that callers must handle.
 */
package cl.pelnorex.desktopfx.core;

import cl.pelnorex.desktopfx.dde.DdeTopic;
import cl.pelnorex.desktopfx.netserver.NetServerManager;
import cl.pelnorex.desktopfx.netswitch.NetSwitchManager;
import cl.pelnorex.desktopfx.util.Settings;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;

import javafx.application.Application;
import javafx.stage.Stage;

import javax.xml.ws.Service;

/**
 * The desktop object, which contains the context data of the session manager, for instance
 * security and connection parameters, current user and station data, and references to the
 * main window, image cache and other common resources shared between desktop tasks.
 */
public interface Desktop {

  /* Internal */
   public String getVersion();
   public File getHomeDirectory();
   public int getUniqueID();
   public java.net.URL getCodebase();
   public java.net.URL getSecureCodebase();
   public DesktopLicense getLicense();
   public DesktopStation getStation();
   public DesktopUser getUser();
   public DesktopConfig getConfig();
   public cl.pelnorex.desktopfx.expr.Compiler getCompiler();
   public DdeTopic createDdeTopic(String nodeName) throws Exception;

   /* JavaFX */
   public Application getApplication();
   public Stage getPrimaryStage();
   public ImageCache getImageCache();

   /* HTTP, HTTPS */
   public void showDocument(String url);
   public long getServerTime();
   public TimeZone getServerTimeZone();
   public String getServerEnvironName();
   public String getServerPageExtension();
   /**
    * Takes an open connection that has not yet been read. ImageCache calls it after disabling
    * caches and setting timeouts, and before getInputStream, because URLConnection request
    * properties can only be added before the connection is made.
    */
   public void initHttpSecurityHeaders(URLConnection conn);

   /* Web services */
   public Level getWebServiceLoggerLevel();
   public void setWebServiceLoggerLevel(Level level);
   public void initWebServicePort(Object port) throws Exception;
   public void initWebServicePort(Object port, URL address) throws Exception;
   public void initWebServicePort(Object port, Service service, URL address) throws Exception;

   /* Broker-dealer */
   public NetServerManager getNetServerManager() throws Exception;
   public NetSwitchManager getNetSwitchManager() throws Exception;

   /* Settings access */
   public List<String> listObjectNames(AccessLevel level, ObjectType type, String menu);
   /**
    * The level is one of the AccessLevel codes GLOBAL -2, USER -1 or PROFILE 0. The type is an
    * ObjectType whose getID runs from 0 for UNDEFINED to 5 for SERVICE, and ObjectType.forID maps
    * any unknown id back to UNDEFINED.
    */
   public Object readObject(AccessLevel level, ObjectType type, String name) throws Exception;
   public void writeObject(AccessLevel level, ObjectType type, String name, Object data) throws Exception;
   public void renameObject(AccessLevel level, ObjectType type, String oldName, String newName);
   public void deleteObject(AccessLevel level, ObjectType type, String name);

   /* Login and password management */
   public boolean isLogin();
   public Map<String, LoginService> getLoginServices() throws Exception;
   public Settings getLoginSettings() throws Exception;
   public Object getLoginState() throws Exception;
   public String getAutoLoginParameters() throws Exception;
   public boolean tryAutoLogin();
   /**
    * Passwords are passed as char arrays instead of Strings, which lets the caller overwrite them
    * after use. Each LoginProfile code is limited to 0..9999999 by its constructor and is the int
    * profile passed to loginCheck or login.
    */
   public List<LoginProfile> loginProfiles(String userName, char[] password);
   public DesktopUser loginCheck(String userName, char[] password, int profile);
   public void login(String userName, char[] password, int profile);
   public void logout(Object parameters) throws Exception;
   public String encodeCredentials(String userName, char[] password);
   public boolean checkPassword(char[] password);
   public void changeLoginPassword(char[] oldPassword, char[] newPassword) throws Exception;
   public void changeLogoutPassword(String serviceName, char[] password) throws Exception;

   /* Mail */
   public MailSender createMailSender() throws Exception;
   public void changeMailAddress(char[] password, String newMailAddress) throws Exception;

}
