/*
 * Response wrapper for the startup operation. JAXB reads its single startupResult element into a
 * StartupResult, which is one of the ProcedureResult subclasses.
 */
package cl.pelnorex.desktopfx.web;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "startupResponse", propOrder = {
	"startupResult"
})
public class StartupResponse {

	protected StartupResult startupResult;

	public StartupResult getStartupResult() {
		return startupResult;
	}

	public void setStartupResult(StartupResult value) {
		this.startupResult = value;
	}

}
