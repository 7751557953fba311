/*
 * Maps rows fetched through the user, profile and station calls into `User`, `Profile` and
 * `Workstation` objects, and writes login, error, password-state and serial changes back through
 * the set procedures. `loadUser` maps the first user row, then fetches the user's profile codes
 * and loads each one through `loadProfile` and `mapProfile`. Dates arrive as yyyymmdd integers or
 * as text timestamps and pass through the shared parse helpers; outgoing timestamps go through
 * `formatTimestamp`. Every method works on a caller-supplied `Connection` and never closes it.
 */
package cl.pelnorex.desktopfx.jee;

import cl.pelnorex.desktopfx.jee.ws.ProfileGetProfile;
import cl.pelnorex.desktopfx.jee.ws.ProfilesGetProfile;
import cl.pelnorex.desktopfx.jee.ws.ProfilesGetResult;
import cl.pelnorex.desktopfx.jee.ws.StationGetStation;
import cl.pelnorex.desktopfx.jee.ws.UserGetUser;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

final class WsDataMapper {

/**
 * Both formats are shared static instances, so `parseDateWithFormat` locks on them while parsing.
 */
private static final SimpleDateFormat dateFormat =
new SimpleDateFormat("yyyy-MM-dd");

private static final SimpleDateFormat timestampFormat =
new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss.SSS");

/**
 * Year 1 counts from 1900, so this is 1 January 1901 at local midnight; parsed dates not after it
 * count as absent.
 */
private static final Date minDate = new Date(1, 0, 1);

/**
 * Returns null when the call yields no rows and uses only the first row. A profile code whose
 * lookup finds nothing is left out of the list.
 */
final User loadUser(Connection connection, String userCode)
throws SQLException {
List<UserGetUser> users = UserGetCall.fetchUsers(connection, userCode).
getUsers();
if (users == null || users.size() == 0) {
return null;
}
UserGetUser wsUser = users.get(0);
User user = new User();
user.setUserCode(trimToNull(wsUser.getUserCode()));
String email = trimToNull(wsUser.getEmail());
user.setAccessType(trimToNull(wsUser.getFamilia()));
String firstName = trimToNull(wsUser.getNombres());
String lastName = trimToNull(wsUser.getApellidoPat());
String lastName2 = trimToNull(wsUser.getApellidoMat());
user.setEncodedPassword(trimToNull(wsUser.getPassword()));

String pswType = trimToNull(wsUser.getPswTipo());
// The comparison ignores case: "CAD" maps to policy 2 and "NCA" to 3. Anything else, including
// null, maps to 1.
if ("CAD".equalsIgnoreCase(pswType)) {
user.setPasswordPolicy(2);
} else
if ("NCA".equalsIgnoreCase(pswType)) {
user.setPasswordPolicy(3);
} else {
user.setPasswordPolicy(1);
}

// A null state never matches, so a missing state means disabled and a missing password state means
// expired.
user.setEnabled("HA".equalsIgnoreCase(trimToNull(wsUser.getEstado())));
boolean active = "VIG".equalsIgnoreCase(trimToNull(wsUser.getPswEstado()));
user.setPasswordExpired(!active);
// Both values are unboxed directly, so a null from the row throws `NullPointerException`.
user.setFailedAttempts(wsUser.getErrorLogin().intValue());
user.setPasswordMaxAge(wsUser.getPswDiasCaduc().intValue());
Timestamp userCreatedDate = parseTimestamp(wsUser.getFecCreUsu());
user.setFirstLogin(parseTimestamp(wsUser.getFecPriLog()));
user.setLastLogin(parseTimestamp(wsUser.getFecUltLog()));
user.setLastFailure(parseTimestamp(wsUser.getFecErrLog()));
user.setPasswordChangedDate(parseDate(wsUser.getPswVigDesd()));

user.setAccessStart(parseDate(wsUser.getFecVigDesd()));
Date accessEnd = parseDate(wsUser.getFecVigHast());
if (accessEnd != null) { // include the whole last day
Calendar c = Calendar.getInstance();
c.setTime(accessEnd);
c.add(Calendar.DATE, 1);
accessEnd = c.getTime();
}
user.setAccessEnd(accessEnd);

// The list is cleared first so a reloaded user holds only these six slots, added from slot 6 down
// to slot 1.
user.clearPreviousPasswords();
user.addPreviousPassword(wsUser.getPswUltimas6());
user.addPreviousPassword(wsUser.getPswUltimas5());
user.addPreviousPassword(wsUser.getPswUltimas4());
user.addPreviousPassword(wsUser.getPswUltimas3());
user.addPreviousPassword(wsUser.getPswUltimas2());
user.addPreviousPassword(wsUser.getPswUltimas1());
// Each profile is then fetched by its own call, so a user with n profiles costs n further queries.
ProfilesGetResult result =
ProfilesGetProcedure.getProfiles(connection, userCode);
List<Profile> profiles = new ArrayList<>();
for (ProfilesGetProfile profile : result.getProfiles()) {
Profile p = loadProfile(connection, profile.getProfileCode().intValue());
if (p != null) {
profiles.add(p);
}
}
user.setProfiles(profiles);
return user;
}

final static Profile loadProfile(Connection connection, int profileCode)
throws SQLException {
List<ProfileGetProfile> profileList =
ProfileGetProcedure.getProfile(connection, Integer.valueOf(profileCode)).getProfiles();
if (profileList == null || profileList.size() == 0) {
return null;
}
return mapProfile(profileList.get(0));
}

/**
 * Returns null when there are no rows and maps only the first. Enabled only when the flag is "S",
 * ignoring case.
 */
final static Workstation loadStation(Connection connection, String code)
throws SQLException {
List<StationGetStation> stations =
StationGetCall.fetchStations(connection, code).getStations();
if (stations == null || stations.size() == 0) {
return null;
}
StationGetStation station = stations.get(0);
Workstation w = new Workstation();
w.setCode(trimToNull(station.getNombre()));
w.setType(trimToNull(station.getFamilia()));
w.setSerial(trimToNull(station.getSerieterm()));
String address = trimToNull(station.getDireccionIp());
String userCode = trimToNull(station.getNombreUsuario());
String location = trimToNull(station.getUbicacion());
String atmTypeString = trimToNull(station.getTipo());
if (atmTypeString != null && atmTypeString.length() > 0) {
char atmType = atmTypeString.charAt(0);
}
w.setEnabled("S".equalsIgnoreCase(trimToNull(station.getHabilitado())));
return w;
}

static final void updateUserStatus(Connection connection, User user)
throws SQLException {
// Writes the same "EXP"/"VIG" codes that `loadUser` reads, with "VIG" for a password that has not
// expired.
String status = user.isPasswordExpired() ? "EXP" : "VIG";
WordStateSetProcedure.setWordState(connection, user.getUserCode(), status);
}

static final void updateStation(Connection connection, Workstation w)
throws SQLException {
SerialSetProcedure.setSerial(connection, w.getCode(), w.getSerial());
}

/**
 * Both logins must be non-null because `formatTimestamp` throws on null. The last login goes
 * before the first login, matching the procedure's ultLog, primLog order.
 */
static final void updateLoginDates(Connection connection, User user)
throws SQLException {
String firstLogin = formatTimestamp(user.getFirstLogin());
String lastLogin = formatTimestamp(user.getLastLogin());
DatesSetProcedure.callDatesSet(
connection,
user.getUserCode(),
lastLogin,
firstLogin
);
}

/**
 * The user's `lastFailure` must be set, since `formatTimestamp` throws on null.
 */
final static void updateErrorLog(Connection connection, User user)
throws SQLException {
int errors = user.getFailedAttempts();
String timeStamp = formatTimestamp(user.getLastFailure());
ErrorSetProcedure.setError(
connection,
user.getUserCode(),
Integer.valueOf(errors),
timeStamp
);
}

/**
 * Never formats a timestamp, so it works even when the user has no `lastFailure`.
 */
final static void clearErrorLog(Connection connection, User user)
throws SQLException {
int errors = 0;
String timeStamp = "";
ErrorSetProcedure.setError(
connection,
user.getUserCode(),
Integer.valueOf(errors),
timeStamp
);
}

private final static Profile mapProfile(ProfileGetProfile wsProfile) {
Profile profile = new Profile();
profile.setProfileCode(wsProfile.getProfileCode().intValue());
String profileType = trimToNull(wsProfile.getFamilia());
String transactionCode = trimToNull(wsProfile.getProgIni());
String name = trimToNull(wsProfile.getName());
// The expiry date is moved to the next midnight, the same way `loadUser` moves the access end.
Date expireDate = parseDate(wsProfile.getExpires());
if (expireDate != null) {
Calendar c = Calendar.getInstance();
c.setTime(expireDate);
c.add(Calendar.DATE, 1);
expireDate = c.getTime();
}

// The five privilege fields are joined with no separator in this fixed order.
StringBuilder b = new StringBuilder();
b.append(wsProfile.getPrivMen());
b.append(wsProfile.getPrivVarl());
b.append(wsProfile.getPrivVarm());
b.append(wsProfile.getPrivRegl());
b.append(wsProfile.getPrivRegm());
String privileges = b.toString();

String properties = wsProfile.getIndicadores();

// All sixteen terminal slots are added in order, term1 first.
profile.clearAllowedStations();
profile.addAllowedStation(wsProfile.getTerm1());
profile.addAllowedStation(wsProfile.getTerm2());
profile.addAllowedStation(wsProfile.getTerm3());
profile.addAllowedStation(wsProfile.getTerm4());
profile.addAllowedStation(wsProfile.getTerm5());
profile.addAllowedStation(wsProfile.getTerm6());
profile.addAllowedStation(wsProfile.getTerm7());
profile.addAllowedStation(wsProfile.getTerm8());
profile.addAllowedStation(wsProfile.getTerm9());
profile.addAllowedStation(wsProfile.getTerm10());
profile.addAllowedStation(wsProfile.getTerm11());
profile.addAllowedStation(wsProfile.getTerm12());
profile.addAllowedStation(wsProfile.getTerm13());
profile.addAllowedStation(wsProfile.getTerm14());
profile.addAllowedStation(wsProfile.getTerm15());
profile.addAllowedStation(wsProfile.getTerm16());
return profile;
}

/**
 * Only null input gives null; a blank string comes back as an empty string, not null.
 */
private final static String trimToNull(String s) {
if (s == null) {
return null;
}
return s.trim();
}

private final static Date parseDate(Integer dateObject) {
if (dateObject == null) {
return null;
}
int date = dateObject.intValue();
// For example, 20010203 gives year 2001-1900=101, month 2-1=1 (zero-based, so February) and day 3.
int year = ((date / 10000) % 10000) - 1900;
int month = ((date / 100) % 100) - 1;
int day = date % 100;
Date result = new Date(year, month, day);
// Input 0 gives a date far before `minDate`, so it maps to null.
if (result.after(minDate)) {
return result;
} else {
return null;
}
}

private final static String formatTimestamp(Timestamp timeStamp) {
if (timeStamp == null) {
throw new NullPointerException("timeStamp is null");
}
// `Timestamp.toString` gives "yyyy-mm-dd hh:mm:ss.f…", with trailing fraction zeros dropped. The
// space becomes a colon, and the text is padded with zeros or cut to 26 characters, which is six
// fraction digits. For example, ".5" becomes ".500000".
String s = timeStamp.toString().replace(' ', ':');
if (s.length() <= 26) {
StringBuilder b = new StringBuilder();
b.append(s);
while (b.length() < 26) {
b.append('0');
}
return b.toString();
}
return s.substring(0, 26);
}

private final static Timestamp parseTimestamp(String timeStamp) {
if (timeStamp == null) {
return null;
}
Date dt = null;
int len = timeStamp.length();
// A length of 10 is read as a date alone. A length of 23 or more is cut to millisecond precision.
// Any other length gives null.
if (len == 10) {
dt = parseDateWithFormat(timeStamp, dateFormat);
} else
if (len >= 23) {
dt = parseDateWithFormat(timeStamp.substring(0, 23), timestampFormat);
}
if (dt == null) {
return null;
}
return new Timestamp(dt.getTime());
}

private final static Date parseDateWithFormat(String s,
SimpleDateFormat fmt) {
if (s == null || s.isEmpty()) {
return null;
}
try {
Date dt;
synchronized (fmt) {
dt = fmt.parse(s);
}
if (dt.after(minDate)) {
return dt;
}
return null;
} catch (Throwable t) {
return null;
}
}

}
