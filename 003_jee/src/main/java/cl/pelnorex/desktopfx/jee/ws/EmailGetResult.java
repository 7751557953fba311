/*
 * ProcedureResult subclass carrying a single e-mail address, bound as XML root element
 * emailGetResult.
 */
package cl.pelnorex.desktopfx.jee.ws;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "emailGetResult")
@XmlType(name = "EmailGetResult")
public class EmailGetResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    private String emailAddr;

    public String getEmailAddr() {
        return emailAddr;
    }

    public void setEmailAddr(String emailAddr) {
        this.emailAddr = emailAddr;
    }

}
