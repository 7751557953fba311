/*
 * Serializable JAXB holder for the details of a web service fault: a numeric error code, an SQL
 * state and a subject. They are bound through their fields in that order.
 */
package cl.pelnorex.desktopfx.web;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WebFaultInfo", propOrder = {
    "errorCode",
    "sqlState",
    "subject"
})
public class WebFaultInfo
    implements Serializable
{

    private static final long serialVersionUID = 1L;

    // Primitive int, so an unset code reads as 0, unlike the two strings, which stay null.
    protected int errorCode;
    protected String sqlState;
    protected String subject;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int value) {
        this.errorCode = value;
    }

    public String getSqlState() {
        return sqlState;
    }

    public void setSqlState(String value) {
        this.sqlState = value;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String value) {
        this.subject = value;
    }

}
