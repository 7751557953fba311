/*
 * Response wrapper for the login check, holding one LoginCheckResult; it stays null when the reply
 * has no such element, so callers must test it before reading its fields.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "loginCheckResponse", propOrder = {
    "loginCheckResult"
})
public class LoginCheckResponse {

    protected LoginCheckResult loginCheckResult;

    public LoginCheckResult getLoginCheckResult() {
        return loginCheckResult;
    }

    public void setLoginCheckResult(LoginCheckResult value) {
        this.loginCheckResult = value;
    }

}
