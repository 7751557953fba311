/*
 * Implements the Desktop interface as the central object of a JavaFX desktop client. The
 * constructor resolves the codebase and a per-codebase home directory, then builds configuration,
 * logging, HTTPS defaults and two parallel web-service call chains. start and stop then run the
 * lifecycle of a scheduled server poller, a reflectively loaded extension and the main window.
 * Many public methods validate their arguments and forward to the serverCalls chain, which shares
 * loginUser with the user object, while loginProfiles and loginCheck go through loginCalls, built
 * on its own LoginUser. Login state is the flag user.a_3, which login sets last. Server multicast
 * messages enter through publishMulticast, which forwards them to the face and dispatches
 * desktopfx.-prefixed ServerMulticast payloads to private handlers.
 */
package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.a;
import cl.pelnorex.desktopfx.b;
import cl.pelnorex.desktopfx.c;
import cl.pelnorex.desktopfx.core.AccessLevel;
import cl.pelnorex.desktopfx.core.Desktop;
import cl.pelnorex.desktopfx.core.DesktopConfig;
import cl.pelnorex.desktopfx.core.DesktopException;
import cl.pelnorex.desktopfx.core.DesktopLicense;
import cl.pelnorex.desktopfx.core.DesktopStation;
import cl.pelnorex.desktopfx.core.DesktopUser;
import cl.pelnorex.desktopfx.core.ExtensionBase;
import cl.pelnorex.desktopfx.core.ImageCache;
import cl.pelnorex.desktopfx.core.LoginProfile;
import cl.pelnorex.desktopfx.core.LoginService;
import cl.pelnorex.desktopfx.core.MailSender;
import cl.pelnorex.desktopfx.core.ObjectType;
import cl.pelnorex.desktopfx.core.ServerMulticast;
import cl.pelnorex.desktopfx.core.WebConnectException;
import cl.pelnorex.desktopfx.dde.DdeService;
import cl.pelnorex.desktopfx.dde.DdeTopic;
import cl.pelnorex.desktopfx.e;
import cl.pelnorex.desktopfx.face.DesktopFace;
import cl.pelnorex.desktopfx.g;
import cl.pelnorex.desktopfx.i;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.j;
import cl.pelnorex.desktopfx.jnlp.Jnlp;
import cl.pelnorex.desktopfx.k;
import cl.pelnorex.desktopfx.l;
import cl.pelnorex.desktopfx.m;
import cl.pelnorex.desktopfx.netserver.NetServerManager;
import cl.pelnorex.desktopfx.netswitch.NetSwitchManager;
import cl.pelnorex.desktopfx.o;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.util.MailUtil;
import cl.pelnorex.desktopfx.util.Settings;
import cl.pelnorex.desktopfx.web.DesktopFxWebException;
import cl.pelnorex.desktopfx.web.LoginResult;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.stage.Stage;

import javax.crypto.Cipher;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.ws.Service;
import javax.xml.ws.WebServiceException;

/**
 * PELNOREX DesktopFX desktop.
 */
public final class DesktopMain implements Desktop
{
    /**
     * Kept so getApplication can return it and showDocument can reach its HostServices.
     */
    private final DesktopApp app;
    private final ExtensionBase extension;
    /**
     * Built in the constructor from the home directory and the extension; every configuration
     * lookup in this class goes through it, and getConfig exposes it.
     */
    private final a config;
    private final URL codebase;
    /**
     * Either the codebase itself when it already uses https, or the codebase rebuilt with the
     * https scheme; see the constructor.
     */
    private final URL secureCodebase;
    private final Preferences preferences;
    private final DesktopStation station;
    private final Common common;
    private final e user;
    /**
     * The same instance is handed to user, serviceProxy and every k built for HTTP headers, and
     * checkPassword, getAutoLoginParameters and the manager getters read its a() value.
     */
    private final LoginUser loginUser;
    private final m serviceProxy;
    /**
     * Call chain for session operations, built on serviceProxy and therefore on loginUser.
     */
    private final o serverCalls;
    /**
     * Second call chain over a separate LoginUser and m, used only by loginProfiles and
     * loginCheck, so those calls never go through the session's loginUser.
     */
    private final o loginCalls;
    private final b license;
    /**
     * Passed as the task to its own executor field a by start; its field b is added to the local
     * clock by getServerTime and is reset to zero by both start and stop.
     */
    private final i serverPoller;
    private final l webServices;
    private final cl.pelnorex.desktopfx.expr.Compiler compiler;
    /**
     * Supplies the unique ID in a_2, used for logs, the station and log file names, and holds
     * field a, which stop closes.
     */
    private final j uniqueIdentifier;
    private final File homeDirectory;
    private final String serverEnvironName;
    private final TimeZone serverTimeZone;
    private final ImageCache imageCache;
    private final cl.pelnorex.desktopfx.face.Common faceCommon;
    /**
     * Null until start runs; the terminate multicast hides it.
     */
    private Stage primaryStage;
    /**
     * Created at the end of start; until then publishMulticast skips forwarding to the face.
     */
    private DesktopFace desktopFace;
    /**
     * Created lazily by getNetServerManager while logged in, and released and cleared by logout;
     * netSwitchManager follows the same pattern.
     */
    private NetServerManager netServerManager;
    private NetSwitchManager netSwitchManager;
    /**
     * Created and started by the first createDdeTopic call, and stopped and cleared by stop.
     */
    private DdeService ddeService;
    
