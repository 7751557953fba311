/*
 * JAXB-bound data holder for one capacity entry, the element type of LoginResult's capacities
 * list. Field access maps the four protected fields straight to XML elements in propOrder
 * sequence; the getters and setters only read and write them.
 */
package cl.pelnorex.desktopfx.web;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Capacity", propOrder = {
    "code",
    "name",
    "type",
    "value"
})
public class Capacity
    implements Serializable
{

    private static final long serialVersionUID = 1L;

    protected String code;
    protected String name;
    // Declared as Integer rather than int, so it is null when the element is absent.
    protected Integer type;
    protected String value;

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer value) {
        this.type = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
