package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.AccessLevel;
import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.DesktopConfig;
import cl.pelnorex.desktopfx.core.DesktopLicense;
import cl.pelnorex.desktopfx.core.DesktopStation;
import cl.pelnorex.desktopfx.core.DesktopUser;
import cl.pelnorex.desktopfx.core.ExtensionBase;
import cl.pelnorex.desktopfx.core.ImageCache;
import cl.pelnorex.desktopfx.core.LoginProfile;
import cl.pelnorex.desktopfx.core.LoginService;
import cl.pelnorex.desktopfx.core.LoginType;
import cl.pelnorex.desktopfx.core.MailSender;
import cl.pelnorex.desktopfx.core.ObjectType;
import cl.pelnorex.desktopfx.core.ServerMulticast;
import cl.pelnorex.desktopfx.dde.DdeService;
import cl.pelnorex.desktopfx.dde.DdeTopic;
import cl.pelnorex.desktopfx.face.DesktopFace;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.netserver.NetServerManager;
import cl.pelnorex.desktopfx.netswitch.NetSwitchManager;
import cl.pelnorex.desktopfx.util.Base64;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.util.MailUtil;
import cl.pelnorex.desktopfx.util.Settings;
import cl.pelnorex.desktopfx.util.ThreadSHA160;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.xml.ws.Service;

/**
 * Desktop implementation of the DesktopFX plugin.
 */

