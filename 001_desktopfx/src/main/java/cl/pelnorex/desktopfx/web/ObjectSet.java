/*
 * JAXB-bound "objectSet" request holder for storing an object's bytes under a level, type and
 * name. Field access binds the fields in propOrder sequence. The payload goes through a
 * JAXBElement reference, and the accessors only read and write fields.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectSet", propOrder = {
    "level",
    "type",
    "name",
    "bytes"
})
public class ObjectSet {

    protected Integer level;
    protected Integer type;
    protected String name;
    // The JAXBElement wrapper carries its own element name and nil flag, so a null field omits the
    // element while a nil-marked element sends an explicit empty value; required=false allows
    // both.
    @XmlElementRef(name = "bytes", namespace = "http://ws.jee.desktopfx.pelnorex.cl/", type = JAXBElement.class, required = false)
    protected JAXBElement<byte[]> bytes;

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer value) {
        this.level = value;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer value) {
        this.type = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    // Callers unwrap the payload with getValue() and must handle a null wrapper.
    public JAXBElement<byte[]> getBytes() {
        return bytes;
    }

    public void setBytes(JAXBElement<byte[]> value) {
        this.bytes = value;
    }

}
