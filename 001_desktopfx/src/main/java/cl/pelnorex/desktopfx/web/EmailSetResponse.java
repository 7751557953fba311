/*
 * Response wrapper holding a single EmailSetResult element; field access means JAXB fills the
 * field directly, so the setter serves only code that builds the object by hand.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "emailSetResponse", propOrder = {
    "emailSetResult"
})
public class EmailSetResponse {

    protected EmailSetResult emailSetResult;

    public EmailSetResult getEmailSetResult() {
        return emailSetResult;
    }

    public void setEmailSetResult(EmailSetResult value) {
        this.emailSetResult = value;
    }

}
