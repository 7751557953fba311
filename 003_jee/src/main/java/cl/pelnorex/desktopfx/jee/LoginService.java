/*
 * Checks a login request against the users, workstations and profiles read through a WsDataMapper,
 * and throws JeeException with a localized message at the first check that fails. The public
 * authenticate runs its steps in a fixed order: argument checks, user lookup, password and account
 * checks (skipped for '$' codes), workstation authorization, access-type match, profile grant and
 * station whitelist, and finally the login dates. Some steps write through the store before a
 * later step can still fail, such as the failure count, the expired-password flag and a newly
 * bound station serial. The message bundle is loaded on first use and then kept by the instance.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.i18n.I18n;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * <!-- LoginService -->
 * <br>
 * <b>Login Service for the DesktopFX framework</b>
 * 
 * <br>
 * 
 */
public final class LoginService {

	/**
	 * Each service makes its own mapper, and every read and write goes through it using the
	 * connection the caller passes in.
	 */
	private final WsDataMapper userStore;
	private final Locale locale;
	/**
	 * Stays null until the first localize call loads the bundle.
	 */
	private ResourceBundle messages;

	public LoginService() {
		// With a null locale, localize loads the bundle for the default locale.
		this(null);
	}

	public LoginService(Locale locale) {
		messages = null;
		this.locale = locale;
		this.userStore = new WsDataMapper();
	}


	/**
	 * A normal return means the login passed. Writes already sent on conn before a later check
	 * fails (error log, expired flag, serial binding) have still been issued.
	 */
	public final void authenticate(
		Connection conn,
		String userCode,
		String encodedPassword,
		int requestedProfile,
		String stationCode,
		String serialNumber
	) throws JeeException, SQLException {

		if (conn == null) {
			throw new NullPointerException("conn is null");
		}

		if (userCode == null || userCode.isEmpty()) {
			throw new NullPointerException("userCode is null or empty");
		}
		if (encodedPassword == null || encodedPassword.isEmpty()) {
			throw new NullPointerException("encodedPassword is null or empty");
		}
		// The range is 0 to 9999999 inclusive, so 10000000 is rejected before any database access.
		if (requestedProfile < 0 || requestedProfile > 9999999) {
			throw new IllegalArgumentException("profileCode is out-of-range");
		}

		if (stationCode == null || stationCode.isEmpty()) {
			throw new NullPointerException("stationCode is null or empty");
		}
		if (serialNumber == null || serialNumber.isEmpty()) {
			throw new NullPointerException("serialNumber is null or empty");
		}

		User user;
		// charAt(0) cannot fail here because empty codes were rejected above. A code such as
		// "$ST01" with station "ST01" logs in as _ANONYMOUS with no password check; any other
		// suffix is an invalid login.
		boolean isAsiCommunication = userCode.charAt(0) == '$';
		if (isAsiCommunication) {
			if (!userCode.substring(1).equals(stationCode)) {
				throw new JeeException(localize("login.invalid"));
			}
			userCode = "_ANONYMOUS";
		}

		// The lookup uses the rewritten code, so the '$' path needs an _ANONYMOUS record in the
		// store.
		user = userStore.loadUser(conn, userCode);
		if (user == null) {
			throw new JeeException(localize("login.invalid"));
		}

		if (!isAsiCommunication) {
			authenticate(conn, user, encodedPassword);
		}
		Workstation station = authorize(conn, stationCode, serialNumber);

		String stationType = station.getType();
		// An ASI station accepts any user access type. Any other station type must equal the
		// user's access type, ignoring case, so "pos" matches "POS".
		if (!stationType.equalsIgnoreCase("ASI")) {
			if (!stationType.equalsIgnoreCase(user.getAccessType())) {
				throw new JeeException(localize("workstation.restricted", requestedProfile, stationCode));
			}
		}

		// The profile must exist in the store and also be one of the user's granted profiles. The
		// stored copy supplies the station whitelist.
		Profile profile = userStore.loadProfile(conn, requestedProfile);
		if (profile == null) {
			throw new JeeException(localize("profile.missing", user.getUserCode()));
		}

		boolean profileGranted = false;
		for (Profile allowed : user.getProfiles()) {
			if (requestedProfile == allowed.getProfileCode()) {
				profileGranted = true;
				break;
			}
		}
		if (!profileGranted) {
			throw new JeeException(localize("profile.invalid", user.getUserCode(), requestedProfile));
		}

		// Codes starting with "(" are the built-in ASI stations from authorize, and they skip the
		// whitelist.
		if (!stationCode.startsWith("(")) {
			/**
			 * Check the station against the profile's allowed stations
			 */
			List<String> whiteList = profile.getAllowedStations();
			// A null or empty list means any station may use the profile. Otherwise the code must
			// match an entry exactly, including case.
			if (whiteList != null && !whiteList.isEmpty()) {
				boolean listed = false;
				for (String trustedStation : whiteList) {
					if (stationCode.equals(trustedStation)) {
						listed = true;
						break;
					}
				}
				if (!listed) {
					throw new JeeException(localize("workstation.restricted", profile.getProfileCode(), stationCode));
				}
			}
		}

		// One timestamp serves as the last login and, on the first login, as the first login too.
		Timestamp loginTimestamp = new Timestamp(System.currentTimeMillis());
		user.setLastLogin(loginTimestamp);
		if (user.getFirstLogin() == null) {
			user.setFirstLogin(loginTimestamp);
		}
		userStore.updateLoginDates(conn, user);
	}


