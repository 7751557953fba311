package cl.pelnorex.desktopfx.jee.layout;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet that fetches a requested layout, compressed or not,
 * from a configurable HTTP(S) or file URL.
 **/
@WebServlet(name="LayoutServlet",
			urlPatterns="/layouts"
)
public final class LayoutServlet extends HttpServlet {
	private static final long	serialVersionUID = 1L;

	private final Logger			log;
	/**
	 * Volatile, so the value set in init() is visible to request threads.
	 */
	private volatile String		httpURI;

	public LayoutServlet() {
		super();
		this.log = Logger.getLogger(LayoutServlet.class.getName());
	}

	@Override
	public final String getServletInfo() {
		final Package	pkg = LayoutServlet.class.getPackage();
		return "PELNOREX LayoutServlet "+pkg.getImplementationVersion();
	}

	/**
	 * Initialize this servlet by obtaining the LayoutURI parameter.
	 * @throws ServletException
	 **/
	@Override
	public final void init() throws ServletException {
		final String	uri_text;

		// Get the required LayoutURI parameter.
		if ((uri_text = this.getInitParameter("LayoutURI")) == null || uri_text.isEmpty())
			throw new ServletException("Missing LayoutURI parameter");

		// Validate the LayoutURI parameter.
		{
			final URI	uri;
			String		scheme;

			try {
				uri = new URI(uri_text);
			} catch (final Throwable thr) {
				throw new ServletException("Invalid LayoutURI: " + uri_text, thr);
			}
			if ((scheme = uri.getScheme()) == null || scheme.isEmpty())
				throw new ServletException("Missing scheme in LayoutURI: " + uri_text);
			switch (scheme) {
				case "file":
				case "http":
				case "https":
					break;				// Valid URI schemes
				default:
					throw new ServletException("Invalid LayoutURI scheme: " + uri_text);
			}
		}
		// The '*' is where fetchLayout puts the layout name. Without it, every request would fetch
		// the same URL.
		if (uri_text.indexOf('*') == -1)
			throw new ServletException("Missing '*' in LayoutURI: " + uri_text);

		this.log.info("LayoutURI=[" + uri_text + "]");
		this.httpURI = uri_text;
	}

	/**
	 * Fetch a layout, compressed or not, from an HTTP(S) or file URL.
	 * Send it as UTF-8 text, GZIP-compressed if the client accepts it.
	 * @throws ServletException, IOException
	 */
	@Override
	public final void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException, ServletException {
		final String		name;

		// Get and validate the layout name from the URL path (after the servlet's own URL path).
		if ((name = req.getPathInfo()) == null || name.length() <= 1) {
			this.log.severe("HTTP GET request without layout name");
			resp.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
			return;
		}

		// Fetch the requested layout.
		{
			final String		msg;
			final byte			bytes[];

			if ((msg = this.fetchLayout(resp, name.substring(1))) == null)
				return;
			resp.setContentType("text/plain; charset=utf-8");
			try (final OutputStream os = resp.getOutputStream();) {
				bytes = msg.getBytes(StandardCharsets.UTF_8);

				// Use GZIP compression if the browser asks for it.
				final String acceptEnc = req.getHeader("Accept-Encoding");
				if (acceptEnc != null && acceptEnc.indexOf("gzip") >= 0) {
					// The header must be set before the body is written, because writing commits
					// the response.
					resp.setHeader("Content-Encoding", "gzip");
					try (final GZIPOutputStream gzos = new GZIPOutputStream(os)) {
						gzos.write(bytes, 0, bytes.length);
					}
				} else
					os.write(bytes, 0, bytes.length);
			}
		}
	}

	/*----------------------------------------------------------------------*/

	private String fetchLayout(final HttpServletResponse resp, final String sfid) throws IOException, ServletException {
		final URLConnection	conn;
		final URL			url;
		final byte			bytes[];

		url = new URL(this.httpURI.replace("*", sfid.toUpperCase().replace('-', '_')));
		(conn = url.openConnection()).setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.setUseCaches(false);
		// Only HTTP(S) connections take request headers. File URLs are read as they are.
		if (conn instanceof HttpURLConnection) {
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setRequestProperty("Accept", "text/plain, *;q=.2, */*;q=.2");
		}
		try {
			bytes = readBytes(conn);
		} catch (final FileNotFoundException fnex) {
			this.log.warning("Layout not found: " + url);
			resp.sendError(HttpURLConnection.HTTP_NOT_FOUND);
			return null;
		} catch (final Throwable thr) {
			final StringBuilder	sb = new StringBuilder(128);
			// The whole cause chain is logged, so the root cause shows even when it is wrapped.
			for (Throwable cause=thr; cause!=null; cause=cause.getCause())
				sb.append(": ").append(cause.toString());
			final String	msg = sb.toString();
			this.log.severe("Error reading layout "+url+msg);
			resp.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR);
			return null;
		}

		// ISO-8859-1 maps each byte to exactly one char, so any bytes decode without error and the
		// marker search works on raw bytes. Bytes above 0x7F are later sent as two UTF-8 bytes
		// each.
		final String	msg = new String(bytes, StandardCharsets.ISO_8859_1);
		int				ix;

		if ((ix = msg.indexOf("VR:1.0:")) == -1) {
			this.log.severe("Loaded layout is invalid: " + url);
			resp.sendError(HttpURLConnection.HTTP_NOT_FOUND);
			return null;
		}
		// Anything before the first "VR:1.0:" marker is dropped from the reply.
		return msg.substring(ix);
	}

	/**
	 * Read all bytes from a URL connection. If the data is GZIPed, decompress it on the fly.
	 * @throws FileNotFoundException, IOException
	 **/
	private static byte[] readBytes(final URLConnection conn) throws FileNotFoundException, IOException {
		try (final ByteArrayOutputStream	baos = new ByteArrayOutputStream(1024*2);
			 final InputStream				is = conn.getInputStream();
		) {
			final int		BUFSIZE = 1024 * 2;
			final byte[]	buffer = new byte[BUFSIZE];
			int				count;

			if ("gzip".equals(conn.getContentEncoding())) {
				try (final GZIPInputStream gzis = new GZIPInputStream(is);) {
					while ((count = gzis.read(buffer, 0, buffer.length)) != -1)
						baos.write(buffer, 0, count);
				}
			} else {
				while ((count = is.read(buffer, 0, buffer.length)) != -1)
					baos.write(buffer, 0, count);
			}
			return baos.toByteArray();
		}
	}
}
