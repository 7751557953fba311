/*
 * Builds the JAX-WS client for DesktopFxWeb, by default from a WSDL bundled next to this class.
 * The lookup runs once when the class loads. A missing resource is stored as an error rather than
 * thrown, so loading still succeeds and only the constructors that rely on the bundled WSDL fail.
 * Callers then ask getDesktopFxWebPort for a proxy whose calls go to the port named
 * DesktopFxWebPort.
 */
package cl.pelnorex.desktopfx.web;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "DesktopFxWebService", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", wsdlLocation = "DesktopFxWebService.wsdl")
public class DesktopFxWebService
    extends Service
{

    private final static URL wsdlUrl;
    private final static WebServiceException wsdlError;
    /**
     * This must match the service name in the WSDL, or the superclass constructor cannot find the
     * service.
     */
    private static final QName serviceName = new QName("http://ws.jee.desktopfx.pelnorex.cl/", "DesktopFxWebService");

    static {
        // A name without a leading slash resolves against this class's package directory on the
        // classpath.
        final URL url = DesktopFxWebService.class.getResource("DesktopFxWebService.wsdl");
        WebServiceException error = null;
        if (url == null) {
            error = new WebServiceException("Cannot find 'DesktopFxWebService.wsdl' wsdl. Place the resource correctly in the classpath.");
        }
        wsdlUrl = url;
        wsdlError = error;
    }

    /**
     * Throws the stored WebServiceException when the bundled WSDL was not found; the constructors
     * that take a URL skip that check.
     */
    public DesktopFxWebService() {
        super(getWsdlUrl(), serviceName);
    }

    public DesktopFxWebService(WebServiceFeature... features) {
        super(getWsdlUrl(), serviceName, features);
    }

    public DesktopFxWebService(URL wsdlLocation) {
        super(wsdlLocation, serviceName);
    }

    public DesktopFxWebService(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    public DesktopFxWebService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public DesktopFxWebService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns DesktopFxWeb
     */
    @WebEndpoint(name = "DesktopFxWebPort")
    public DesktopFxWeb getDesktopFxWebPort() {
        return super.getPort(new QName("http://ws.jee.desktopfx.pelnorex.cl/", "DesktopFxWebPort"), DesktopFxWeb.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns DesktopFxWeb
     */
    @WebEndpoint(name = "DesktopFxWebPort")
    public DesktopFxWeb getDesktopFxWebPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://ws.jee.desktopfx.pelnorex.cl/", "DesktopFxWebPort"), DesktopFxWeb.class, features);
    }

    /**
     * Each call rethrows the same exception instance, which was created at class load.
     */
    private static URL getWsdlUrl() {
        if (wsdlError != null) {
            throw wsdlError;
        }
        return wsdlUrl;
    }

}