	/**
	 * <!-- authenticate -->
	 * <br>
	 * <b>Checks the log-in credentials</b>
	 * 
	 * @param encodedPassword <i>The encoded password</i>
	 * 
	 * <br>
	 * 
	 */
	private void authenticate(
		Connection conn,
		User user,
		String encodedPassword
	) throws JeeException, SQLException {

		if (conn == null) {
			throw new NullPointerException("conn is null");
		}
		if (user == null) {
			throw new NullPointerException("user is null");
		}
		if (encodedPassword == null || encodedPassword.isEmpty()) {
			throw new NullPointerException("encodedPassword is null or empty");
		}

		// date is fixed here as "now" and used for every time check below. calendar starts at the
		// same instant but is moved later for the expiry sum.
		Calendar calendar = Calendar.getInstance();
		Date date = calendar.getTime();

		// From five recorded failures on, a login must wait until five minutes after the last
		// failure. For example, with the last failure at 10:00:00, a try at 10:02:30 is told to
		// wait 150 seconds. Once the wait is over, the count resets to 0, the error log is
		// cleared, and the password is then checked.
		if (user.getFailedAttempts() > 4) {
			Timestamp lastFailure = user.getLastFailure();
			if (lastFailure == null) {
				throw new JeeException(localize("account.invalid", user.getUserCode()));
			}
			Calendar threshold = Calendar.getInstance();
			threshold.setTime(lastFailure);
			threshold.add(Calendar.MINUTE, 5);
			if (calendar.before(threshold)) {
				long seconds = (threshold.getTimeInMillis() - calendar.getTimeInMillis()) / 1000;
				throw new JeeException(localize("please.wait", seconds));
			}
			user.setFailedAttempts(0);
			userStore.clearErrorLog(conn, user);
		}

		// A mismatch records the time and adds one to the count before throwing, so the fifth
		// mismatch locks the next try. The enabled check comes later, so a disabled account given
		// a wrong password reports an invalid login.
		if (!user.getEncodedPassword().equals(encodedPassword)) {
			user.setLastFailure(new Timestamp(date.getTime()));
			user.setFailedAttempts(user.getFailedAttempts() + 1);
			userStore.updateErrorLog(conn, user);
			throw new JeeException(localize("login.invalid"));
		}
		if (!user.isEnabled()) {
			throw new JeeException(localize("account.disabled", user.getUserCode()));
		}

		int passwordPolicy = user.getPasswordPolicy();
		// Only policy 2 checks expiry: the change date plus the maximum age in days, at least 1. A
		// change on March 1 with a maximum age of 90 expires after May 30. A missing change date
		// counts as expired. The flag is saved once set and gives JeeFailureException rather than
		// JeeException.
		if (passwordPolicy == 2) {
			if (!user.isPasswordExpired()) {
				boolean invalid = true;
				Date passwordChangeDate = user.getPasswordChangedDate();
				if (passwordChangeDate != null) {
					calendar.setTime(passwordChangeDate);
					int expirationDays = Math.max(user.getPasswordMaxAge(), 1);
					calendar.add(Calendar.DATE, expirationDays);
					invalid = date.after(calendar.getTime());
				}
				if (passwordChangeDate == null || invalid) {
					user.setPasswordExpired(true);
					userStore.updateUserStatus(conn, user);
				}
			}
			if (user.isPasswordExpired()) {
				throw new JeeFailureException(localize("password.expired"));
			}
		}

		Date accessStart = user.getAccessStart();
		Date accessEnd = user.getAccessEnd();
		// Both bounds are required, and a null start or end refuses the login. Instants exactly
		// equal to a bound pass.
		if (accessStart == null || date.before(accessStart)) {
			throw new JeeException(localize("account.blocked"));
		}
		if (accessEnd == null || date.after(accessEnd)) {
			throw new JeeException(localize("account.expired", user.getUserCode()));
		}

	}


