/*
 * Result wrapping a list of ObjectDirItem entries, which JAXB marshals as repeated items elements
 * within an objectDirResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "objectDirResult")
@XmlType(name = "ObjectDirResult")
public class ObjectDirResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    /**
     * A null list produces the same output as an empty one: no items elements at all.
     */
    private List<ObjectDirItem> items;

    public List<ObjectDirItem> getItems() {
        return items;
    }

    public void setItems(List<ObjectDirItem> items) {
        this.items = items;
    }

}
