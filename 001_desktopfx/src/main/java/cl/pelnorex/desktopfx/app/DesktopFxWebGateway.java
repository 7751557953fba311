/*
 * Wraps the generated SOAP port so the desktop app can log in, exchange multicast data, store
 * named objects, send email and change passwords on the server. Each remote call rethrows a server
 * fault as a plain WebServiceException and passes transport errors through translateError, which
 * turns I/O failures into WebConnectException and some HTTP status codes into localized messages.
 * Login-phase calls first put credentials into the LoginUser shared with SecurityTokenHandler,
 * which builds every request's credentials from it. loginProfiles, loginCheck and login cache each
 * fresh result in the OfflineCache and read the cached result back when the server cannot be
 * reached.
 */
package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.core.AccessLevel;
import cl.pelnorex.desktopfx.core.DesktopException;
import cl.pelnorex.desktopfx.core.DesktopStation;
import cl.pelnorex.desktopfx.core.ExpiredException;
import cl.pelnorex.desktopfx.core.LoginProfile;
import cl.pelnorex.desktopfx.core.ObjectType;
import cl.pelnorex.desktopfx.core.WebConnectException;
import cl.pelnorex.desktopfx.i18n.I18n;
import cl.pelnorex.desktopfx.util.Convert;
import cl.pelnorex.desktopfx.web.DesktopFxWeb;
import cl.pelnorex.desktopfx.web.DesktopFxWebException;
import cl.pelnorex.desktopfx.web.DesktopFxWebService;
import cl.pelnorex.desktopfx.web.LoginCheckResult;
import cl.pelnorex.desktopfx.web.LoginProfsProfile;
import cl.pelnorex.desktopfx.web.LoginProfsResult;
import cl.pelnorex.desktopfx.web.LoginResult;
import cl.pelnorex.desktopfx.web.MulticastDirResult;
import cl.pelnorex.desktopfx.web.MulticastGetResult;
import cl.pelnorex.desktopfx.web.ObjectDirItem;
import cl.pelnorex.desktopfx.web.ObjectDirResult;
import cl.pelnorex.desktopfx.web.ObjectGetResult;
import cl.pelnorex.desktopfx.xml.UserChange;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.WebServiceException;

final class DesktopFxWebGateway {

	/**
	 * Holds the last successful login-phase results, stored under the call's name and looked up
	 * with loginUser, so those calls can still answer while the server is unreachable.
	 */
	private final OfflineCache offlineDatabase;

	private final DesktopStation station;

	private final DesktopFxWeb webPort;

	/**
	 * The same object the handler passed to the constructor reads for every request, so setting or
	 * resetting it here changes the credentials of the next remote call.
	 */
	private final LoginUser loginUser;

	private final PortAllocator unique;

	/**
	 * All four arguments are required. The port is created once and configured through the
	 * handler's WebServiceConfig with that config's endpoint URL, so every later call on this
	 * gateway uses that configuration.
	 */
	DesktopFxWebGateway(SecurityTokenHandler handler, DesktopStation station,
		PortAllocator unique, OfflineCache offlineDB) {
		if (handler == null)
			throw new NullPointerException("handler is null");

		if (station == null)
			throw new NullPointerException("station is null");

		if (unique == null)
			throw new NullPointerException("unique is null");

		if (offlineDB == null)
			throw new NullPointerException("offlineDB is null");

		this.station = station;
		this.unique = unique;

		this.offlineDatabase = offlineDB;
		this.loginUser = handler.getLoginUser();

		DesktopFxWebService service = new DesktopFxWebService();
		DesktopFxWeb webPort = service.getDesktopFxWebPort();
		this.webPort = webPort;

		WebServiceConfig webContext = handler.getWebContext();
		URL endpointUrl = webContext.getEndpointUrl();
		webContext.configurePort(handler, webPort, null, service, endpointUrl);
	}

