/*
 * Declares the client-side contract for a SOAP service: each method is one remote operation whose
 * arguments travel inside a request wrapper element, and whose single result comes back inside a
 * response wrapper element. The operations cover login-related calls (startup, login, loginCheck,
 * loginProfs, logout), named byte objects addressed by level, type and name (get, set, rename,
 * delete, list), multicast lookup and replies, and the wordSet, emailSet and emailSend calls.
 * Every operation may fail with DesktopFxWebException, which carries the fault details. Client
 * code gets a working instance from DesktopFxWebService.getDesktopFxWebPort, which builds a proxy
 * for this interface.
 */
package cl.pelnorex.desktopfx.web;

import java.math.BigDecimal;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.ws.Action;
import javax.xml.ws.FaultAction;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

@WebService(targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", name = "DesktopFxWeb")
@XmlSeeAlso({
    // Listing ObjectFactory adds it, and the classes its factory methods refer to, to the JAXB
    // context used to marshal these calls. This lets types that do not appear in any method
    // signature still be read and written in messages.
    ObjectFactory.class
})
public interface DesktopFxWeb {


    /**
     * 
     * @param serialNumber
     * @return
     *     returns cl.pelnorex.desktopfx.web.LoginResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "loginResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "login", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.Login")
    @ResponseWrapper(localName = "loginResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.LoginResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/loginRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/loginResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/login/Fault/DesktopFxWebException")
    })
    public LoginResult login(
        @WebParam(name = "serialNumber", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        String serialNumber)
        throws DesktopFxWebException;

    /**
     * 
     * @param loginState
     * @param lastDesktop
     * @return
     *     returns cl.pelnorex.desktopfx.web.LogoutResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "logoutResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "logout", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.Logout")
    @ResponseWrapper(localName = "logoutResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.LogoutResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/logoutRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/logoutResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/logout/Fault/DesktopFxWebException")
    })
    public LogoutResult logout(
        @WebParam(name = "lastDesktop", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer lastDesktop,
        @WebParam(name = "loginState", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        byte[] loginState)
        throws DesktopFxWebException;

    /**
     * 
     * @param serial
     * @param nonce
     * @return
     *     returns cl.pelnorex.desktopfx.web.StartupResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "startupResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "startup", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.Startup")
    @ResponseWrapper(localName = "startupResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.StartupResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/startupRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/startupResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/startup/Fault/DesktopFxWebException")
    })
    public StartupResult startup(
        @WebParam(name = "serial", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        String serial,
        @WebParam(name = "nonce", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        byte[] nonce)
        throws DesktopFxWebException;

    /**
     * 
     * @param newName
     * @param name
     * @param type
     * @param level
     * @return
     *     returns cl.pelnorex.desktopfx.web.ObjectRenResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "objectRenResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "objectRen", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.ObjectRen")
    @ResponseWrapper(localName = "objectRenResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.ObjectRenResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectRenRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectRenResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectRen/Fault/DesktopFxWebException")
    })
    public ObjectRenResult objectRen(
        @WebParam(name = "level", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer level,
        @WebParam(name = "type", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer type,
        @WebParam(name = "name", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        String name,
        @WebParam(name = "newName", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        String newName)
        throws DesktopFxWebException;

    /**
     * 
     * @param bytes
     * @param name
     * @param type
     * @param level
     * @return
     *     returns cl.pelnorex.desktopfx.web.ObjectSetResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "objectSetResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "objectSet", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.ObjectSet")
    @ResponseWrapper(localName = "objectSetResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.ObjectSetResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectSetRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectSetResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectSet/Fault/DesktopFxWebException")
    })
    public ObjectSetResult objectSet(
        @WebParam(name = "level", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer level,
        @WebParam(name = "type", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer type,
        @WebParam(name = "name", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        String name,
        @WebParam(name = "bytes", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        byte[] bytes)
        throws DesktopFxWebException;

    /**
     * 
     * @param serialNumber
     * @return
     *     returns cl.pelnorex.desktopfx.web.LoginCheckResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "loginCheckResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "loginCheck", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.LoginCheck")
    @ResponseWrapper(localName = "loginCheckResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.LoginCheckResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/loginCheckRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/loginCheckResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/loginCheck/Fault/DesktopFxWebException")
    })
    public LoginCheckResult loginCheck(
        @WebParam(name = "serialNumber", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        String serialNumber)
        throws DesktopFxWebException;

    /**
     * 
     * @param attachmentType
     * @param multicastId
     * @param attachment
     * @param message
     * @param requestTime
     * @return
     *     returns cl.pelnorex.desktopfx.web.MresponseAddResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "mresponseAddResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "mresponseAdd", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.MresponseAdd")
    @ResponseWrapper(localName = "mresponseAddResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.MresponseAddResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/mresponseAddRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/mresponseAddResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/mresponseAdd/Fault/DesktopFxWebException")
    })
    public MresponseAddResult mresponseAdd(
        @WebParam(name = "multicastId", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        BigDecimal multicastId,
        @WebParam(name = "requestTime", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        XMLGregorianCalendar requestTime,
        @WebParam(name = "message", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        String message,
        @WebParam(name = "attachmentType", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        String attachmentType,
        @WebParam(name = "attachment", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        byte[] attachment)
        throws DesktopFxWebException;

    /**
     * 
     * @param data
     * @return
     *     returns cl.pelnorex.desktopfx.web.WordSetResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "wordSetResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "wordSet", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.WordSet")
    @ResponseWrapper(localName = "wordSetResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.WordSetResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/wordSetRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/wordSetResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/wordSet/Fault/DesktopFxWebException")
    })
    public WordSetResult wordSet(
        @WebParam(name = "data", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        byte[] data)
        throws DesktopFxWebException;

    /**
     * 
     * @param data
     * @throws DesktopFxWebException
     */
    @WebMethod
    @RequestWrapper(localName = "emailSend", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.EmailSend")
    @ResponseWrapper(localName = "emailSendResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.EmailSendResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/emailSendRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/emailSendResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/emailSend/Fault/DesktopFxWebException")
    })
    public void emailSend(
        @WebParam(name = "data", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        byte[] data)
        throws DesktopFxWebException;

    /**
     * 
     * @param multicastId
     * @return
     *     returns cl.pelnorex.desktopfx.web.MulticastGetResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "multicastGetResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "multicastGet", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.MulticastGet")
    @ResponseWrapper(localName = "multicastGetResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.MulticastGetResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/multicastGetRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/multicastGetResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/multicastGet/Fault/DesktopFxWebException")
    })
    public MulticastGetResult multicastGet(
        @WebParam(name = "multicastId", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        BigDecimal multicastId)
        throws DesktopFxWebException;

    /**
     * 
     * @param address
     * @return
     *     returns cl.pelnorex.desktopfx.web.EmailSetResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "emailSetResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "emailSet", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.EmailSet")
    @ResponseWrapper(localName = "emailSetResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.EmailSetResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/emailSetRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/emailSetResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/emailSet/Fault/DesktopFxWebException")
    })
    public EmailSetResult emailSet(
        @WebParam(name = "address", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        String address)
        throws DesktopFxWebException;

    /**
     * 
     * @param profilesMax
     * @return
     *     returns cl.pelnorex.desktopfx.web.LoginProfsResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "loginProfsResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "loginProfs", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.LoginProfs")
    @ResponseWrapper(localName = "loginProfsResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.LoginProfsResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/loginProfsRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/loginProfsResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/loginProfs/Fault/DesktopFxWebException")
    })
    public LoginProfsResult loginProfs(
        @WebParam(name = "profilesMax", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer profilesMax)
        throws DesktopFxWebException;

    /**
     * 
     * @param name
     * @param type
     * @param level
     * @return
     *     returns cl.pelnorex.desktopfx.web.ObjectDelResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "objectDelResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "objectDel", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.ObjectDel")
    @ResponseWrapper(localName = "objectDelResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.ObjectDelResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectDelRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectDelResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectDel/Fault/DesktopFxWebException")
    })
    public ObjectDelResult objectDel(
        @WebParam(name = "level", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer level,
        @WebParam(name = "type", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer type,
        @WebParam(name = "name", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        String name)
        throws DesktopFxWebException;

    /**
     * 
     * @param name
     * @param entriesMax
     * @param type
     * @param level
     * @return
     *     returns cl.pelnorex.desktopfx.web.ObjectDirResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "objectDirResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "objectDir", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.ObjectDir")
    @ResponseWrapper(localName = "objectDirResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.ObjectDirResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectDirRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectDirResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectDir/Fault/DesktopFxWebException")
    })
    public ObjectDirResult objectDir(
        @WebParam(name = "level", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer level,
        @WebParam(name = "type", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer type,
        @WebParam(name = "name", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        String name,
        @WebParam(name = "entriesMax", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer entriesMax)
        throws DesktopFxWebException;

    /**
     * 
     * @param name
     * @param type
     * @param level
     * @return
     *     returns cl.pelnorex.desktopfx.web.ObjectGetResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "objectGetResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "objectGet", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.ObjectGet")
    @ResponseWrapper(localName = "objectGetResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.ObjectGetResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectGetRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectGetResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/objectGet/Fault/DesktopFxWebException")
    })
    public ObjectGetResult objectGet(
        @WebParam(name = "level", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer level,
        @WebParam(name = "type", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer type,
        @WebParam(name = "name", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        String name)
        throws DesktopFxWebException;

    /**
     * 
     * @param multicastsMax
     * @param validFrom
     * @return
     *     returns cl.pelnorex.desktopfx.web.MulticastDirResult
     * @throws DesktopFxWebException
     */
    @WebMethod
    @WebResult(name = "multicastDirResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
    @RequestWrapper(localName = "multicastDir", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.MulticastDir")
    @ResponseWrapper(localName = "multicastDirResponse", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/", className = "cl.pelnorex.desktopfx.web.MulticastDirResponse")
    @Action(input = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/multicastDirRequest", output = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/multicastDirResponse", fault = {
        @FaultAction(className = DesktopFxWebException.class, value = "http://ws.jee.desktopfx.pelnorex.cl/DesktopFxWeb/multicastDir/Fault/DesktopFxWebException")
    })
    public MulticastDirResult multicastDir(
        @WebParam(name = "validFrom", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        XMLGregorianCalendar validFrom,
        @WebParam(name = "multicastsMax", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
        Integer multicastsMax)
        throws DesktopFxWebException;

}
