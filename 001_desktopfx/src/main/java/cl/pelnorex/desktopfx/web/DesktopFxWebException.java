/*
 * Checked exception for a fault returned by any DesktopFxWeb operation; it keeps the service's
 * fault details alongside the message.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.ws.WebFault;

@WebFault(name = "faultinfo", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
public class DesktopFxWebException
    extends Exception
{

    /** Serial version ID */
    private static final long serialVersionUID = 1L;
    /**
     * Fault payload as received; it may be null, since neither constructor checks it.
     */
    private final WebFaultInfo faultInfo;

    public DesktopFxWebException(String message, WebFaultInfo faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public DesktopFxWebException(String message, WebFaultInfo faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public WebFaultInfo getFaultInfo() {
        return faultInfo;
    }

} //-- DesktopFxWebException
