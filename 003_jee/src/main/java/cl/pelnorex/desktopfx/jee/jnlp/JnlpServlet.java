/*
 * Answers every request ending in .jnlp and chooses the reply from the servlet path. /startup.jnlp
 * gets a binary packet of length-prefixed blocks, adding plugin XML and a truststore certificate
 * when full=1, and /update.jnlp gets the configured UPDATE bytes or a 404. Any other path must
 * exist as a web resource and is expanded as a template. /plugins.jnlp and /plugins-X.jnlp are
 * filled with plugin XML from the database and dated by the later of the build time and the newest
 * plugin change, while other templates are dated by the build time alone.
 */
package cl.pelnorex.desktopfx.jee.jnlp;

import cl.pelnorex.desktopfx.jee.ws.PluginXmlPlugin;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet(name="JnlpServlet", urlPatterns={"*.jnlp"})
public final class JnlpServlet extends HttpServlet
{
    private static final long serialVersionUID = 1L;

    // Matches "/plugins.jnlp" with group 1 null, and "/plugins-win.jnlp" with group 1 "win"; the
    // group allows only letters, digits and underscore.
    private static final Pattern pluginPattern = Pattern.compile("^/plugins(?:-(\\w+))?\\.jnlp$");

    private final Logger logger;

    private final JnlpDatabase database;
    private final JnlpConfig params;

    // Build time read once in init. It is the Last-Modified date of plain templates and the lower
    // bound for plugin templates.
    private volatile long warLastModified;

    public JnlpServlet()
    {
        logger = Logger.getLogger(JnlpServlet.class.getName());
        database = new JnlpDatabase(logger);
        params = new JnlpConfig(this, logger, database);
    }

    public final String getServletInfo()
    {
        return "PELNOREX DesktopFX JNLP Servlet";
    }

    public final void init() throws ServletException
    {
        params.load();
        warLastModified = params.getBuildTime(getServletConfig());
    }

    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        String servletPath;

