/*
 * JAXB-bound, serializable holder of one directory entry's name, bound through field access and
 * read and written by a plain getter and setter.
 */
package cl.pelnorex.desktopfx.web;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectDirItem", propOrder = {
    "name"
})
public class ObjectDirItem
    implements Serializable
{

    private static final long serialVersionUID = 1L;

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

}
