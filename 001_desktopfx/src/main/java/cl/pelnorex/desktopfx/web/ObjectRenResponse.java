/*
 * Response wrapper for renaming an object, holding one ObjectRenResult; JAXB sets the field
 * directly, and it remains null when the reply omits the element.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectRenResponse", propOrder = {
    "objectRenResult"
})
public class ObjectRenResponse {

    protected ObjectRenResult objectRenResult;

    public ObjectRenResult getObjectRenResult() {
        return objectRenResult;
    }

    public void setObjectRenResult(ObjectRenResult value) {
        this.objectRenResult = value;
    }

}
