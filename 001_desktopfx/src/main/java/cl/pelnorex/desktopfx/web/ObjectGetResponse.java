/*
 * Response wrapper holding one ObjectGetResult for fetching an object; JAXB fills the field, and
 * it is null when the reply lacks that element.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectGetResponse", propOrder = {
    "objectGetResult"
})
public class ObjectGetResponse {

    protected ObjectGetResult objectGetResult;

    public ObjectGetResult getObjectGetResult() {
        return objectGetResult;
    }

    public void setObjectGetResult(ObjectGetResult value) {
        this.objectGetResult = value;
    }

}
