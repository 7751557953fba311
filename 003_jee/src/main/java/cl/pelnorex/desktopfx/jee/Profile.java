/*
 * Holds a profile code and the station codes allowed to use it, which the login check uses as a
 * whitelist. Entries are trimmed, and null or blank ones are dropped.
 */
package cl.pelnorex.desktopfx.jee;

import java.util.ArrayList;
import java.util.List;

final class Profile {

	private int profileCode;
	private final List<String> allowedStations;


	final int getProfileCode() {
		return profileCode;
	}


	final void setProfileCode(int profileCode) {
		this.profileCode = profileCode;
	}


	Profile() {
		allowedStations = new ArrayList<>();
	}


	final void clearAllowedStations() {
		allowedStations.clear();
	}


	final void addAllowedStation(String newValue) {
		if (newValue == null) {
			return;
		}
		newValue = newValue.trim();
		if (newValue.isEmpty()) {
			return;
		}
		allowedStations.add(newValue);
	}


	/**
	 * Returns the field list itself, so changes made by a caller change this profile.
	 */
	final List<String> getAllowedStations() {
		return allowedStations;
	}


}
