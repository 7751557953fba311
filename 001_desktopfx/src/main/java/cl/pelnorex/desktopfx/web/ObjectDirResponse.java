/*
 * Response wrapper for the object listing, holding one ObjectDirResult; JAXB fills the field
 * directly and leaves it null when that element is missing.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectDirResponse", propOrder = {
    "objectDirResult"
})
public class ObjectDirResponse {

    protected ObjectDirResult objectDirResult;

    public ObjectDirResult getObjectDirResult() {
        return objectDirResult;
    }

    public void setObjectDirResult(ObjectDirResult value) {
        this.objectDirResult = value;
    }

}
