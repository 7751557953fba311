/*
 * Holds the mutable state of the current desktop session user: login fills it from a login result
 * and clear wipes it. The user code and profile code are read from the shared LoginUser, so they
 * outlive a login; every other field is copied in login and reset in clear. Large payloads (menu
 * XML, login services, login state and settings) are kept as raw bytes, turned into objects on
 * first request and then dropped. The static helpers for capacity maps, packed dates and display
 * names are also used by LoginCheckUser.
 */
package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.DesktopException;
import cl.pelnorex.desktopfx.core.DesktopUser;
import cl.pelnorex.desktopfx.core.LoginService;
import cl.pelnorex.desktopfx.core.LoginType;
import cl.pelnorex.desktopfx.core.UserCapacity;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.util.Settings;
import cl.pelnorex.desktopfx.util.XmlUtil;
import cl.pelnorex.desktopfx.web.Capacity;
import cl.pelnorex.desktopfx.web.LoginResult;
import cl.pelnorex.desktopfx.xml.MailMessage;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Document;

final class SessionUser implements DesktopUser {
    private final DesktopCore core;
    private final LoginUser loginUser;
    /**
     * This is LOGOUT whenever no login is active. Login sets it last, so isLoggedIn only turns
     * true once every other field has been stored.
     */
    private LoginType loginType;
    private String firstName;
    private String fatherName;
    private String motherName;
    private String rut;
    private String jobTitle;
    private String street;
    private String commune;
    private String city;
    private String region;
    private String country;
    private String mailAddress;
    private String phone1;
    private String phone2;
    private String fax;
    private String userRealm;
    private String companyRut;
    private String billingType;
    private String billingCode;
    private String contractCode;
    private String contractAnnex;
    private int profileCode;
    private String profileName;
    private int profileType;
    private String privileges;
    private String profileRealm;
    private String menuName;
    /**
     * The raw byte fields for menu, login state, login props, global props and login services are
     * consumed by their lazy getters and set to null afterwards.
     */
    private byte[] menuBytes;
    private Document menuXml;
    private int officeType;
    private byte[] loginStateBytes;
    private Object loginState;
    private byte[] loginPropsBytes;
    private byte[] globalPropsBytes;
    private Settings settings;
    private Date validFrom;
    private Date validTo;
    private byte[] loginServiceBytes;
    private Map<String, LoginService> loginServices;
    private Map<String, UserCapacity> capacityMap;
    private Collection<UserCapacity> capacities;

    SessionUser (final DesktopCore core, final LoginUser loginUser) {
        // Validate parameters
        if (loginUser == null) {
            // loginUser must be present before clear(true) runs, because clear calls its reset.
            throw new NullPointerException ("loginUser is null");
        }

        // Set attributes
        this.core = core;
        // Must be assigned before clear is called. The new instance therefore starts in the LOGOUT
        // state, with profile and office types at -1.
        this.loginUser = loginUser;

        // Clear all RO attributes
        this.clear (true); // Fire change event
    }

    final boolean isLoggedIn() {
         // True for every login type except LOGOUT, the value clear sets.
         return (this.loginType != LoginType.LOGOUT);
    }

    final void setMailAddress (final String mailAddress) {
        // Validate parameters
        if ((mailAddress == null) || mailAddress.isEmpty()) {
            throw new NullPointerException ("mail address is null or empty");
        }

        // Store value
        if (this.isLoggedIn()) {
            // While logged out the call changes nothing, and the next login overwrites mailAddress
            // from its result anyway.
            this.mailAddress = mailAddress;
        }
    }

    final Map<String, LoginService> getLoginServices() throws Exception {
        if (this.loginServices == null) {
            try {
                // The bytes are released whether or not loading succeeds, so a call after a failed
                // load passes null bytes to the loader.
                this.loginServices = LoginServiceLoader.load (this.core, this.loginServiceBytes);
            }
            finally {
                this.loginServiceBytes = null;
            }
        }
        return this.loginServices;
    }

    final Object getLoginState() throws Exception {
        // Unserialized once and cached. After a failure the bytes are already gone, so later calls
        // return null.
        if ((this.loginState == null) && (this.loginStateBytes != null)) {
            try {
                this.loginState = Convert.unserializeObject (this.loginStateBytes);
            }
            finally {
                this.loginStateBytes = null;
            }
        }
        return this.loginState;
    }

