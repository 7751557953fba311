/*
 * Serializable JAXB bean with a fault's subject, numeric error code and SQL state, bound as root
 * element webFaultInfo. It mirrors the desktop-side WebFaultInfo but declares no explicit
 * propOrder.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "webFaultInfo")
@XmlType(name = "WebFaultInfo")
public class WebFaultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String subject;

    /**
     * Primitive int, so an unset code reads as 0.
     */
    private int errorCode;

    private String sqlState;

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getSqlState() {
        return sqlState;
    }

    public void setSqlState(String sqlState) {
        this.sqlState = sqlState;
    }

}
