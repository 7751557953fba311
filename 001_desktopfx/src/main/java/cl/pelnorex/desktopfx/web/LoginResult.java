/*
 * JAXB-bound result of a login call, extending ProcedureResult with the user's identity, address,
 * contract, billing and profile data. Field access maps every protected field to an XML element in
 * the propOrder sequence. The getters and setters only read and write fields, except for
 * capacities, which has no setter and is filled through the list that getCapacities returns.
 * Binary fields arrive as raw byte arrays and are not interpreted here.
 */
package cl.pelnorex.desktopfx.web;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LoginResult", propOrder = {
    "billingCode",
    "billingType",
    "capacities",
    "city",
    "commune",
    "companyRut",
    "contractAnnex",
    "contractCode",
    "country",
    "email",
    "fatherName",
    "fax",
    "firstName",
    "globalProps",
    "jobTitle",
    "loginProps",
    "loginService",
    "loginState",
    "menuName",
    "menuXml",
    "motherName",
    "officeType",
    "phone1",
    "phone2",
    "privileges",
    "profileName",
    "profileRealm",
    "profileType",
    "region",
    "street",
    "userRealm",
    "userRut",
    "validFrom",
    "validTo"
})
public class LoginResult
    extends ProcedureResult
{

    // Fixes the serial form of this class.
    private static final long serialVersionUID = 1L;

    protected String billingCode;
    protected String billingType;
    // nillable lets the list element appear with xsi:nil.
    @XmlElement(nillable = true)
    protected List<Capacity> capacities;
    protected String city;
    protected String commune;
    protected String companyRut;
    protected String contractAnnex;
    protected String contractCode;
    protected String country;
    protected String email;
    protected String fatherName;
    protected String fax;
    protected String firstName;
    // byte[] fields map to xs:base64Binary in JAXB's default binding; their contents are not
    // decoded in this class.
    protected byte[] globalProps;
    protected String jobTitle;
    protected byte[] loginProps;
    protected byte[] loginService;
    protected byte[] loginState;
    protected String menuName;
    protected byte[] menuXml;
    protected String motherName;
    // Integer fields are null when their element is absent, so callers must check before unboxing.
    protected Integer officeType;
    protected String phone1;
    protected String phone2;
    protected String privileges;
    protected String profileName;
    protected String profileRealm;
    protected Integer profileType;
    protected String region;
    protected String street;
    protected String userRealm;
    protected String userRut;
    // validFrom and validTo are plain Integers; this class places no rule on their range or on
    // their order.
    protected Integer validFrom;
    protected Integer validTo;

    public String getBillingCode() {
        return billingCode;
    }

    public void setBillingCode(String value) {
        this.billingCode = value;
    }

    public String getBillingType() {
        return billingType;
    }

    public void setBillingType(String value) {
        this.billingType = value;
    }

    // Creates an empty list on first call and then returns that same live list, so adding to it
    // changes this result. It never returns null, even when the response had no capacities.
    public List<Capacity> getCapacities() {
        if (capacities == null) {
            capacities = new ArrayList<Capacity>();
        }
        return this.capacities;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String value) {
        this.city = value;
    }

    public String getCommune() {
        return commune;
    }

    public void setCommune(String value) {
        this.commune = value;
    }

    public String getCompanyRut() {
        return companyRut;
    }

    public void setCompanyRut(String value) {
        this.companyRut = value;
    }

    public String getContractAnnex() {
        return contractAnnex;
    }

    public void setContractAnnex(String value) {
        this.contractAnnex = value;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String value) {
        this.contractCode = value;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String value) {
        this.country = value;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String value) {
        this.email = value;
    }

    public String getFatherName() {
        return fatherName;
    }

    public void setFatherName(String value) {
        this.fatherName = value;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String value) {
        this.fax = value;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String value) {
        this.firstName = value;
    }

    // Returns the stored array itself, so changes made by the caller affect this object.
    public byte[] getGlobalProps() {
        return globalProps;
    }

    public void setGlobalProps(byte[] value) {
        this.globalProps = value;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String value) {
        this.jobTitle = value;
    }

    public byte[] getLoginProps() {
        return loginProps;
    }

    public void setLoginProps(byte[] value) {
        this.loginProps = value;
    }

    public byte[] getLoginService() {
        return loginService;
    }

    public void setLoginService(byte[] value) {
        this.loginService = value;
    }

    public byte[] getLoginState() {
        return loginState;
    }

    public void setLoginState(byte[] value) {
        this.loginState = value;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String value) {
        this.menuName = value;
    }

    // Like the other byte[] getters, this hands out the stored array without copying it.
    public byte[] getMenuXml() {
        return menuXml;
    }

    public void setMenuXml(byte[] value) {
        this.menuXml = value;
    }

    public String getMotherName() {
        return motherName;
    }

    public void setMotherName(String value) {
        this.motherName = value;
    }

    public Integer getOfficeType() {
        return officeType;
    }

    public void setOfficeType(Integer value) {
        this.officeType = value;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String value) {
        this.phone1 = value;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String value) {
        this.phone2 = value;
    }

    public String getPrivileges() {
        return privileges;
    }

    public void setPrivileges(String value) {
        this.privileges = value;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String value) {
        this.profileName = value;
    }

    public String getProfileRealm() {
        return profileRealm;
    }

    public void setProfileRealm(String value) {
        this.profileRealm = value;
    }

    public Integer getProfileType() {
        return profileType;
    }

    public void setProfileType(Integer value) {
        this.profileType = value;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String value) {
        this.region = value;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String value) {
        this.street = value;
    }

    // userRealm and profileRealm are separate fields and are set independently.
    public String getUserRealm() {
        return userRealm;
    }

    public void setUserRealm(String value) {
        this.userRealm = value;
    }

    public String getUserRut() {
        return userRut;
    }

    public void setUserRut(String value) {
        this.userRut = value;
    }

    public Integer getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Integer value) {
        this.validFrom = value;
    }

    public Integer getValidTo() {
        return validTo;
    }

    public void setValidTo(Integer value) {
        this.validTo = value;
    }

}
