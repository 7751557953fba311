package cl.pelnorex.desktopfx.jee.netswitch;

import cl.pelnorex.desktopfx.jee.ByteBuf;
import cl.pelnorex.desktopfx.jee.ChannelClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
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
 * Servlet de integracion entre el cliente HTTP y el
 * servidor NetSwitch.
 */
@WebServlet(name = "NetSwitchServlet", urlPatterns = {"/netswitch"})
public final class NetSwitchServlet extends HttpServlet {
    /** Serial UID. */
    private static final long serialVersionUID = 1L;
    /** Maximo de bytes del cuerpo de una peticion, enviado y descomprimido. */
    private static final int MAX_BODY_BYTES = 16 * 1024 * 1024;
    /** Canal hacia el servidor NetSwitch. */
    private volatile NetSwitchClient channel;
    /** Tiempo de espera para respuesta. */
    private volatile long waitTimeoutMS;
    /**
     * Obtiene informacion sobre el servlet.
     * @return
     * Info.
     */
    @Override
    public final String getServletInfo() {
        final Package pkg = NetSwitchServlet.class.getPackage();
        return new StringBuilder().append("Acme NetSwitchServlet ").append(pkg.getImplementationVersion()).toString();
    }
    /** Detiene el servlet. */
    @Override
    public final void destroy() {
        final ChannelClient channel = this.channel;
        if (channel != null) {
            this.channel = null;
            try {
                channel.close();
            } catch (final Throwable e) {
                this.log("Could not close NetSwitchServlet channel", e);
            }
        }
    }
    /**
     * Inicializa el servlet.
     * @throws ServletException
     * Si la inicializacion falla.
     */
    @Override
    public final void init() throws ServletException {
        URI serverURI;
        String value, clientName, clientPass;
        /* netswitch.uri */
        serverURI = parseUri(this.readInitParam("netswitch.uri"));
        /* netswitch.wait.timeout */
        value = this.readInitParam("netswitch.wait.timeout");
        this.waitTimeoutMS = value != null ? Long.parseLong(value) : 0L;
        /* netswitch.client.name/pass */
        if ((clientName = this.readInitParam("netswitch.client.name")) == null || clientName.isEmpty()) {
            clientName = "NETSWITCH";
        }
        if ((clientPass = this.readInitParam("netswitch.client.pass")) != null && clientPass.isEmpty()) {
            clientPass = null;
        }
        /* iniciar cliente */
        try {
            this.channel = new NetSwitchClient("NetSwitchServlet", serverURI, clientName, clientPass);
        } catch (final Throwable e) {
            throw new ServletException("Could not create NetSwitchServlet channel", e);
        }
    }
    /**
     * Lee un parametro de inicializacion desde la configuracion del
     * servlet o, si no existe, desde el contexto web.
     * @param name
     * Nombre.
     * @return
     * Valor, si existe.
     */
    private String readInitParam(final String name) {
        final ServletConfig config = this.getServletConfig();
        final String value = config.getInitParameter(name);
        return value != null ? value : config.getServletContext().getInitParameter(name);
    }
    /**
     * Crea y valida una URI basada en el valor recibido.
     * @param value
     * Valor.
     * @return
     * URI.
     * @throws ServletException
     * Si la URI es invalida.
     */
    private static URI parseUri(final String value) throws ServletException {
        final String scheme, host;
        final URI uri;
        final int port;
        if (value == null || value.isEmpty()) {
            throw new ServletException("URI is null or empty");
        }
        try {
            uri = new URI(value);
        } catch (final URISyntaxException e) {
            throw new ServletException("Invalid URI parameter: " + value, e);
        }
        if ((scheme = uri.getScheme()) == null || scheme.isEmpty()) {
            throw new ServletException("Invalid URI scheme: " + value);
        }
        if ((host = uri.getHost()) == null || host.isEmpty()) {
            throw new ServletException("Invalid URI host: " + value);
        }
        if ((port = uri.getPort()) <= 0 || port > 0xFFFF) {
            throw new ServletException("Invalid URI port: " + value);
        }
        return uri;
    }
    /**
     * Ejecuta solicitudes por texto simple via HTTP.
     * @param request
     * Peticion recibida.
     * @param response
     * Respuesta entregada.
     * @throws IOException
     * Si ocurre algun error al responder.
     * @throws ServletException
     * Si no puede entregar informacion al cliente.
     */
    @Override
    public final void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        final NetSwitchMessage message;
        final String action = request.getParameter("action");
        try {
            if ("timestamp".equals(action)) {
                (message = new NetSwitchMessage()).setLabel(NetSwitchMessage.Label.ServerName, "NETSWITCH");
                message.setLabel(NetSwitchMessage.Label.ServiceName, "TIMESTAMP");
                message.setLabel(NetSwitchMessage.Label.ReplyPath, "NetSwitch");
                /* obtener y asignar respuesta */
                response.setContentType("text/plain; charset=ISO-8859-1");
                this.sendReply(request, response, message);
                return;
            }
            this.log("Invalid HTTP GET request 'action': " + action);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (final Throwable e) {
            this.log("Error executing HTTP GET 'action': " + action, e);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new StringBuilder().append("NetSwitchServlet Error: ").append(messageOf(e)).toString());
            }
        }
    }
    /**
     * Obtiene un mensaje tipico desde una excepcion.
     * @param e
     * Excepcion a parsear.
     * @return
     * String.
     */
    private static String messageOf(final Throwable e) {
        final String msg;
        return (msg = e.getMessage()) != null && !msg.isEmpty() ? msg : e.toString();
    }
    /**
     * Ejecuta solicitudes en bytes segun protocolo
     * del NetSwitch via HTTP.
     * @param request
     * Peticion recibida.
     * @param response
     * Respuesta entregada.
     * @throws IOException
     * Si ocurre algun error al responder.
     * @throws ServletException
     * Si no puede entregar informacion al cliente.
     */
    @Override
    public final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        final NetSwitchMessage message;
        try {
            /* obtener bytes del requerimiento */
            final byte[] bytes = readBody(request);
            /* decodificar el mensaje */
            (message = new NetSwitchMessage()).decode(ByteBuffer.wrap(bytes));
        } catch (final Throwable e) {
            this.log("Invalid HTTP POST request bytes", e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        try {
            /* obtener y asignar respuesta */
            response.setContentType("application/octet-stream");
            this.sendReply(request, response, message);
        } catch (final Throwable e) {
            this.log("Error executing HTTP POST request", e);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new StringBuilder().append("NetSwitchServlet Error: ").append(messageOf(e)).toString());
            }
        }
    }
    /**
     * Lee el cuerpo de la peticion, descomprimiendo si es necesario.
     * @param request
     * Peticion.
     * @throws IOException
     * Si ocurre algun error al leer.
     */
    private static byte[] readBody(final HttpServletRequest request) throws IOException {
        int size;
        final ByteBuf buf;
        if ((size = request.getContentLength()) > MAX_BODY_BYTES) {
            throw new IOException("Request body is too large: " + size);
        }
        buf = new ByteBuf(size > 0 ? size : 1024);
        try (ServletInputStream input = request.getInputStream()) {
            final byte[] tmp = new byte[size > 0 ? Math.min(size, 1024) : 1024];
            if (!"gzip".equals(request.getHeader("Content-Encoding"))) {
                /* enviado descomprimido */
                while (buf.readableBytes() <= MAX_BODY_BYTES && (size = input.read(tmp)) >= 0) {
                    buf.writeBytes(tmp, 0, size);
                }
            } else {
                /* enviado comprimido */
                try (InputStream zip = new GZIPInputStream(input)) {
                    while (buf.readableBytes() <= MAX_BODY_BYTES && (size = zip.read(tmp)) >= 0) {
                        buf.writeBytes(tmp, 0, size);
                    }
                }
            }
        }
        if (buf.readableBytes() > MAX_BODY_BYTES) {
            throw new IOException("Request body is too large");
        }
        return buf.toByteArray();
    }
    /**
     * Envia una respuesta via HTTP.
     * @param request
     * Peticion recibida.
     * @param response
     * Respuesta entregada.
     * @param message
     * Mensaje a enviar.
     * @throws Exception
     * Si ocurre algun error al enviar el mensaje o al responder.
     */
    private void sendReply(final HttpServletRequest request, final HttpServletResponse response, final NetSwitchMessage message) throws Exception {
        /* obtener y asignar respuesta */
        final ByteBuffer buffer;
        final boolean compress;
        final String encode;
        final byte[] bytes;
        final int offset, size;
        /* obtener respuesta segun el timeout configurado */
        buffer = this.channel.sendAndWait(message, this.waitTimeoutMS).toByteBuffer();
        bytes = buffer.array();
        offset = buffer.position() + buffer.arrayOffset();
        size = buffer.remaining();
        /* evaluar compresion de los datos */
        if (compress = (encode = request.getHeader("Accept-Encoding")) != null && encode.indexOf("gzip") >= 0) {
            response.setHeader("Content-Encoding", "gzip");
        }
        /* entregar respuesta, descomprimida o comprimida */
        try (ServletOutputStream output = response.getOutputStream()) {
            if (compress) {
                try (OutputStream zip = new GZIPOutputStream(output)) {
                    zip.write(bytes, offset, size);
                }
            } else {
                output.write(bytes, offset, size);
            }
        }
    }
}
