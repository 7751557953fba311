package cl.pelnorex.desktopfx.jee.netserver;

import cl.pelnorex.desktopfx.jee.ByteBuf;
import cl.pelnorex.desktopfx.jee.ChannelClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet to serve HTTP/HTTPS clients by acting itself as a Gateway client.
 */
@WebServlet(name="NetServerServlet",
			urlPatterns="/netserver"
)
public final class NetServerServlet extends HttpServlet {
	private static final long			serialVersionUID = 1L;
	/** The most bytes a request body may hold, as sent and as unzipped. */
	private static final int			MAX_BODY_BYTES = 16*1024*1024;

	private final MessageDecoder		decoder;
	private final MessageEncoder		encoder;
	private volatile NetServerConnection	channel;
	private volatile long				waitTimeoutMS;

	public NetServerServlet() {
		super();
		this.decoder = new MessageDecoder(null, false);
		this.encoder = new MessageEncoder(null, false);
	}

	@Override
	public final String getServletInfo() {
		final Package	pkg = NetServerServlet.class.getPackage();
		return "PELNOREX NetServerServlet "+pkg.getImplementationVersion();
	}

	static String getVersion() {
		final Package	pkg = NetServerServlet.class.getPackage();
		return pkg.getImplementationVersion();
	}

	@SuppressWarnings("boxing")
	@Override
	public final void init() throws ServletException {
		final URI	gateway_uri;

		// Get the required netserver.uri parameter.
		gateway_uri = parseUri(getInitParam("netserver.uri"));

		// Get the optional netserver.wait.timeout and default it to 0.
		String pstr = getInitParam("netserver.wait.timeout");
		this.waitTimeoutMS = (pstr != null)? Long.parseLong(pstr) : 0L;

		// Generate a random 8-digit netserver.station.name if it is missing.
		{
			String name;		// Station name
			if ((name = getInitParam("netserver.station.name")) == null || name.isEmpty()) {
				final Random	rand = new Random();
				for (name=Long.toHexString(rand.nextLong()); name.length() < 8; name+=Long.toHexString(rand.nextLong()));
				name = '(' + name.substring(0, 8) + ')';
			}
			name = name.toUpperCase();

			// Get, complete or generate an 8-digit netserver.station.serial.
			final String serial;
			if ((serial = getInitParam("netserver.station.serial")) == null || serial.length() < 8) {
				final Random	rand = new Random();
				String			s;
				for (s=Long.toHexString(rand.nextLong()); s.length() < 8; s+=Long.toHexString(rand.nextLong()));
				pstr = serial==null ? s : serial + s;
			} else
				pstr = serial;
			final String station_serial = pstr.substring(0, 8).toUpperCase();

			// Get the optional netserver.cypher.all and default it to true.
			pstr = getInitParam("netserver.cypher.all");
			final boolean cypher_all = (pstr != null)? Boolean.parseBoolean(pstr) : true;

			// Try to create a new channel to the gateway.
			try {
				this.channel = new NetServerConnection("NetServerServlet", gateway_uri, name, station_serial, cypher_all);
			} catch (final Throwable thr) {
				throw new ServletException("Could not create NetServerServlet channel", thr);
			}
		}
	}

	/**
	 * Close the ChannelClient on servlet shutdown.
	 */
	@Override
	public final void destroy() {
		final ChannelClient	cli;

		if ((cli=this.channel) != null) {
			this.channel = null;
			try {
				cli.close();
			} catch (final Throwable thr) {
				log("Could not close NetServerServlet channel", thr);
			}
		}
	}

	/*----------------------------------------------------------------------*/

	private String getInitParam(final String name) {
		final ServletConfig	cfg = getServletConfig();
		final String		s;

		if ((s=cfg.getInitParameter(name)) != null)
			return s;
		return cfg.getServletContext().getInitParameter(name);
	}

	private static URI parseUri(final String uri_str) throws ServletException {
		final URI		uri;
		final String	scheme;
		final String	host;
		final int		port;

		if (uri_str == null || uri_str.isEmpty())
			throw new ServletException("URI is null or empty");
		try {
			uri = new URI(uri_str);
		} catch (final URISyntaxException urisex) {
			throw new ServletException("Invalid URI parameter: " + uri_str, urisex);
		}
		if ((scheme=uri.getScheme()) == null || scheme.isEmpty())
			throw new ServletException("Invalid URI scheme: " + uri_str);
		if ((host=uri.getHost()) == null || host.isEmpty())
			throw new ServletException("Invalid URI host: " + uri_str);
		if ((port=uri.getPort()) <= 0 || port > 65535)
			throw new ServletException("Invalid URI port: " + uri_str);
		return uri;
	}

	/*----------------------------------------------------------------------*/

