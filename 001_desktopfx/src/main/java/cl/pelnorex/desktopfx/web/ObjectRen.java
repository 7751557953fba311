/*
 * JAXB-bound "objectRen" request holder that pairs an object's level, type and current name with
 * the newName it should receive. Field access binds the fields to XML elements in propOrder
 * sequence; the accessors only read and write them.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectRen", propOrder = {
    "level",
    "type",
    "name",
    "newName"
})
public class ObjectRen {

    protected Integer level;
    protected Integer type;
    protected String name;
    // Kept apart from name so the request carries both the old and the new name.
    protected String newName;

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

    public String getNewName() {
        return newName;
    }

    public void setNewName(String value) {
        this.newName = value;
    }

}