    // NOTA: constructor DesktopMain() SOLO debe ser llamado por DesktopApp.init()
    DesktopMain(final DesktopApp desktopApp_) throws Exception
    {
        // Name of the application folder placed below the base home directory.
        final String desktopName_ = "desktopfx";
        this.app = desktopApp_;
        // inicializar codebase
        URL codeBase_ = Jnlp.getCodeBase(); // calculado por JNLP?
        if (codeBase_ == null) // calculado por la propiedad del sistema "desktopfx.codebase"
        {
            // Fallback when JNLP supplies no codebase: the property is mandatory, and a value that
            // is not a valid URL fails with MalformedURLException, aborting construction.
            final String str_ = System.getProperty("desktopfx.codebase");
            if (str_ == null || str_.isEmpty())
                throw new NullPointerException("desktopfx.codebase is null or empty");
            codeBase_ = new URL(str_);
        }
        this.codebase = codeBase_;
        // inicializar <home>-directory
        File homeDirectory_;
        {
            final String osName_ = System.getProperty("os.name");
            // A missing os.name is treated as Windows, so the Windows folder lookup runs in that
            // case too.
            final boolean isWin_ = (osName_ == null || osName_.toLowerCase().contains("windows"));
            // Outside Windows the base is a hidden folder in user.home; on Windows it is a vendor
            // folder under the first usable of LOCALAPPDATA, APPDATA and user.home.
            if (isWin_ == false)
                homeDirectory_ = Common.makeSubDirectory(new File(System.getProperty("user.home")), ".pelnorex_software");
            else
            {
                // preferir LOCALAPPDATA, luego APPDATA y por último el directorio del usuario
                final String localAppData_ = System.getenv("LOCALAPPDATA");
                // A variable that is set but does not name an existing directory is skipped like
                // an unset one, so the lookup falls through to APPDATA and then to user.home.
                File baseDir_ = (localAppData_ != null && !localAppData_.isEmpty()) ? new File(localAppData_) : null;
                if (baseDir_ == null || !baseDir_.isDirectory())
                {
                    final String appData_ = System.getenv("APPDATA");
                    baseDir_ = (appData_ != null && !appData_.isEmpty()) ? new File(appData_) : null;
                    if (baseDir_ == null || !baseDir_.isDirectory())
                        baseDir_ = new File(System.getProperty("user.home"));
                }
                homeDirectory_ = Common.makeSubDirectory(baseDir_, "PELNOREX Software");
            }
            homeDirectory_ = Common.makeSubDirectory(homeDirectory_, desktopName_); // <home>\desktopfx
            homeDirectory_ = Common.makeSubDirectory(homeDirectory_, Common.a(this.codebase)); // <home>\desktopfx\<codebase>
        }
        // The home directory must be fixed before config, logging and the web-service layer are
        // built, because each of them receives it.
        this.homeDirectory = homeDirectory_;
        // The extension is loaded before config because the config constructor takes it as an
        // argument.
        this.extension = createExtension("cl.pelnorex.desktopfx.ext.Extension");
        this.config = new a(desktopApp_, this.homeDirectory, this.extension);
        // The unique ID comes from the object built on config, so config must exist first; the ID
        // is then passed to logging, the station and the web services.
        this.uniqueIdentifier = new j(this.config);
        final int uniqueID_ = this.uniqueIdentifier.a_2;
        // inicializar Logs
        Log.a(this.config, this.homeDirectory, uniqueID_);
        // inicializar secureCodebase
        {
            final a config_ = this.config;
            final URL codeBase2_ = this.codebase;
            if (codeBase2_ == null) throw new NullPointerException("codebase is null");
            URL urlSecure_ = null;
            if ("https".equals(codeBase2_.getProtocol())) urlSecure_ = codeBase2_;
            else // cambiar protocol y port
            {
                final String host_ = codeBase2_.getHost();
                final int port_ = config_.getInteger("desktopfx.https.port", -1);
                final String file_ = codeBase2_.getFile();
                urlSecure_ = new URL("https", host_, port_, file_);
            }
            this.secureCodebase = urlSecure_;
        }
        // inicializar vars SSL
        {
            final a config_ = this.config;
            // When desktopfx.https.trustall is true, a TLSv1.2 context using WebTrustManager,
            // together with WebHostVerifier, becomes the JVM-wide default for HttpsURLConnection,
            // so it applies to every such connection opened afterward in the process, not only to
            // calls made by this class.
            final boolean trustAll_ = config_.getBoolean("desktopfx.https.trustall", false);
            if (trustAll_) // WARNING: conectar a todos los sitios HTTPS
            {
                final SSLContext sslContext_ = SSLContext.getInstance("TLSv1.2");
                final TrustManager[] xm_ = { new WebTrustManager() };
                sslContext_.init(null, xm_, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(sslContext_.getSocketFactory());
                HttpsURLConnection.setDefaultHostnameVerifier(new WebHostVerifier());
            }
        }
        // The face helper gets the same config, home directory and codebase, and is later passed
        // to both call chains and used by the offline handlers.
        this.faceCommon = new cl.pelnorex.desktopfx.face.Common(this.config, this.homeDirectory, this.codebase);
        // web-services backend
        this.preferences = Preferences.userNodeForPackage(DesktopApp.class);
        this.station = new c(this.preferences, uniqueID_);
        this.common = new Common();
        // The session LoginUser and the user object wrap the same station and Common instance, so
        // credential settings applied to common below reach them.
        this.loginUser = new LoginUser(this.station, this.common);
        this.user = new e(this, this.loginUser);
        // inicializar web-services
        this.webServices = new l(this.config, this.homeDirectory, uniqueID_, this.codebase, this.secureCodebase);
        // serviceProxy and serverCalls form the session chain; both depend on loginUser.
        this.serviceProxy = new m(this.loginUser, this.webServices);
        this.serverCalls = new o(this.serviceProxy, this.station, this.uniqueIdentifier, this.faceCommon);
        // A separate LoginUser, proxy and call chain over the same web services, used for
        // credential checks that do not touch the session LoginUser.
        final LoginUser loginUser_ = new LoginUser(this.station, this.common);
        final m serviceProxy_ = new m(loginUser_, this.webServices);
        this.loginCalls = new o(serviceProxy_, this.station, this.uniqueIdentifier, this.faceCommon);
        // Feeds a value obtained from serverCalls back into config, so this line must come after
        // the call chains are built.
        this.config.a(this.serverCalls.a());
        // inicializar credenciales por parámetros
        final int credentialsType_ = this.config.getInteger("desktopfx.credentials.type", 0);
        // Maps desktopfx.credentials.type onto two Common fields: 1 gives a_2=1 and a=false; 2
        // gives a_2=1 and a=true; any other value, including the default 0 or for example 5, gives
        // a_2=0 and a=false.
        switch (credentialsType_)
        {
            case 1:
                this.common.a_2 = 1;
                this.common.a = false;
                break;
            case 2:
                this.common.a_2 = 1;
                this.common.a = true;
                break;
            default: // in-active
                this.common.a_2 = 0;
                this.common.a = false;
        }
        // server env
        this.serverEnvironName = this.config.getString("desktopfx.server.envname", "UNKNOWN");
        // TimeZone.getTimeZone returns GMT for an identifier it does not recognise, so an unknown
        // desktopfx.server.timezone value does not fail here.
        this.serverTimeZone = TimeZone.getTimeZone(this.config.getString("desktopfx.server.timezone"));
        // timer backend-server task
        this.serverPoller = new i(this, this.serverCalls, this.preferences);
        this.imageCache = new ImageCache(this, this.extension);
        // The object returned here is checked in start, where a non-null field a aborts startup,
        // so any problem it reports surfaces only then.
        this.license = b.a(this.config);
        // expression compiler
        this.compiler = new cl.pelnorex.desktopfx.expr.Compiler(this, this.extension);
        Log.info("Starting PELNOREX DesktopFX version=[%s] codebase=[%s] secureCodebase=[%s] serverEnvironName=[%s] serverTimeZone=[%s]",
            Common.a(), codeBase_, this.secureCodebase, this.serverEnvironName, this.serverTimeZone.getID()); // NO traducido
    }

    /**
     * Loads the named class by reflection and invokes its no-argument constructor. Any Throwable,
     * including a missing class, a missing constructor or a class that is not an ExtensionBase, is
     * rethrown as DesktopException carrying the class name, so construction stops.
     */
    private static ExtensionBase createExtension(final String className_)
    {
        try
        {
            final Class<?> extClass_ = Class.forName(className_);
            final Constructor<?> extConstructor_ = extClass_.getDeclaredConstructor();
            final ExtensionBase ext_ = (ExtensionBase)extConstructor_.newInstance();
            return ext_;
        }
        catch (Throwable thrown_)
        {
            throw new DesktopException("Error creating DesktopFX Extension: " + className_, thrown_);
        }
    }
    
    /**
     * Activa y despliega el stage principal.
     * @param primaryStage_ el stage principal
     */
    public void start(final Stage primaryStage_) throws Exception
    {
        if (primaryStage_ == null) throw new NullPointerException("primaryStage is null");
        this.primaryStage = primaryStage_;
        // verificar licencia
        final b license_ = this.license;
        // A non-null license_.a stops startup before the poller, extension or face start, so
        // nothing is left scheduled; its text becomes the exception message.
        if (license_.a != null)
        {
            final RuntimeException error_ = new RuntimeException(license_.a);
            error_.setStackTrace(new StackTraceElement[0]); // con stackTrace=0 para no volver locas a las personas
            throw error_;
        }
        // iniciar scheduler del backend
        this.serverPoller.b = 0;
        this.serverPoller.a_6 = true;
        this.serverPoller.a.scheduleAtFixedRate(this.serverPoller, this.serverPoller.a_5, this.serverPoller.a_5, TimeUnit.SECONDS);
        // inicializar la extensión privada
        this.extension.start(this);
        // inicializar y desplegar el stage principal
        this.desktopFace = new DesktopFace(this, primaryStage_);
        // The face is built after the extension has started and the poller is running, and its
        // creation also enables forwarding in publishMulticast.
        this.desktopFace.initAndDisplayPrimaryStage();
    }
    
    /**
     * Llamado por {@linkplain DesktopApp#stop()} para el normal termino del desktop.
     * @throws java.lang.Exception
     */
    public void stop() throws Exception
    {
        // Each shutdown step has its own try block, so a failure is logged and the later steps
        // still run; the order is extension, DDE service, poller, then the unique identifier's a.
        try
        {
            this.extension.stop();
        }
        catch (Throwable thrown_)
        {
            Log.severe(thrown_, "Error stopping desktop extension");
        }
        try
        {
            if (this.ddeService != null)
            {
                this.ddeService.stop();
                this.ddeService = null;
            }
        }
        catch (Throwable thrown_)
        {
            Log.severe(thrown_, "Error releasing the DDE service");
        }
        try
        {
            // Mirrors start: clears b and a_6, shuts the executor down and waits at most five
            // seconds for a running poll; awaitTermination returns false on timeout instead of
            // throwing, so stop continues either way.
            this.serverPoller.b = 0;
            this.serverPoller.a_6 = false;
            this.serverPoller.a.shutdown();
            this.serverPoller.a.awaitTermination(5, TimeUnit.SECONDS);
        }
        catch (Throwable thrown_)
        {
            Log.severe(thrown_, "Error stopping backend server poller");
        }
        try
        {
            this.uniqueIdentifier.a.close();
        }
        catch (Throwable thrown_)
        {
            Log.severe(thrown_, "Error closing unique identification");
        }
        Log.info("Stopping PELNOREX DesktopFX version=[%s]", this.getVersion()); // NO traducido
    }
    
    @Override
    public String getVersion()
    {
        // The same version string that the constructor and stop write to the log.
        return Common.a();
    }
    
    @Override
    public File getHomeDirectory()
    {
        return this.homeDirectory;
    }

    @Override
    public int getUniqueID()
    {
        // The same value the constructor passed to logging, the station and the web services, and
        // that sendLogs uses in file names.
        return this.uniqueIdentifier.a_2;
    }
    
    @Override
    public URL getCodebase()
    {
        return this.codebase;
    }
    
    @Override
    public URL getSecureCodebase()
    {
        return this.secureCodebase;
    }   

    @Override
    public DesktopLicense getLicense()
    {
        return this.license;
    }
    
    @Override
    public DesktopStation getStation()
    {
        return this.station;
    }

    @Override
    public DesktopUser getUser()
    {
        return this.user;
    }

    @Override
    public DesktopConfig getConfig()
    {
        return this.config;
    }
    
    @Override
    public cl.pelnorex.desktopfx.expr.Compiler getCompiler()
    {
        return this.compiler;
    }
    
    @Override
    public Application getApplication()
    {
        return this.app;
    }

    @Override
    public Stage getPrimaryStage()
    {
        return this.primaryStage;
    }
    
    @Override
    public ImageCache getImageCache()
    {
        return this.imageCache;
    }

    @Override
    public void showDocument(final String uri_)
    {
        // Rejects null and empty URIs before delegating to the application's HostServices.
        if (uri_ == null || uri_.isEmpty())
            throw new NullPointerException("document URI is null or empty");
        this.app.getHostServices().showDocument(uri_);
    }

    @Override
    public long getServerTime()
    {
        // Adds the poller's b to the local clock in milliseconds. start and stop set b to zero, so
        // without any other change the result equals System.currentTimeMillis(); a b of 2000 would
        // report a time two seconds ahead.
        return this.serverPoller.b + System.currentTimeMillis();
    }

    @Override
    public String getServerPageExtension()
    {
        return this.webServices.a;
    }
    
    @Override
    public String getServerEnvironName()
    {
        return this.serverEnvironName;
    }

    @Override
    public TimeZone getServerTimeZone()
    {
        return this.serverTimeZone;
    }
    
    @Override
    public Level getWebServiceLoggerLevel()
    {
        // Reads the level of the logger held inside webServices; setWebServiceLoggerLevel and the
        // desktopfx.ws.level multicast both pass a new level to webServices.a.
        return this.webServices.a_2.a.getLevel();
    }
    
    @Override
    public void setWebServiceLoggerLevel(final Level level_)
    {
        if (level_ == null)
            throw new NullPointerException("level is null");
        this.webServices.a(level_);
    }

    public String getHttpAuthorizationHeaderValue()
    {
        // Builds a fresh k from loginUser on each call, giving the same value that
        // initHttpSecurityHeaders puts in the Authorization header.
        return new k(this.loginUser).a();
    }
    
    @Override
    public void initHttpSecurityHeaders(final URLConnection urlconn_)
    {
        if (urlconn_ == null)
            throw new NullPointerException("urlconn is null");
        final k authCredentials_ = new k(this.loginUser);
        // Must be called before the connection connects, because URLConnection rejects request
        // properties afterward with IllegalStateException.
        urlconn_.setRequestProperty("Authorization", authCredentials_.a());
        urlconn_.setRequestProperty("Accept-Language", l.b_4);
        urlconn_.setRequestProperty("Accept-Encoding", "gzip"); // el servidor puede responder con gzip
        if (this.webServices.b == true) // el desktop enviará con gzip
            urlconn_.setRequestProperty("Content-Encoding", "gzip");
    }
    
    @Override
    public void initWebServicePort(final Object port_) throws Exception
    {
        if (port_ == null)
            throw new NullPointerException("port is null");
        // The three overloads share one call and differ only in the slots they fill: none here, an
        // explicit endpoint in the third slot, or a service and endpoint in the fourth and fifth
        // slots.
        this.webServices.a(this.serviceProxy, port_, null, null, null);
    }
    
    @Override
    public void initWebServicePort(final Object port_, final URL endpoint_) throws Exception
    {
        if (port_ == null)
            throw new NullPointerException("port is null");
        if (endpoint_ == null)
            throw new NullPointerException("endpoint is null");
        this.webServices.a(this.serviceProxy, port_, endpoint_, null, null);
    }
    
    @Override
    public void initWebServicePort(final Object port_, final Service service_, final URL endpoint_) throws Exception
    {
        if (port_ == null)
            throw new NullPointerException("port is null");
        if (service_ == null)
            throw new NullPointerException("service is null");
        if (endpoint_ == null)
            throw new NullPointerException("codebase is null");
        this.webServices.a(this.serviceProxy, port_, null, service_, endpoint_);
    }
    
    @Override
    public NetServerManager getNetServerManager() throws Exception
    {
        // Requires a logged-in session because the manager is built from loginUser.a(); the
        // instance is cached until logout releases it and clears the field.
        if (this.isLogin() == false)
            throw new IllegalStateException("DesktopFX is not logged in");
        if (this.netServerManager == null)
            this.netServerManager = new NetServerManager(this, this.loginUser.a());
        return this.netServerManager;
    }
    
    @Override
    public NetSwitchManager getNetSwitchManager() throws Exception
    {
        // Same lazy, login-only pattern as getNetServerManager.
        if (this.isLogin() == false)
            throw new IllegalStateException("DesktopFX is not logged in");
        if (this.netSwitchManager == null)
            this.netSwitchManager = new NetSwitchManager(this, this.loginUser.a());
        return this.netSwitchManager;
    }
    
    @Override
    public List<String> listObjectNames(final AccessLevel level_, final ObjectType type_, final String prefix_)
    {
        if (level_ == null)
            throw new NullPointerException("level is null");
        if (type_ == null)
            throw new NullPointerException("type is null");
        if (prefix_ == null)
            throw new NullPointerException("prefix is null");
        // All three arguments are required, although prefix may be empty.
        return this.serverCalls.a(level_, type_, prefix_);
    }
    
    @Override
    public Object readObject(final AccessLevel level_, final ObjectType type_, final String name_) throws Exception
    {
        if (level_ == null)
            throw new NullPointerException("level is null");
        if (type_ == null)
            throw new NullPointerException("type is null");
        if (name_ == null || name_.isEmpty())
            throw new NullPointerException("name is null or empty");
        return this.serverCalls.a_5(level_, type_, name_);
    }
    
    @Override
    public void writeObject(final AccessLevel level_, final ObjectType type_, final String name_, final Object object_) throws Exception
    {
        if (level_ == null)
            throw new NullPointerException("level is null");
        if (type_ == null)
            throw new NullPointerException("type is null");
        if (name_ == null || name_.isEmpty())
            throw new NullPointerException("name is null or empty");
        if (object_ == null)
            throw new NullPointerException("object is null");
        // Serialization happens before any server call, so an unserializable object fails with an
        // IOException without contacting the server.
        final byte[] bytes_ = Convert.serializeObject(object_); // puede lanzar IOException
        // A DesktopFxWebException is rewrapped as WebServiceException, and that new exception
        // leaves the method directly, because a catch clause does not catch what a sibling clause
        // throws. A WebServiceException from objectSet itself is converted by serverCalls.a and
        // the result is thrown. rename and delete follow the same pattern.
        try
        {
            this.serverCalls.a_3.objectSet(level_.getCode(), type_.getID(), name_, bytes_);
        }
        catch (DesktopFxWebException dfex)
        {
            throw new WebServiceException(dfex.getMessage(), dfex);
        }
        catch (WebServiceException wex)
        {
            throw this.serverCalls.a(wex);
        }
    }

    @Override
    public void renameObject(final AccessLevel level_, final ObjectType type_, final String name_, final String newName_)
    {
        if (level_ == null)
            throw new NullPointerException("level is null");
        if (type_ == null)
            throw new NullPointerException("type is null");
        if (name_ == null || name_.isEmpty())
            throw new NullPointerException("name is null or empty");
        if (newName_ == null || newName_.isEmpty())
            throw new NullPointerException("new name is null or empty");
        // Both the old and the new name must be non-empty before the server is asked to rename.
        try
        {
            this.serverCalls.a_3.objectRen(level_.getCode(), type_.getID(), name_, newName_);
        }
        catch (DesktopFxWebException dfex)
        {
            throw new WebServiceException(dfex.getMessage(), dfex);
        }
        catch (WebServiceException wex)
        {
            throw this.serverCalls.a(wex);
        }
    }

    @Override
    public void deleteObject(final AccessLevel level_, final ObjectType type_, final String name_)
    {
        if (level_ == null)
            throw new NullPointerException("level is null");
        if (type_ == null)
            throw new NullPointerException("type is null");
        if (name_ == null || name_.isEmpty())
            throw new NullPointerException("name is null or empty");
        try
        {
            this.serverCalls.a_3.objectDel(level_.getCode(), type_.getID(), name_);
        }
        catch (DesktopFxWebException dfex)
        {
            throw new WebServiceException(dfex.getMessage(), dfex);
        }
        catch (WebServiceException wex)
        {
            throw this.serverCalls.a(wex);
        }
    }

    @Override
    public boolean isLogin()
    {
        // Reflects user.a_3, which login sets only after every other user field has been filled.
        if (this.user.a_3)
            return true;
        return false;
    }

    @Override
    public Map<String, LoginService> getLoginServices() throws Exception
    {
        return this.user.a_2();
    }

    @Override
    public Object getLoginState() throws Exception
    {
        return this.user.a_3();
    }

    @Override
    public Settings getLoginSettings() throws Exception
    {
        return this.user.a_4();
    }

    @Override
    public String getAutoLoginParameters() throws Exception
    {
        // Requires a station name because the encryption key is derived from it through
        // Common.a_2, and tryAutoLogin derives its key the same way.
        final String stationName_ = this.station.getName();
        if (stationName_ == null || stationName_.isEmpty())
            throw new NullPointerException("stationName is null or empty");
        // encriptar
        final StringBuilder builder_ = new StringBuilder(100);
        // Builds a tab-separated record with [+ and +] markers around user code, password and
        // profile code; for example user ABC, password pw and profile 12 give [+\tABC\tpw\t12\t+],
        // the five-part layout that tryAutoLogin checks.
        builder_.append("[+\t");
        builder_.append(this.loginUser.getUserCode()).append('\t');
        builder_.append(this.loginUser.a()).append('\t');
        builder_.append(this.loginUser.getProfileCode()).append('\t');
        builder_.append("+]");
        final byte[] key_ = Common.a_2(stationName_);
        final CharBuffer chb_ = CharBuffer.wrap(builder_);
        // The record is encoded to UTF-8 and copied out of the buffer; remaining() gives the exact
        // byte count, since the encoder's backing array may be longer.
        final ByteBuffer buffer_ = StandardCharsets.UTF_8.encode(chb_);
        final byte[] data_ = new byte[buffer_.remaining()];
        buffer_.get(data_);
        final Cipher cipher_ = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The station-derived bytes are passed both as key and as the second initialiser argument
        // for AES/CBC with PKCS5 padding, and the ciphertext is returned as standard Base64.
        Common.aesInitEncryptor(cipher_, key_, key_);
        final byte[] encbytes_ = cipher_.doFinal(data_, 0, data_.length);
        return Base64.getEncoder().encodeToString(encbytes_);
    }
    
    @Override
    public boolean tryAutoLogin()
    {
        try
        {
            // Returns false without any server call when a session is already active or when
            // desktopfx.credentials is absent or empty.
            if (this.isLogin() == true)
                return false;
            final String credentialsB64_ = this.config.getString("desktopfx.credentials", null);
            if (credentialsB64_ == null || credentialsB64_.isEmpty())
                return false;
            final String stationName_ = this.station.getName();
            // información de seguridad
            if (credentialsB64_ == null)
                throw new NullPointerException("credentials is null");
            if (stationName_ == null || stationName_.isEmpty())
                throw new NullPointerException("stationName is null or empty");
            // usar station-name como clave
            final byte[] bytes1_ = Base64.getDecoder().decode(credentialsB64_);
            final byte[] key_ = Common.a_2(stationName_);
            final Cipher cipher_ = Cipher.getInstance("AES/CBC/PKCS5Padding");
            Common.aesInitDecryptor(cipher_, key_, key_);
            final byte[] decbytes_ = cipher_.doFinal(bytes1_, 0, bytes1_.length); // puede lanzar un BadPaddingException (no authenticity)
            final String[] parts_ = new String(decbytes_, StandardCharsets.ISO_8859_1).split("\\t");
            // The record must split on tabs into exactly five parts, beginning with [+ and ending
            // with +]; for example [+\tABC\tpw\t12\t+] yields user ABC, password pw and profile
            // 12, while a field containing a tab produces more parts and the method returns false.
            final String[] x1_ = (parts_.length != 5) ? null : parts_; // not authenticity
            final String[] x2_ = (x1_ == null || "[+".equals(x1_[0]) == false) ? null : x1_; // "[+" <-- prefix
            final String[] x3_ = (x2_ == null || "+]".equals(x2_[x2_.length-1]) == false) ? null : x2_; // "+]" <-- sufix
            if (x3_ == null || x3_.length != 5)
                return false; // not authenticity
            final String password_ = x3_[2];
            final String userCode_ = x3_[1];
            final String profileCode_ = x3_[3];
            // A non-numeric profile code throws NumberFormatException here, and login failures
            // such as an out-of-range profile or a server rejection also reach the catch below, so
            // callers only get true or false.
            final int profileCode2_ = Integer.parseInt(profileCode_);
            this.login(userCode_, password_.toCharArray(), profileCode2_);
            return true;
        }
        catch (Throwable thrown_)
        {
            final String message_ = thrown_.getMessage();
            Log.warn(I18n.i18n.tr("Error executing auto-login: %s", message_));
            return false;
        }
    }

    @Override
    public List<LoginProfile> loginProfiles(final String userCode_, final char[] password_)
    {
        if (userCode_ == null || userCode_.isEmpty())
            throw new NullPointerException("userCode is null or empty");
        if (password_ == null)
            throw new NullPointerException("password is null");
        // Uses loginCalls rather than serverCalls, so listing profiles goes through the separate
        // LoginUser.
        return this.loginCalls.a_2(userCode_, password_);
    }
    
    @Override
    public DesktopUser loginCheck(final String userCode_, final char[] password_, final int profileCode_)
    {
        if (userCode_ == null || userCode_.isEmpty())
            throw new NullPointerException("userCode is null or empty");
        if (password_ == null)
            throw new NullPointerException("password is null");
        // Profile codes are limited to 0 through 9,999,999; -1 or 10,000,000 is rejected before
        // any server call.
        if (profileCode_ < 0 || profileCode_ > 9_999_999)
            throw new IllegalArgumentException("profileCode is out-of-range");
        return this.loginCalls.a(userCode_, password_, profileCode_);
    }
    
    @Override
    public void login(final String userCode_, final char[] password_, final int profileCode_)
    {
        if (userCode_ == null || userCode_.isEmpty())
            throw new NullPointerException("userCode is null or empty");
        if (password_ == null)
            throw new NullPointerException("password is null");
        if (profileCode_ < 0 || profileCode_ > 9_999_999)
            throw new IllegalArgumentException("profileCode is out-of-range");
        // A second login while one is active is refused instead of replacing the session.
        if (this.isLogin())
            throw new IllegalStateException("Application is already login");
        // The server call happens before the user object is touched, so a rejected login leaves
        // the user object untouched.
        final LoginResult lr_ = this.serverCalls.a_4(userCode_, password_, profileCode_);
        boolean error_ = true;
        try
        {
            // If any step below throws, for example unboxing a null getValidFrom(), error_ stays
            // true and the finally block calls user.a(true).
            this.user.a(false);
            this.user.a_4 = Common.a(lr_.getFirstName());
            this.user.b = Common.a(lr_.getFatherName());
            this.user.c = Common.a(lr_.getMotherName());
            this.user.d = Common.a(lr_.getUserRut());
            this.user.e = Common.a(lr_.getJobTitle());
            this.user.f_3 = Common.a(lr_.getStreet());
            this.user.g = Common.a(lr_.getCommune());
            this.user.h = Common.a(lr_.getCity());
            this.user.i = Common.a(lr_.getRegion());
            this.user.j = Common.a(lr_.getCountry());
            this.user.k = Common.a(lr_.getEmail());
            this.user.l = Common.a(lr_.getPhone1());
            this.user.m = Common.a(lr_.getPhone2());
            this.user.n = Common.a(lr_.getFax());
            this.user.o = Common.a(lr_.getUserRealm());
            this.user.p = Common.a(lr_.getCompanyRut());
            this.user.q = Common.a(lr_.getBillingType());
            this.user.r = Common.a(lr_.getBillingCode());
            this.user.s = Common.a(lr_.getContractCode());
            this.user.t = Common.a(lr_.getContractAnnex());
            this.user.u = Common.a(lr_.getProfileName());
            this.user.a_5 = lr_.getProfileType();
            this.user.v = Common.a(lr_.getPrivileges());
            this.user.w = Common.a(lr_.getProfileRealm());
            this.user.x = Common.a(lr_.getMenuName());
            this.user.a_6 = lr_.getMenuXml();
            this.user.b_2 = lr_.getOfficeType();
            this.user.b_4 = lr_.getLoginState();
            this.user.e_2 = lr_.getLoginService();
            this.user.c_2 = lr_.getLoginProps();
            this.user.d_2 = lr_.getGlobalProps();
            this.user.a_10 = e.a(lr_.getValidFrom().intValue(), false);
            this.user.b_5 = e.a(lr_.getValidTo().intValue(), true);
            this.user.a_11 = e.a(lr_.getCapacities());
            // Setting the flag last means isLogin never reports true for a user object that is
            // only partly filled.
            this.user.a_3 = true; // debe ser lo último
            error_ = false;
        }
        finally
        {
            if (error_ == true) // restaurar inicialización
                this.user.a(true);
        }
    }

    @Override
    public void logout(final Object logoutData_) throws Exception
    {
        try
        {
            // Each manager field is cleared before release is called, so a failing release still
            // leaves no cached manager for the next session.
            final NetServerManager netServerManager_ = this.netServerManager;
            if (netServerManager_ != null)
            {
                this.netServerManager = null;
                netServerManager_.release();
            }
            final NetSwitchManager netSwitchManager_ = this.netSwitchManager;
            if (netSwitchManager_ != null)
            {
                this.netSwitchManager = null;
                netSwitchManager_.release();
            }
            // Server logout is attempted only while logged in; the outer finally resets the user
            // object even if a manager release or the server call throws.
            if (this.isLogin())
            {
                try
                {
                    // off_ is 1 when serverCalls.a_5.a_2() is true and 0 otherwise, and it is sent
                    // together with the serialized logoutData_.
                    final int off_ = (this.serverCalls.a_5.a_2() == true) ? 1 : 0;
                    final byte[] bytes_ = Convert.serializeObject(logoutData_); // puede lanzar IOException
                    try
                    {
                        this.serverCalls.a_3.logout(off_, bytes_);
                    }
                    catch (DesktopFxWebException dfex)
                    {
                        throw new WebServiceException(dfex.getMessage(), dfex);
                    }
                    catch (WebServiceException wex)
                    {
                        throw this.serverCalls.a(wex);
                    }
                }
                catch (WebConnectException wce)
                {
                    // Only WebConnectException is logged and swallowed here; other exception types
                    // propagate after the finally blocks have run.
                    Log.error("Error executing 'logout': %s", wce.getMessage());
                }
                finally
                {
                    // Runs whether the server logout succeeded, failed with a connection error or
                    // threw, and always before the outer finally resets the user.
                    this.serverCalls.a_4.a_3();
                }
            }
        }
        finally
        {
            this.user.a(true);
        }
    }
    
    @Override
    public String encodeCredentials(final String userCode_, final char[] password_)
    {
        if (userCode_ == null || userCode_.isEmpty())
            throw new NullPointerException("userCode is null or empty");
        if (password_ == null)
            throw new NullPointerException("password is null");
        // The user code is trimmed and upper-cased first, so ' abc ' and 'ABC' encode the same;
        // the bytes from common.a are then decoded as UTF-8 into the returned string.
        final String userCode2_ = userCode_.trim().toUpperCase();
        return new String(this.common.a(userCode2_, password_), StandardCharsets.UTF_8);
    }
    
    @Override
    public boolean checkPassword(final char[] password_)
    {
        try
        {
            // Returns false for a null password, when not logged in, or on any Throwable, so it
            // never throws; otherwise it compares element by element with the array loginUser.a()
            // returns.
            if (password_ == null || this.isLogin() == false)
                return false;
            final char[] p1_ = password_;
            final char[] p2_ = this.loginUser.a();
            return Arrays.equals(p1_, p2_);
        }
        catch (Throwable thrown_)
        {
            return false;
        }
    }
    
    @Override
    public void changeLoginPassword(final char[] password_, final char[] npassword_) throws Exception
    {
        if (password_ == null)
            throw new NullPointerException("password is null");
        if (npassword_ == null)
            throw new NullPointerException("npassword is null");
        // The current password is verified locally through checkPassword, which also requires a
        // login; this method passes null as the user code to serverCalls.a_6, while
        // changeLogoutPassword passes an explicit one.
        if (this.checkPassword(password_) == false)
            throw new IllegalArgumentException("password is invalid");
        this.serverCalls.a_6(null, npassword_);
    }

    @Override
    public void changeLogoutPassword(final String userCode_, final char[] npassword_) throws Exception
    {
        if (userCode_ == null || userCode_.isEmpty())
            throw new NullPointerException("userCode is null or empty");
        if (npassword_ == null)
            throw new NullPointerException("npassword is null");
        // Only allowed while logged out, which is why the user code must be given explicitly.
        if (this.isLogin())
            throw new IllegalStateException("Application is login");
        this.serverCalls.a_6(userCode_, npassword_);
    }

    @Override
    public MailSender createMailSender() throws Exception
    {
        // Each call returns a new g bound to this desktop and to serverCalls.
        return new g(this, this.serverCalls);
    }
    
    @Override
    public void changeMailAddress(final char[] password_, final String mailAddress_) throws Exception
    {
        if (password_ == null)
            throw new NullPointerException("password is null");
        if (mailAddress_ == null || mailAddress_.isEmpty())
            throw new NullPointerException("mail address is null or empty");
        // The checks run in order: non-empty, syntax through MailUtil, then the current password.
        // All of them happen before the server call, so any failure leaves the stored address
        // unchanged.
        if (MailUtil.checkMailAddress(mailAddress_) == false)
            throw new IllegalArgumentException("mail address is invalid");
        if (this.checkPassword(password_) == false)
            throw new IllegalArgumentException("password is invalid");
        try
        {
            this.serverCalls.a_3.emailSet(mailAddress_);
        }
        catch (DesktopFxWebException dfex)
        {
            throw new WebServiceException(dfex.getMessage(), dfex);
        }
        catch (WebServiceException wex)
        {
            throw this.serverCalls.a(wex);
        }
        if (mailAddress_ == null || mailAddress_.isEmpty())
            throw new NullPointerException("mail address is null or empty");
        // cambiar en memoria
        if (this.user.a_3)
            this.user.k = mailAddress_;
    }
    
    //=================================
    // metodos llamados por el face
    //=================================
    
    public void publishOfflineState(final boolean on)
    {
        // Publishes only when faceCommon.isEnabled(). The Boolean payload is not a
        // ServerMulticast, so publishMulticast only forwards it to the face, and any error is
        // logged instead of thrown.
        if (this.faceCommon.isEnabled())
        {
            try
            {
                this.publishMulticast("desktopfx.offline.state", on);
            }
            catch (Throwable thrown_)
            {
                Log.severe(thrown_, "Error publishing offline multicast message");
            }
        }
    }
    
    public void publishMulticast(final String name_, final Object object_) throws Exception
    {
        if (name_ == null)
            throw new NullPointerException("multicast name is null");
        // The user code is read before dispatch, so the logout handler still reports the code that
        // was active when the message arrived, even though it resets the user.
        final String userCode_ = this.user.a();
        final DesktopFace idock_ = this.desktopFace;
        // Every message goes to the face when one exists, whatever its name or payload type;
        // before start creates the face, this step is skipped.
        if (idock_ != null)
            idock_.publish(name_, object_);
        // Only ServerMulticast payloads whose name starts with desktopfx. reach the handlers. For
        // example, a String under desktopfx.logs is only forwarded to the face, and a
        // ServerMulticast named desktopfx.other gets the unknown-message reply.
        if (object_ instanceof ServerMulticast && name_.startsWith("desktopfx."))
        {
            final ServerMulticast message_ = (ServerMulticast)object_;
            switch (name_)
            {
                case "desktopfx.ws.logs":
                    this.sendLogs(message_, "wservicefx");
                    break;
                case "desktopfx.logs":
                    this.sendLogs(message_, "desktopfx");
                    break;
                case "desktopfx.ws.level":
                    this.setWebServiceLogLevel(message_);
                    break;
                case "desktopfx.offline.clear":
                    this.clearOffline(message_);
                    break;
                case "desktopfx.wrong.station":
                    this.wrongStation(message_);
                    break;
                case "desktopfx.who":
                    this.who(message_, userCode_);
                    break;
                case "desktopfx.logout":
                    this.logoutMulticast(message_, userCode_);
                    break;
                case "desktopfx.terminate":
                    this.terminate(message_, userCode_);
                    break;
                default:
                    DesktopMain.unknownMulticast(message_, name_);
                    break;
            }
        }
    }

    private void logoutMulticast(final ServerMulticast message_, final String userCode_) throws Exception
    {
        // Resets the user object without any server call, then replies with the user code captured
        // before the reset.
        this.user.a(true);
        message_.sendResponse("Logout: " + userCode_);
    }
    
    private void terminate(final ServerMulticast message_, final String userCode_) throws Exception
    {
        // Replies first and then hides the primary stage, so the response call is made before the
        // window goes away.
        message_.sendResponse("Terminate: " + userCode_);
        this.primaryStage.hide();
    }
    
    private void who(final ServerMulticast message_, final String userCode_) throws Exception
    {
        message_.sendResponse("User: " + userCode_ + " DesktopFX: " + this.getVersion());
    }
    
    private void sendLogs(final ServerMulticast message_, final String prefixFileName_) throws Exception
    {
        // Builds a file-name regex from the prefix and the unique ID; for example prefix desktopfx
        // and ID 42 give desktopfx-42-[0-9]*.txt, which matches desktopfx-42-0.txt in the home
        // directory. The charset named in the media type is the JVM default.
        final String logFileNameRegex_ = prefixFileName_ + "-" + this.uniqueIdentifier.a_2 + "-[0-9]*.txt";
        final String mediaType_ = "text/plain" + "; charset=" + Charset.defaultCharset();
        message_.sendFiles(this.homeDirectory.toPath(), logFileNameRegex_, mediaType_);
    }
    
    private void setWebServiceLogLevel(final ServerMulticast message_) throws Exception
    {
        // The old level name is read before the change so the reply can report both. Level.parse
        // accepts a name such as FINE or an integer string and throws for null or unknown input,
        // which propagates before any reply is sent.
        final String levelOld_ = this.webServices.a_2.a.getLevel().getName();
        final String levelNew_ = message_.getMessage(); // NO debe ser nulo!
        this.webServices.a(Level.parse(levelNew_)); // si es nulo o inválido lanza excepción
        message_.sendResponse("Old: " + levelOld_ + " New: " + levelNew_);
    }
    
    private void clearOffline(final ServerMulticast message_) throws Exception
    {
        // The text returned by faceCommon.deleteFiles is UTF-8 encoded and compressed with
        // Convert.compressBytes before being attached to the reply.
        final String deleted_ = this.faceCommon.deleteFiles();
        final byte[] response_ = Convert.compressBytes(deleted_.getBytes(StandardCharsets.UTF_8));
        message_.sendResponse("Offline files deleted", "text/plain; charset=UTF-8", response_);
    }

    private void wrongStation(final ServerMulticast message_) throws Exception
    {
        // Republishes a notice under the name news. Its String payload is not a ServerMulticast,
        // so the nested publishMulticast only forwards it to the face and does not dispatch again.
        final StringBuilder msg_ = new StringBuilder("The user is already logged in the station ");
        final String station_ = message_.getMessage(); // NO debe ser nulo!
        msg_.append(station_);
        final String msg2_ = msg_.toString();
        this.publishMulticast("news", msg2_);
        message_.sendResponse("Wrong Station: " + station_);
    }

    private static void unknownMulticast(final ServerMulticast message_, final String name_) throws Exception
    {
        // Used for any desktopfx.-prefixed ServerMulticast name not matched by the switch, so the
        // sender still gets a response naming the message.
        message_.sendResponse("Unknown Server Multicast Message: " + name_);
    }

    @Override
    public DdeTopic createDdeTopic(final String topicName_) throws Exception
    {
        if (topicName_ == null || topicName_.isEmpty())
            throw new NullPointerException("topicName is null or empty");
        // The DDE service is created and started once, on the first topic request, and reused
        // until stop stops it and clears the field.
        if (this.ddeService == null)
        {
            this.ddeService = new DdeService(this);
            this.ddeService.start();
        }
        return this.ddeService.createTopic(topicName_);
    }
}
