/*
 * Bean for one profile entry, with two nullable Integer properties, profileCode and expires, and
 * twenty-five String properties, sixteen of them the numbered term1 to term16. Each setter stores
 * its argument unchanged and each getter returns it, with no validation, conversion or cross-field
 * check. JAXB binds it through the getter and setter pairs and names each element after its
 * property. It can also be marshalled alone as a profileGetProfile root element, and it implements
 * Serializable so instances can also travel by Java serialization.
 */
package cl.pelnorex.desktopfx.jee.ws;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "profileGetProfile")
@XmlType(name = "ProfileGetProfile")
public class ProfileGetProfile implements Serializable {

    /**
     * With the UID fixed at 1L, adding a field keeps older serialized instances readable, and the
     * new field comes back null. Changing a field's declared type makes that old data fail to
     * load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * profileCode and expires are Integer rather than int, so an unset value stays null instead of
     * becoming zero. JAXB then omits the element.
     */
    private Integer profileCode;

    private Integer expires;

    /**
     * The fields from familia through indicadores are plain Strings with no length or format check
     * here, and whatever a setter receives is marshalled as given.
     */
    private String familia;

    private String progIni;

    private String name;

    private String privMen;

    private String privVarl;

    private String privVarm;

    private String privRegl;

    private String privRegm;

    private String indicadores;

    /**
     * term1 to term16 are sixteen separate properties, not a list, so JAXB writes sixteen distinct
     * elements. Holding a seventeenth needs a new field plus its own getter and setter.
     */
    private String term1;

    private String term2;

    private String term3;

    private String term4;

    private String term5;

    private String term6;

    private String term7;

    private String term8;

    private String term9;

    private String term10;

    private String term11;

    private String term12;

    private String term13;

    private String term14;

    private String term15;

    private String term16;

    /**
     * Under JAXB's default access, a property is bound only where both a public getter and a
     * matching setter exist. Renaming either side of a pair drops that element from the XML.
     */
    public Integer getProfileCode() {
        return profileCode;
    }

    public void setProfileCode(Integer profileCode) {
        this.profileCode = profileCode;
    }

    public Integer getExpires() {
        return expires;
    }

    public void setExpires(Integer expires) {
        this.expires = expires;
    }

    public String getFamilia() {
        return familia;
    }

    public void setFamilia(String familia) {
        this.familia = familia;
    }

    public String getProgIni() {
        return progIni;
    }

    public void setProgIni(String progIni) {
        this.progIni = progIni;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrivMen() {
        return privMen;
    }

    public void setPrivMen(String privMen) {
        this.privMen = privMen;
    }

    public String getPrivVarl() {
        return privVarl;
    }

    public void setPrivVarl(String privVarl) {
        this.privVarl = privVarl;
    }

    public String getPrivVarm() {
        return privVarm;
    }

    public void setPrivVarm(String privVarm) {
        this.privVarm = privVarm;
    }

    public String getPrivRegl() {
        return privRegl;
    }

    public void setPrivRegl(String privRegl) {
        this.privRegl = privRegl;
    }

    public String getPrivRegm() {
        return privRegm;
    }

    public void setPrivRegm(String privRegm) {
        this.privRegm = privRegm;
    }

    public String getIndicadores() {
        return indicadores;
    }

    public void setIndicadores(String indicadores) {
        this.indicadores = indicadores;
    }

    /**
     * The numbered accessors follow one pattern: the digit in the method name must match the
     * field, or the element name and the stored value diverge.
     */
    public String getTerm1() {
        return term1;
    }

    public void setTerm1(String term1) {
        this.term1 = term1;
    }

    public String getTerm2() {
        return term2;
    }

    public void setTerm2(String term2) {
        this.term2 = term2;
    }

    public String getTerm3() {
        return term3;
    }

    public void setTerm3(String term3) {
        this.term3 = term3;
    }

    public String getTerm4() {
        return term4;
    }

    public void setTerm4(String term4) {
        this.term4 = term4;
    }

    public String getTerm5() {
        return term5;
    }

    public void setTerm5(String term5) {
        this.term5 = term5;
    }

    public String getTerm6() {
        return term6;
    }

    public void setTerm6(String term6) {
        this.term6 = term6;
    }

    public String getTerm7() {
        return term7;
    }

    public void setTerm7(String term7) {
        this.term7 = term7;
    }

    public String getTerm8() {
        return term8;
    }

    public void setTerm8(String term8) {
        this.term8 = term8;
    }

    public String getTerm9() {
        return term9;
    }

    public void setTerm9(String term9) {
        this.term9 = term9;
    }

    public String getTerm10() {
        return term10;
    }

    public void setTerm10(String term10) {
        this.term10 = term10;
    }

    public String getTerm11() {
        return term11;
    }

    public void setTerm11(String term11) {
        this.term11 = term11;
    }

    public String getTerm12() {
        return term12;
    }

    public void setTerm12(String term12) {
        this.term12 = term12;
    }

    public String getTerm13() {
        return term13;
    }

    public void setTerm13(String term13) {
        this.term13 = term13;
    }

    public String getTerm14() {
        return term14;
    }

    public void setTerm14(String term14) {
        this.term14 = term14;
    }

    public String getTerm15() {
        return term15;
    }

    public void setTerm15(String term15) {
        this.term15 = term15;
    }

    public String getTerm16() {
        return term16;
    }

    /**
     * Nothing ties the term fields to one another, so any subset of them may be null in a
     * marshalled entry.
     */
    public void setTerm16(String term16) {
        this.term16 = term16;
    }
}
