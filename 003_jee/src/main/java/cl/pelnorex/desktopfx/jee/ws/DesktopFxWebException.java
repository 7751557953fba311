/*
 * Checked exception that wraps any Throwable and a subject string into a WebFaultInfo detail
 * object. When the cause is an SQLException, its vendor error code and SQL state are copied into
 * that object.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.sql.SQLException;

import javax.xml.ws.WebFault;

@WebFault(name = "faultinfo")
public class DesktopFxWebException extends Exception {

    private static final long serialVersionUID = 1L;

    private final WebFaultInfo webFaultInfo;

    /**
     * Only the cause's message reaches Exception, so getCause() returns null. A null cause gives a
     * null message and fails the instanceof test below, which leaves fault info holding just the
     * subject.
     */
    public DesktopFxWebException(Throwable cause, String subject) {
        super(cause != null ? cause.getMessage() : null);
        webFaultInfo = new WebFaultInfo();
        webFaultInfo.setSubject(subject);
        // For example, SQLException("boom", "XY001", 7) yields message "boom", error code 7 and
        // SQL state "XY001". Subclasses of SQLException match as well.
        if (cause instanceof SQLException) {
            SQLException sqlException = (SQLException) cause;
            webFaultInfo.setErrorCode(sqlException.getErrorCode());
            webFaultInfo.setSqlState(sqlException.getSQLState());
        }
    }

    /**
     * Returns the single WebFaultInfo built in the constructor, so changes a caller makes to it
     * stay on this exception.
     */
    public WebFaultInfo getFaultInfo() {
        return webFaultInfo;
    }

}
