/*
 * ProcedureResult plus a list of LoginProfsProfile entries, reached only through a getter that
 * returns the live list.
 */
package cl.pelnorex.desktopfx.web;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoginProfsResult", propOrder = {
    "profiles"
})
public class LoginProfsResult
    extends ProcedureResult
{

    // Null entries are written as nil elements rather than dropped.
    @XmlElement(nillable = true)
    protected List<LoginProfsProfile> profiles;

    // No setter: callers add to the returned list, which is created empty on the first call.
    public List<LoginProfsProfile> getProfiles() {
        if (profiles == null) {
            profiles = new ArrayList<LoginProfsProfile>();
        }
        return this.profiles;
    }

}