    final Settings getSettings() throws Exception {
        Object object;

        // Builds the settings once; both byte arrays are released in the finally block whether or
        // not parsing succeeds.
        if (this.settings == null) {
            try {
                // Instantiate settings
                this.settings = new Settings();

                // Parse global properties
                if ((object = Convert.unserializeObject (this.globalPropsBytes)) instanceof Properties) {
                    this.settings.putAll ((Properties) object);
                }
                else if (object instanceof Settings) {
                    this.settings.putAll ((Settings) object);
                }

                // Parse login properties
                if ((object = Convert.unserializeObject (this.loginPropsBytes)) instanceof Properties) {
                    this.settings.putAll ((Properties) object);
                }
                else if (object instanceof Settings) {
                    this.settings.putAll ((Settings) object);
                }
            }
            finally {
                this.loginPropsBytes = null;
                this.globalPropsBytes = null;
            }
        }
        return this.settings;
    }

    final void login (final LoginResult result, final LoginType loginType) {
        // clear(false) wipes the previous session without resetting loginUser. Only on failure
        // does clear(true) run, which also resets it, before the same throwable is rethrown.
        // Rethrowing a Throwable compiles without a throws clause because the try block throws
        // only unchecked exceptions.
        try {
            // Clear all RO attributes
            this.clear (false); // Do not fire change event

            // Store properties
            this.firstName = Common.trimOrNull (result.getFirstName());
            this.fatherName = Common.trimOrNull (result.getFatherName());
            this.motherName = Common.trimOrNull (result.getMotherName());
            this.rut = Common.trimOrNull (result.getUserRut());
            this.jobTitle = Common.trimOrNull (result.getJobTitle());
            this.street = Common.trimOrNull (result.getStreet());
            this.commune = Common.trimOrNull (result.getCommune());
            this.city = Common.trimOrNull (result.getCity());
            this.region = Common.trimOrNull (result.getRegion());
            this.country = Common.trimOrNull (result.getCountry());
            this.mailAddress = Common.trimOrNull (result.getEmail());
            this.phone1 = Common.trimOrNull (result.getPhone1());
            this.phone2 = Common.trimOrNull (result.getPhone2());
            this.fax = Common.trimOrNull (result.getFax());
            this.userRealm = Common.trimOrNull (result.getUserRealm());
            this.companyRut = Common.trimOrNull (result.getCompanyRut());
            this.billingType = Common.trimOrNull (result.getBillingType());
            this.billingCode = Common.trimOrNull (result.getBillingCode());
            this.contractCode = Common.trimOrNull (result.getContractCode());
            this.contractAnnex = Common.trimOrNull (result.getContractAnnex());
            this.profileName = Common.trimOrNull (result.getProfileName());
            this.profileType = result.getProfileType();
            this.privileges = Common.trimOrNull (result.getPrivileges());
            this.profileRealm = Common.trimOrNull (result.getProfileRealm());
            this.menuName = Common.trimOrNull (result.getMenuName());
            this.menuBytes = result.getMenuXml();
            this.officeType = result.getOfficeType();
            this.loginStateBytes = result.getLoginState();
            this.loginServiceBytes = result.getLoginService();
            this.loginPropsBytes = result.getLoginProps();
            this.globalPropsBytes = result.getGlobalProps();
            this.validFrom = SessionUser.toDate (result.getValidFrom(), false);
            this.validTo = SessionUser.toDate (result.getValidTo(), true);
            // A result with no capacities leaves capacityMap null; getCapacities and getCapacity
            // turn that into an empty view or a null lookup.
            this.capacityMap = SessionUser.toCapacityMap (result.getCapacities());

            // Store login type
            this.loginType = loginType;
        }
        catch (final Throwable throwable) {
            // Clear all RO attributes
            this.clear (true); // Fire change event

            // Throw the exception again
            throw throwable;
        }
    }

    final void clear (final boolean fireChange) {
        // Reset web interface login
        if (fireChange) {
            // Only fireChange true resets the shared LoginUser. login passes false and so leaves
            // it untouched.
            this.loginUser.reset();
        }

        // Clear attributes
        this.loginType = LoginType.LOGOUT;
        this.firstName = null;
        this.fatherName = null;
        this.motherName = null;
        this.rut = null;
        this.jobTitle = null;
        this.commune = null;
        this.street = null;
        this.city = null;
        this.region = null;
        this.country = null;
        this.mailAddress = null;
        this.phone1 = null;
        this.phone2 = null;
        this.fax = null;
        this.userRealm = null;
        this.companyRut = null;
        this.billingType = null;
        this.billingCode = null;
        this.contractCode = null;
        this.contractAnnex = null;
        this.profileName = null;
        // -1 marks the two int type fields as unset while logged out.
        this.profileType = -1;
        this.privileges = null;
        this.profileRealm = null;
        this.menuName = null;
        this.menuBytes = null;
        // The parsed menu, services, state and settings caches are cleared along with their bytes,
        // so the next login's getters rebuild from fresh data.
        this.menuXml = null;
        this.officeType = -1;
        this.loginServiceBytes = null;
        this.loginServices = null;
        this.capacityMap = null;
        this.capacities = null;
        this.loginStateBytes = null;
        this.loginState = null;
        this.loginPropsBytes = null;
        this.globalPropsBytes = null;
        this.settings = null;
        this.validFrom = null;
        this.validTo = null;
    }

