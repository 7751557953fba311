/*
 * Holds a read-only snapshot of a user taken from a login check result and answers the DesktopUser
 * queries with fixed values. The constructor validates its arguments and passes each text field
 * through Common.trimOrNull. It turns the validity numbers into dates through SessionUser.toDate
 * and the capacity list into a map through SessionUser.toCapacityMap. The menu document and the
 * capacities collection are built on first request and cached, and the raw menu bytes are released
 * after the first parse attempt. Group, office and employee codes are all cut from the decimal
 * digits of the profile code.
 */
package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.DesktopException;
import cl.pelnorex.desktopfx.core.DesktopUser;
import cl.pelnorex.desktopfx.core.LoginType;
import cl.pelnorex.desktopfx.core.UserCapacity;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.util.XmlUtil;
import cl.pelnorex.desktopfx.web.LoginCheckResult;
import cl.pelnorex.desktopfx.xml.MailMessage;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.w3c.dom.Document;

final class LoginCheckUser implements DesktopUser {
    private final String userCode;
    private final String firstName;
    private final String fatherName;
    private final String motherName;
    private final String rut;
    private final String jobTitle;
    private final String street;
    private final String commune;
    private final String city;
    private final String region;
    private final String country;
    private final String mailAddress;
    private final String phone1;
    private final String phone2;
    private final String fax;
    private final String userRealm;
    private final String companyRut;
    private final String billingType;
    private final String billingCode;
    private final String contractCode;
    private final String contractAnnex;
    private final int profileCode;
    private final String profileName;
    private final int profileType;
    private final String privileges;
    private final String profileRealm;
    private final String menuName;
    private byte[] menuBytes;
    private Document menuXml;
    private final int officeType;
    private final Date validFrom;
    private final Date validTo;
    private final Map<String, UserCapacity> capacityMap;
    private Collection<UserCapacity> capacities;

    LoginCheckUser (final String userCode, final int profileCode, final LoginCheckResult result) {
        // Validate parameters
        if ((userCode == null) || userCode.isEmpty()) {
            // The user code is returned unchanged by getCode, so a blank one is refused here
            // rather than later.
            throw new NullPointerException ("userCode is null or empty");
        }
        if (result == null) {
            throw new NullPointerException ("result is null");
        }
        // The profile code has at most seven decimal digits, the layout split up by getGroupCode,
        // getOfficeCode and getEmployeeCode. 9999999 is the largest value accepted and any
        // negative value is refused.
        if ((profileCode < 0) || (profileCode > 9999999)) {
            throw new IllegalArgumentException ("profileCode is out-of-range");
        }

        // Set attributes
        this.userCode = userCode;
        // Text fields go through the same helper SessionUser.login uses, so both DesktopUser kinds
        // normalise values alike.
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
        this.profileCode = profileCode;
        this.profileName = Common.trimOrNull (result.getProfileName());
        this.profileType = result.getProfileType();
        this.privileges = Common.trimOrNull (result.getPrivileges());
        this.profileRealm = Common.trimOrNull (result.getProfileRealm());
        this.menuName = Common.trimOrNull (result.getMenuName());
        // The menu bytes are kept raw here and parsed only when getMenuXml is first called.
        this.menuBytes = result.getMenuXml();
        this.officeType = result.getOfficeType();
        // validFrom is set to the first millisecond of its day and validTo to the last,
        // 23:59:59.999, so the whole end day lies within the range.
        this.validFrom = SessionUser.toDate (result.getValidFrom(), false);
        this.validTo = SessionUser.toDate (result.getValidTo(), true);
        // Capacities become null when the result lists none, not an empty map; the capacity
        // getters handle that case.
        this.capacityMap = SessionUser.toCapacityMap (result.getCapacities());
    }

    @Override
    public final LoginType getLoginType() {
        // Always NORMAL, unlike SessionUser, whose type follows its login and returns to LOGOUT on
        // clear.
        return LoginType.NORMAL;
    }

    @Override
    public final String getCode() {
        return this.userCode;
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
        // The profile code is passed as the fallback text used when no name part is present.
        return SessionUser.buildFullName (this.firstName, this.fatherName, this.motherName, this.profileCode);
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
        return this.profileCode;
    }

    @Override
    public final int getGroupCode() {
        // Takes the millions digit of the profile code: 1234567 gives 1.
        return ((this.getProfileCode() / 1000000) % 10);
    }

    @Override
    public final int getOfficeCode() {
        // Takes the three digits above the last three: 1234567 gives 234.
        return ((this.getProfileCode() / 1000) % 1000);
    }

    @Override
    public final int getEmployeeCode() {
        // Takes the last three digits: 1234567 gives 567.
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

        // Privileges is a string of flags indexed from 1. With none stored, every index is
        // answered false, valid or not, without a range check.
        if (this.privileges == null) {
            hasPrivilege = false;
        }
        else if ((privilegeIndex <= 0) || (privilegeIndex > this.privileges.length())) {
            // Indexes outside 1 to the string length throw. With privileges "0101", index 2 gives
            // true, index 3 gives false and index 5 throws.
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
        // Parses only once and returns the cached document afterwards. Once the bytes are
        // released, a null document stays null.
        if ((this.menuXml == null) && (this.menuBytes != null)) {
            try {
                URL url;

                // Locate MENU schema
                if ((url = MailMessage.class.getResource ("menu.xsd")) == null) {
                    // getResource with a relative name searches the package of MailMessage, not of
                    // this class.
                    throw new DesktopException ("Could not locate MENU schema");
                }

                // Parse MENU XML and validate it against schema
                this.menuXml = XmlUtil.bytesToXml (this.menuBytes, url);
            }
            finally {
                // The bytes are dropped even when parsing or validation fails, so a failed parse
                // is not retried and later calls return null.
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
            // Returns an unmodifiable view of the map's values, or an empty list when no
            // capacities were sent. Since the map is final, the cached view never goes stale.
            this.capacities = Collections.unmodifiableCollection ((this.capacityMap != null) ? this.capacityMap.values() : new ArrayList<UserCapacity> (0));
        }
        return this.capacities;
    }

    @Override
    public final UserCapacity getCapacity (final String capacityCode) {
        // Validates parameters
        if (capacityCode == null) {
            // A null code is refused before lookup. An unknown code, or having no capacities at
            // all, gives null.
            throw new NullPointerException ("capacity code is null");
        }

        // Return capacity
        return ((this.capacityMap != null) ? this.capacityMap.get (capacityCode) : null);
    }
}
