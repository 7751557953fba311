/*
 * Result holding a list of PluginXmlPlugin entries, each written by JAXB as a repeated plugins
 * element within a pluginXmlResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "pluginXmlResult")
@XmlType(name = "PluginXmlResult")
public class PluginXmlResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    private List<PluginXmlPlugin> plugins;

    public List<PluginXmlPlugin> getPlugins() {
        return plugins;
    }

    /**
     * Keeps the caller's list itself, so entries added to that list after this call are marshalled
     * too.
     */
    public void setPlugins(List<PluginXmlPlugin> plugins) {
        this.plugins = plugins;
    }

}
