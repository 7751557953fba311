/*
 * Exposes a SOAP web service whose operations each read the caller's user code, profile code,
 * station code and user word from servlet request attributes, then pass them with the call's
 * parameters to a helper in the jee package. Every operation except emailSend wraps its helper
 * call in the container's UserTransaction: begin, run, roll back and rethrow on failure, commit on
 * success. The login operations instead commit when a JeeException is raised. Most operations
 * refuse the ANONYMOUS caller through checkNotAnonymous, while emailSend and wordSet apply their
 * own rules for that caller. Failures are logged and rethrown as DesktopFxWebException, tagged
 * with the operation name or, for an expired credential at login, with "pwdExpired".
 */
package cl.pelnorex.desktopfx.jee.ws;

import cl.pelnorex.desktopfx.jee.EmailGetProcedure;
import cl.pelnorex.desktopfx.jee.EmailSetProcedure;
import cl.pelnorex.desktopfx.jee.JeeException;
import cl.pelnorex.desktopfx.jee.JeeFailureException;
import cl.pelnorex.desktopfx.jee.LoginCheckService;
import cl.pelnorex.desktopfx.jee.LoginProcedure;
import cl.pelnorex.desktopfx.jee.LoginProfsService;
import cl.pelnorex.desktopfx.jee.LoginService;
import cl.pelnorex.desktopfx.jee.LogoutService;
import cl.pelnorex.desktopfx.jee.MresponseAdder;
import cl.pelnorex.desktopfx.jee.MulticastDirCalls;
import cl.pelnorex.desktopfx.jee.MulticastGetCalls;
import cl.pelnorex.desktopfx.jee.ObjectDelCalls;
import cl.pelnorex.desktopfx.jee.ObjectDirCalls;
import cl.pelnorex.desktopfx.jee.ObjectGetCalls;
import cl.pelnorex.desktopfx.jee.ObjectRenCalls;
import cl.pelnorex.desktopfx.jee.ObjectSetProcedure;
import cl.pelnorex.desktopfx.jee.SecureXmlDecoder;
import cl.pelnorex.desktopfx.jee.WordSetCall;
import cl.pelnorex.desktopfx.jee.i18n.I18n;
import cl.pelnorex.desktopfx.jee.xml.MailMessage;
import cl.pelnorex.desktopfx.jee.xml.MailPart;
import cl.pelnorex.desktopfx.jee.xml.UserChange;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletRequest;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

