package cl.pelnorex.desktopfx.jee;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Resource;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;
import javax.transaction.UserTransaction;

/**
 * <!-- DesktopTokenFilter -->
 * <br>
 * <b>Security front end of the DesktopFX web service</b>
 * 
 * <br>
 * Checks the "Authorization: DesktopToken ..." header that the desktop builds (nonce, timestamp, identity
 * "station;USER;profile" and the SHA-1 of them with the user's encoded password as key) and hands the caller to
 * DesktopFxWeb in the request attributes cl.pelnorex.web.security.*. Answers 400 (no token or a malformed one),
 * 401 (unknown user or wrong password), 402 (station and server clocks too far apart) and 423 (account locked
 * after failed attempts, as in LoginService).
 * 
 */
@WebFilter(filterName = "DesktopTokenFilter", urlPatterns = "/DesktopFxWebService")
public final class DesktopTokenFilter implements Filter {

	private static final Logger logger = Logger.getLogger(DesktopTokenFilter.class.getName());

	private static final DateTimeFormatter timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	private static final Duration maxTimeDiff = Duration.ofMinutes(5);

	@Resource
	private UserTransaction userTransaction;

	@Resource(name = "DesktopFxDataSource")
	private DataSource dataSource;

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
	throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest)request;
		// The WSDL and its schema are served to anyone
		if (!"POST".equals(req.getMethod())) {
			chain.doFilter(request, response);
			return;
		}
		int status = check(req);
		if (status != 0) {
			((HttpServletResponse)response).sendError(status);
			return;
		}
		chain.doFilter(request, response);
	}

	/**
	 * Checks the token and sets the request attributes.
	 * 
	 * @return 0 when the caller is authenticated, else the HTTP status to answer
	 */
	private int check(HttpServletRequest req) {
		String authorization = req.getHeader("Authorization");
		if (authorization == null || !authorization.startsWith("DesktopToken ")) {
			return HttpServletResponse.SC_BAD_REQUEST;
		}
		byte[] nonce, timestamp, identity, digest;
		try {
			byte[] token = Base64.getUrlDecoder().decode(authorization.substring(13).trim());
			// Undo the chained XOR of every byte with the one before it
			for (int i = token.length - 1; i > 0; i--) {
				token[i] ^= token[i - 1];
			}
			int p = 1;
			nonce = Arrays.copyOfRange(token, p + 1, p += 1 + (token[p] & 0xFF));
			timestamp = Arrays.copyOfRange(token, p + 1, p += 1 + (token[p] & 0xFF));
			identity = Arrays.copyOfRange(token, p + 1, p += 1 + (token[p] & 0xFF));
			digest = Arrays.copyOfRange(token, p + 1, p += 1 + (token[p] & 0xFF));
			if (p > token.length || digest.length != 20 || digest[0] != token[0]) {
				return HttpServletResponse.SC_BAD_REQUEST;
			}
		} catch (RuntimeException ex) {
			return HttpServletResponse.SC_BAD_REQUEST;
		}
		String[] fields = new String(identity, StandardCharsets.UTF_8).split(";");
		String stationCode, userCode;
		int profileCode;
		OffsetDateTime time;
		try {
			stationCode = fields[0];
			userCode = fields[1];
			profileCode = Integer.parseInt(fields[2]);
			time = OffsetDateTime.parse(new String(timestamp, StandardCharsets.UTF_8), timestampFormat);
		} catch (RuntimeException ex) {
			return HttpServletResponse.SC_BAD_REQUEST;
		}
		if (stationCode.isEmpty() || userCode.isEmpty()) {
			return HttpServletResponse.SC_BAD_REQUEST;
		}
		if (Duration.between(time, OffsetDateTime.now()).abs().compareTo(maxTimeDiff) > 0) {
			return 402;
		}
		String userWord;
		if ("ANONYMOUS".equals(userCode) && profileCode == 9999999) {
			// The anonymous key is the identity's own fields
			userWord = String.join(";", "ANONYMOUS", "9999999", stationCode);
			if (!isDigest(digest, nonce, timestamp, identity, userWord)) {
				return HttpServletResponse.SC_UNAUTHORIZED;
			}
		} else if (userCode.charAt(0) == '$') {
			// ASI station: no password, its user code names the station (LoginService.authenticate)
			if (!userCode.substring(1).equals(stationCode.replaceFirst("^(.+)-\\d\\d$", "$1"))) {
				return HttpServletResponse.SC_UNAUTHORIZED;
			}
			userWord = Base64.getEncoder().encodeToString(digest);
		} else {
			int status;
			try {
				userTransaction.begin();
				try (Connection conn = dataSource.getConnection()) {
					status = checkUser(req, conn, userCode, nonce, timestamp, identity, digest);
				} catch (Throwable t) {
					userTransaction.rollback();
					throw t;
				}
				userTransaction.commit();
			} catch (Throwable t) {
				logger.log(Level.SEVERE, "Could not check the credentials of user [" + userCode + "]", t);
				return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			}
			if (status != 0) {
				return status;
			}
			userWord = (String)req.getAttribute("cl.pelnorex.web.security.userword");
		}
		req.setAttribute("cl.pelnorex.web.security.usercode", userCode);
		req.setAttribute("cl.pelnorex.web.security.profcode", Integer.valueOf(profileCode));
		req.setAttribute("cl.pelnorex.web.security.termname", stationCode);
		req.setAttribute("cl.pelnorex.web.security.userword", userWord);
		return 0;
	}

	/**
	 * Checks the digest against the user's stored password, with LoginService's lock after failed attempts.
	 * 
	 * @return 0 when it matches (the user's encoded password is then the request's user word), else the HTTP status
	 */
	private static int checkUser(HttpServletRequest req, Connection conn, String userCode, byte[] nonce, byte[] timestamp, byte[] identity, byte[] digest)
	throws SQLException {
		WsDataMapper userStore = new WsDataMapper();
		User user = userStore.loadUser(conn, userCode);
		if (user == null || user.getEncodedPassword() == null) {
			return HttpServletResponse.SC_UNAUTHORIZED;
		}
		long now = System.currentTimeMillis();
		if (user.getFailedAttempts() > 4) {
			Timestamp lastFailure = user.getLastFailure();
			if (lastFailure == null || now < lastFailure.getTime() + 5 * 60 * 1000L) {
				return 423;
			}
			user.setFailedAttempts(0);
			WsDataMapper.clearErrorLog(conn, user);
		}
		if (!isDigest(digest, nonce, timestamp, identity, user.getEncodedPassword())) {
			user.setLastFailure(new Timestamp(now));
			user.setFailedAttempts(user.getFailedAttempts() + 1);
			WsDataMapper.updateErrorLog(conn, user);
			return HttpServletResponse.SC_UNAUTHORIZED;
		}
		req.setAttribute("cl.pelnorex.web.security.userword", user.getEncodedPassword());
		return 0;
	}

	private static boolean isDigest(byte[] digest, byte[] nonce, byte[] timestamp, byte[] identity, String key) {
		try {
			MessageDigest sha = MessageDigest.getInstance("SHA-1");
			sha.update(nonce);
			sha.update(timestamp);
			sha.update(identity);
			sha.update(key.getBytes(StandardCharsets.UTF_8));
			return MessageDigest.isEqual(digest, sha.digest());
		} catch (Exception ex) {
			return false;
		}
	}

}
