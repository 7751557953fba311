/*
 * Serializable JAXB bean for one capacity entry, bound as root element capacity. It holds a code,
 * a name, a numeric type and a string value; LoginResult carries a list of them.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "capacity")
@XmlType(name = "Capacity")
public class Capacity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String code;

    private String name;

    /**
     * Boxed Integer, so a missing type stays null instead of becoming 0.
     */
    private Integer type;

    private String value;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

}
