/*
 * Response wrapper for setting an object, holding one ObjectSetResult; JAXB fills the field
 * directly and leaves it null if the reply has no such element.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectSetResponse", propOrder = {
    "objectSetResult"
})
public class ObjectSetResponse {

    protected ObjectSetResult objectSetResult;

    public ObjectSetResult getObjectSetResult() {
        return objectSetResult;
    }

    public void setObjectSetResult(ObjectSetResult value) {
        this.objectSetResult = value;
    }

}