public final class DesktopCore implements Desktop
   {
    private final DesktopApp application; // Application
    private final Stage primaryStage; // Main window stage
    private final Preferences preferences; // Preferences tree
    private final ExtensionBase extension; // Desktop extension
    private final String hostName; // Computer host name
    private final PortAllocator uniqueIdentifier; // Unique Identifier
    private final File homeDirectory; // Home directory
    private final PropertyConfig config; // Configuration
    private final URL codebase; // Server codebase URL
    private final URL secureCodebase; // Secure server codebase URL
    private final LicenseData license; // License data
    private final ImageCache imageCache; // Image cache
    private final DesktopStation station; // Station data
    private final SessionUser user; // Session user
    private final cl.pelnorex.desktopfx.expr.Compiler compiler; // Expression compiler
    private final DesktopFxWebGateway objectStore; // Desktop objects server storage
    private final SecurityTokenHandler session; // User session
    private final CredentialEncoder credentialEncoder; // Credential encoder
    private final OfflineCache offlineState; // Offline state
    private final MulticastPoller serverPoller; // Server multicast messages poller
    private final WebServiceConfig webServiceManager; // Manager for WebObjects web services
    private final TimeZone serverTimeZone; // Server default time zone
    private final String serverEnvironName; // Server environment name
    private final DesktopFxWebGateway loginProfileStore; // Login profiles server storage
    private final LoginUser credentialStore; // Credential store

    private final BooleanProperty netServerTracing; // Is true when NetServer tracing is enabled
    private final BooleanProperty netSwitchTracing; // Is true when NetSwitch tracing is enabled

    /**
     * These managers are null until first requested after login, and null again after logout.
     */
    private NetServerManager netServerManager; // NetServer manager
    private NetSwitchManager netSwitchManager; // NetSwitch manager
    private DesktopFace desktopFace; // Faceable access to desktop
    /**
     * The DDE service is null until the first DDE topic is created, and null again after stop().
     */
    private DdeService ddeService; // DDE service

    /**
     * Desktop object constructor.
     * 
     * @param app Application
     * @param stage Main window stage
     * @throws Exception If something fails
     */

    DesktopCore(final DesktopApp app, final Stage stage) throws Exception
       {
        application = app;
        primaryStage = stage;
        preferences = Preferences.userNodeForPackage(DesktopApp.class);
        // The host name is upper-cased so that the kiosk user and password and the who string do
        // not depend on resolver case.
        hostName = InetAddress.getLocalHost().getHostName().toUpperCase();
        netServerTracing = new SimpleBooleanProperty(this, "netServerTracing", false);
        netSwitchTracing = new SimpleBooleanProperty(this, "netSwitchTracing", false);

        // Retrieve the codebase and the configuration

        codebase = Common.findCodebase();
        final Properties config2 = Common.loadConfig(codebase);
        // The secure codebase is derived from the loaded configuration, so the configuration must
        // be read first.
        secureCodebase = Common.getSecureCodebase(codebase, config2);

        // Get the home directory

        homeDirectory = Common.getHomeDirectory(codebase);

        // Give the configuration to property configuration facade

        config = new PropertyConfig(config2, homeDirectory);

        // Get the unique identifier

        uniqueIdentifier = new PortAllocator(config);

        // Configure the log facility

        Log.configure(homeDirectory, config, uniqueIdentifier.getPortIndex());

        // Load the desktopfx native library

        Jni.loadDesktopLibrary();

        // Initialize license data from the configuration

        license = LicenseData.fromConfig(config);

        // Initialize the station data

        station = new StationInfo(preferences, uniqueIdentifier.getPortIndex());

        // Initialize the offline state cache

        offlineState = new OfflineCache(config, homeDirectory, codebase);

        // Initialize the credential encoder

        credentialEncoder = new CredentialEncoder(config);

        // Initialize the credential store

        credentialStore = new LoginUser(station, credentialEncoder);

        // Initialize the session user

        user = new SessionUser(this, credentialStore);

        // Initialize the Web service manager

        webServiceManager = new WebServiceConfig(config, homeDirectory, uniqueIdentifier.getPortIndex(), codebase, secureCodebase);

        // Initialize the user session

        session = new SecurityTokenHandler(credentialStore, webServiceManager);

        // Initialize the web object server store

        objectStore = new DesktopFxWebGateway(session, station, uniqueIdentifier, offlineState);

        // Initialize the login profiles server store with its own credential store and session

        final LoginUser credentialStore2 = new LoginUser(station, credentialEncoder);
        final SecurityTokenHandler session2 = new SecurityTokenHandler(credentialStore2, webServiceManager);
        loginProfileStore = new DesktopFxWebGateway(session2, station, uniqueIdentifier, offlineState);

        // Initialize other status variables

        final String timeZoneId = config.getString("desktopfx.server.timezone");
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a mistyped setting
        // yields GMT rather than the local zone.
        serverTimeZone = timeZoneId != null ? TimeZone.getTimeZone(timeZoneId) : TimeZone.getDefault();
        // "UNKNOWN" is the default when the environment name is not configured, so
        // getServerEnvironName never returns null.
        serverEnvironName = config.getString("desktopfx.server.envname", "UNKNOWN");

        // Initialize server poller

        serverPoller = new MulticastPoller(this, config, objectStore, preferences);

        // Recover the desktop window position and size from preferences

        Common.restoreStageBounds(stage, preferences);

        // Create the desktop extension

        extension = (ExtensionBase) Class.forName("cl.pelnorex.desktopfx.ext.Extension").getDeclaredConstructor().newInstance();

        // Initialize the image cache

        imageCache = new ImageCache(this, extension);

        // Initialize the expression compiler

        compiler = new cl.pelnorex.desktopfx.expr.Compiler(this, extension);

        // Initialize the primary stage

        primaryStage.getIcons().add(imageCache.getWindow32Image());
        // The title is built from the license and codebase, so it follows their initialization
        // above.
        primaryStage.setTitle(Common.getTitle(license, codebase));
        // Hiding the main window, whether by the user or by terminate(), saves its bounds.
        // restoreStageBounds reads them back on the next construction.
        primaryStage.addEventHandler(WindowEvent.WINDOW_HIDING, event -> onWindowHiding((WindowEvent) event));

        // Open the main window as iconified depending on configuration

        if (config.getBoolean("desktopfx.minimized", false))
           {
            final String scontext = config.getString("desktopfx.minimized.context");

            // This uses the same prefix rule as the anonymous context. A null or empty
            // "desktopfx.minimized.context" minimizes for every codebase.
            if (scontext == null || scontext.isEmpty() || codebase.getPath().startsWith(scontext))
               {
                primaryStage.setIconified(true);
               }
           }
       }

    /**
     * Desktop object start.
     * 
     * @param face Desktop face
     * @throws Exception If something fails
     */

    final void start(final DesktopFace face) throws Exception
       {
        // The face is stored before the poller starts, so multicasts received from then on reach
        // it.
        desktopFace = face;

        // Throw an exception if license is invalid

        license.throwIfError();

        // Start server poller

        serverPoller.start();

        // Start desktop extension

        extension.start(this);

        // Log desktop status

        Log.info("========================================================");
        Log.info("Starting Examplesoft DesktopFX version=[%s]", Common.getVersion());
        Log.info("%s", Common.getSystemInfo());
        Log.info("codebase=[%s] secureCodebase=[%s]", codebase, secureCodebase);
        Log.info("hostName=[%s] serverEnvironName=[%s] serverTimeZone=[%s]", hostName, serverEnvironName, serverTimeZone.getID());

        // Perform login

        face.performLogin();
       }

    /**
     * Occurs when the main window is hiding.
     * 
     * @param event Window event
     */

    private void onWindowHiding(final WindowEvent event)
       {
        // Save the window position and size to the preferences

        Common.saveStageBounds(primaryStage, preferences);
       }

    /**
     * Desktop object stop. Errors are logged and ignored.
     */

    final void stop()
       {
        // Stop the desktop extension

        try
           {
            extension.stop();
           }
        catch (final Throwable t)
           {
            Log.severe(t, "Error stopping desktop extension");
           }

        // Release the DDE service

        try
           {
            if (ddeService != null)
               {
                ddeService.stop();
                // The field is cleared so that a later createDdeTopic starts a fresh service.
                ddeService = null;
               }
           }
        catch (final Throwable t)
           {
            Log.severe(t, "Error releasing the DDE service");
           }

        // Stop the server poller

        try
           {
            serverPoller.stop();
           }
        catch (final Throwable t)
           {
            Log.severe(t, "Error stopping backend server poller");
           }

        // Close unique identifier

        try
           {
            uniqueIdentifier.close();
           }
        catch (final Throwable t)
           {
            Log.severe(t, "Error closing unique identification");
           }

        // Log desktop status

        Log.info("Stopping Examplesoft DesktopFX version=[%s]", getVersion());
       }

    // DESKTOP PLUGIN INTERFACE

    /**
     * Returns the version of this desktop plugin.
     * 
     * @return Version
     */

    @Override
    public final String getVersion()
       {
        return Common.getVersion();
       }

    /**
     * Returns the home directory where DesktopFX stores all relevant files.
     * 
     * @return Home directory
     */

    @Override
    public final File getHomeDirectory()
       {
        return homeDirectory;
       }

    /**
     * Returns the station unique identifier number.
     * 
     * @return Unique identifier number
     */

    @Override
    public final int getUniqueID()
       {
        // The unique ID is the port index. The same number appears in log file names and in the
        // "unique=" field of the who string.
        return uniqueIdentifier.getPortIndex();
       }

    /**
     * Returns URL base of DesktopFX files.
     * 
     * @return Codebase
     */

    @Override
    public final URL getCodebase()
       {
        return codebase;
       }

    /**
     * Returns URL base of DesktopFX files over HTTPS.
     * 
     * @return Secure codebase
     */

    @Override
    public final URL getSecureCodebase()
       {
        return secureCodebase;
       }

    /**
     * Returns the license information.
     * 
     * @return License information
     */

    @Override
    public final DesktopLicense getLicense()
       {
        return license;
       }

    /**
     * Returns information about this desktop station (kind of computer).
     * 
     * @return Station information
     */

    @Override
    public final DesktopStation getStation()
       {
        return station;
       }

    /**
     * Returns the session user.
     * 
     * @return Session user
     */

    @Override
    public final DesktopUser getUser()
       {
        return user;
       }

    /**
     * Returns the configuration of this desktop plugin.
     * 
     * @return Configuration
     */

    @Override
    public final DesktopConfig getConfig()
       {
        return config;
       }

    /**
     * Returns the expression compiler.
     * 
     * @return Compiler
     */

    @Override
    public final cl.pelnorex.desktopfx.expr.Compiler getCompiler()
       {
        return compiler;
       }

    /**
     * Returns the JavaFX application that started the desktop plugin.
     * 
     * @return JavaFX application
     */

    @Override
    public final Application getApplication()
       {
        return application;
       }

    /**
     * Returns the primary stage of this desktop plugin that is initially displayed to the user.
     * 
     * @return Primary stage
     */

    @Override
    public final Stage getPrimaryStage()
       {
        return primaryStage;
       }

    /**
     * Returns the image cache.
     * 
     * @return Image cache
     */

    @Override
    public final ImageCache getImageCache()
       {
        return imageCache;
       }

    /**
     * Retrieves the resource located at the specified URI for display.
     * 
     * @param uri Uniform Resource Identifier (URI).
     */

    @Override
    public final void showDocument(final String uri)
       {
        // An empty URI is rejected with the same NullPointerException as null.
        if (uri == null || uri.isEmpty())
           throw new NullPointerException("document URI is null or empty");

        // Invoke the JavaFX service

        application.getHostServices().showDocument(uri);
       }

    /**
     * Gets an approximation of the server time. The returned value is the result of adding the local system time with the server time offset calculated by the server poller.
     * 
     * @return Current approximate server time value in milliseconds, see {@link #getServerTimeZone()}
     */

    @Override
    public final long getServerTime()
       {
        // A positive offset means the server clock is ahead. With an offset of 1500, the result is
        // 1.5 s later than the local clock.
        return serverPoller.getServerOffset() + System.currentTimeMillis();
       }

    /**
     * Returns the DesktopFX server page extension depending to use ASP.NET or Java technology in backend.
     * 
     * @return ASP.NET or Java dependent page extension
     */

    @Override
    public final String getServerPageExtension()
       {
        // The page extension follows the server type: ".aspx" when config.isIIS() is true, ".jsp"
        // otherwise.
        if (config.isIIS())
           return ".aspx";
        else
           return ".jsp";
       }

    /**
     * Returns the server environment name.
     * 
     * @return Server environment name
     */

    @Override
    public final String getServerEnvironName()
       {
        return serverEnvironName;
       }

    /**
     * Returns the server default time zone.
     * 
     * @return Server default time zone
     */

    @Override
    public final TimeZone getServerTimeZone()
       {
        return serverTimeZone;
       }

    /**
     * Returns the boolean property of NetServer tracing.
     * 
     * @return Property of NetServer tracing
     */

    public final BooleanProperty netServerTracing()
       {
        return netServerTracing;
       }

    /**
     * Returns the boolean property of NetSwitch tracing.
     * 
     * @return Property of NetSwitch tracing
     */

    public final BooleanProperty netSwitchTracing()
       {
        return netSwitchTracing;
       }

    /**
     * Returns the value of HTTP authorization header.
     * 
     * @return HTTP authorization header value
     */

    public final String getHttpAuthorizationHeaderValue()
       {
        // A new token is built on each call, so the header reflects the credentials current at
        // that moment.
        final AuthToken authToken = new AuthToken(credentialStore);
        return authToken.getAuthorization();
       }

    /**
     * Returns current log level of Web service invocations.
     * 
     * @return Log level
     */

    @Override
    public final Level getWebServiceLoggerLevel()
       {
        return webServiceManager.getLogLevel();
       }

    /**
     * Sets the log level of Web service invocations.
     * 
     * @param level Log level
     */

    @Override
    public final void setWebServiceLoggerLevel(final Level level)
       {
        // Check the arguments

        if (level == null)
           throw new NullPointerException("level is null");

        // Set the log level in the WebServiceManager

        webServiceManager.setLogLevel(level);
       }

    /**
     * <p>
     * Initializes the HTTP security headers for an URL connection with this desktop plugin. The security headers are setup to assume desktop user identity over HTTP URL connections.
     * </p>
     * 
     * @param urlconn URL connection
     */

    @Override
    public final void initHttpSecurityHeaders(final URLConnection urlconn)
       {
        // Check the arguments

        if (urlconn == null)
           throw new NullPointerException("urlconn is null");

        // Setup the authorization header

        final AuthToken authToken = new AuthToken(credentialStore);
        // Any existing Authorization request property on the connection is replaced with the
        // desktop user's credentials.
        urlconn.setRequestProperty("Authorization", authToken.getAuthorization());
       }

    /**
     * <p>
     * Initializes the security parameters of a Web service port with this desktop plugin. The security parameters are setup to assume desktop user identity over HTTP invocations in the Web service port.
     * </p>
     * 
     * @param port Web service port to initialize
     */

    @Override
    public final void initWebServicePort(final Object port) throws Exception
       {
        // Check the arguments

        if (port == null)
           throw new NullPointerException("port is null");

        // Initialize the Web service port without endpoint

        webServiceManager.configurePort(session, port, null, null, null);
       }

    /**
     * <p>
     * Initializes the security parameters of a Web service port with this desktop plugin. The security parameters are setup to assume desktop user identity over HTTP invocations in the Web service port.
     * </p>
     * 
     * <p>
     * The endpoint is the URL for invoking the Web service.
     * </p>
     * 
     * @param port Web service port to initialize
     * @param endpoint Endpoint
     */

    @Override
    public final void initWebServicePort(final Object port, final URL endpoint) throws Exception
       {
        // Check the arguments

        if (port == null)
           throw new NullPointerException("port is null");

        if (endpoint == null)
           throw new NullPointerException("endpoint is null");

        // Initialize the Web service port with endpoint from argument

        webServiceManager.configurePort(session, port, endpoint, null, null);
       }

    /**
     * <p>
     * Initializes the security parameters of a Web service port with this desktop plugin. The security parameters are setup to assume desktop user identity over HTTP invocations in the Web service port.
     * </p>
     * 
     * @param port Web service port to initialize
     * @param service JAX-WS service
     * @param codebase URL path implementation of Web service
     */

    @Override
    public final void initWebServicePort(final Object port, final Service service, final URL codebase) throws Exception
       {
        // Check the arguments

        if (port == null)
           throw new NullPointerException("port is null");

        if (service == null)
           throw new NullPointerException("service is null");

        if (codebase == null)
           throw new NullPointerException("codebase is null");

        // Initialize the Web service port for another JAX-WS service

        webServiceManager.configurePort(session, port, null, service, codebase);
       }

    /**
     * Gets the NetServer manager.
     * 
     * @return NetServer manager
     * @throws Exception When something fails
     */

    @Override
    public final NetServerManager getNetServerManager() throws Exception
       {
        // Check user is login before use NetServer

        if (!isLogin())
           throw new IllegalStateException("DesktopFX is not logged in");

        // Create the NetServer manager when requested the first time

        if (netServerManager == null)
           {
            netServerManager = new NetServerManager(this, credentialStore.getPassword());
           }
        return netServerManager;
       }

    /**
     * Gets the NetSwitch manager.
     * 
     * @return NetSwitch manager
     * @throws Exception When something fails
     */

    @Override
    public final NetSwitchManager getNetSwitchManager() throws Exception
       {
        // Check user is login before use NetSwitch

        if (!isLogin())
           throw new IllegalStateException("DesktopFX is not logged in");

        // Create the NetSwitch manager when requested the first time

        if (netSwitchManager == null)
           {
            netSwitchManager = new NetSwitchManager(this, credentialStore.getPassword());
           }
        return netSwitchManager;
       }

    /**
     * Lists the server desktop object names filtering them by an access level, its type and its name prefix.
     * 
     * @param level Access level
     * @param type Object type
     * @param prefix Name prefix
     * @return Object name list
     */

    @Override
    public final List<String> listObjectNames(final AccessLevel level, final ObjectType type, final String prefix)
       {
        // Check the arguments against nulls

        if (level == null)
           throw new NullPointerException("level is null");

        if (type == null)
           throw new NullPointerException("type is null");

        if (prefix == null)
           throw new NullPointerException("prefix is null");

        // Invoke the manager

        return objectStore.objectDir(level, type, prefix);
       }

    /**
     * Reads the object from server storage.
     * 
     * @param level Access level
     * @param type Object type
     * @param name Object name
     * @return Desktop object
     * @throws Exception If object cannot read
     */

    @Override
    public final Object readObject(final AccessLevel level, final ObjectType type, final String name) throws Exception
       {
        // Check the arguments against nulls

        if (level == null)
           throw new NullPointerException("level is null");

        if (type == null)
           throw new NullPointerException("type is null");

        if (name == null || name.isEmpty())
           throw new NullPointerException("name is null or empty");

        // Invoke the manager

        return objectStore.objectGet(level, type, name);
       }

    /**
     * Writes the object to server storage.
     * 
     * @param level Access level
     * @param type Object type
     * @param name Object name
     * @param object Desktop object
     * @throws Exception If object cannot write
     */

    @Override
    public final void writeObject(final AccessLevel level, final ObjectType type, final String name, final Object object) throws Exception
       {
        // Check the arguments against nulls

        if (level == null)
           throw new NullPointerException("level is null");

        if (type == null)
           throw new NullPointerException("type is null");

        if (name == null || name.isEmpty())
           throw new NullPointerException("name is null or empty");

        if (object == null)
           throw new NullPointerException("object is null");

        // Invoke the manager

        objectStore.objectSet(level, type, name, object);
       }

    /**
     * Changes the object name at server storage.
     * 
     * @param level Access level
     * @param type Object type
     * @param oldName Current object name
     * @param newName New object name
     */

    @Override
    public final void renameObject(final AccessLevel level, final ObjectType type, final String oldName, final String newName)
       {
        // Check the arguments against nulls

        if (level == null)
           throw new NullPointerException("level is null");

        if (type == null)
           throw new NullPointerException("type is null");

        if (oldName == null || oldName.isEmpty())
           throw new NullPointerException("name is null or empty");

        if (newName == null || newName.isEmpty())
           throw new NullPointerException("new name is null or empty");

        // Invoke the manager

        objectStore.objectRename(level, type, oldName, newName);
       }

    /**
     * Deletes the object from server storage.
     * 
     * @param level Access level
     * @param type Object type
     * @param name Object name
     */

    @Override
    public final void deleteObject(final AccessLevel level, final ObjectType type, final String name)
       {
        // Check the arguments against nulls

        if (level == null)
           throw new NullPointerException("level is null");

        if (type == null)
           throw new NullPointerException("type is null");

        if (name == null || name.isEmpty())
           throw new NullPointerException("name is null or empty");

        // Invoke the manager

        objectStore.objectDelete(level, type, name);
       }

    /**
     * Returns true if session user is logged in, otherwise returns false.
     * 
     * @return True or false
     */

    @Override
    public final boolean isLogin()
       {
        if (user != null && user.isLoggedIn())
           return true;

        return false;
       }

    /**
     * Gets login services for the login dialog box.
     * 
     * @return Login services
     * @throws Exception If something fails
     */

    @Override
    public final Map<String, LoginService> getLoginServices() throws Exception
       {
        return user.getLoginServices();
       }

    /**
     * Gets login state for the login dialog box.
     * 
     * @return Login state
     * @throws Exception If something fails
     */

    @Override
    public final Object getLoginState() throws Exception
       {
        return user.getLoginState();
       }

    /**
     * Returns application settings of last login.
     * 
     * @return Login settings
     * @throws Exception If something fails
     */

    @Override
    public final Settings getLoginSettings() throws Exception
       {
        return user.getSettings();
       }

    /**
     * Gets parameters that launch an application instance and perform automatic login in desktop.
     * 
     * @return Parameters to auto login
     * @throws Exception If something fails
     */

    @Override
    public final String getAutoLoginParameters() throws Exception
       {
        final String station = this.station.getName();
        return Common.getAutoLoginParameters(credentialStore, station);
       }

    /**
     * Performs an automatic login. The system tries the following sources in this order:
     * <ol>
     * <li>Default user credentials</li>
     * <li>Anonymous login</li>
     * <li>Kiosk login</li>
     * </ol>
     * 
     * @return True or false when successfully logged in or not respectively
     */

    @Override
    public final boolean tryAutoLogin()
       {
        // If the user is already login, the automatic login is ignored

        if (isLogin())
           return false;

        // Try perform login with default credentials

        if (tryCredentialsLogin())
           return true;

        // Try perform anonymous login

        if (tryAnonymousLogin())
           return true;

        // Try perform kiosk login

        if (tryKioskLogin())
           return true;

        // Return failure

        return false;
       }

    /**
     * Try perform an anonymous login.
     * 
     * @return True when anonymous login is successful
     */

    private boolean tryAnonymousLogin()
       {
        // Get the anonymous login profile from configuration

        final String profile = config.getString("desktopfx.anonymous");

        if (profile == null || profile.isEmpty())
           return false;

        // Get the anonymous login context from configuration

        final String context = config.getString("desktopfx.anonymous.context");

        // A null or empty context allows anonymous login from any codebase. Otherwise the codebase
        // path must start with it. For example, context "/prod" matches "/prod/desktopfx/" and
        // also "/production/".
        if (context != null && !context.isEmpty() && !codebase.getPath().startsWith(context))
           return false;

        // Try the anonymous login

        try
           {
            final String station = this.station.getName();
            // The anonymous user code is "$" followed by the station code, so each station logs in
            // as its own anonymous user. A non-numeric profile makes parseInt throw, and that is
            // caught, logged and returns false.
            final String username = "$" + Common.stationCode(station);
            final String passwordString = Common.anonymousPassword(username, profile, station);
            final char[] password = passwordString.toCharArray();
            loginWithType(username, password, Integer.parseInt(profile), LoginType.ANONYMOUS);
            return true;
           }
        catch (final Throwable t)
           {
            // Stay silent if anonymous auto-login fails and notify in log

            Log.warn(I18n.i18n("AnonAutoLoginError", Common.getErrorMessage(t)));
           }
        return false;
       }

    /**
     * Try perform a kiosk login.
     * 
     * @return True when kiosk login is successful
     */

    private boolean tryKioskLogin()
       {
        // Get the kiosk login profile from configuration

        final String profile = config.getString("desktopfx.kiosk");

        if (profile == null || profile.isEmpty())
           return false;

        // Try the kiosk login

        try
           {
            final int profileCode = Integer.parseInt(profile);
            final String username = hostName;
            final String passwordString;
               {
                MessageDigest sha1 = ThreadSHA160.getInstance();
                sha1.update((byte) '\n');
                sha1.update(username.getBytes(StandardCharsets.UTF_8));
                sha1.update((byte) '\f');
                // substring(0, 20) throws if the encoding is shorter than 20 characters, which
                // needs fewer than 15 digest bytes. That exception is caught below, so kiosk login
                // then just returns false.
                passwordString = Base64.encodeBasic(sha1.digest()).substring(0, 20);
               }
            final char[] password = passwordString.toCharArray();
            loginWithType(username, password, profileCode, LoginType.KIOSK);
            return true;
           }
        catch (final Throwable t)
           {
            // Stay silent if kiosk auto-login fails and notify in log

            Log.warn(I18n.i18n("KioskAutoLoginError", Common.getErrorMessage(t)));
           }
        return false;
       }

    /**
     * Try perform a login with default credentials.
     * 
     * @return True when login is successful
     */

    private boolean tryCredentialsLogin()
       {
        // Get the default credentials from configuration

        final String credentials = config.getString("desktopfx.credentials");

        if (credentials == null || credentials.isEmpty())
           return false;

        // Generate user code, login password and login profile code automatically

        try
           {
            final String station = this.station.getName();
            final String[] data = Common.decodeCredentials(credentials, station);
            // Only elements 1 to 3 of the decoded array are used. A short array or a non-numeric
            // profile throws, and the catch turns that into a logged warning and a false result.
            final String userCode = data[1];
            final char[] passwordChars = data[2].toCharArray();
            final int profileCode = Integer.parseInt(data[3]);
            login(userCode, passwordChars, profileCode);
            return true;
           }
        catch (final Throwable t)
           {
            // Stay silent if default credentials auto-login fails and notify in log

            Log.warn(I18n.i18n("CreAutoLoginError", Common.getErrorMessage(t)));
           }
        return false;
       }

    /**
     * Gets user login profiles with the specified user code and login password.
     * 
     * @param userCode User code
     * @param password Login password
     * @return Login profiles
     */

    @Override
    public final List<LoginProfile> loginProfiles(final String userCode, final char[] password)
       {
        // Check the arguments against nulls

        if (userCode == null || userCode.isEmpty())
           throw new NullPointerException("userCode is null or empty");

        // Unlike login(), this takes no profile code and needs no active session.
        if (password == null)
           throw new NullPointerException("password is null");

        // Invoke the login profiles storage

        return loginProfileStore.loginProfiles(userCode, password);
       }

    /**
     * Performs preliminary login check.
     * 
     * @param userCode User code
     * @param password Login password
     * @param profileCode Login profile code
     * @return User status
     */

    @Override
    public final DesktopUser loginCheck(final String userCode, final char[] password, final int profileCode)
       {
        // Check the arguments against nulls

        if (userCode == null || userCode.isEmpty())
           throw new NullPointerException("userCode is null or empty");

        if (password == null)
           throw new NullPointerException("password is null");

        // A profile code has at most seven digits, from 0 to 9999999. The same range is enforced
        // in loginWithType.
        if (profileCode < 0 || profileCode > 9999999)
           throw new IllegalArgumentException("profileCode is out-of-range");

        // Invoke the login profiles storage

        return loginProfileStore.loginCheck(userCode, password, profileCode);
       }

    /**
     * Performs a normal login in the desktop plugin.
     * 
     * @param userCode User code
     * @param password Login password
     * @param profileCode Login profile code
     */

    @Override
    public final void login(final String userCode, final char[] password, final int profileCode)
       {
        loginWithType(userCode, password, profileCode, LoginType.NORMAL);
       }

    /**
     * Performs a login in the desktop plugin.
     * 
     * @param userCode User code
     * @param password Login password
     * @param profileCode Login profile code
     * @param loginType Login type
     */

    private void loginWithType(final String userCode, final char[] password, final int profileCode, final LoginType loginType)
       {
        // Check the arguments

        if (userCode == null || userCode.isEmpty())
           throw new NullPointerException("userCode is null or empty");

        if (password == null)
           throw new NullPointerException("password is null");

        if (profileCode < 0 || profileCode > 9999999)
           throw new IllegalArgumentException("profileCode is out-of-range");

        if (loginType == null)
           throw new NullPointerException("login type is null");

        // Throw an exception if the application is already login

        if (isLogin())
           throw new IllegalStateException("Application is already login");

        // Perform the login with user code, password and profile code

        user.login(objectStore.login(userCode, password, profileCode), loginType);

        // Try to start NetServer services

        try
           {
            // Every successful login tries to start NetServer, using the password now held in
            // credentialStore. A failure here is only logged, and the login stays in effect.
            // NetSwitch is not started here, only on its first request.
            getNetServerManager();
           }
        catch (final Throwable t)
           {
            // Stay silent if NetServer fails and notify in log

            Log.severe(t, "Error starting NetServer services");
           }
       }

    /**
     * Logouts the session in server and clear the session state.
     * 
     * @param passwordObj Object passed to the server logout
     * @throws Exception If something fails
     */

    @Override
    public final void logout(final Object passwordObj) throws Exception
       {
        // The finally block always clears the local user state, even when a release or the server
        // logout throws. The exception still reaches the caller after the state is cleared.
        try
           {
            // Stop NetServer manager if running in this computer for this user

            final NetServerManager netServerManager = this.netServerManager;

            if (netServerManager != null)
               {
                // The field is nulled before release(), so a failing release cannot leave a stale
                // manager behind. The next getNetServerManager() builds a new one with the
                // password of the next login.
                this.netServerManager = null;
                netServerManager.release();
               }

            // Stop NetSwitch manager if running in this computer for this user

            final NetSwitchManager netSwitchManager = this.netSwitchManager;

            if (netSwitchManager != null)
               {
                this.netSwitchManager = null;
                netSwitchManager.release();
               }

            // Invoke the session web service if session is login

            if (isLogin())
               objectStore.logout(passwordObj);
           }
        finally
           {
            // Clear the session state

            user.clear(true);
           }
       }

    /**
     * Encodes the credentials of the specified user code and password, returned in a UTF-8 string.
     * 
     * @param userCode User code
     * @param password Current login password
     * @return Encoded credentials
     */

    @Override
    public final String encodeCredentials(final String userCode, final char[] password)
       {
        // Check the arguments against nulls

        if (userCode == null || userCode.isEmpty())
           throw new NullPointerException("userCode is null or empty");

        if (password == null)
           throw new NullPointerException("password is null");

        // Check and prepare the user code

        final String codeString = userCode.trim().toUpperCase();

        // Encode and return the encoded credentials in a UTF-8 string

        return new String(credentialEncoder.encodeCredential(codeString, password), StandardCharsets.UTF_8);
       }

    /**
     * Checks if the password is equal to login password.
     * 
     * @param password Password to cross-check
     * @return True when equal, otherwise False
     */

    @Override
    public final boolean checkPassword(final char[] password)
       {
        // This returns false when the password is null, when nobody is logged in, or when reading
        // the stored password throws. changeLoginPassword and changeMailAddress rely on that false
        // to reject the request.
        boolean valid = false;

        try
           {
            // Check password is valid only if user is login

            if (password != null && isLogin())
               valid = Arrays.equals(password, credentialStore.getPassword());
           }
        catch (final Throwable t)
           {
            // Ignore any error
           }

        return valid;
       }

    /**
     * Changes the login password of session user.
     * 
     * @param password Current login password
     * @param npassword New login password
     * @throws Exception If something fails
     */

    @Override
    public final void changeLoginPassword(final char[] password, final char[] npassword) throws Exception
       {
        // Check the arguments against nulls

        if (password == null)
           throw new NullPointerException("password is null");

        if (npassword == null)
           throw new NullPointerException("npassword is null");

        // Check the current password is valid

        if (!checkPassword(password))
           throw new IllegalArgumentException("password is invalid");

        // Set the new password in the server storage

        final String logoutString = null;
        objectStore.changePassword(logoutString, npassword);
       }

    /**
     * Changes the login password of session user in the moment of logout.
     * 
     * @param userCode User code
     * @param npassword New login password
     * @throws Exception If something fails
     */

    @Override
    public final void changeLogoutPassword(final String userCode, final char[] npassword) throws Exception
       {
        // Check the arguments against nulls

        if (userCode == null || userCode.isEmpty())
           throw new NullPointerException("userCode is null or empty");

        if (npassword == null)
           throw new NullPointerException("npassword is null");

        // Check the user is not yet login

        if (isLogin())
           throw new IllegalStateException("Application is login");

        // Set the new password in the server storage

        objectStore.changePassword(userCode, npassword);
       }

    /**
     * Creates the mail sender object.
     * 
     * @return Mail sender object
     */

    @Override
    public final MailSender createMailSender() throws Exception
       {
        return new MailComposer(this, objectStore);
       }

    /**
     * Changes the electronic mail address of session user.
     * 
     * @param password Current login password
     * @param email New electronic mail address
     * @throws Exception If something fails
     */

    @Override
    public final void changeMailAddress(final char[] password, final String email) throws Exception
       {
        // Check the arguments against nulls

        if (password == null)
           throw new NullPointerException("password is null");

        if (email == null || email.isEmpty())
           throw new NullPointerException("mail address is null or empty");

        // Check we have a valid mail address

        if (!MailUtil.checkMailAddress(email))
           throw new IllegalArgumentException("mail address is invalid");

        // Check the current password is valid

        if (!checkPassword(password))
           throw new IllegalArgumentException("password is invalid");

        // Set the new mail address in the user and server storage

        objectStore.emailSet(email);
        user.setMailAddress(email);
       }

    /**
     * For the desktop plugin use only, sets the offline state multicast message.
     * 
     * @param offlineState True when DesktopFX server is offline, false otherwise
     */

    final void publishOfflineState(final boolean offlineState)
       {
        // The parameter shadows the field, hence this.offlineState. A message is published only
        // while the cache reports offline. The parameter is just the value sent, so
        // publishOfflineState(false) does nothing when the cache is not offline.
        if (this.offlineState.isOffline())
           {
            try
               {
                publishMulticast("desktopfx.offline.state", offlineState);
               }
            catch (final Throwable t)
               {
                Log.severe(t, "Error publishing offline multicast message");
               }
           }
       }

    /**
     * For the desktop plugin use only, dispatch the server multicast messages received by the server poller.
     * 
     * @param list Server multicast list
     */

    final void publishServerMulticasts(final List<ServerMulticast> list)
       {
        // When we have a multicast list from server, the offline state is eliminated

        publishOfflineState(false);

        for (final ServerMulticast message : list)
           {
            // Each message has its own try, so one failing message does not stop the rest of the
            // list.
            try
               {
                publishMulticast(message.getName(), message);
               }
            catch (final Throwable t)
               {
                Log.severe(t, "Error publishing server multicast message");
               }
           }
       }

    /**
     * Sets the multicast message for the Desktop-Face. If the value is an instance of {@link cl.pelnorex.desktopfx.core.ServerMulticast} , it is sent a response to the server.
     * 
     * @param name Multicast name.
     * @param value Value, can be null
     * @throws Exception If something fails
     */

    private void publishMulticast(final String name, final Object value) throws Exception
       {
        // Check the arguments against nulls

        if (name == null)
           throw new NullPointerException("multicast name is null");

        // Obtain the last activity time of current user from face

        final int activityTime = desktopFace != null ? desktopFace.getLastActivityTime() : -1;

        // Get the computer user name logged, the host name is the global variable

        String hostUser = System.getProperty("user.name");

        if (hostUser != null)
           hostUser = hostUser.toUpperCase();

        // Prepare the who string

        final StringBuilder who = new StringBuilder(128);
        who.append("hostname=").append(hostName);
        who.append(" hostuser=").append(hostUser);
        who.append(" user=").append(user.getCode());
        who.append(" profile=").append(user.getProfileCode());
        who.append(" activity=").append(activityTime);
        who.append(" unique=").append(getUniqueID());

        final String whoString = who.toString();

        // Send the multicast to Desktop-Face

        if (desktopFace != null)
           {
            desktopFace.publish(name, value);
           }

        // Send the multicast response to server

        if (value instanceof ServerMulticast && name.startsWith("desktopfx."))
           {
            final ServerMulticast message = (ServerMulticast) value;

            if (name.startsWith("desktopfx."))
               {
                switch (name)
                   {
                    case "desktopfx.wrong.station":
                       handleWrongStation(message);
                       break;

                    case "desktopfx.logout":
                       handleLogout(message, whoString);
                       break;

                    case "desktopfx.terminate":
                       terminate(message, whoString, false);
                       break;

                    case "desktopfx.terminate.exit":
                       terminate(message, whoString, true);
                       break;

                    case "desktopfx.who":
                       handleWho(message, whoString);
                       break;

                    case "desktopfx.logs":
                       sendLogFiles(message, "desktopfx");
                       break;

                    case "desktopfx.logs.delete":
                       deleteLogs(message);
                       break;

                    case "desktopfx.ws.level":
                       setWebServiceLevel(message);
                       break;

                    case "desktopfx.ws.logs":
                       sendLogFiles(message, "wservicefx");
                       break;

                    case "desktopfx.offline.clear":
                       sendOfflineState(message);
                       break;

                    // Every unmatched "desktopfx." name still gets a reply, so the server always
                    // receives an answer for such a message.
                    default:
                       sendUnknownMulticast(message, name);
                       break;
                   }
               }
           }
       }

    /**
     * Handles the "desktopfx.logout" server multicast message.
     * 
     * @param sm Server multicast message
     * @param whoString Who string version
     * @throws Exception When something fails
     */

    private void handleLogout(final ServerMulticast sm, final String whoString) throws Exception
       {
        // Clear the user state

        user.clear(true);

        // Send the multicast response

        sm.sendResponse("Logout: " + whoString);
       }

    /**
     * Handles the "desktopfx.terminate" and "desktopfx.terminate.exit" server multicast message.
     * 
     * @param sm Server multicast message
     * @param whoString Who string version
     * @param systemExit True or false if we need to use System.exit method
     * @throws Exception When something fails
     */

    private void terminate(final ServerMulticast sm, final String whoString, final boolean systemExit) throws Exception
       {
        // Send the multicast response to server

        sm.sendResponse("Terminate: " + whoString);

        // Exit the JVM or hide the main window

        if (systemExit)
           System.exit(0);
        else
           primaryStage.hide();
       }

    /**
     * Handles the "desktopfx.who" server multicast message.
     * 
     * @param sm Server multicast message
     * @param whoString Who string version
     * @throws Exception When something fails
     */

    private void handleWho(final ServerMulticast sm, final String whoString) throws Exception
       {
        // Send the multicast response

        final StringBuilder who = new StringBuilder(128);
        // The who reply adds this desktop's version to the common who string.
        who.append("Who: ").append(whoString).append(" desktopfx=").append(getVersion());
        sm.sendResponse(who.toString());
       }

    /**
     * Sends the log files generated previously by "desktopfx" and "wservicefx" modules using {@link ServerMulticast#sendFiles}.
     * 
     * @param sm Server multicast message
     * @param prefix Filename prefix, "desktopfx" for Desktop-Face and "wservicefx" for Web-Service layer
     * @throws Exception When something fails
     */

    private void sendLogFiles(final ServerMulticast sm, final String prefix) throws Exception
       {
        // Send the log files of this station

        final String filename = prefix + "-" + uniqueIdentifier.getPortIndex() + "-[0-9]*.txt";
        final String charset = Charset.defaultCharset().toString();
        final String mimeType = "text/plain; charset=" + charset;
        sm.sendFiles(homeDirectory.toPath(), filename, mimeType);
       }

    /**
     * Deletes the log files generated previously by "desktopfx" and "wservicefx" modules.
     * 
     * @param sm Server multicast message
     * @throws Exception When something fails
     */

    private void deleteLogs(final ServerMulticast sm) throws Exception
       {
        // Delete the log files and count them

        int desktopDeleted = 0;
        int wserviceDeleted = 0;
        final Path dir = homeDirectory.toPath();

        // These patterns match the files of every unique index in the home directory, not only
        // this station's index as in sendLogFiles. A file whose delete() returns false is skipped
        // and not counted.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "desktopfx-[0-9]*-[0-9]*.txt"))
           {
            for (final Path path : stream)
               {
                if (path.toFile().delete())
                   {
                    desktopDeleted++;
                   }
               }
           }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir, "wservicefx-[0-9]*-[0-9]*.txt"))
           {
            for (final Path path : stream)
               {
                if (path.toFile().delete())
                   {
                    wserviceDeleted++;
                   }
               }
           }

        final StringBuilder response = new StringBuilder(128);
        response.append("Logs.Delete: desktopfx=").append(desktopDeleted).append(" wservicefx=").append(wserviceDeleted);
        sm.sendResponse(response.toString());
       }

    /**
     * Sets the Web service layer log level.
     * 
     * @param sm Server multicast message
     * @throws Exception When something fails
     */

    private void setWebServiceLevel(final ServerMulticast sm) throws Exception
       {
        // Set then new Web Service log level from server multicast message

        final String oldLevel = webServiceManager.getLogLevel().getName();
        final String newLevel = sm.getMessage();
        // Level.parse accepts a level name such as "FINE" or a number such as "500". An unknown
        // value throws before the level changes, so no reply is sent and the caller's catch logs
        // the error.
        webServiceManager.setLogLevel(Level.parse(newLevel));

        // Send the multicast response with old and new level

        final StringBuilder response = new StringBuilder(128);
        response.append("Ws.Level: old=").append(oldLevel).append(" new=").append(newLevel);
        sm.sendResponse(response.toString());
       }

    /**
     * Purges the offline state cache and sends its content compressed as a server multicast response.
     * 
     * @param sm Server multicast message
     * @throws Exception When something fails
     */

    private void sendOfflineState(final ServerMulticast sm) throws Exception
       {
        // The cache is purged by this call, and its former content is returned. It is sent as
        // UTF-8 bytes compressed by Convert.compressBytes, and the MIME type names UTF-8 to match.
        final String offlineString = offlineState.purge();
        final byte[] offlineBytes = offlineString.getBytes(StandardCharsets.UTF_8);
        final String mimeType = "text/plain; charset=" + StandardCharsets.UTF_8.displayName();
        sm.sendResponse("Offline.Clear", mimeType, Convert.compressBytes(offlineBytes));
       }

    /**
     * Handles the "desktopfx.wrong.station" server multicast message.
     * 
     * @param sm Server multicast message
     * @throws Exception When something fails
     */

    private void handleWrongStation(final ServerMulticast sm) throws Exception
       {
        // Publish a multicast news about the event

        final String stationName = sm.getMessage();
        // The news message reaches only the face, because a String value gets no server reply.
        final String message = "The user is already logged in the station " + stationName;
        publishMulticast("news", message);

        // Reply the desktopfx.wrong.station message to server

        sm.sendResponse("Wrong.Station: station=" + stationName);
       }

    /**
     * Handles the invalid or unknown server multicast message name.
     * 
     * @param sm Server multicast message
     * @param name Multicast name
     * @throws Exception When something fails
     */

    private static void sendUnknownMulticast(final ServerMulticast sm, final String name) throws Exception
       {
        sm.sendResponse("Unknown Server Multicast Message: " + name);
       }

    /**
     * Creates and returns the DDE topic item of a specified topic name. The DDE service is created and started when the first of these DDE topic items is created.
     * 
     * @param topicName Topic name
     * @return DDE topic item
     * @throws Exception If something fails
     */

    @Override
    public final DdeTopic createDdeTopic(final String topicName) throws Exception
       {
        // Check the arguments against nulls

        if (topicName == null || topicName.isEmpty())
           throw new NullPointerException("topicName is null or empty");

        // Start the DDE service when the first DDE topic item is created

        if (ddeService == null)
           {
            ddeService = new DdeService(this);
            ddeService.start();
           }

        // Return the topic item of the topic name

        return ddeService.createTopic(topicName);
       }
   }
