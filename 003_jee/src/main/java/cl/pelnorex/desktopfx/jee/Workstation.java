/*
 * Holds one workstation's code, type, serial and enabled flag. The login service loads it from the
 * store, or builds an ASI one for codes starting with "(", and then checks its serial, state and
 * type.
 */
package cl.pelnorex.desktopfx.jee;

/**
 * <!-- Workstation -->
 * <br>
 * <b>Workstation entity model</b>
 * 
 * <br>
 * 
 */
final class Workstation {

	private String code;
	private boolean enabled;
	private String type;
	private String serial;


	final String getCode() {
		return code;
	}


	final void setCode(String code) {
		this.code = code;
	}


	final boolean isEnabled() {
		return enabled;
	}


	final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	final String getType() {
		return type;
	}


	final void setType(String type) {
		this.type = type;
	}


	final String getSerial() {
		return serial;
	}


	final void setSerial(String serial) {
		this.serial = serial;
	}
}