	/**
	 * Handle an HTTP GET request. The only accepted command is 'action=timestamp',
	 * which sends a timestamp request to the gateway.
	 * @throws ServletException, IOException
	 */
	@Override
	public final void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException, ServletException {
		final NetMessage	msg;
		final String		action = req.getParameter("action");

		try {
			// If action==timestamp then build a station-to-gateway timestamp request.
			if ("timestamp".equals(action)) {
				msg = new NetMessage();
				msg.setLabelText(67, "K1");
				msg.setLabelText(83, "GATEWA");
				msg.setMarker(84);
				resp.setContentType("text/plain; charset=ISO-8859-1");
				sendMessage(req, resp, msg);

			// The action=timestamp is the only cmd we currently accept.
			} else {
				log("Invalid HTTP GET request 'action': " + action);
				resp.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
			}
		} catch (final Throwable thr) {
			log("Error executing HTTP GET 'action': " + action, thr);
			if (!resp.isCommitted())
				resp.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, "NetServerServlet Error: "+describeError(thr));
		}
	}

	private static String describeError(final Throwable thr) {
		final String	msg;

		return ((msg=thr.getMessage()) == null || msg.isEmpty())? thr.toString() : msg;
	}

	/**
	 * Decode a POST body as a NetMessage, forward it and return its reply NetMessage.
	 * @throws ServletException, IOException
	 */
	@Override
	public final void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException, ServletException {
		final NetMessage	msg;

		// Extract the opcode and payload out of the HTTP POST raw body.
		try {
			final byte[]	bytes;
			final int		opcode;
			final ByteBuffer bb;

			bytes = readBody(req);
			if (bytes.length < 11)
				throw new IllegalArgumentException("Request bytes are too short: "+bytes.length);
			opcode = ((int)bytes[0])&0xFF;		// Convert signed byte to unsigned
			bb = ByteBuffer.wrap(bytes, 1, bytes.length-1);
			msg = this.decoder.parseBody(opcode, bb, 0);
		} catch (final Throwable thr) {
			log("Invalid HTTP POST request bytes", thr);
			resp.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
			return;
		}

		// Forward the received NetMessage to the gateway and return its reply NetMessage.
		try {
			resp.setContentType("application/octet-stream");
			sendMessage(req, resp, msg);
		} catch (final Throwable thr) {
			log("Error executing HTTP POST request", thr);
			if (!resp.isCommitted())
				resp.sendError(HttpURLConnection.HTTP_INTERNAL_ERROR, "NetServerServlet Error: "+describeError(thr));
		}
	}

	private static byte[] readBody(final HttpServletRequest req) throws IOException {
		final int		length = req.getContentLength();
		if (length > MAX_BODY_BYTES)
			throw new IOException("Request body is too large: "+length);

		// Size the buffer from the declared body length, or 1 KB if it is unknown.
		final ByteBuf	bb = new ByteBuf(length>0 ? length : 1024*1);

		// Read the raw encoded body bytes.
		try (final ServletInputStream sis = req.getInputStream()) {
			final byte ibuf[] = new byte[length>0 ? Math.min(length, 1024*1) : 1024*1];
			int count;

			if (!"gzip".equals(req.getHeader("Content-Encoding"))) {
				while (bb.readableBytes() <= MAX_BODY_BYTES && (count=sis.read(ibuf)) >= 0)
					bb.writeBytes(ibuf, 0, count);
			} else {
				try (final GZIPInputStream gzis = new GZIPInputStream(sis);) {
					while (bb.readableBytes() <= MAX_BODY_BYTES && (count=gzis.read(ibuf)) >= 0)
						bb.writeBytes(ibuf, 0, count);
				}
			}
		}
		if (bb.readableBytes() > MAX_BODY_BYTES)
			throw new IOException("Request body is too large");
		return bb.toByteArray();
	}

	private void sendMessage(final HttpServletRequest req, final HttpServletResponse resp, final NetMessage msg) throws Exception {
		final String	acceptEnc;
		final NetMessage reply;
		final ByteBuf	bb;
		final boolean	sendGZIP;

		// Forward the received NetMessage to the gateway and return its reply NetMessage.
		reply = this.channel.sendAndAwaitReply(msg, this.waitTimeoutMS);
		bb = this.encoder.buildPlainPayload(reply);

		// Use GZIP compression if the browser asks for it.
		if (sendGZIP = ((acceptEnc = req.getHeader("Accept-Encoding")) != null && acceptEnc.indexOf("gzip") >= 0))
			resp.setHeader("Content-Encoding", "gzip");

		// Send the opcode-prefixed reply as GZIPed or RAW bytes.
		try (final ServletOutputStream sos = resp.getOutputStream()) {
			if (sendGZIP) {
				try (final GZIPOutputStream gzos = new GZIPOutputStream(sos);) {
					gzos.write(reply.getOpcode());
					bb.writeTo(gzos);
				}
			} else {
				sos.write(reply.getOpcode());
				bb.writeTo(sos);
			}
		}
	}
}
