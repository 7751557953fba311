/*
 * JAXB-bound "objectDir" request holder naming a level, a type, an object name and an entriesMax
 * limit. Field access binds the four fields to XML elements in propOrder sequence; the accessors
 * only read and write them.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "objectDir", propOrder = {
    "level",
    "type",
    "name",
    "entriesMax"
})
public class ObjectDir {

    protected Integer level;
    protected Integer type;
    protected String name;
    // Integer, so it can be left null, and the element is then omitted from the request.
    protected Integer entriesMax;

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

    public Integer getEntriesMax() {
        return entriesMax;
    }

    public void setEntriesMax(Integer value) {
        this.entriesMax = value;
    }

}
