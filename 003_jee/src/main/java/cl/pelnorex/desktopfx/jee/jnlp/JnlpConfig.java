/*
 * Holds the JNLP servlet's settings, read from the jnlp.* context parameters, and caches bytes
 * that JnlpDatabase returns for those settings: the startup bytes, and stored objects keyed by
 * type and name. load must run before any getter that fetches, because it sets the user name,
 * serial number and answer passed to the database. Calling load again also empties both caches, so
 * the next request fetches afresh. The volatile fields and the concurrent map let request threads
 * see what load last wrote.
 */
package cl.pelnorex.desktopfx.jee.jnlp;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

/**
 * Settings of the JNLP servlet (context parameters "jnlp.*") and the startup,
 * certificate and property bytes read from the database (cached until the next load).
 */
final class JnlpConfig
{
    // Repository types of the stored objects (object types of the database)
    private static final int PROPERTY_TYPE = 1;
    private static final int CERTIFICATE_TYPE = 6;

    private final HttpServlet servlet;
    private final Logger logger;
    private final JnlpDatabase database;

    /**
     * Keys join type and name, so a certificate named x gives "6:x". A certificate and a property
     * with the same name therefore never collide.
     */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    private volatile String userName;
    private volatile String serialNumber;
    private volatile String answer;
    private volatile int httpsPort;
    private volatile byte[] startupBytes;

    JnlpConfig(HttpServlet servlet, Logger logger, JnlpDatabase database)
    {
        this.servlet = servlet;
        this.logger = logger;
        this.database = database;
    }

    final void load()
    {
        ServletContext context = servlet.getServletContext();
        userName = getParameter(context, "jnlp.user", "ANONYMOUS");
        serialNumber = getParameter(context, "jnlp.serial", "");
        answer = getParameter(context, "jnlp.answer", "");
        // A non-numeric value throws NumberFormatException out of load. The default 0 makes
        // TemplateFiller fall back to the request's own port or to 443.
        httpsPort = Integer.parseInt(getParameter(context, "jnlp.https.port", "0"));
        startupBytes = null;
        objects.clear();
    }

    /**
     * Returns the manifest's last-modified time in whole seconds. It falls back to the current
     * time when the manifest is absent, reports no time or cannot be read.
     */
    final long getBuildTime(ServletConfig config)
    {
        try {
            URL url;
            if ((url = config.getServletContext().getResource("/META-INF/MANIFEST.MF")) != null) {
                long lastModified;
                if ((lastModified = url.openConnection().getLastModified()) > 0L) {
                    return truncateToSecond(lastModified);
                }
            }
        }
        catch (Throwable error) {
            logger.log(Level.WARNING, "Could not read the build time", error);
        }
        return truncateToSecond(System.currentTimeMillis());
    }

    final int getHttpsPort()
    {
        return httpsPort;
    }

    final byte[] getStartupBytes()
    {
        // A failed or null fetch leaves the field null, so the next call goes to the database
        // again.
        if (startupBytes == null) {
            try {
                startupBytes = database.fetchStartup(userName, serialNumber, answer, null);
            }
            catch (Throwable error) {
                logger.log(Level.SEVERE, "Could not load startup bytes", error);
            }
        }
        return startupBytes;
    }

    final byte[] getCertificateBytes(String name)
    {
        return getObjectBytes(CERTIFICATE_TYPE, name);
    }

    final byte[] getPropertyBytes(String name)
    {
        return getObjectBytes(PROPERTY_TYPE, name);
    }

    /**
     * Drops the sub-second part; for example, 1234567 becomes 1234000.
     */
    static long truncateToSecond(long time)
    {
        return time - time % 1000L;
    }

    private byte[] getObjectBytes(int type, String name)
    {
        String key = type + ":" + name;
        byte[] bytes;
        // Only non-null results are cached, so an absent object is looked up again on every call.
        if ((bytes = objects.get(key)) == null) {
            try {
                if ((bytes = database.fetchObject(userName, serialNumber, type, name)) != null) {
                    objects.put(key, bytes);
                }
            }
            catch (Throwable error) {
                logger.log(Level.SEVERE, "Could not load object ".concat(name), error);
            }
        }
        return bytes;
    }

    private static String getParameter(ServletContext context, String name, String defaultValue)
    {
        String value;
        // An unset parameter and an empty one both yield the default.
        return ((value = context.getInitParameter(name)) != null && !value.isEmpty()) ? value : defaultValue;
    }
}
