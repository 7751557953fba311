/*
 * Response wrapper for deleting an object, holding one ObjectDelResult; JAXB sets the field and it
 * remains null if the reply omits the result element.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectDelResponse", propOrder = {
    "objectDelResult"
})
public class ObjectDelResponse {

    protected ObjectDelResult objectDelResult;

    public ObjectDelResult getObjectDelResult() {
        return objectDelResult;
    }

    public void setObjectDelResult(ObjectDelResult value) {
        this.objectDelResult = value;
    }

}