	/**
	 * Credentials are set only for this one call and are reset in finally, whether it succeeds or
	 * fails. A server fault is rethrown from its catch clause as a plain WebServiceException, so
	 * it skips translateError and never becomes a WebConnectException.
	 */
	private LoginProfsResult fetchLoginProfiles(String userAgentCode,
		char[] password) {
		try {
			loginUser.setCredentials(userAgentCode, password, 9999999);
			return webPort.loginProfs(100);
		}
		catch (DesktopFxWebException ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
		catch (WebServiceException cause) {
			throw this.translateError(cause);
		}
		finally {
			loginUser.reset();
		}
	}

	/**
	 * Only a WebConnectException falls back to the cached "loginProfs" entry; server faults and
	 * other errors propagate with no fallback. Returns an unmodifiable list of code and name pairs
	 * in the order the server sent them.
	 */
	final List<LoginProfile> loginProfiles(String userAgentCode, char[] userPassword) {
		LoginProfsResult loginProfs;
		try {
			loginProfs = fetchLoginProfiles(userAgentCode, userPassword);
			offlineDatabase.save(loginUser, "loginProfs", loginProfs);
		}
		catch (WebConnectException cause) {
			Object error;
			Log.error("Error executing 'loginProfs': %s", cause.getMessage());

			// instanceof is false for null as well, so a missing entry and a wrong-typed entry
			// both rethrow the original connection error.
			if (!((error = offlineDatabase.load(loginUser, "loginProfs")) instanceof LoginProfsResult))
				throw cause;

			loginProfs = (LoginProfsResult)error;
		}

		List<LoginProfsProfile> profiles = loginProfs.getProfiles();
		List<LoginProfile> loginProfsList = new ArrayList<>(profiles.size());

		for (LoginProfsProfile profile : profiles) {
			int profileCode = profile.getProfileCode();
			String profileName = profile.getProfileName();

			loginProfsList.add(
				new LoginProfile(profileCode, profileName));
		}

		return Collections
			.unmodifiableList(loginProfsList);
	}

	private LoginCheckResult loginCheckRaw(String userAgentCode,
		char[] password, int profileCode, String serialAltKey) {
		try {
			loginUser.setCredentials(userAgentCode, password, profileCode);
			return webPort.loginCheck(serialAltKey);
		}
		catch (DesktopFxWebException ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
		catch (WebServiceException cause) {
			throw this.translateError(cause);
		}
		finally {
			loginUser.reset();
		}
	}

	/**
	 * Uses the same cache-and-fallback pattern under "loginCheck", sending the station serial, and
	 * wraps the result with the user code and profile it was checked for.
	 */
	final LoginCheckUser loginCheck(String userAgentCode, char[] userPassword,
		int profileCode) {
		LoginCheckResult check;
		try {
			check = this.loginCheckRaw(userAgentCode, userPassword,
				profileCode,
				station.getSerial());

			offlineDatabase.save(loginUser, "loginCheck", check);
		}
		catch (WebConnectException cause) {
			Object error;
			Log.error("Error executing 'loginCheck': %s", cause.getMessage());

			if (!((error = offlineDatabase.load(loginUser, "loginCheck")) instanceof LoginCheckResult))
				throw cause;

			check = (LoginCheckResult)error;
		}

		return new LoginCheckUser(
			userAgentCode, profileCode, check);
	}

	/**
	 * Unlike the other login-phase calls, this one leaves the credentials set after a success, so
	 * later calls are authenticated as this user; any throwable resets them before it is rethrown.
	 * A fault whose subject is "pwdExpired" becomes an ExpiredException so callers can tell an
	 * expired password from other faults.
	 */
	private LoginResult loginRaw(String userAgentCode,
		char[] password, int profileCode, String serialAltKey) {
		try {
			loginUser.setCredentials(userAgentCode, password, profileCode);

			try {
				return webPort.login(serialAltKey);
			}
			catch (DesktopFxWebException cause) {
				if ("pwdExpired".equals(cause.getFaultInfo().getSubject()))
					throw new ExpiredException(cause.getMessage(), cause);

				throw new WebServiceException(cause.getMessage(), cause);
			}
			catch (WebServiceException cause) {
				throw this.translateError(cause);
			}
		}
		catch (Throwable ex) {
			loginUser.reset();

			throw ex;
		}
	}

	/**
	 * On a connection failure this returns the cached "login" result with the credentials set
	 * again. If no such entry exists, the credentials are cleared and the original error is
	 * rethrown.
	 */
	final LoginResult login(String userAgentCode, char[] password,
		int profileCode) {
		LoginResult loginResult;
		try {
			loginResult = loginRaw(userAgentCode, password,
				profileCode, station.getSerial());

			offlineDatabase.save(loginUser, "login", loginResult);
		}
		catch (WebConnectException cause) {
			Object error;
			Log.error("Error executing 'login': %s", cause.getMessage());

			// the login was kept under the user's credentials, which loginRaw has just reset
			loginUser.setCredentials(userAgentCode, password, profileCode);
			if (!((error = offlineDatabase.load(loginUser, "login")) instanceof LoginResult)) {
				loginUser.reset();
				throw cause;
			}

			loginResult = (LoginResult)error;
		}

		return loginResult;
	}

	/**
	 * Connection failures are only logged, so logout still finishes offline, while other errors
	 * propagate. Credentials are reset in finally in every case, including when extraInfo cannot
	 * be serialized.
	 */
	final void logout(Object extraInfo) throws IOException {
		try {
			// The flag is 1 when unique.isUnique() is true and 0 otherwise.
			int processID = unique.isUnique() ? 1 : 0;
			byte[] attachment = Convert.serializeObject(extraInfo);

			try {
				webPort.logout(processID, attachment);
			}
			catch (DesktopFxWebException ex) {
				throw new WebServiceException(ex.getMessage(), ex);
			}
			catch (WebServiceException cause) {
				throw this.translateError(cause);
			}
		}
		catch (WebConnectException ex) {
			Log.error("Error executing 'logout': %s", ex.getMessage());
		}
		finally {
			loginUser.reset();
		}
	}

	/**
	 * Only WebServiceException is translated here; a DesktopFxWebException reaches the caller as
	 * declared instead of being wrapped as in the other calls. The deadline in milliseconds is
	 * converted with Convert.msecToXcal.
	 */
	final MulticastDirResult multicastDir(
		long deadlineTime) throws DesktopFxWebException {
		try {
			return webPort.multicastDir(Convert.msecToXcal(deadlineTime), 100);
		}
		catch (WebServiceException cause) {
			throw this.translateError(cause);
		}
	}

	final byte[] multicastGet(BigDecimal id) throws IOException {
		MulticastGetResult multicastGet;
		try {
			multicastGet = webPort.multicastGet(id);
		}
		catch (DesktopFxWebException ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
		catch (WebServiceException cause) {
			throw this.translateError(cause);
		}

		// Decompression runs after the translated block, so its failures are not passed through
		// translateError.
		return Convert.uncompressBytes(multicastGet.getAttachment());
	}

	final void mresponseAdd(BigDecimal mid, long deadlineTime,
		String streamKey, String module, byte[] attachment) {
		try {
			webPort
				.mresponseAdd(mid, Convert.msecToXcal(deadlineTime),
					streamKey, module, attachment);
		}
		catch (DesktopFxWebException ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
		catch (WebServiceException cause) {
			throw this.translateError(cause);
		}
	}

	/**
	 * Keeps only each item's name and returns them unmodifiable, in server order.
	 */
	final List<String> objectDir(AccessLevel level, ObjectType type,
		String namePattern) {
		ObjectDirResult objectDir;
		try {
			objectDir = webPort.objectDir(level.getCode(), type.getID(),
				namePattern, 1000);
		}
		catch (DesktopFxWebException ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
		catch (WebServiceException cause) {
			throw this.translateError(cause);
		}

		List<ObjectDirItem> items = objectDir.getItems();
		List<String> xmlObjectDir = new ArrayList<>(items.size());

		for (ObjectDirItem item : items)
			xmlObjectDir.add(item.getName());

		return Collections
			.unmodifiableList(xmlObjectDir);
	}

	final Object objectGet(AccessLevel level, ObjectType type, String name)
		throws ClassNotFoundException, IOException {
		ObjectGetResult objectGet;
		try {
			objectGet = webPort.objectGet(level.getCode(), type.getID(), name);
		}
		catch (DesktopFxWebException ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
		catch (WebServiceException cause) {
			throw this.translateError(cause);
		}

		// Deserialization runs outside the try, so a ClassNotFoundException or IOException from it
		// reaches the caller untranslated.
		return Convert.unserializeObject(objectGet.getBytes());
	}

	final void objectSet(AccessLevel level, ObjectType type, String name,
		Object userObject) throws IOException {
		// Serializing before the try means a failure here makes no remote call and propagates
		// untranslated.
		byte[] obj = Convert.serializeObject(userObject);

		try {
			webPort.objectSet(level.getCode(), type.getID(), name, obj);
		}
		catch (DesktopFxWebException ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
		catch (WebServiceException cause) {
			throw this.translateError(cause);
		}
	}

	final void objectRename(AccessLevel level, ObjectType type,
		String oldName, String newName) {
		try {
			webPort.objectRen(level.getCode(), type.getID(), oldName, newName);
		}
		catch (DesktopFxWebException ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
		catch (WebServiceException cause) {
			throw this.translateError(cause);
		}
	}

	final void objectDelete(AccessLevel level, ObjectType type, String name) {
		try {
			webPort.objectDel(level.getCode(), type.getID(), name);
		}
		catch (DesktopFxWebException ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
		catch (WebServiceException cause) {
			throw this.translateError(cause);
		}
	}

	final void emailSend(byte[] message) throws Exception {
		try {
			webPort.emailSend(message);
		}
		catch (DesktopFxWebException ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
		catch (WebServiceException cause) {
			throw this.translateError(cause);
		}
	}

	final void emailSet(String email) {
		try {
			webPort.emailSet(email);
		}
		catch (DesktopFxWebException ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
		catch (WebServiceException cause) {
			throw this.translateError(cause);
		}
	}

	/**
	 * A null userAgentCode targets the user now logged in; otherwise the code is upper-cased both
	 * for key derivation and in the request, e.g. "jdoe" becomes "JDOE". The derived key is
	 * wrapped in a UserChange, marshalled with JAXB and sent through wordSet.
	 */
	final void changePassword(String userAgentCode,
		char[] newPassword) {
		if (newPassword == null)
			throw new NullPointerException("password is null");

		// Logged out (expired or forgotten password): the word is the named user's, not the reset login's
		byte[] hash = (userAgentCode == null) ? loginUser.deriveKey(newPassword) : loginUser.deriveKey(userAgentCode.toUpperCase(), newPassword);

		UserChange userChange = new UserChange();
		userChange.userWord = new String(hash, StandardCharsets.UTF_8);
		userChange.userCode = (userAgentCode == null) ? null : userAgentCode.toUpperCase();

		byte[] userCred;
		try {
			userCred = Common.marshal(
				UserChange.getJAXBContext(),
				userChange);
		}
		catch (Throwable cause) {
			throw new DesktopException("Could not encode credentials");
		}

		try {
			webPort.wordSet(userCred);
		}
		catch (DesktopFxWebException ex) {
			throw new WebServiceException(ex.getMessage(), ex);
		}
		catch (WebServiceException cause) {
			throw this.translateError(cause);
		}

		// Only for the logged-in user: the stored password is updated so that tokens for later
		// requests, built from loginUser, carry the new one.
		if (userAgentCode == null)
			loginUser.setPassword(newPassword);
	}

	/**
	 * Checks run in order: an IOException cause wins first, then the HTTP status. For example, 423
	 * gives an AccountLocked message, while a status such as 500 returns the original exception
	 * unchanged. Mapped results keep the original as their cause.
	 */
	private WebServiceException translateError(WebServiceException cause) {
		if (cause.getCause() instanceof IOException)
			return new WebConnectException(I18n.i18n("WebSerCommError"),
				cause);

		// Reads the status of the last response from the port's response context.
		Map<String, Object> context = ((BindingProvider)webPort)
				.getResponseContext();

		Object statusCode;

		if (context != null
			&& (statusCode = context.get("javax.xml.ws.http.response.code")) instanceof Integer) {
			int code = (Integer)statusCode;

			if (code == 400)
				return new WebServiceException(I18n.i18n("InvalidSecParam"),
					cause);

			if (code == 401)
				return new WebServiceException(I18n.i18n("InvalidUserPass"),
					cause);

			if (code == 402)
				return new WebServiceException(I18n.i18n("SerStaTimeDiff"),
					cause);

			if (code == 423)
				return new WebServiceException(I18n.i18n("AccountLocked"),
					cause);
		}

		return cause;
	}

}
