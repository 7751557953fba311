/*
 * Serializable JAXB bean pairing a plugin name with its XML text. The XML is kept as a plain
 * String and is not parsed here.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "pluginXmlPlugin")
@XmlType(name = "PluginXmlPlugin")
public class PluginXmlPlugin implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String xml;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }

}
