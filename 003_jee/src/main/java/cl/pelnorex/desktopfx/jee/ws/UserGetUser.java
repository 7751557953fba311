/*
 * Bean for one user record with twenty-five properties: twenty Strings and five nullable Integers,
 * namely fecVigDesd, fecVigHast, pswVigDesd, pswDiasCaduc and errorLogin. Each setter stores its
 * argument unchanged and each getter returns it, with no validation, conversion or cross-field
 * check. JAXB binds each getter and setter pair by default and names each element after its
 * property. The class can also be marshalled alone as a userGetUser root element, and it is
 * Serializable so instances can also travel by Java serialization.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "userGetUser")
@XmlType(name = "UserGetUser")
public class UserGetUser implements Serializable {

    /**
     * With the UID fixed at 1L, a newly added field reads back as null from older serialized data,
     * while changing a field's declared type makes that data fail to load.
     */
    private static final long serialVersionUID = 1L;

    private String userCode;

    private String estado;

    private String familia;

    private String nombres;

    private String apellidoPat;

    private String apellidoMat;

    /**
     * fecCreUsu, fecPriLog, fecUltLog and fecErrLog are Strings, whereas fecVigDesd and fecVigHast
     * are Integers. JAXB derives xs:string or xs:int from these declared types, so changing one
     * changes the XML the property produces.
     */
    private String fecCreUsu;

    private String fecPriLog;

    private String fecUltLog;

    /**
     * Integer rather than int, so an unset value stays null and its element is omitted instead of
     * being marshalled as zero.
     */
    private Integer fecVigDesd;

    private Integer fecVigHast;

    private String password;

    private String pswTipo;

    private String pswEstado;

    /**
     * pswVigDesd and pswDiasCaduc are also nullable Integers. No rule in this class relates them
     * to each other or to pswEstado.
     */
    private Integer pswVigDesd;

    private Integer pswDiasCaduc;

    /**
     * pswUltimas1 to pswUltimas6 are six separate properties, not a list, and JAXB writes each as
     * its own element. Holding a seventh needs a further field with its own getter and setter.
     */
    private String pswUltimas1;

    private String pswUltimas2;

    private String pswUltimas3;

    private String pswUltimas4;

    private String pswUltimas5;

    private String pswUltimas6;

    private String email;

    /**
     * setErrorLogin simply replaces the stored value. Nothing in this class increments or resets
     * it.
     */
    private Integer errorLogin;

    private String fecErrLog;

    /**
     * A property is bound only while both a public getter and its matching setter exist, so
     * renaming either side drops that element from the XML.
     */
    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getFamilia() {
        return familia;
    }

    public void setFamilia(String familia) {
        this.familia = familia;
    }

    public String getNombres() {
        return nombres;
    }

    public void setNombres(String nombres) {
        this.nombres = nombres;
    }

    public String getApellidoPat() {
        return apellidoPat;
    }

    public void setApellidoPat(String apellidoPat) {
        this.apellidoPat = apellidoPat;
    }

    public String getApellidoMat() {
        return apellidoMat;
    }

    public void setApellidoMat(String apellidoMat) {
        this.apellidoMat = apellidoMat;
    }

    public String getFecCreUsu() {
        return fecCreUsu;
    }

    public void setFecCreUsu(String fecCreUsu) {
        this.fecCreUsu = fecCreUsu;
    }

    public String getFecPriLog() {
        return fecPriLog;
    }

    public void setFecPriLog(String fecPriLog) {
        this.fecPriLog = fecPriLog;
    }

    public String getFecUltLog() {
        return fecUltLog;
    }

    public void setFecUltLog(String fecUltLog) {
        this.fecUltLog = fecUltLog;
    }

    public Integer getFecVigDesd() {
        return fecVigDesd;
    }

    public void setFecVigDesd(Integer fecVigDesd) {
        this.fecVigDesd = fecVigDesd;
    }

    public Integer getFecVigHast() {
        return fecVigHast;
    }

    public void setFecVigHast(Integer fecVigHast) {
        this.fecVigHast = fecVigHast;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPswTipo() {
        return pswTipo;
    }

    public void setPswTipo(String pswTipo) {
        this.pswTipo = pswTipo;
    }

    public String getPswEstado() {
        return pswEstado;
    }

    public void setPswEstado(String pswEstado) {
        this.pswEstado = pswEstado;
    }

    public Integer getPswVigDesd() {
        return pswVigDesd;
    }

    public void setPswVigDesd(Integer pswVigDesd) {
        this.pswVigDesd = pswVigDesd;
    }

    public Integer getPswDiasCaduc() {
        return pswDiasCaduc;
    }

    public void setPswDiasCaduc(Integer pswDiasCaduc) {
        this.pswDiasCaduc = pswDiasCaduc;
    }

    public String getPswUltimas1() {
        return pswUltimas1;
    }

    public void setPswUltimas1(String pswUltimas1) {
        this.pswUltimas1 = pswUltimas1;
    }

    public String getPswUltimas2() {
        return pswUltimas2;
    }

    public void setPswUltimas2(String pswUltimas2) {
        this.pswUltimas2 = pswUltimas2;
    }

    public String getPswUltimas3() {
        return pswUltimas3;
    }

    public void setPswUltimas3(String pswUltimas3) {
        this.pswUltimas3 = pswUltimas3;
    }

    public String getPswUltimas4() {
        return pswUltimas4;
    }

    public void setPswUltimas4(String pswUltimas4) {
        this.pswUltimas4 = pswUltimas4;
    }

    public String getPswUltimas5() {
        return pswUltimas5;
    }

    public void setPswUltimas5(String pswUltimas5) {
        this.pswUltimas5 = pswUltimas5;
    }

    public String getPswUltimas6() {
        return pswUltimas6;
    }

    public void setPswUltimas6(String pswUltimas6) {
        this.pswUltimas6 = pswUltimas6;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getErrorLogin() {
        return errorLogin;
    }

    public void setErrorLogin(Integer errorLogin) {
        this.errorLogin = errorLogin;
    }

    public String getFecErrLog() {
        return fecErrLog;
    }

    /**
     * Like the other setters, this stores the string as given and checks no format.
     */
    public void setFecErrLog(String fecErrLog) {
        this.fecErrLog = fecErrLog;
    }
}
