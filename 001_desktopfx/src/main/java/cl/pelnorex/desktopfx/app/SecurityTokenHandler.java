/*
 * A JAX-WS SOAP handler that adds authentication to every outgoing request and can log traffic in
 * both directions. For each outbound message it builds a new AuthToken from the shared LoginUser,
 * sets the Authorization, Accept-Language and Accept-Encoding HTTP headers and, when the config
 * asks for it, adds a WS-Security UsernameToken header with a password digest, nonce and
 * timestamp. Any failure while doing this is rethrown as a ProtocolException.
 */
package cl.pelnorex.desktopfx.app;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPHeader;
import javax.xml.ws.ProtocolException;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

final class SecurityTokenHandler implements SOAPHandler {

	/**
	 * Computed once when the class loads, so a default locale of en_US is sent as "en-US".
	 */
	private static final List<String> acceptLanguages =
		Collections.singletonList(
			Locale.getDefault().toString().replace('_', '-'));

	private static final List<String> acceptEncodings =
		Collections.singletonList("gzip");

	private static final QName securityName = new QName(
		"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
		"Security", "wsse");

	private static final QName usernameTokenName = new QName(
		"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
		"UsernameToken", "wsse");

	private static final QName usernameName = new QName(
		"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
		"Username", "wsse");

	private static final QName passwordName = new QName(
		"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
		"Password", "wsse");

	/**
	 * Unqualified: the Type attribute is created without a namespace.
	 */
	private static final QName typeName = new QName(null, "Type");

	private static final QName nonceName = new QName(
		"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",
		"Nonce", "wsse");

	private static final QName createdName = new QName(
		"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd",
		"Created", "wsu");

	/**
	 * Reported through getHeaders so the runtime treats the wsse Security header as one this
	 * handler understands.
	 */
	private final Set<QName> headers;

	private final WebServiceConfig webContext;

	private final LoginUser loginUser;

	SecurityTokenHandler(LoginUser loginUser, WebServiceConfig webContext) {
		if (loginUser == null)
			throw new NullPointerException("loginUser is null");

		if (webContext == null)
			throw new NullPointerException("webContext is null");

		this.loginUser = loginUser;
		this.webContext = webContext;
		headers = Collections.singleton(securityName);
	}

	final LoginUser getLoginUser() {
		return loginUser;
	}

	final WebServiceConfig getWebContext() {
		return webContext;
	}

	@Override
	public final void close(MessageContext context) {
	}

	@Override
	public final Set<QName> getHeaders() {
		return headers;
	}

	private boolean processMessage(SOAPMessageContext context) {
		try {
			boolean outbound = (Boolean)context.get(
				MessageContext.MESSAGE_OUTBOUND_PROPERTY);

			if (outbound) {
				// A fresh token is built for each outbound message from whatever loginUser holds
				// at that moment.
				AuthToken authToken = new AuthToken(loginUser);

				@SuppressWarnings("unchecked")
				Map<String, List<String>> requestHeaders =
					(Map<String, List<String>>)context.get(
						MessageContext.HTTP_REQUEST_HEADERS);

				// The runtime may not supply a header map; the new map must be stored in the
				// context or these headers would never reach the request.
				if (requestHeaders == null) {
					requestHeaders = new HashMap<>(10);
					context.put(MessageContext.HTTP_REQUEST_HEADERS,
						requestHeaders);
				}

				// put replaces any values already set under these names.
				requestHeaders.put("Authorization",
					Collections.singletonList(authToken.getAuthorization()));
				requestHeaders.put("Accept-Language", acceptLanguages);
				requestHeaders.put("Accept-Encoding", acceptEncodings);

				// The SOAP-level token is optional, but the HTTP Authorization header above is
				// always sent.
				if (webContext.getSoapHeaders()) {
					SOAPEnvelope env = context.getMessage().getSOAPPart()
						.getEnvelope();

					SOAPHeader header = env.getHeader();

					if (header == null)
						header = env.addHeader();

					// addTextNode returns the Username element, so getParentElement climbs back to
					// UsernameToken before Password is added; token is the Password element, and
					// its parent then receives Nonce and Created.
					SOAPElement token = header
						.addHeaderElement(securityName)
						.addChildElement(usernameTokenName)
						.addChildElement(usernameName)
						.addTextNode(authToken.getIdentityText())
						.getParentElement().addChildElement(passwordName);

					token.addAttribute(typeName,
						"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordDigest");

					token.addTextNode(authToken.getDigestBase64());

					token
						.getParentElement()
						.addChildElement(nonceName)
						.addTextNode(authToken.getNonceBase64());

					token
						.getParentElement()
						.addChildElement(createdName)
						.addTextNode(authToken.getTimestamp());
				}
			}

			// Runs for both directions, after any outbound headers were added, so the logged
			// request includes the token.
			if (webContext.isLoggable(Level.INFO))
				webContext.logMessage(outbound, context.getMessage());

			return true;
		}
		catch (Throwable ex) {
			throw new ProtocolException(ex.getMessage(), ex);
		}
	}

	/**
	 * Faults continue along the handler chain without being logged.
	 */
	@Override
	public final boolean handleFault(MessageContext context) {
		SOAPMessageContext smc = (SOAPMessageContext)context;
		return true;
	}

	@Override
	public final boolean handleMessage(MessageContext context) {
		return processMessage((SOAPMessageContext)context);
	}

}