    @Override
    public final LoginType getLoginType() {
        return this.loginType;
    }

    @Override
    public final String getCode() {
        // Read from loginUser rather than stored here, so the value survives clear.
        return this.loginUser.getUserCode();
    }

    @Override
    public final String getFirstName() {
        return this.firstName;
    }

    @Override
    public final String getFatherName() {
        return this.fatherName;
    }

    @Override
    public final String getMotherName() {
        return this.motherName;
    }

    @Override
    public final String getFullName() {
        // The profile code comes from loginUser, so even a logged-out user gets it as the name
        // fallback.
        return SessionUser.buildFullName (this.firstName, this.fatherName, this.motherName, this.getProfileCode());
    }

    @Override
    public final String getRut() {
        return this.rut;
    }

    @Override
    public final String getJobTitle() {
        return this.jobTitle;
    }

    @Override
    public final Date getUserValidFrom() {
        return this.validFrom;
    }

    @Override
    public final Date getUserValidTo() {
        return this.validTo;
    }

    @Override
    public final String getStreet() {
        return this.street;
    }

    @Override
    public final String getCommune() {
        return this.commune;
    }

    @Override
    public final String getCity() {
        return this.city;
    }

    @Override
    public final String getRegion() {
        return this.region;
    }

    @Override
    public final String getCountry() {
        return this.country;
    }

    @Override
    public final String getMailAddress() {
        return this.mailAddress;
    }

    @Override
    public final String getPhone1() {
        return this.phone1;
    }

    @Override
    public final String getPhone2() {
        return this.phone2;
    }

    @Override
    public final String getFax() {
        return this.fax;
    }

    @Override
    public final String getUserRealm() {
        return this.userRealm;
    }

    @Override
    public final String getCompanyRut() {
        return this.companyRut;
    }

    @Override
    public final String getBillingType() {
        return this.billingType;
    }

    @Override
    public final String getBillingCode() {
        return this.billingCode;
    }

    @Override
    public final String getContractCode() {
        return this.contractCode;
    }

    @Override
    public final String getContractAnnex() {
        return this.contractAnnex;
    }

    @Override
    public final int getProfileCode() {
        return this.loginUser.getProfileCode();
    }

    @Override
    public final int getGroupCode() {
        // Takes the millions digit of the profile code: 1234567 gives group 1, office 234 and
        // employee 567 through the next two methods.
        return ((this.getProfileCode() / 1000000) % 10);
    }

    @Override
    public final int getOfficeCode() {
        return ((this.getProfileCode() / 1000) % 1000);
    }

    @Override
    public final int getEmployeeCode() {
        return (this.getProfileCode() % 1000);
    }

    @Override
    public final String getProfileName() {
        return this.profileName;
    }

    @Override
    public final int getProfileType() {
        return this.profileType;
    }

    @Override
    public final boolean hasPrivilege (final int privilegeIndex) {
        final boolean hasPrivilege;

        // Privileges is a string of flags indexed from 1. With none stored, as after clear, every
        // index is answered false without a range check.
        if (this.privileges == null) {
            hasPrivilege = false;
        }
        else if ((privilegeIndex <= 0) || (privilegeIndex > this.privileges.length())) {
            // With privileges "0101", index 2 gives true, index 3 gives false and index 0 or 5
            // throws.
            throw new IllegalArgumentException (I18n.i18n ("InvalidPrivilege", privilegeIndex));
        }
        else if (this.privileges.charAt (privilegeIndex - 1) == '1') {
            hasPrivilege = true;
        }
        else {
            hasPrivilege = false;
        }
        return hasPrivilege;
    }

    @Override
    public final String getProfileRealm() {
        return this.profileRealm;
    }

    @Override
    public final String getMenuName() {
        return this.menuName;
    }

    @Override
    public final Document getMenuXml() throws Exception {
        // Parses once per login. clear resets both the bytes and the document, so a new login
        // parses its own menu.
        if ((this.menuXml == null) && (this.menuBytes != null)) {
            try {
                URL url;

                // Locate MENU schema
                if ((url = MailMessage.class.getResource ("menu.xsd")) == null) {
                    throw new DesktopException ("Could not locate MENU schema");
                }

                // Parse MENU XML and validate it against schema
                this.menuXml = XmlUtil.bytesToXml (this.menuBytes, url);
            }
            finally {
                // The bytes are dropped even when parsing fails, so the failure is not retried and
                // later calls return null.
                this.menuBytes = null;
            }
        }
        return this.menuXml;
    }

