/*
 * Serializable JAXB bean holding only an object name, bound as root element objectDirItem; an
 * unset name stays null.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "objectDirItem")
@XmlType(name = "ObjectDirItem")
public class ObjectDirItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

}
