/*
 * Response wrapper holding one LoginProfsResult; the unmarshaller sets the field directly, and a
 * reply without that element leaves it null rather than giving an empty result.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "loginProfsResponse", propOrder = {
    "loginProfsResult"
})
public class LoginProfsResponse {

    protected LoginProfsResult loginProfsResult;

    public LoginProfsResult getLoginProfsResult() {
        return loginProfsResult;
    }

    public void setLoginProfsResult(LoginProfsResult value) {
        this.loginProfsResult = value;
    }

}