	/**
	 * <!-- authorize -->
	 * <br>
	 * <b>Checks if the requested station is valid</b>
	 * 
	 * @param stationCode  <i>Workstation code</i>
	 * @param serialNumber <i>Serial number</i>
	 * 
	 * <br>
	 * 
	 */
	private Workstation authorize(
		Connection conn,
		String stationCode,
		String serialNumber
	) throws JeeException, SQLException {

		if (conn == null) {
			throw new NullPointerException("conn is null");
		}
		if (stationCode == null || stationCode.isEmpty()) {
			throw new NullPointerException("stationCode is null or empty");
		}
		if (serialNumber == null || serialNumber.isEmpty()) {
			throw new NullPointerException("serialNumber is null or empty");
		}

		Workstation station;

		// These codes are not looked up. An enabled ASI station is built that carries the given
		// code and serial.
		if (stationCode.startsWith("(")) {
			station = new Workstation();
			station.setType("ASI");
			station.setEnabled(true);
			station.setCode(stationCode);
			station.setSerial(serialNumber);
		} else {
			station = userStore.loadStation(conn, stationCode);
			if (station == null) {
				throw new JeeException(localize("workstation.undefined", stationCode));
			}
			// A station with no stored serial takes this one and saves it, binding the first
			// device. Later logins must give the same serial exactly. The serial is checked before
			// the enabled flag.
			String storedSerial = station.getSerial();
			if (storedSerial == null || storedSerial.isEmpty()) {
				station.setSerial(serialNumber);
				userStore.updateStation(conn, station);
			} else if (!serialNumber.equals(storedSerial)) {
				throw new JeeException(localize("workstation.badserial", stationCode));
			}
			if (!station.isEnabled()) {
				throw new JeeException(localize("workstation.disabled", stationCode));
			}
		}

		return station;
	}


	/**
	 * Looks up code in the bundle named after I18n. A missing key makes getString throw
	 * MissingResourceException. Arguments are applied with String.format; for example,
	 * "please.wait" gets the seconds.
	 */
	private String localize(String code, Object ... arguments) {
		if (messages == null) {
			messages = 
				locale == null ?
					ResourceBundle.getBundle(I18n.class.getName()) :
					ResourceBundle.getBundle(I18n.class.getName(), locale);
		}
		String message = messages.getString(code);
		if (arguments.length > 0) {
			message = String.format(message, arguments);
		}
		return message;
	}

}
