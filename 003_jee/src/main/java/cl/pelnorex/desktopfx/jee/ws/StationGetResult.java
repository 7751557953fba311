/*
 * Result holding a list of StationGetStation entries, which JAXB marshals as repeated stations
 * elements under a stationGetResult root element.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "stationGetResult")
@XmlType(name = "StationGetResult")
public class StationGetResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    private List<StationGetStation> stations;

    public List<StationGetStation> getStations() {
        return stations;
    }

    /**
     * Stores the given list itself without copying, so later changes by the caller are reflected
     * here.
     */
    public void setStations(List<StationGetStation> stations) {
        this.stations = stations;
    }
}