    @Override
    public final int getOfficeType() {
        return this.officeType;
    }

    @Override
    public final Collection<UserCapacity> getCapacities() {
        if (this.capacities == null) {
            // Built once per login. clear resets it to null, so the next call reflects the new
            // capacity map.
            this.capacities = Collections.unmodifiableCollection ((this.capacityMap != null) ? this.capacityMap.values() : new ArrayList<UserCapacity> (0));
        }
        return this.capacities;
    }

    @Override
    public final UserCapacity getCapacity (final String capacityCode) {
        // Validate parameters
        if (capacityCode == null) {
            // A null code is refused; an unknown code, or no capacities, gives null.
            throw new NullPointerException ("capacity code is null");
        }

        // Return capacity
        return ((this.capacityMap != null) ? this.capacityMap.get (capacityCode) : null);
    }

    /**
     * Builds a map from capacity code to UserCapacity. A null or empty list gives null rather than
     * an empty map.
     */
    static Map<String, UserCapacity> toCapacityMap (final List<Capacity> capacityList) {
        Map<String, UserCapacity> capacityMap = null;

        // Parse capacity list and build capacity map
        if ((capacityList != null) && (capacityList.size() > 0)) {
            // Load factor 0.5 keeps the table sparse. With 10 capacities the table starts at 16
            // buckets, its threshold is 8, and the ninth entry doubles it to 32.
            capacityMap = new HashMap<> (capacityList.size(), 0.5f);

            for (final Capacity capacity : capacityList) {
                final String code;
                final String name;
                final Integer type;
                final String value;

                code = Common.trimOrEmpty (capacity.getCode());
                name = Common.trimOrEmpty (capacity.getName());
                type = capacity.getType();
                value = Common.trimOrEmpty (capacity.getValue());
                // Code, name and value go through Common.trimOrEmpty. A later capacity with the
                // same code replaces an earlier one.
                capacityMap.put (code, new UserCapacity (code, name, type, value));
            }
        }

        // Return capacity map
        return capacityMap;
    }

    /**
     * Unpacks a decimal date of the form yyyymmdd: the last two digits are the day, the two before
     * them the month, and the next four the year. The sign is ignored and digits above the eighth
     * are dropped.
     */
    static Date toDate (final int value, final boolean endOfDay) {
        final Calendar calendar;
        final int year;
        final int month;
        final int day;

        // Break down calendar value
        year = (Math.abs (value) / 10000) % 10000;
        month = (Math.abs (value) / 100) % 100;
        day = Math.abs (value) % 100;

        // Build date
        calendar = Calendar.getInstance();
        calendar.set (Calendar.YEAR, year);
        calendar.set (Calendar.MONTH, month - 1); // Zero-based
        calendar.set (Calendar.DAY_OF_MONTH, day);
        // endOfDay selects 23:59:59.999 instead of midnight, so a validTo covers its whole day.
        calendar.set (Calendar.HOUR_OF_DAY, endOfDay ? 23 : 0);
        calendar.set (Calendar.MINUTE, endOfDay ? 59 : 0);
        calendar.set (Calendar.SECOND, endOfDay ? 59 : 0);
        calendar.set (Calendar.MILLISECOND, endOfDay ? 999 : 0);
        return calendar.getTime();
    }

    static String buildFullName (String firstName, String fatherName, String motherName, final int profileCode) {
        String fullName;

        // Start with the father name and append the mother name
        fullName = (fatherName != null) ? fatherName : "";
        // The mother name is added only when the default locale's language is Spanish. If the
        // father name is null or empty, a placeholder stands in for it: father null and mother
        // "Mother" give "<SinApellidoPaterno> Mother".
        if ((motherName != null) && !motherName.isEmpty() && Locale.getDefault().getLanguage().equals ("es")) {
            if (fullName.isEmpty()) {
                fullName = "<SinApellidoPaterno> " + motherName;
            }
            else {
                fullName = fullName + " " + motherName;
            }
        }
        // The first name goes in front. "First", "Father" and "Mother" give "First Father Mother"
        // under a Spanish locale and "First Father" under any other.
        if ((firstName != null) && !firstName.isEmpty()) {
            if (fullName.isEmpty()) {
                fullName = firstName;
            }
            else {
                fullName = firstName + " " + fullName;
            }
        }
        // With no usable name part, the profile code is shown in decimal: 1234567 gives "1234567".
        if (fullName.isEmpty()) {
            fullName = Integer.toString (profileCode);
        }
        return fullName;
    }
}
