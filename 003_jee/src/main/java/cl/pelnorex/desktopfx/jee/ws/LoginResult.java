/*
 * ProcedureResult subclass that carries everything returned for a login in one serializable JAXB
 * object. It holds the user's personal and contact data, company, billing and contract codes, the
 * profile with its privileges and menu, several opaque byte payloads and a list of Capacity
 * entries. It has no logic: each getter returns its field as stored, and every field stays null
 * until its setter runs. Byte arrays and the list are kept by reference, so a caller that changes
 * them after setting also changes this result.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "loginResult")
@XmlType(name = "LoginResult")
public class LoginResult extends ProcedureResult {

    private static final long serialVersionUID = 1L;

    /**
     * The three name parts are separate strings, and nothing here joins them.
     */
    private String firstName;

    private String fatherName;

    private String motherName;

    /**
     * Held as text, like companyRut, so any punctuation is kept exactly as given.
     */
    private String userRut;

    private String jobTitle;

    /**
     * Boxed Integer, as is validTo, so a missing bound reads as null rather than 0. Nothing here
     * checks that validFrom comes before validTo.
     */
    private Integer validFrom;

    private Integer validTo;

    private String street;

    private String commune;

    private String city;

    private String region;

    private String country;

    /**
     * Contact fields are free text with no format checks.
     */
    private String email;

    private String phone1;

    private String phone2;

    private String fax;

    private String userRealm;

    private String companyRut;

    private String billingType;

    private String billingCode;

    /**
     * contractCode and contractAnnex are independent strings; either may be set without the other.
     */
    private String contractCode;

    private String contractAnnex;

    private String profileName;

    /**
     * Boxed like officeType, so an unset type is null.
     */
    private Integer profileType;

    /**
     * A single String; any list or encoding inside it is left to whatever reads it.
     */
    private String privileges;

    private String profileRealm;

    private String menuName;

    /**
     * Kept as bytes, so no character set is applied here. JAXB writes a byte[] as base64 text in
     * XML.
     */
    private byte[] menuXml;

    private Integer officeType;

    /**
     * An opaque payload, as are the next three; none of them is decoded or copied here.
     */
    private byte[] loginState;

    private byte[] loginService;

    private byte[] loginProps;

    private byte[] globalProps;

    /**
     * Null and an empty list stay distinct, since nothing replaces null with an empty list.
     */
    private List<Capacity> capacities;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFatherName() {
        return fatherName;
    }

    public void setFatherName(String fatherName) {
        this.fatherName = fatherName;
    }

    public String getMotherName() {
        return motherName;
    }

    public void setMotherName(String motherName) {
        this.motherName = motherName;
    }

    public String getUserRut() {
        return userRut;
    }

    public void setUserRut(String userRut) {
        this.userRut = userRut;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    /**
     * May return null, so unboxing it to int without a check would throw NullPointerException.
     */
    public Integer getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Integer validFrom) {
        this.validFrom = validFrom;
    }

    public Integer getValidTo() {
        return validTo;
    }

    public void setValidTo(Integer validTo) {
        this.validTo = validTo;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getCommune() {
        return commune;
    }

    public void setCommune(String commune) {
        this.commune = commune;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone1() {
        return phone1;
    }

    public void setPhone1(String phone1) {
        this.phone1 = phone1;
    }

    public String getPhone2() {
        return phone2;
    }

    public void setPhone2(String phone2) {
        this.phone2 = phone2;
    }

    public String getFax() {
        return fax;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public String getUserRealm() {
        return userRealm;
    }

    public void setUserRealm(String userRealm) {
        this.userRealm = userRealm;
    }

    public String getCompanyRut() {
        return companyRut;
    }

    public void setCompanyRut(String companyRut) {
        this.companyRut = companyRut;
    }

    public String getBillingType() {
        return billingType;
    }

    public void setBillingType(String billingType) {
        this.billingType = billingType;
    }

    public String getBillingCode() {
        return billingCode;
    }

    public void setBillingCode(String billingCode) {
        this.billingCode = billingCode;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public String getContractAnnex() {
        return contractAnnex;
    }

    public void setContractAnnex(String contractAnnex) {
        this.contractAnnex = contractAnnex;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public Integer getProfileType() {
        return profileType;
    }

    public void setProfileType(Integer profileType) {
        this.profileType = profileType;
    }

    public String getPrivileges() {
        return privileges;
    }

    public void setPrivileges(String privileges) {
        this.privileges = privileges;
    }

    public String getProfileRealm() {
        return profileRealm;
    }

    public void setProfileRealm(String profileRealm) {
        this.profileRealm = profileRealm;
    }

    public String getMenuName() {
        return menuName;
    }

    public void setMenuName(String menuName) {
        this.menuName = menuName;
    }

    /**
     * Returns the stored array itself, so changes made by the caller show in this result.
     */
    public byte[] getMenuXml() {
        return menuXml;
    }

    /**
     * Keeps the caller's array rather than a copy.
     */
    public void setMenuXml(byte[] menuXml) {
        this.menuXml = menuXml;
    }

    public Integer getOfficeType() {
        return officeType;
    }

    public void setOfficeType(Integer officeType) {
        this.officeType = officeType;
    }

    /**
     * The four payload getters share getMenuXml's behaviour and hand out the stored array.
     */
    public byte[] getLoginState() {
        return loginState;
    }

    public void setLoginState(byte[] loginState) {
        this.loginState = loginState;
    }

    public byte[] getLoginService() {
        return loginService;
    }

    public void setLoginService(byte[] loginService) {
        this.loginService = loginService;
    }

    public byte[] getLoginProps() {
        return loginProps;
    }

    public void setLoginProps(byte[] loginProps) {
        this.loginProps = loginProps;
    }

    public byte[] getGlobalProps() {
        return globalProps;
    }

    public void setGlobalProps(byte[] globalProps) {
        this.globalProps = globalProps;
    }

    /**
     * Returns the live list, so adding a Capacity to it changes this result.
     */
    public List<Capacity> getCapacities() {
        return capacities;
    }

    /**
     * Stores the given list as is, null included.
     */
    public void setCapacities(List<Capacity> capacities) {
        this.capacities = capacities;
    }

}
