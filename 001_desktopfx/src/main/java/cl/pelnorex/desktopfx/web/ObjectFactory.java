package cl.pelnorex.desktopfx.web;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the cl.pelnorex.desktopfx.web package.
 *
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Every QName here and every XmlElementDecl below repeats the same namespace URI. The constant
     * sets the name written when marshalling. The annotation sets the name JAXB registers for
     * unmarshalling. If the two differ by one character, objects are written under a name this
     * context will not read back. QName is immutable, so one static instance serves every call and
     * every thread.
     */
    private final static QName _Capacity_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "capacity");
    private final static QName _EmailSend_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "emailSend");
    private final static QName _EmailSendResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "emailSendResponse");
    private final static QName _EmailSet_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "emailSet");
    private final static QName _EmailSetResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "emailSetResponse");
    private final static QName _EmailSetResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "emailSetResult");
    /**
     * The constant name does not follow its local part, which is "faultinfo" and not "fault".
     * Search by the quoted string when matching constants to the XmlElementDecl names. The
     * annotation on the wrapper method and this constant must carry the same namespace and local
     * name.
     */
    private final static QName _Fault_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "faultinfo");
    private final static QName _Login_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "login");
    private final static QName _LoginCheck_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "loginCheck");
    private final static QName _LoginCheckResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "loginCheckResponse");
    private final static QName _LoginCheckResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "loginCheckResult");
    private final static QName _LoginProfs_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "loginProfs");
    private final static QName _LoginProfsProfile_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "loginProfsProfile");
    private final static QName _LoginProfsResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "loginProfsResponse");
    private final static QName _LoginProfsResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "loginProfsResult");
    private final static QName _LoginResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "loginResponse");
    private final static QName _LoginResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "loginResult");
    private final static QName _Logout_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "logout");
    private final static QName _LogoutResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "logoutResponse");
    private final static QName _LogoutResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "logoutResult");
    private final static QName _MresponseAdd_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "mresponseAdd");
    private final static QName _MresponseAddResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "mresponseAddResponse");
    private final static QName _MresponseAddResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "mresponseAddResult");
    private final static QName _MulticastDir_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "multicastDir");
    private final static QName _MulticastDirItem_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "multicastDirItem");
    private final static QName _MulticastDirResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "multicastDirResponse");
    private final static QName _MulticastDirResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "multicastDirResult");
    private final static QName _MulticastGet_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "multicastGet");
    private final static QName _MulticastGetResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "multicastGetResponse");
    private final static QName _MulticastGetResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "multicastGetResult");
    private final static QName _ObjectDel_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectDel");
    private final static QName _ObjectDelResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectDelResponse");
    private final static QName _ObjectDelResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectDelResult");
    private final static QName _ObjectDir_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectDir");
    private final static QName _ObjectDirItem_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectDirItem");
    private final static QName _ObjectDirResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectDirResponse");
    private final static QName _ObjectDirResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectDirResult");
    private final static QName _ObjectGet_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectGet");
    private final static QName _ObjectGetResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectGetResponse");
    private final static QName _ObjectGetResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectGetResult");
    private final static QName _ObjectRen_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectRen");
    private final static QName _ObjectRenResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectRenResponse");
    private final static QName _ObjectRenResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectRenResult");
    private final static QName _ObjectSet_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectSet");
    private final static QName _ObjectSetResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectSetResponse");
    private final static QName _ObjectSetResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "objectSetResult");
    private final static QName _Startup_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "startup");
    private final static QName _StartupResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "startupResponse");
    private final static QName _StartupResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "startupResult");
    private final static QName _WebFaultInfo_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "webFaultInfo");
    private final static QName _WordSet_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "wordSet");
    private final static QName _WordSetResponse_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "wordSetResponse");
    private final static QName _WordSetResult_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "wordSetResult");
    /**
     * One constant serves two scoped declarations, WordSet data and EmailSend data. It must keep
     * the local name "data" to match both annotations. Give one of them its own constant before
     * changing the name for only that element.
     */
    private final static QName _WordSettData_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "data");
    /**
     * Used only by the Startup-scoped wrapper. Like the other byte-array element constants, its
     * local name has no matching global declaration in this class.
     */
    private final static QName _StartupNonce_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "nonce");
    /**
     * Used only by the ObjectSet-scoped wrapper. Its local name is "bytes" even though the
     * constant name adds the owning type.
     */
    private final static QName _ObjectSetBytes_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "bytes");
    /**
     * Used only by the MresponseAdd-scoped wrapper. Scoped names need not be unique across the
     * class, but a clash with another scope must use a distinct scope class.
     */
    private final static QName _MresponseAddAttachment_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "attachment");
    /**
     * Used only by the Logout-scoped wrapper at the end of the class. No global element named
     * "loginState" is declared, so this name cannot appear as a root.
     */
    private final static QName _LogoutLoginState_QNAME = new QName(
            "http://ws.jee.desktopfx.pelnorex.cl/", "loginState");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: cl.pelnorex.desktopfx.web
     *
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Capacity }
     *
     */
    public Capacity createCapacity() {
        // Each no-argument factory returns a bare object with no element name attached.
        // Marshalling such an object directly needs an XmlRootElement on its class. Otherwise it
        // must first go through the one-argument overload of the same name, which supplies the
        // QName.
        return new Capacity();
    }

    /**
     * Create an instance of {@link EmailSend }
     *
     */
    public EmailSend createEmailSend() {
        // EmailSend is the other scope class for the shared "data" element. Both scopes must stay
        // distinct classes for JAXB to tell the two declarations apart.
        return new EmailSend();
    }

    /**
     * Create an instance of {@link EmailSendResponse }
     *
     */
    public EmailSendResponse createEmailSendResponse() {
        return new EmailSendResponse();
    }

    /**
     * Create an instance of {@link EmailSet }
     *
     */
    public EmailSet createEmailSet() {
        return new EmailSet();
    }

    /**
     * Create an instance of {@link EmailSetResponse }
     *
     */
    public EmailSetResponse createEmailSetResponse() {
        return new EmailSetResponse();
    }

    /**
     * Create an instance of {@link EmailSetResult }
     *
     */
    public EmailSetResult createEmailSetResult() {
        return new EmailSetResult();
    }

    /**
     * Create an instance of {@link WebFaultInfo }
     *
     */
    public WebFaultInfo createWebFaultInfo() {
        // One WebFaultInfo instance may later be wrapped as either "faultinfo" or "webFaultInfo".
        // Nothing in the object records which, so the element name is decided at the point of
        // wrapping.
        return new WebFaultInfo();
    }

    /**
     * Create an instance of {@link Login }
     *
     */
    public Login createLogin() {
        // The no-argument and one-argument methods named createLogin are overloads. JAXB finds the
        // element wrappers through their XmlElementDecl annotations, not by method name, so
        // renaming a wrapper keeps the binding while changing an annotation does not.
        return new Login();
    }

    /**
     * Create an instance of {@link LoginCheck }
     *
     */
    public LoginCheck createLoginCheck() {
        return new LoginCheck();
    }

    /**
     * Create an instance of {@link LoginCheckResponse }
     *
     */
    public LoginCheckResponse createLoginCheckResponse() {
        return new LoginCheckResponse();
    }

    /**
     * Create an instance of {@link LoginCheckResult }
     *
     */
    public LoginCheckResult createLoginCheckResult() {
        return new LoginCheckResult();
    }

    /**
     * Create an instance of {@link LoginProfs }
     *
     */
    public LoginProfs createLoginProfs() {
        return new LoginProfs();
    }

    /**
     * Create an instance of {@link LoginProfsProfile }
     *
     */
    public LoginProfsProfile createLoginProfsProfile() {
        return new LoginProfsProfile();
    }

    /**
     * Create an instance of {@link LoginProfsResponse }
     *
     */
    public LoginProfsResponse createLoginProfsResponse() {
        return new LoginProfsResponse();
    }

    /**
     * Create an instance of {@link LoginProfsResult }
     *
     */
    public LoginProfsResult createLoginProfsResult() {
        return new LoginProfsResult();
    }

    /**
     * Create an instance of {@link LoginResponse }
     *
     */
    public LoginResponse createLoginResponse() {
        return new LoginResponse();
    }

    /**
     * Create an instance of {@link LoginResult }
     *
     */
    public LoginResult createLoginResult() {
        return new LoginResult();
    }

    /**
     * Create an instance of {@link Logout }
     *
     */
    public Logout createLogout() {
        // Logout is the scope class for the loginState element below. Its own field for that child
        // is expected to hold a JAXBElement built by createLogoutLoginState rather than a raw
        // array.
        return new Logout();
    }

    /**
     * Create an instance of {@link LogoutResponse }
     *
     */
    public LogoutResponse createLogoutResponse() {
        return new LogoutResponse();
    }

    /**
     * Create an instance of {@link LogoutResult }
     *
     */
    public LogoutResult createLogoutResult() {
        return new LogoutResult();
    }

    /**
     * Create an instance of {@link MresponseAdd }
     *
     */
    public MresponseAdd createMresponseAdd() {
        // MresponseAdd is the scope class for the attachment element.
        return new MresponseAdd();
    }

    /**
     * Create an instance of {@link MresponseAddResponse }
     *
     */
    public MresponseAddResponse createMresponseAddResponse() {
        return new MresponseAddResponse();
    }

    /**
     * Create an instance of {@link MresponseAddResult }
     *
     */
    public MresponseAddResult createMresponseAddResult() {
        return new MresponseAddResult();
    }

    /**
     * Create an instance of {@link MulticastDir }
     *
     */
    public MulticastDir createMulticastDir() {
        return new MulticastDir();
    }

    /**
     * Create an instance of {@link MulticastDirItem }
     *
     */
    public MulticastDirItem createMulticastDirItem() {
        return new MulticastDirItem();
    }

    /**
     * Create an instance of {@link MulticastDirResponse }
     *
     */
    public MulticastDirResponse createMulticastDirResponse() {
        return new MulticastDirResponse();
    }

    /**
     * Create an instance of {@link MulticastDirResult }
     *
     */
    public MulticastDirResult createMulticastDirResult() {
        return new MulticastDirResult();
    }

    /**
     * Create an instance of {@link MulticastGet }
     *
     */
    public MulticastGet createMulticastGet() {
        return new MulticastGet();
    }

    /**
     * Create an instance of {@link MulticastGetResponse }
     *
     */
    public MulticastGetResponse createMulticastGetResponse() {
        return new MulticastGetResponse();
    }

    /**
     * Create an instance of {@link MulticastGetResult }
     *
     */
    public MulticastGetResult createMulticastGetResult() {
        return new MulticastGetResult();
    }

    /**
     * Create an instance of {@link ObjectDel }
     *
     */
    public ObjectDel createObjectDel() {
        return new ObjectDel();
    }

    /**
     * Create an instance of {@link ObjectDelResponse }
     *
     */
    public ObjectDelResponse createObjectDelResponse() {
        return new ObjectDelResponse();
    }

    /**
     * Create an instance of {@link ObjectDelResult }
     *
     */
    public ObjectDelResult createObjectDelResult() {
        return new ObjectDelResult();
    }

    /**
     * Create an instance of {@link ObjectDir }
     *
     */
    public ObjectDir createObjectDir() {
        return new ObjectDir();
    }

    /**
     * Create an instance of {@link ObjectDirItem }
     *
     */
    public ObjectDirItem createObjectDirItem() {
        return new ObjectDirItem();
    }

    /**
     * Create an instance of {@link ObjectDirResponse }
     *
     */
    public ObjectDirResponse createObjectDirResponse() {
        return new ObjectDirResponse();
    }

    /**
     * Create an instance of {@link ObjectDirResult }
     *
     */
    public ObjectDirResult createObjectDirResult() {
        return new ObjectDirResult();
    }

    /**
     * Create an instance of {@link ObjectGet }
     *
     */
    public ObjectGet createObjectGet() {
        return new ObjectGet();
    }

    /**
     * Create an instance of {@link ObjectGetResponse }
     *
     */
    public ObjectGetResponse createObjectGetResponse() {
        return new ObjectGetResponse();
    }

    /**
     * Create an instance of {@link ObjectGetResult }
     *
     */
    public ObjectGetResult createObjectGetResult() {
        return new ObjectGetResult();
    }

    /**
     * Create an instance of {@link ObjectRen }
     *
     */
    public ObjectRen createObjectRen() {
        return new ObjectRen();
    }

    /**
     * Create an instance of {@link ObjectRenResponse }
     *
     */
    public ObjectRenResponse createObjectRenResponse() {
        return new ObjectRenResponse();
    }

    /**
     * Create an instance of {@link ObjectRenResult }
     *
     */
    public ObjectRenResult createObjectRenResult() {
        return new ObjectRenResult();
    }

    /**
     * Create an instance of {@link ObjectSet }
     *
     */
    public ObjectSet createObjectSet() {
        // ObjectSet is the scope class for the bytes element. Renaming or moving this class
        // changes which declaration matches its child.
        return new ObjectSet();
    }

    /**
     * Create an instance of {@link ObjectSetResponse }
     *
     */
    public ObjectSetResponse createObjectSetResponse() {
        return new ObjectSetResponse();
    }

    /**
     * Create an instance of {@link ObjectSetResult }
     *
     */
    public ObjectSetResult createObjectSetResult() {
        return new ObjectSetResult();
    }

    /**
     * Create an instance of {@link Startup }
     *
     */
    public Startup createStartup() {
        // Startup is the scope class for the nonce element, so this type and the scoped
        // declaration below must move together.
        return new Startup();
    }

    /**
     * Create an instance of {@link StartupResponse }
     *
     */
    public StartupResponse createStartupResponse() {
        return new StartupResponse();
    }

    /**
     * Create an instance of {@link StartupResult }
     *
     */
    public StartupResult createStartupResult() {
        return new StartupResult();
    }

    /**
     * Create an instance of {@link WordSet }
     *
     */
    public WordSet createWordSet() {
        // WordSet is one of the two scope classes for the shared "data" element.
        return new WordSet();
    }

    /**
     * Create an instance of {@link WordSetResponse }
     *
     */
    public WordSetResponse createWordSetResponse() {
        return new WordSetResponse();
    }

    /**
     * Create an instance of {@link WordSetResult }
     *
     */
    public WordSetResult createWordSetResult() {
        return new WordSetResult();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Capacity }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "capacity")
    public JAXBElement<Capacity> createCapacity(Capacity value) {
        // A null scope makes this a global element, allowed as a document root or anywhere a
        // global element of this name may appear. Capacity.class is the declared type. If the
        // value passed is a subclass, JAXB records the runtime type with an xsi:type attribute
        // instead of failing.
        return new JAXBElement<Capacity>(_Capacity_QNAME, Capacity.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EmailSend }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "emailSend")
    public JAXBElement<EmailSend> createEmailSend(EmailSend value) {
        // This wraps EmailSend as a global element. Its data child uses createEmailSendData, not
        // createWordSetData, even though both produce an element named "data". Only the scope
        // argument differs.
        return new JAXBElement<EmailSend>(_EmailSend_QNAME, EmailSend.class, null,
                value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link EmailSendResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "emailSendResponse")
    public JAXBElement<EmailSendResponse> createEmailSendResponse(EmailSendResponse value) {
        return new JAXBElement<EmailSendResponse>(_EmailSendResponse_QNAME,
                EmailSendResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EmailSet }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "emailSet")
    public JAXBElement<EmailSet> createEmailSet(EmailSet value) {
        return new JAXBElement<EmailSet>(_EmailSet_QNAME, EmailSet.class, null,
                value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link EmailSetResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "emailSetResponse")
    public JAXBElement<EmailSetResponse> createEmailSetResponse(EmailSetResponse value) {
        return new JAXBElement<EmailSetResponse>(_EmailSetResponse_QNAME,
                EmailSetResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link EmailSetResult }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "emailSetResult")
    public JAXBElement<EmailSetResult> createEmailSetResult(EmailSetResult value) {
        return new JAXBElement<EmailSetResult>(_EmailSetResult_QNAME,
                EmailSetResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link WebFaultInfo }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "faultinfo")
    public JAXBElement<WebFaultInfo> createFaultinfo(WebFaultInfo value) {
        // WebFaultInfo is bound under two global element names, "faultinfo" here and
        // "webFaultInfo" further down. The method chosen decides which name is written for the
        // same object. Both annotations carry null scope, so either name is accepted as a root
        // when reading. Renaming one leaves the other untouched.
        return new JAXBElement<WebFaultInfo>(_Fault_QNAME, WebFaultInfo.class,
                null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Login }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "login")
    public JAXBElement<Login> createLogin(Login value) {
        // Request, Response and Result variants of the same operation each have their own element
        // name. Wrapping an object with the wrong one writes a different element even though the
        // Java value is the same.
        return new JAXBElement<Login>(_Login_QNAME, Login.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LoginCheck }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "loginCheck")
    public JAXBElement<LoginCheck> createLoginCheck(LoginCheck value) {
        return new JAXBElement<LoginCheck>(_LoginCheck_QNAME, LoginCheck.class,
                null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link LoginCheckResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "loginCheckResponse")
    public JAXBElement<LoginCheckResponse> createLoginCheckResponse(LoginCheckResponse value) {
        return new JAXBElement<LoginCheckResponse>(_LoginCheckResponse_QNAME,
                LoginCheckResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link LoginCheckResult }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "loginCheckResult")
    public JAXBElement<LoginCheckResult> createLoginCheckResult(LoginCheckResult value) {
        return new JAXBElement<LoginCheckResult>(_LoginCheckResult_QNAME,
                LoginCheckResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LoginProfs }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "loginProfs")
    public JAXBElement<LoginProfs> createLoginProfs(LoginProfs value) {
        return new JAXBElement<LoginProfs>(_LoginProfs_QNAME, LoginProfs.class,
                null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link LoginProfsProfile }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "loginProfsProfile")
    public JAXBElement<LoginProfsProfile> createLoginProfsProfile(LoginProfsProfile value) {
        return new JAXBElement<LoginProfsProfile>(_LoginProfsProfile_QNAME,
                LoginProfsProfile.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link LoginProfsResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "loginProfsResponse")
    public JAXBElement<LoginProfsResponse> createLoginProfsResponse(LoginProfsResponse value) {
        return new JAXBElement<LoginProfsResponse>(_LoginProfsResponse_QNAME,
                LoginProfsResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link LoginProfsResult }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "loginProfsResult")
    public JAXBElement<LoginProfsResult> createLoginProfsResult(LoginProfsResult value) {
        return new JAXBElement<LoginProfsResult>(_LoginProfsResult_QNAME,
                LoginProfsResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link LoginResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "loginResponse")
    public JAXBElement<LoginResponse> createLoginResponse(LoginResponse value) {
        return new JAXBElement<LoginResponse>(_LoginResponse_QNAME,
                LoginResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LoginResult }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "loginResult")
    public JAXBElement<LoginResult> createLoginResult(LoginResult value) {
        return new JAXBElement<LoginResult>(_LoginResult_QNAME, LoginResult.class,
                null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Logout }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "logout")
    public JAXBElement<Logout> createLogout(Logout value) {
        // Logout is wrapped here as a global element, while its loginState child is declared only
        // in Logout's scope. Reading a loginState element outside a logout element does not bind
        // to that declaration.
        return new JAXBElement<Logout>(_Logout_QNAME, Logout.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link LogoutResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "logoutResponse")
    public JAXBElement<LogoutResponse> createLogoutResponse(LogoutResponse value) {
        return new JAXBElement<LogoutResponse>(_LogoutResponse_QNAME,
                LogoutResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LogoutResult }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "logoutResult")
    public JAXBElement<LogoutResult> createLogoutResult(LogoutResult value) {
        return new JAXBElement<LogoutResult>(_LogoutResult_QNAME, LogoutResult.class,
                null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MresponseAdd }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "mresponseAdd")
    public JAXBElement<MresponseAdd> createMresponseAdd(MresponseAdd value) {
        // This wraps MresponseAdd globally. The attachment child is declared separately in
        // MresponseAdd's scope.
        return new JAXBElement<MresponseAdd>(_MresponseAdd_QNAME,
                MresponseAdd.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link MresponseAddResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "mresponseAddResponse")
    public JAXBElement<MresponseAddResponse> createMresponseAddResponse(MresponseAddResponse value) {
        return new JAXBElement<MresponseAddResponse>(_MresponseAddResponse_QNAME,
                MresponseAddResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link MresponseAddResult }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "mresponseAddResult")
    public JAXBElement<MresponseAddResult> createMresponseAddResult(MresponseAddResult value) {
        return new JAXBElement<MresponseAddResult>(_MresponseAddResult_QNAME,
                MresponseAddResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MulticastDir }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "multicastDir")
    public JAXBElement<MulticastDir> createMulticastDir(MulticastDir value) {
        return new JAXBElement<MulticastDir>(_MulticastDir_QNAME, MulticastDir.class,
                null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link MulticastDirItem }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "multicastDirItem")
    public JAXBElement<MulticastDirItem> createMulticastDirItem(MulticastDirItem value) {
        return new JAXBElement<MulticastDirItem>(_MulticastDirItem_QNAME,
                MulticastDirItem.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link MulticastDirResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "multicastDirResponse")
    public JAXBElement<MulticastDirResponse> createMulticastDirResponse(MulticastDirResponse value) {
        return new JAXBElement<MulticastDirResponse>(_MulticastDirResponse_QNAME,
                MulticastDirResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link MulticastDirResult }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "multicastDirResult")
    public JAXBElement<MulticastDirResult> createMulticastDirResult(MulticastDirResult value) {
        return new JAXBElement<MulticastDirResult>(_MulticastDirResult_QNAME,
                MulticastDirResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link MulticastGet }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "multicastGet")
    public JAXBElement<MulticastGet> createMulticastGet(MulticastGet value) {
        return new JAXBElement<MulticastGet>(_MulticastGet_QNAME, MulticastGet.class,
                null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link MulticastGetResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "multicastGetResponse")
    public JAXBElement<MulticastGetResponse> createMulticastGetResponse(MulticastGetResponse value) {
        return new JAXBElement<MulticastGetResponse>(_MulticastGetResponse_QNAME,
                MulticastGetResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link MulticastGetResult }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "multicastGetResult")
    public JAXBElement<MulticastGetResult> createMulticastGetResult(MulticastGetResult value) {
        return new JAXBElement<MulticastGetResult>(_MulticastGetResult_QNAME,
                MulticastGetResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ObjectDel }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectDel")
    public JAXBElement<ObjectDel> createObjectDel(ObjectDel value) {
        return new JAXBElement<ObjectDel>(_ObjectDel_QNAME, ObjectDel.class, null,
                value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link ObjectDelResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectDelResponse")
    public JAXBElement<ObjectDelResponse> createObjectDelResponse(ObjectDelResponse value) {
        return new JAXBElement<ObjectDelResponse>(_ObjectDelResponse_QNAME,
                ObjectDelResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link ObjectDelResult }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectDelResult")
    public JAXBElement<ObjectDelResult> createObjectDelResult(ObjectDelResult value) {
        return new JAXBElement<ObjectDelResult>(_ObjectDelResult_QNAME,
                ObjectDelResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ObjectDir }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectDir")
    public JAXBElement<ObjectDir> createObjectDir(ObjectDir value) {
        return new JAXBElement<ObjectDir>(_ObjectDir_QNAME, ObjectDir.class, null,
                value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ObjectDirItem }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectDirItem")
    public JAXBElement<ObjectDirItem> createObjectDirItem(ObjectDirItem value) {
        return new JAXBElement<ObjectDirItem>(_ObjectDirItem_QNAME, ObjectDirItem.class,
                null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link ObjectDirResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectDirResponse")
    public JAXBElement<ObjectDirResponse> createObjectDirResponse(ObjectDirResponse value) {
        return new JAXBElement<ObjectDirResponse>(_ObjectDirResponse_QNAME,
                ObjectDirResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link ObjectDirResult }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectDirResult")
    public JAXBElement<ObjectDirResult> createObjectDirResult(ObjectDirResult value) {
        return new JAXBElement<ObjectDirResult>(_ObjectDirResult_QNAME,
                ObjectDirResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ObjectGet }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectGet")
    public JAXBElement<ObjectGet> createObjectGet(ObjectGet value) {
        return new JAXBElement<ObjectGet>(_ObjectGet_QNAME, ObjectGet.class, null,
                value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link ObjectGetResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectGetResponse")
    public JAXBElement<ObjectGetResponse> createObjectGetResponse(ObjectGetResponse value) {
        return new JAXBElement<ObjectGetResponse>(_ObjectGetResponse_QNAME,
                ObjectGetResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link ObjectGetResult }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectGetResult")
    public JAXBElement<ObjectGetResult> createObjectGetResult(ObjectGetResult value) {
        return new JAXBElement<ObjectGetResult>(_ObjectGetResult_QNAME,
                ObjectGetResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ObjectRen }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectRen")
    public JAXBElement<ObjectRen> createObjectRen(ObjectRen value) {
        return new JAXBElement<ObjectRen>(_ObjectRen_QNAME, ObjectRen.class, null,
                value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link ObjectRenResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectRenResponse")
    public JAXBElement<ObjectRenResponse> createObjectRenResponse(ObjectRenResponse value) {
        return new JAXBElement<ObjectRenResponse>(_ObjectRenResponse_QNAME,
                ObjectRenResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link ObjectRenResult }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectRenResult")
    public JAXBElement<ObjectRenResult> createObjectRenResult(ObjectRenResult value) {
        return new JAXBElement<ObjectRenResult>(_ObjectRenResult_QNAME,
                ObjectRenResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ObjectSet }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectSet")
    public JAXBElement<ObjectSet> createObjectSet(ObjectSet value) {
        // This wraps ObjectSet as a global element. Passing null yields an element with isNil()
        // true and no content.
        return new JAXBElement<ObjectSet>(_ObjectSet_QNAME, ObjectSet.class, null,
                value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link ObjectSetResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectSetResponse")
    public JAXBElement<ObjectSetResponse> createObjectSetResponse(ObjectSetResponse value) {
        return new JAXBElement<ObjectSetResponse>(_ObjectSetResponse_QNAME,
                ObjectSetResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link ObjectSetResult }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "objectSetResult")
    public JAXBElement<ObjectSetResult> createObjectSetResult(ObjectSetResult value) {
        return new JAXBElement<ObjectSetResult>(_ObjectSetResult_QNAME,
                ObjectSetResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Startup }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "startup")
    public JAXBElement<Startup> createStartup(Startup value) {
        // This wraps Startup as a global element. The one-argument form must receive a Startup,
        // not the nonce bytes. The separate createStartupNonce handles the child.
        return new JAXBElement<Startup>(_Startup_QNAME, Startup.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link StartupResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "startupResponse")
    public JAXBElement<StartupResponse> createStartupResponse(StartupResponse value) {
        return new JAXBElement<StartupResponse>(_StartupResponse_QNAME,
                StartupResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link StartupResult }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "startupResult")
    public JAXBElement<StartupResult> createStartupResult(StartupResult value) {
        return new JAXBElement<StartupResult>(_StartupResult_QNAME, StartupResult.class,
                null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link WebFaultInfo }
     * {@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "webFaultInfo")
    public JAXBElement<WebFaultInfo> createWebFaultInfo(WebFaultInfo value) {
        // This is the second element name for WebFaultInfo. A WebFaultInfo read from a "faultinfo"
        // element and written back through this method comes out as "webFaultInfo", so callers
        // that echo a fault must pick the matching factory method.
        return new JAXBElement<WebFaultInfo>(_WebFaultInfo_QNAME, WebFaultInfo.class,
                null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link WordSet }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "wordSet")
    public JAXBElement<WordSet> createWordSet(WordSet value) {
        // This wraps WordSet as a global element named "wordSet". Its child data bytes go through
        // createWordSetData, which carries WordSet.class as scope, never null.
        return new JAXBElement<WordSet>(_WordSet_QNAME, WordSet.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link WordSetResponse }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "wordSetResponse")
    public JAXBElement<WordSetResponse> createWordSetResponse(WordSetResponse value) {
        return new JAXBElement<WordSetResponse>(_WordSetResponse_QNAME,
                WordSetResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}
     * {@link WordSetResult }{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "wordSetResult")
    public JAXBElement<WordSetResult> createWordSetResult(WordSetResult value) {
        return new JAXBElement<WordSetResult>(_WordSetResult_QNAME,
                WordSetResult.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link byte[]}{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "data", scope = WordSet.class)
    public JAXBElement<byte[]> createWordSetData(byte[] value) {
        // The local name "data" is declared twice in this class, here with scope WordSet and again
        // below with scope EmailSend, and both use the same QName constant. JAXB tells the two
        // apart only by the scope class. Changing the local part of that constant renames the
        // element in both places at once, and the two XmlElementDecl annotations would then no
        // longer agree with it.
        return new JAXBElement<byte[]>(_WordSettData_QNAME, byte[].class,
                WordSet.class, ((byte[]) value));
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link byte[]}{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "nonce", scope = Startup.class)
    public JAXBElement<byte[]> createStartupNonce(byte[] value) {
        // This element is scoped to Startup, so it is recognised only as a child of Startup and
        // never as a document root. JAXBElement.isNil() is true when the value is null. Wrapping
        // the byte array this way lets the enclosing object hold the element as present and nil,
        // which a bare byte[] field that is simply null could not express.
        return new JAXBElement<byte[]>(_StartupNonce_QNAME, byte[].class,
                Startup.class, ((byte[]) value));
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link byte[]}{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "bytes", scope = ObjectSet.class)
    public JAXBElement<byte[]> createObjectSetBytes(byte[] value) {
        // The bytes element is scoped to ObjectSet. Under any other parent, an element named
        // "bytes" in this namespace does not bind to this declaration. The declared type
        // byte[].class must match the cast argument, or the wrapper's declared type and its value
        // disagree.
        return new JAXBElement<byte[]>(_ObjectSetBytes_QNAME, byte[].class,
                ObjectSet.class, ((byte[]) value));
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link byte[]}{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "attachment", scope = MresponseAdd.class)
    public JAXBElement<byte[]> createMresponseAddAttachment(byte[] value) {
        // The attachment element is scoped to MresponseAdd. Any byte array is accepted, including
        // an empty one. Null yields a nil element, as with the other byte-array wrappers here.
        return new JAXBElement<byte[]>(_MresponseAddAttachment_QNAME, byte[].class,
                MresponseAdd.class, ((byte[]) value));
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link byte[]}{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "loginState", scope = Logout.class)
    public JAXBElement<byte[]> createLogoutLoginState(byte[] value) {
        // The loginState element is scoped to Logout only. It is not declared for Login or
        // LoginCheck, so it binds under no other parent without a new scoped declaration.
        return new JAXBElement<byte[]>(_LogoutLoginState_QNAME, byte[].class,
                Logout.class, ((byte[]) value));
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link byte[]}{@code >}
     *
     */
    @XmlElementDecl(namespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "data", scope = EmailSend.class)
    public JAXBElement<byte[]> createEmailSendData(byte[] value) {
        // This reuses the QName constant declared for WordSet's data element, which is correct
        // only while both elements share the name "data". Passing EmailSend.class as the scope
        // ties this wrapper to the EmailSend declaration rather than the WordSet one. Swapping the
        // scope class would attach the bytes to the wrong enclosing element.
        return new JAXBElement<byte[]>(_WordSettData_QNAME, byte[].class,
                EmailSend.class, ((byte[]) value));
    }

}
