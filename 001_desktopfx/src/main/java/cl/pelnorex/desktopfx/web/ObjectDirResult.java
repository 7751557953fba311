/*
 * Object listing result: the ProcedureResult base plus ObjectDirItem entries, reached through a
 * getter that returns the live list.
 */
package cl.pelnorex.desktopfx.web;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectDirResult", propOrder = {
    "items"
})
public class ObjectDirResult
    extends ProcedureResult
{

    @XmlElement(nillable = true)
    protected List<ObjectDirItem> items;

    // No setter: the list is created empty on the first call, so it is never null, and changes to
    // it change this object.
    public List<ObjectDirItem> getItems() {
        if (items == null) {
            items = new ArrayList<ObjectDirItem>();
        }
        return this.items;
    }

}
