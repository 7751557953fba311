package cl.pelnorex.desktopfx.jee.jnlp;

import javax.servlet.http.HttpServletRequest;

/**
 * Expands the placeholders of a JNLP template for one request:
 * $$site, $$hostname, $$context, $$codebase and $$name (as the JNLP download servlet does),
 * $$plugins (the plugins XML) and $$vendor (the plugins vendor suffix).
 */
final class TemplateFiller
{
    private final JnlpConfig config;
    private final HttpServletRequest request;

    TemplateFiller(JnlpConfig config, HttpServletRequest request)
    {
        this.config = config;
        this.request = request;
    }

    final int getHttpsPort()
    {
        int port;
        if ((port = config.getHttpsPort()) > 0) {
            return port;
        }
        return request.isSecure() ? request.getServerPort() : 443;
    }

    final String expandTemplate(String template, String pluginsXml, String vendorSuffix)
    {
        String site = request.getScheme() + "://" + request.getServerName() + ':' + request.getServerPort();
        String context = site + request.getContextPath();
        String path = request.getServletPath();
        int slash = path.lastIndexOf('/');
        return template
            .replace("$$site", site)
            .replace("$$hostname", request.getServerName())
            .replace("$$context", context)
            .replace("$$codebase", context + path.substring(0, slash + 1))
            .replace("$$name", path.substring(slash + 1))
            .replace("$$plugins", pluginsXml != null ? pluginsXml : "")
            .replace("$$vendor", vendorSuffix != null ? vendorSuffix : "");
    }
}
