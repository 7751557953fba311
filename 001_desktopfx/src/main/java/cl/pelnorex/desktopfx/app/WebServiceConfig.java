/*
 * Holds the settings shared by the desktop's SOAP clients, read once from PropertyConfig, and
 * applies them to each generated port. The constructor picks the secure or plain base URL, the
 * timeouts and the IIS path layout, and creates the SOAP message logger that the logging methods
 * delegate to. configurePort appends a security handler to a port's chain and sets its endpoint
 * address. It also writes timeout and content negotiation options into the port's request context,
 * which JAX-WS reads on each invocation.
 */
package cl.pelnorex.desktopfx.app;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.soap.SOAPMessage;
import javax.xml.ws.Binding;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.handler.Handler;

final class WebServiceConfig {
    private final WebServiceLogger soapLogger;
    private final boolean soapHeaders;
    private final String pathSuffix;
    private final String pathPrefix;
    private final URL endpointUrl;
    private final int requestTimeout;
    private final int connectTimeout;

    WebServiceConfig (final PropertyConfig propConfig, final File pathLogs, final int soapLogSize, final URL urlBase, final URL urlSecure) throws IOException {
        // Create SOAP logger
        this.soapLogger = new WebServiceLogger (propConfig, pathLogs, soapLogSize);

        // Create endpoint URL
        this.endpointUrl = (propConfig.getBoolean ("desktopfx.secure.webservice", false) ? urlSecure : urlBase);

        // Set properties
        this.soapHeaders = propConfig.getBoolean ("desktopfx.http.soap.headers", false);
        // A timeout of 0, the default, leaves the runtime's own timeout in place, because
        // configurePort only writes values above 0.
        this.connectTimeout = propConfig.getInteger ("desktopfx.connect.timeout", 0);
        this.requestTimeout = propConfig.getInteger ("desktopfx.request.timeout", 0);
        // On IIS a service name resolves as services/<name>.svc; elsewhere it resolves as the bare
        // name.
        this.pathPrefix = (propConfig.isIIS() ? "services/" : "");
        this.pathSuffix = (propConfig.isIIS() ? ".svc" : "");
    }

    final URL getEndpointUrl() {
        return this.endpointUrl;
    }

    final boolean getSoapHeaders() {
        return this.soapHeaders;
    }

    final boolean isLoggable (final Level level) {
        return this.soapLogger.isLoggable (level);
    }

    final Level getLogLevel() {
        return this.soapLogger.getLevel();
    }

    final void setLogLevel (final Level logLevel) {
        this.soapLogger.setLevel (logLevel);
    }

    final void logMessage (final boolean request, final SOAPMessage message) {
        this.soapLogger.logMessage (request, message);
    }

    final void configurePort (final SecurityTokenHandler handler, final Object port, URL overrideUrl, final Service service, final URL codebase) {
        final Binding binding;
        final BindingProvider bindingProvider;
        final Map<String, Object> context;

        // Validate parameters
        if (handler == null) {
            throw new NullPointerException ("web service handler is null");
        }
        if (port == null) {
            throw new NullPointerException ("web service port is null");
        }
        if (!(port instanceof BindingProvider)) {
            throw new IllegalArgumentException ("web service port is invalid");
        }

        // Get context
        bindingProvider = (BindingProvider) port;
        binding = bindingProvider.getBinding();
        context = bindingProvider.getRequestContext();

        // Set ports handler
        final List<Handler> currHandlerList = binding.getHandlerChain();
        final List<Handler> newHandlerList = new ArrayList<> (4);
        if (currHandlerList != null) {
            newHandlerList.addAll (currHandlerList);
        }
        newHandlerList.add (handler);
        binding.setHandlerChain (newHandlerList);

        // Resolve endpoint URL from service name when not given
        if ((overrideUrl == null) && (service != null) && (codebase != null)) {
            overrideUrl = this.resolveEndpoint (service, codebase);
        }
        if (overrideUrl != null) {
            context.put (BindingProvider.ENDPOINT_ADDRESS_PROPERTY, overrideUrl.toExternalForm());
        }

        // Set timeouts
        if (this.connectTimeout > 0) {
            // Each option is written under both the JDK's internal JAX-WS name and the standalone
            // JAX-WS RI name, so whichever runtime is loaded finds it.
            context.put ("com.sun.xml.internal.ws.connect.timeout", this.connectTimeout);
            context.put ("com.sun.xml.ws.connect.timeout", this.connectTimeout);
        }
        if (this.requestTimeout > 0) {
            context.put ("com.sun.xml.internal.ws.request.timeout", this.requestTimeout);
            context.put ("com.sun.xml.ws.request.timeout", this.requestTimeout);
        }

        // Use pessimistic content negotiation
        context.put ("com.sun.xml.internal.ws.client.ContentNegotiation", "pessimistic");
        context.put ("com.sun.xml.ws.client.ContentNegotiation", "pessimistic");
    }

    private URL resolveEndpoint (final Service service, final URL urlBase) {
        final String serviceName;

        // Get service local name
        serviceName = service.getServiceName().getLocalPart();

        // Resolve base URL + relative path
        try {
            // Standard relative URL rules apply. A base ending in /app/ and the name Login give
            // /app/services/Login.svc on IIS. A base without the trailing slash would have its
            // last path segment replaced.
            return new URL (urlBase, this.pathPrefix + serviceName + this.pathSuffix);
        }
        catch (final MalformedURLException exception) {
            // A malformed result is rethrown unchecked, so configurePort callers need no
            // checked-exception handling.
            throw new IllegalArgumentException (exception);
        }
    }
}
