/*
 * Response wrapper holding one LogoutResult; the field is null when the reply has no logoutResult
 * element.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "logoutResponse", propOrder = {
    "logoutResult"
})
public class LogoutResponse {

    protected LogoutResult logoutResult;

    public LogoutResult getLogoutResult() {
        return logoutResult;
    }

    public void setLogoutResult(LogoutResult value) {
        this.logoutResult = value;
    }

}
