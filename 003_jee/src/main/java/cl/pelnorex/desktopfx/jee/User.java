/*
 * Mutable record of one user's login data, filled by the data mapper and read and updated by the
 * login service. It holds credentials and password policy, the access window, login and failure
 * timestamps, and the granted profiles. Most fields are plain getter and setter pairs. The two
 * lists are final, belong to the instance and are only changed in place.
 */
package cl.pelnorex.desktopfx.jee;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * <!-- User -->
 * <br>
 * <b>User entity model</b>
 * 
 * <br>
 * 
 */
final class User {

	private String userCode;
	private boolean enabled;
	private String accessType;

	/**
	 * The login service checks password expiry only when this is 2.
	 */
	private int passwordPolicy;
	private String encodedPassword;
	private boolean passwordExpired;
	private Date passwordChangedDate;
	/**
	 * Counted in days. The expiry check treats values below 1 as 1.
	 */
	private int passwordMaxAge;


	private Date accessStart;
	private Date accessEnd;
	private Timestamp firstLogin;
	private Timestamp lastLogin;
	/**
	 * The login lockout starts once this exceeds 4 and resets it to 0 after the wait.
	 */
	private int failedAttempts;
	private Timestamp lastFailure;
	private final List<Profile> profiles;
	/**
	 * Stored trimmed, with null kept as an empty string so the number of entries matches the
	 * calls. Nothing here reads the list back.
	 */
	private final List<String> previousPasswords;


	/**
	 * Only reached through User(), which passes a null code that setUserCode fills later.
	 */
	private User(String userCode) {
		profiles = new ArrayList<>();
		previousPasswords = new ArrayList<>();
		this.userCode = userCode;
	}


	final String getUserCode() {
		return userCode;
	}


	final void setUserCode(String userCode) {
		this.userCode = userCode;
	}


	final boolean isEnabled() {
		return enabled;
	}


	final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}


	final String getAccessType() {
		return accessType;
	}


	final void setAccessType(String accessType) {
		this.accessType = accessType;
	}


	final String getEncodedPassword() {
		return encodedPassword;
	}


	final void setEncodedPassword(String encodedPassword) {
		this.encodedPassword = encodedPassword;
	}


	final boolean isPasswordExpired() {
		return passwordExpired;
	}


	final void setPasswordExpired(boolean passwordExpired) {
		this.passwordExpired = passwordExpired;
	}


	final Date getPasswordChangedDate() {
		return passwordChangedDate;
	}


	final void setPasswordChangedDate(Date passwordChangedDate) {
		this.passwordChangedDate = passwordChangedDate;
	}


	final int getPasswordMaxAge() {
		return passwordMaxAge;
	}


	final void setPasswordMaxAge(int passwordMaxAge) {
		this.passwordMaxAge = passwordMaxAge;
	}


	final void clearPreviousPasswords() {
		previousPasswords.clear();
	}


	final void addPreviousPassword(String previousPassword) {
		if (previousPassword == null) {
			previousPassword = "";
		} else {
			previousPassword = previousPassword.trim();
		}
		previousPasswords.add(previousPassword);
	}


	final Date getAccessStart() {
		return accessStart;
	}


	final void setAccessStart(Date accessStart) {
		this.accessStart = accessStart;
	}


	final Date getAccessEnd() {
		return accessEnd;
	}


	final void setAccessEnd(Date accessEnd) {
		this.accessEnd = accessEnd;
	}


	final Timestamp getFirstLogin() {
		return firstLogin;
	}


	final void setFirstLogin(Timestamp firstLogin) {
		this.firstLogin = firstLogin;
	}


	final Timestamp getLastLogin() {
		return lastLogin;
	}


	final void setLastLogin(Timestamp lastLogin) {
		this.lastLogin = lastLogin;
	}


	final int getFailedAttempts() {
		return failedAttempts;
	}


	final void setFailedAttempts(int failedAttempts) {
		this.failedAttempts = failedAttempts;
	}


	/**
	 * Returns the live list, so the login service's scan sees exactly what setProfiles stored.
	 */
	final List<Profile> getProfiles() {
		return profiles;
	}


	User() {
		this(null);
	}


	/**
	 * Replaces the contents but keeps the same list object. A null argument makes addAll throw
	 * NullPointerException after the list has already been cleared.
	 */
	final void setProfiles(List<Profile> allowedProfiles) {
		profiles.clear();
		profiles.addAll(allowedProfiles);
	}


	final Timestamp getLastFailure() {
		return lastFailure;
	}


	final void setLastFailure(Timestamp lastFailure) {
		this.lastFailure = lastFailure;
	}


	final void setPasswordPolicy(int policyCode) {
		passwordPolicy = policyCode;
	}


	final int getPasswordPolicy() {
		return passwordPolicy;
	}
}