@WebService(serviceName = "DesktopFxWebService", portName = "DesktopFxWebPort", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
public class DesktopFxWeb {

	/**
	 * Shared by all requests; logError and logSqlError write failures at SEVERE, and login writes
	 * an INFO line per success only when logEvents is true.
	 */
	private static final Logger logger = Logger.getLogger(DesktopFxWeb.class.getName());

	/**
	 * Injected by the container and read only through getWebServiceContext, which yields the
	 * per-request MessageContext that holds the servlet request.
	 */
	@Resource
	private WebServiceContext webServiceContext;

	/**
	 * Each operation that uses it begins, then commits or rolls back, within one call, so no
	 * transaction spans requests.
	 */
	@Resource
	private UserTransaction userTransaction;

	/**
	 * Passed to each jee helper and also used directly by runCredentialCheck and getUserEmail;
	 * read through getDataSource so a missing injection fails with a named NullPointerException.
	 */
	@Resource(name = "DesktopFxDataSource")
	private DataSource dataSource;

	/**
	 * Used only by emailSend, both to build the MimeMessage and to obtain its Transport; checked
	 * for null there rather than through a getter.
	 */
	@Resource(name = "DesktopFxMailSession")
	private Session mailSession;

	/**
	 * Boxed flag read only in login, where a null value counts as false.
	 */
	@Resource(name = "DesktopFxLogEvents")
	private Boolean logEvents;

	@WebMethod(operationName = "loginProfs")
	@WebResult(name = "loginProfsResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public LoginProfsResult loginProfs(@WebParam(name = "profilesMax", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer profilesMax)
	throws DesktopFxWebException {
		// The inner try rolls back on any Throwable and rethrows, so the commit runs only after
		// the helper has returned; the outer catch then logs and wraps. A failure in begin or
		// commit reaches the outer catch directly, with no rollback attempted.
		try {
			getUserTransaction().begin();
			LoginProfsResult result;
			try {
				String userCode = getUserCode();
				Integer profileCode = getProfileCode();
				// Runs before the station code and user word are read, so an anonymous caller is
				// refused even when those attributes are absent.
				checkNotAnonymous(userCode, profileCode.intValue());
				// profilesMax is handed over exactly as received.
				result = (new LoginProfsService()).listProfiles(getDataSource(), userCode, profileCode, getStationCode(), getUserWord(), profilesMax);
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (Throwable t) {
			logError(t, "loginProfs");
			throw new DesktopFxWebException(t, "loginProfs");
		}
	}

	@WebMethod(operationName = "login")
	@WebResult(name = "loginResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public LoginResult login(@WebParam(name = "serialNumber", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") String serialNumber)
	throws DesktopFxWebException {
		// Declared outside the try so the security log lines in the outer catches can report them;
		// any not yet read when a failure occurs is logged as null.
		String userCode = null;
		Integer profileCode = null;
		String stationCode = null;
		try {
			getUserTransaction().begin();
			LoginResult result;
			try {
				userCode = getUserCode();
				profileCode = getProfileCode();
				stationCode = getStationCode();
				checkNotAnonymous(userCode, profileCode.intValue());
				String userWord = getUserWord();
				// Normalize station code (strip a trailing "-NN" suffix)
				Matcher m = stationSuffixPattern.matcher(stationCode);
				// Examples: "PC7-03" becomes "PC7", and "A-B-12" becomes "A-B" because the group
				// is greedy; "PC7-3" and "-12" do not match and stay unchanged.
				String baseStationCode = m.matches() ? m.group(1) : stationCode;
				// Verify login data
				runCredentialCheck(userCode, userWord, profileCode.intValue(), baseStationCode, serialNumber);
				// Perform login with the normalized station code
				result = (new LoginProcedure()).login(getDataSource(), userCode, profileCode, baseStationCode, userWord, serialNumber);
				// Logs the station code as received, not the normalized one passed to the
				// credential check and LoginProcedure.
				if ((logEvents != null) ? logEvents.booleanValue() : false) {
					logger.info("Login: user=[" + userCode + "] profile=[" + profileCode + "] station=[" + stationCode + "]");
				}
			} catch (JeeException ex) {
				// Keep what the credential check stored (failed attempts, expired password)
				getUserTransaction().commit();
				throw ex;
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (JeeFailureException ex) {
			// This handler precedes the JeeException one, so this case is tagged "pwdExpired"
			// instead of "login"; like other security errors it is logged without a stack trace.
			logger.severe("Credentials expired: user=[" + userCode + "]" + "  profile=[" + profileCode + "]" + " station=[" + stationCode + "]");
			throw new DesktopFxWebException(ex, "pwdExpired");
		} catch (JeeException ex) {
			// Security failures are logged with their message only, while unexpected errors go
			// through logError with the full trace.
			logger.severe("Security error: user=[" + userCode + "]" + "  profile=[" + profileCode + "]" + " station=[" + stationCode + "]: " + ex.getMessage());
			throw new DesktopFxWebException(ex, "login");
		} catch (Throwable t) {
			logError(t, "login");
			throw new DesktopFxWebException(t, "login");
		}
	}

	@WebMethod(operationName = "loginCheck")
	@WebResult(name = "loginCheckResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public LoginCheckResult loginCheck(@WebParam(name = "serialNumber", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") String serialNumber)
	throws DesktopFxWebException {
		String userCode = null;
		Integer profileCode = null;
		String stationCode = null;
		try {
			getUserTransaction().begin();
			LoginCheckResult result;
			try {
				userCode = getUserCode();
				profileCode = getProfileCode();
				stationCode = getStationCode();
				// Read before the anonymous check here, so a missing user word attribute fails
				// even for an anonymous caller.
				String userWord = getUserWord();
				// Verify login data
				checkNotAnonymous(userCode, profileCode.intValue());
				// Unlike login, the station code is passed as read, with no two-digit suffix
				// stripped.
				runCredentialCheck(userCode, userWord, profileCode.intValue(), stationCode, serialNumber);
				// Validate that the login can be accepted
				result = (new LoginCheckService()).checkLogin(getDataSource(), userCode, profileCode, stationCode, userWord, serialNumber);
			} catch (JeeException ex) {
				// Keep what the credential check stored (failed attempts, expired password)
				getUserTransaction().commit();
				throw ex;
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (JeeException ex) {
			logger.severe("Security error: user=[" + userCode + "]" + "  profile=[" + profileCode + "]" + " station=[" + stationCode + "]: " + ex.getMessage());
			throw new DesktopFxWebException(ex, "loginCheck");
		} catch (Throwable t) {
			logError(t, "loginCheck");
			throw new DesktopFxWebException(t, "loginCheck");
		}
	}

	@WebMethod(operationName = "logout")
	@WebResult(name = "logoutResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public LogoutResult logout(@WebParam(name = "lastDesktop", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer lastDesktop,
	@WebParam(name = "loginState", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") byte loginState[])
	throws DesktopFxWebException {
		try {
			getUserTransaction().begin();
			LogoutResult result;
			try {
				String userCode = getUserCode();
				Integer profileCode = getProfileCode();
				checkNotAnonymous(userCode, profileCode.intValue());
				// lastDesktop and the loginState bytes are handed to the static
				// LogoutService.logout as received.
				result = LogoutService.logout(getDataSource(), userCode, profileCode, getStationCode(), lastDesktop, loginState);
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (Throwable t) {
			logError(t, "logout");
			throw new DesktopFxWebException(t, "logout");
		}
	}

	@WebMethod(operationName = "multicastDir")
	@WebResult(name = "multicastDirResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public MulticastDirResult multicastDir(@WebParam(name = "validFrom", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Date validFrom,
	@WebParam(name = "multicastsMax", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer multicastsMax)
	throws DesktopFxWebException {
		try {
			getUserTransaction().begin();
			MulticastDirResult result;
			try {
				String userCode = getUserCode();
				Integer profileCode = getProfileCode();
				// validFrom and multicastsMax are handed over as received; no anonymous check runs
				// before this call.
				result = (new MulticastDirCalls())
				.fetchMulticastDir(getDataSource(), userCode, profileCode, getStationCode(), validFrom, multicastsMax);
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (Throwable t) {
			logError(t, "multicastDir");
			throw new DesktopFxWebException(t, "multicastDir");
		}
	}

	@WebMethod(operationName = "multicastGet")
	@WebResult(name = "multicastGetResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public MulticastGetResult multicastGet(@WebParam(name = "multicastId", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") BigDecimal multicastId)
	throws DesktopFxWebException {
		try {
			getUserTransaction().begin();
			MulticastGetResult result;
			try {
				String userCode = getUserCode();
				Integer profileCode = getProfileCode();
				checkNotAnonymous(userCode, profileCode.intValue());
				// multicastId is passed through unchanged after the anonymous check.
				result = MulticastGetCalls.fetchMulticastGet(getDataSource(), userCode, profileCode, getStationCode(), multicastId);
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (Throwable t) {
			logError(t, "multicastGet");
			throw new DesktopFxWebException(t, "multicastGet");
		}
	}

	@WebMethod(operationName = "mresponseAdd")
	@WebResult(name = "mresponseAddResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public MresponseAddResult mresponseAdd(@WebParam(name = "multicastId", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") BigDecimal multicastId,
	@WebParam(name = "requestTime", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Date requestTime,
	@WebParam(name = "message", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") String message,
	@WebParam(name = "attachmentType", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") String attachmentType,
	@WebParam(name = "attachment", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") byte attachment[])
	throws DesktopFxWebException {
		try {
			getUserTransaction().begin();
			MresponseAddResult result;
			try {
				String userCode = getUserCode();
				Integer profileCode = getProfileCode();
				// The message, attachment type and attachment bytes go to MresponseAdder as
				// received; as in multicastDir, no anonymous check runs first.
				result = MresponseAdder
				.addResponse(getDataSource(), userCode, profileCode, getStationCode(), multicastId, requestTime, message, attachmentType, attachment);
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (Throwable t) {
			logError(t, "mresponseAdd");
			throw new DesktopFxWebException(t, "mresponseAdd");
		}
	}

	@WebMethod(operationName = "objectDir")
	@WebResult(name = "objectDirResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public ObjectDirResult objectDir(@WebParam(name = "level", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer level,
	@WebParam(name = "type", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer type,
	@WebParam(name = "name", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") String name,
	@WebParam(name = "entriesMax", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer entriesMax)
	throws DesktopFxWebException {
		try {
			getUserTransaction().begin();
			ObjectDirResult result;
			try {
				String userCode = getUserCode();
				Integer profileCode = getProfileCode();
				checkNotAnonymous(userCode, profileCode.intValue());
				// objectGet, objectSet, objectRen and objectDel send the same level, type and name
				// triple; this directory call adds only entriesMax.
				result = (new ObjectDirCalls())
				.fetchObjectDir(getDataSource(), userCode, profileCode, getStationCode(), level, type, name, entriesMax);
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (Throwable t) {
			logError(t, "objectDir");
			throw new DesktopFxWebException(t, "objectDir");
		}
	}

	@WebMethod(operationName = "objectGet")
	@WebResult(name = "objectGetResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public ObjectGetResult objectGet(@WebParam(name = "level", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer level,
	@WebParam(name = "type", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer type,
	@WebParam(name = "name", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") String name)
	throws DesktopFxWebException {
		try {
			getUserTransaction().begin();
			ObjectGetResult result;
			try {
				String userCode = getUserCode();
				Integer profileCode = getProfileCode();
				checkNotAnonymous(userCode, profileCode.intValue());
				// Returns whatever ObjectGetCalls produces for the triple, read inside the
				// transaction.
				result = ObjectGetCalls.fetchObjectGet(getDataSource(), userCode, profileCode, getStationCode(), level, type, name);
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (Throwable t) {
			logError(t, "objectGet");
			throw new DesktopFxWebException(t, "objectGet");
		}
	}

	@WebMethod(operationName = "objectSet")
	@WebResult(name = "objectSetResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public ObjectSetResult objectSet(@WebParam(name = "level", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer level,
	@WebParam(name = "type", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer type,
	@WebParam(name = "name", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") String name,
	@WebParam(name = "bytes", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") byte bytes[])
	throws DesktopFxWebException {
		try {
			getUserTransaction().begin();
			ObjectSetResult result;
			try {
				String userCode = getUserCode();
				Integer profileCode = getProfileCode();
				checkNotAnonymous(userCode, profileCode.intValue());
				// The bytes are stored by ObjectSetProcedure within this transaction, so a failure
				// there rolls back the write.
				result = ObjectSetProcedure.objectSet(getDataSource(), userCode, profileCode, getStationCode(), level, type, name, bytes);
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (Throwable t) {
			logError(t, "objectSet");
			throw new DesktopFxWebException(t, "objectSet");
		}
	}

	@WebMethod(operationName = "objectRen")
	@WebResult(name = "objectRenResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public ObjectRenResult objectRen(@WebParam(name = "level", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer level,
	@WebParam(name = "type", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer type,
	@WebParam(name = "name", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") String name,
	@WebParam(name = "newName", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") String newName)
	throws DesktopFxWebException {
		try {
			getUserTransaction().begin();
			ObjectRenResult result;
			try {
				String userCode = getUserCode();
				Integer profileCode = getProfileCode();
				checkNotAnonymous(userCode, profileCode.intValue());
				// Both the current name and newName are passed; the rename is rolled back if the
				// helper throws.
				result = ObjectRenCalls.renameObject(getDataSource(), userCode, profileCode, getStationCode(), level, type, name, newName);
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (Throwable t) {
			logError(t, "objectRen");
			throw new DesktopFxWebException(t, "objectRen");
		}
	}

	@WebMethod(operationName = "objectDel")
	@WebResult(name = "objectDelResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public ObjectDelResult objectDel(@WebParam(name = "level", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer level,
	@WebParam(name = "type", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") Integer type,
	@WebParam(name = "name", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") String name)
	throws DesktopFxWebException {
		try {
			getUserTransaction().begin();
			ObjectDelResult result;
			try {
				String userCode = getUserCode();
				Integer profileCode = getProfileCode();
				checkNotAnonymous(userCode, profileCode.intValue());
				// Deletion runs inside the transaction and is undone by the rollback if the helper
				// throws.
				result = ObjectDelCalls.deleteObject(getDataSource(), userCode, profileCode, getStationCode(), level, type, name);
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (Throwable t) {
			logError(t, "objectDel");
			throw new DesktopFxWebException(t, "objectDel");
		}
	}

	@WebMethod(operationName = "emailSend")
	@WebResult(name = "emailSendResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public void emailSend(@WebParam(name = "data", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") byte data[])
	throws DesktopFxWebException {
		// No UserTransaction is begun here; getUserEmail reads through the data source directly
		// and sending is not transactional.
		try {
			// Unmarshal mail message
			Object obj = SecureXmlDecoder.decryptAndUnmarshal(MailMessage.getJAXBContext(), data);
			// The decoder's result is typed Object, so anything other than a MailMessage is
			// rejected before the cast.
			if (!(obj instanceof MailMessage)) throw new IllegalArgumentException("Invalid mail message");
			MailMessage mailMessage = (MailMessage)obj;
			// Generate mail recipient's list
			String recipientList = mailMessage.recipients;
			// With no recipients the mail goes to the caller's own stored address; for an
			// anonymous caller that means looking up the ANONYMOUS user code.
			if (recipientList != null && !recipientList.isEmpty()) {
				StringBuilder sb = new StringBuilder(recipientList.length());
				// Entries are not trimmed, so "=" must be the first character of an entry to mark
				// a user code; for example "=U1,=U2" becomes the two stored addresses joined by a
				// comma, and getUserEmail throws if either has none.
				for (String recipient : recipientList.split(",")) {
					// Append a comma if the string is non-empty
					if (sb.length() > 0) sb.append(',');
					// Add recipient to string ("=" prefix means a user code)
					if (recipient.startsWith("=")) {
						sb.append(getUserEmail(recipient.substring(1)));
					} else {
						// Logged out (anonymous), the desktop mails only users by code (the forgotten password's code)
						checkNotAnonymous(getUserCode(), getProfileCode().intValue());
						sb.append(recipient);
					}
				}
				recipientList = sb.toString();
			} else {
				recipientList = getUserEmail(getUserCode());
			}
			// Convert recipient list into addresses
			InternetAddress recipients[] = InternetAddress.parse(recipientList);
			// Enumerate attachment parts
			Multipart mp = new MimeMultipart();
			// Each part is added as a body part carrying its bytes and content type; no other body
			// text is added, so the subject and these parts make up the whole message.
			for (MailPart part : mailMessage.parts) {
				// Prepare data source for attachment
				ByteArrayDataSource ds = new ByteArrayDataSource(part.contentBytes, part.contentType);
				// Create attachment
				MimeBodyPart mbp = new MimeBodyPart();
				mbp.setDataHandler(new DataHandler(ds));
				// Set attachment's file name
				if (part.contentName != null && !part.contentName.isEmpty()) {
					mbp.setFileName(part.contentName);
				}
				// Add attachment part to multi-part
				mp.addBodyPart(mbp);
			}
			// Checked only after recipients are resolved and parts are built, so lookup and
			// address errors surface first.
			if (mailSession == null) throw new NullPointerException("Mail session is null");
			// Create mail message
			MimeMessage msg = new MimeMessage(mailSession);
			// With no argument, setFrom takes the sender from the session's mail.from property or
			// the local address.
			msg.setFrom();
			msg.setRecipients(Message.RecipientType.TO, recipients);
			msg.setSubject(mailMessage.subject, "UTF-8");
			msg.setSentDate(new Date());
			msg.setContent(mp);
			// saveChanges updates the MIME headers, such as Content-Type and Message-ID, before
			// the message is sent.
			msg.saveChanges();
			// Send mail message
			try (Transport transport = mailSession.getTransport()) {
				transport.connect();
				// getAllRecipients returns just the TO addresses set above, since no CC or BCC is
				// added.
				transport.sendMessage(msg, msg.getAllRecipients());
			}
		} catch (Throwable t) {
			logError(t, "emailSend");
			throw new DesktopFxWebException(t, "emailSend");
		}
	}

	@WebMethod(operationName = "emailSet")
	@WebResult(name = "emailSetResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public EmailSetResult emailSet(@WebParam(name = "address", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") String address)
	throws DesktopFxWebException {
		try {
			getUserTransaction().begin();
			EmailSetResult result;
			try {
				String userCode = getUserCode();
				Integer profileCode = getProfileCode();
				checkNotAnonymous(userCode, profileCode.intValue());
				// Only the user code and new address reach the helper; the profile code is read
				// solely for the anonymous check.
				result = EmailSetProcedure.setEmail(getDataSource(), userCode, address);
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (Throwable t) {
			logError(t, "emailSet");
			throw new DesktopFxWebException(t, "emailSet");
		}
	}

	@WebMethod(operationName = "wordSet")
	@WebResult(name = "wordSetResult", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/")
	public WordSetResult wordSet(@WebParam(name = "data", targetNamespace = "http://ws.jee.desktopfx.pelnorex.cl/") byte data[])
	throws DesktopFxWebException {
		// Decryption, decoding and the authorization test all run before the transaction begins,
		// so a rejected request never opens one.
		try {
			// Unmarshal user message
			Object obj = SecureXmlDecoder.decryptAndUnmarshal(UserChange.getJAXBContext(), data);
			if (!(obj instanceof UserChange)) throw new IllegalArgumentException("Invalid user message");
			UserChange userChange = (UserChange)obj;
			String userWord = userChange.userWord;
			// A missing or empty user word is rejected before any user code is resolved.
			if (userWord == null || userWord.isEmpty()) throw new IllegalArgumentException("Invalid user message");
			// Use the user code sent by the caller, or the current user's code if none was sent
			String userCode = userChange.userCode;
			if (userCode == null || userCode.isEmpty()) userCode = getUserCode();
			// A logged-in user sets only its own password; logged out (anonymous), the desktop names the user whose password expired or was forgotten
			if (isAnonymous(getUserCode(), getProfileCode().intValue()) ? "ANONYMOUS".equals(userCode) : !userCode.equals(getUserCode())) throw new IllegalArgumentException("Not authorized to perform the requested operation");
			getUserTransaction().begin();
			WordSetResult result;
			try {
				// Call update word
				result = WordSetCall.updateWord(getDataSource(), userCode, userWord);
			} catch (Throwable t) {
				getUserTransaction().rollback();
				throw t;
			}
			getUserTransaction().commit();
			return result;
		} catch (Throwable t) {
			logError(t, "wordSet");
			throw new DesktopFxWebException(t, "wordSet");
		}
	}

	/**
	 * Sends SQLExceptions to the one-line format of logSqlError and logs anything else at SEVERE
	 * with its stack trace; methodName is the operation name, so "login" is reported as
	 * "cl.pelnorex.desktopfx.jee.ws.DesktopFxWeb#login" for this class.
	 */
	private void logError(Throwable t, String methodName) {
		// Only a top-level SQLException takes this path; one wrapped inside another exception is
		// logged with the full trace.
		if (t instanceof SQLException) {
			logSqlError((SQLException)t, methodName);
		} else {
			String srcMname = this.getClass().getName() + '#' + methodName;
			logger.log(Level.SEVERE, "Error executing " + srcMname, t);
		}
	}

	/**
	 * Writes one SEVERE line with no stack trace: the SQLState and vendor error code of the first
	 * exception, then every message in the chain.
	 */
	private void logSqlError(SQLException ex, String methodName) {
		String srcMname = this.getClass().getName() + '#' + methodName;
		String state = ex.getSQLState();
		int errorCode = ex.getErrorCode();
		StringBuilder sb = new StringBuilder(200);
		// SQLException iterates over its chain, covering exceptions linked with setNextException
		// and their causes; a null message falls back to toString, so every link adds text.
		for (Throwable t : ex) {
			if (sb.length() > 0) sb.append(": ");
			String s = t.getMessage();
			sb.append(s != null ? s : t.toString());
		}
		// With state "42000", code 5 and chained messages A and B, the line ends "(42000,5) A: B";
		// a null state prints as "null".
		logger.severe("Error executing " + srcMname + ": (" + state + ',' + errorCode + ") " + sb.toString());
	}

	/**
	 * Both parts must match: profile 9999999 with any other user code, or ANONYMOUS with any other
	 * profile, counts as a normal caller.
	 */
	private static boolean isAnonymous(String userCode, int profileCode) {
		return profileCode == 9999999 && "ANONYMOUS".equals(userCode);
	}

	/**
	 * Throws IllegalArgumentException, so the refusal is logged and wrapped like any other failure
	 * under the operation's name.
	 */
	private static void checkNotAnonymous(String userCode, int profileCode) {
		if (isAnonymous(userCode, profileCode)) {
			throw new IllegalArgumentException("Not authorized to perform the requested operation");
		}
	}

	/**
	 * Opens a separate connection from the data source for a LoginService built with the request
	 * locale, and closes it even when authenticate throws; a JeeException from here is what login
	 * and loginCheck commit on.
	 */
	private void runCredentialCheck(String userCode, String userWord, int profileCode, String stationCode, String serialNumber)
	throws SQLException, JeeException {
		try (Connection connection = getDataSource().getConnection()) {
			(new LoginService(getRequestLocale())).authenticate(connection, userCode, userWord, profileCode, stationCode, serialNumber);
		}
	}

	/**
	 * Returns the stored address for userCode, or throws NullPointerException with the localized
	 * "missing.email" text when it is null or empty, so a recipient without an address aborts
	 * emailSend.
	 */
	private String getUserEmail(String userCode)
	throws SQLException {
		String userEmail = EmailGetProcedure.getEmail(getDataSource(), userCode).getEmailAddr();
		if (userEmail != null && !userEmail.isEmpty()) return userEmail;
		throw new NullPointerException(getLocalizedMessage("missing.email", new Object[] { userCode }));
	}

	/**
	 * These getters fail fast with a named NullPointerException when injection left the field
	 * null, so the log shows which resource is missing.
	 */
	private WebServiceContext getWebServiceContext() {
		if (webServiceContext == null) throw new NullPointerException("Web Service context is null");
		return webServiceContext;
	}

	private UserTransaction getUserTransaction() {
		if (userTransaction == null) throw new NullPointerException("User transaction is null");
		return userTransaction;
	}

	private DataSource getDataSource() {
		if (dataSource == null) throw new NullPointerException("Data source is null");
		return dataSource;
	}

	/**
	 * Prefers the bundle for the request locale; if that lookup throws, including when no servlet
	 * request is available, it falls back to the default-locale bundle. The entry is a
	 * java.util.Formatter pattern filled with args.
	 */
	private String getLocalizedMessage(String key, Object... args) {
		ResourceBundle rb;
		try {
			rb = ResourceBundle.getBundle(I18n.class.getName(), getRequestLocale());
		} catch (Exception ex) {
			rb = ResourceBundle.getBundle(I18n.class.getName());
		}
		// A missing key throws MissingResourceException, which is not caught here.
		String format = rb.getString(key);
		return String.format(format, args);
	}

	/**
	 * ServletRequest.getLocale follows the Accept-Language header, or the server's default locale
	 * when none is sent.
	 */
	private Locale getRequestLocale() {
		return getServletRequest().getLocale();
	}

	/**
	 * The security attributes are read under fixed names; a null or wrongly typed value fails with
	 * IllegalStateException, which the calling operation wraps.
	 */
	private String getStationCode() {
		Object obj = getServletRequest().getAttribute("cl.pelnorex.web.security.termname");
		if (obj instanceof String) return ((String)obj);
		throw new IllegalStateException("WebService station code is not defined");
	}

	private String getUserCode() {
		Object obj = getServletRequest().getAttribute("cl.pelnorex.web.security.usercode");
		if (obj instanceof String) return ((String)obj);
		throw new IllegalStateException("WebService user code is not defined");
	}

	/**
	 * Must be stored as an Integer; a String such as "5" is rejected.
	 */
	private Integer getProfileCode() {
		Object obj = getServletRequest().getAttribute("cl.pelnorex.web.security.profcode");
		if (obj instanceof Integer) return ((Integer)obj);
		throw new IllegalStateException("WebService profile code not defined");
	}

	/**
	 * Read by loginProfs, login and loginCheck and passed on to their helpers.
	 */
	private String getUserWord() {
		Object obj = getServletRequest().getAttribute("cl.pelnorex.web.security.userword");
		if (obj instanceof String) return ((String)obj);
		throw new IllegalStateException("WebService user word is null");
	}

	/**
	 * Walks WebServiceContext to the MessageContext that the JAX-WS runtime binds to the request
	 * being served, so the result is valid only inside a web method call.
	 */
	private ServletRequest getServletRequest() {
		MessageContext msgCtx = getWebServiceContext().getMessageContext();
		if (msgCtx == null) throw new NullPointerException("WebService message context is null");
		Object obj = msgCtx.get(MessageContext.SERVLET_REQUEST);
		if (obj instanceof ServletRequest) return (ServletRequest)obj;
		throw new NullPointerException("WebService servlet request is null");
	}

	/**
	 * Used with matches(), so the two digits must end the code; group 1 keeps everything before
	 * the last "-NN".
	 */
	private static final Pattern stationSuffixPattern = Pattern.compile("^(.+)-\\d\\d$");

}