        TemplateFiller filler = new TemplateFiller(params, request);
        if ("/startup.jnlp".equals(servletPath = request.getServletPath())) {
            // Only the exact value "1" asks for the plugin and certificate blocks; any other
            // value, or none, gives the short packet.
            boolean full = "1".equals(request.getParameter("full"));
            byte[] startupBytes;
            if ((startupBytes = params.getStartupBytes()) == null) {
                throw new IOException("startup bytes is null");
            }
            int startupBytesLength;
            // Each block is preceded by a writeShort length, which keeps only the low 16 bits.
            // 65535 is therefore the largest length that survives, and 65536 would be written as
            // 0.
            if ((startupBytesLength = startupBytes.length) > 65535) {
                throw new IOException("startup bytes too long");
            }
            String pluginsXml;
            byte[] pluginsBytes = null;
            int pluginsBytesLength = 0;
            if (full) {
                // When writePlugins returns null it has already sent a 500, so nothing more may be
                // written. Startup always uses the "PLUGIN-" prefix.
                if ((pluginsXml = writePlugins(response, "PLUGIN-", false)) == null) {
                    return;
                }
                if ((pluginsBytesLength = (pluginsBytes = pluginsXml.getBytes(StandardCharsets.UTF_8)).length) > 65535) {
                    throw new IOException("plugins bytes too long");
                }
            }
            byte[] certificateBytes = null;
            int certificateBytesLength = 0;
            if (full) {
                if ((certificateBytes = params.getCertificateBytes("TRUSTSTORE")) == null) {
                    // A missing truststore becomes an empty array, so the packet still carries a
                    // zero length in that slot.
                    certificateBytes = new byte[0];
                }
                if ((certificateBytesLength = certificateBytes.length) > 65535) {
                    throw new IOException("certificate bytes too long");
                }
            }
            int httpsPort = filler.getHttpsPort();
            response.setContentType("application/octet-stream");
            try (ServletOutputStream out = response.getOutputStream();
                 DataOutputStream stream = new DataOutputStream(out)) {
                // Layout, big-endian: the fixed bytes 0x0094 and 0x00, the HTTPS port in two
                // bytes, then the length and the startup bytes. For full requests only, it then
                // appends the length and the plugin XML in UTF-8, followed by the length and the
                // certificate bytes.
                stream.writeShort(0x0094);
                stream.writeByte(0x00);
                stream.writeShort(httpsPort);
                stream.writeShort(startupBytesLength);
                stream.write(startupBytes, 0, startupBytesLength);
                if (full) {
                    stream.writeShort(pluginsBytesLength);
                    stream.write(pluginsBytes, 0, pluginsBytesLength);
                    stream.writeShort(certificateBytesLength);
                    stream.write(certificateBytes, 0, certificateBytesLength);
                }
            }
            return;
        }
        if ("/update.jnlp".equals(servletPath)) {
            byte[] updateBytes;
            // An empty UPDATE value is treated like a missing one and answered with 404.
            if ((updateBytes = params.getPropertyBytes("UPDATE")) != null && updateBytes.length != 0) {
                response.setContentType("application/octet-stream");
                try (ServletOutputStream out = response.getOutputStream()) {
                    out.write(updateBytes, 0, updateBytes.length);
                }
                return;
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        URL url;
        // getResource gives null when the web application has nothing at that path. getSession()
        // also creates an HTTP session if the request has none.
        if ((url = request.getSession().getServletContext().getResource(servletPath)) == null) {
            if ("/load-params.jnlp".equals(servletPath)) {
                // The reload is reached only when no real file named load-params.jnlp exists, and
                // the caller still receives a 404 afterwards.
                params.load();
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String extraPrefix;
        String extraSuffix;
        Matcher matcher;
        if ((matcher = pluginPattern.matcher(servletPath)).matches()) {
            if ((extraSuffix = matcher.group(1)) == null) {
                extraSuffix = "";
            }
            // Example: "/plugins-win.jnlp" gives suffix "WIN" and database prefix "WIN-";
            // "/plugins.jnlp" gives suffix "" and prefix "-".
            extraSuffix = extraSuffix.toUpperCase();
            extraPrefix = extraSuffix.concat("-");
            long databaseLastModified;
            try {
                databaseLastModified = database.findMaxModified(extraPrefix);
            }
            catch (SQLException error) {
                // SQLException goes through describeError so the chained database messages appear
                // on one line. Other failures are logged with their stack trace.
                logger.log(Level.SEVERE, describeError("Could not obtain maximum modified time", error));
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
            catch (Throwable error) {
                logger.log(Level.SEVERE, "Could not obtain maximum modified time", error);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
            // Example: a build time of 1000 and a newest plugin time of 5000 give 5000 before
            // truncateToSecond, so a plugin change alone moves Last-Modified forward.
            long lastModified = JnlpConfig.truncateToSecond(Math.max(warLastModified, databaseLastModified));
            // A missing or unreadable header yields -1, which is below any nonnegative date, so
            // the template is sent in full. Equal or later dates get a 304 with no body.
            if (getIfModifiedSince(request) >= lastModified) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return;
            }
            String sourceTemplate;
            try {
                sourceTemplate = readResource(url);
            }
            catch (Throwable error) {
                logger.log(Level.SEVERE, "Could not load file: ".concat(servletPath), error);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
            String pluginsXml;
            if ((pluginsXml = writePlugins(response, extraPrefix, true)) == null) {
                return;
            }
            String jnlp = filler.expandTemplate(sourceTemplate, pluginsXml, extraSuffix);
            response.setContentType("application/x-java-jnlp-file");
            response.addDateHeader("Last-Modified", lastModified);
            try (ServletOutputStream out = response.getOutputStream()) {
                out.print(jnlp);
            }
            return;
        }
        // Plain templates compare only against the build time, because no database time is queried
        // for them.
        if (getIfModifiedSince(request) >= warLastModified) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        String sourceTemplate;
        try {
            sourceTemplate = readResource(url);
        }
        catch (Throwable error) {
            logger.log(Level.SEVERE, "Could not load file: ".concat(servletPath), error);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        String jnlp = filler.expandTemplate(sourceTemplate, null, null);
        response.setContentType("application/x-java-jnlp-file");
        response.addDateHeader("Last-Modified", warLastModified);
        try (ServletOutputStream out = response.getOutputStream()) {
            out.print(jnlp);
        }
    }

    // Returns the plugin XML fragments joined in list order, or "" when the list is null or empty.
    // It returns null after sending a 500 if the query fails. With indent, A and B become "  A\n
    // B"; without it they become "AB".
    private String writePlugins(HttpServletResponse response, String prefix, boolean indent) throws IOException
    {
        List<PluginXmlPlugin> plugins;
        try {
            plugins = database.listPlugins(prefix);
        }
        catch (SQLException error) {
            logger.log(Level.SEVERE, describeError("Could not load JNLP resources", error));
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }
        catch (Throwable error) {
            logger.log(Level.SEVERE, "Could not load JNLP resources", error);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }
        StringBuilder buffer = new StringBuilder(1024);
        if (plugins != null && plugins.size() > 0) {
            for (PluginXmlPlugin item : plugins) {
                if (indent) {
                    if (buffer.length() > 0) {
                        buffer.append('\n');
                    }
                    buffer.append("  ");
                }
                buffer.append(item.getXml());
            }
        }
        String pluginsXml = buffer.toString();
        return pluginsXml;
    }

    // getDateHeader returns -1 when the header is absent and throws IllegalArgumentException when
    // it cannot be parsed as a date. Both cases end as -1 here.
    private static long getIfModifiedSince(HttpServletRequest request)
    {
        try {
            long lastModified;
            if ((lastModified = request.getDateHeader("If-Modified-Since")) >= 0L) {
                return JnlpConfig.truncateToSecond(lastModified);
            }
        }
        catch (Throwable error) {
        }
        return -1L;
    }

    // SQLException's iterator walks the error itself, its chained SQLExceptions and their causes.
    // Each one is appended after ": ", giving for example "Could not load JNLP resources: e1: e2".
    private static String describeError(String message, SQLException error)
    {
        StringBuilder buffer = new StringBuilder(message);
        for (Iterator<Throwable> iter = error.iterator(); iter.hasNext(); ) {
            buffer.append(": ").append(iter.next());
        }
        return buffer.toString();
    }

    // Reads the whole resource as UTF-8 text in 2048-char blocks until read returns -1. Both
    // streams are closed whether reading succeeds or fails.
    private static String readResource(URL url) throws IOException
    {
        StringBuilder buffer = new StringBuilder(2048);
        try (InputStream stream = url.openStream();
             Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            char[] block = new char[2048];
            for (int i; (i = reader.read(block)) >= 0; ) {
                buffer.append(block, 0, i);
            }
        }
        return buffer.toString();
    }
}
