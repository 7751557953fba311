/*
 * Carries the channel over a TCP socket, opened directly or through the manager's openSocket when
 * useProxy is set. onConnect creates the socket and its streams and starts a ChannelReader on the
 * input. writeBuffer pushes outgoing bytes through the shared output stream, and onReset tears
 * everything down. The volatile fields are what these methods share across threads.
 */
package cl.pelnorex.desktopfx.netswitch;

import cl.pelnorex.desktopfx.core.DesktopTask;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;

/**
 * An implementation of a Socket {@link NetSwitchChannel}.
 */
final class SocketNetSwitchChannel extends NetSwitchChannel {

    /**
     * The socket connection.
     */
    private volatile Socket socket;

    /**
     * The socket data input stream.
     */
    private volatile DataInputStream input;

    /**
     * The socket data output stream.
     */
    private volatile BufferedOutputStream output;

    /**
     * The socket data reader.
     */
    private volatile ChannelReader reader;

    private final String host;
    private final int port;
    private final boolean useProxy;

    SocketNetSwitchChannel(NetSwitchManager manager, String name, URI netswitchURI, URI layoutURI, String login, String password,
                           boolean useProxy) throws Exception {
        super(manager, name, netswitchURI, layoutURI, login, password);
        this.useProxy = useProxy;
        host = netswitchURI.getHost();
        port = netswitchURI.getPort();
    }

    @Override
    final NetSwitchClient newClient(final String id, final String key, final DesktopTask task) {
        return new SyncNetSwitchClient(this, id, key, task);
    }

    @Override
    final void onConnect() throws Exception {
        socket = useProxy ? getManager().openSocket(host, port) : new Socket(host, port);
        input = new DataInputStream(socket.getInputStream());
        output = new BufferedOutputStream(socket.getOutputStream(), 8192);
        // The reader is started last, once both streams are in place.
        reader = new ChannelReader(this, input);
        reader.start();
    }

    @Override
    final void writeBuffer(final ByteBuffer unpooledBuf) throws Exception {
        BufferedOutputStream output;
        // Copying the volatile field to a local keeps a concurrent onReset from turning it null
        // mid-write.
        if ((output = this.output) != null) {
            // Uses the backing array directly, so the buffer must be array-backed. The offset adds
            // arrayOffset to position, and the buffer's own position is not advanced.
            final byte[] buf = unpooledBuf.array();
            final int off = unpooledBuf.arrayOffset() + unpooledBuf.position();
            final int len = unpooledBuf.remaining();
            // Locking the stream keeps bytes from concurrent writers from interleaving. Flushing
            // each write sends it at once rather than waiting for the 8192-byte buffer to fill.
            synchronized (output) {
                output.write(buf, off, len);
                output.flush();
            }
        } else {
            throw new IOException("NetSwitch channel is not connected");
        }
    }

    @Override
    final void onReset() {
        // Each field is nulled before its resource is closed, and close failures are swallowed, so
        // reset works on a partly connected channel and a second call does nothing.
        ChannelReader reader;
        if ((reader = this.reader) != null) {
            this.reader = null;
            reader.interrupt();
        }
        InputStream input;
        if ((input = this.input) != null) {
            this.input = null;
            try {
                input.close();
            } catch (Throwable ignore) { }
        }
        OutputStream output;
        if ((output = this.output) != null) {
            this.output = null;
            try {
                output.close();
            } catch (Throwable ignore) { }
        }
        Socket socket;
        if ((socket = this.socket) != null) {
            this.socket = null;
            try {
                socket.close();
            } catch (Throwable ignore) { }
        }
    }
}
