package cl.pelnorex.desktopfx.jee;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * <!-- ChannelClient -->
 * <br>
 * <b>Base class for DesktopFX socket clients</b>
 * 
 * @param M <i>Type of the messages exchanged between server and client</i>
 * 
 * <br>
 * 
 */
public abstract class ChannelClient<M> {

	/**
	 * Shared by every subclass, so ids are distinct across all channels in the JVM. The first id
	 * handed out is 1, never 0.
	 */
	private static final AtomicLong idSequence = new AtomicLong(0L);

	private final Object lock;
	private final URI uri;
	private final Logger logger;

	private final AtomicInteger writeCount;
	private final AtomicLong writtenBytes;
	private final AtomicInteger readCount;
	private final AtomicLong readBytes;

	protected static long nextId() {
		return idSequence.incrementAndGet();
	}


	/**
	 * <!-- ChannelClient -->
	 * <br>
	 * <b>Initializes a new instance of the ChannelClient class</b>
	 * 
	 * @param channelName <i>A unique name for this instance</i>
	 * @param serverUri   <i>The channel service end-point</i>
	 * 
	 * <br>
	 * 
	 * @throws NullPointerException <i>An argument is null or empty</i>
	 */
	protected ChannelClient(String channelName, URI serverUri) {
		// An empty name is rejected because it becomes the logger name suffix.
		if (channelName == null || channelName.isEmpty()) {
			throw new NullPointerException("channel name is null or empty");
		}
		if (serverUri == null) {
			throw new NullPointerException("channel server URI is null");
		}
		uri = serverUri;
		String packageName = ChannelClient.class.getPackage().getName();
		// For example, the channel name "chat" logs to "cl.pelnorex.desktopfx.jee.chat".
		logger = Logger.getLogger(packageName + "." + channelName);
		writeCount = new AtomicInteger(0);
		writtenBytes = new AtomicLong(0);
		readCount = new AtomicInteger(0);
		readBytes = new AtomicLong(0);
		// Serializes connect and closeChannel so that setup and teardown never interleave.
		lock = new Object();
		// The connect timeout is in milliseconds, so 2000 waits at most two seconds for the TCP
		// connect.
		connectTimeout = 2000;
		keepAlive = false;
		noDelay = true;
		open = false;
		readBufferSize = 8192;
		writeBufferSize = 4096;
		receiveBufferSize = 8192;
		retries = 0;
		maxPending = 64;
	}


	/**
	 * These are volatile so the unlocked check at the top of connect and the send path see the
	 * current reader and writer without taking the lock.
	 */
	private volatile AsynchronousSocketChannel socket;
	private volatile ChannelReader<M> reader;
	private volatile ChannelWriter<M> writer;


	/**
	 * <!-- getLocalAddress -->
	 * <br>
	 * <b>Gets the local socket address</b>
	 * 
	 * @return A SocketAddress object or NULL if error
	 * 
	 * <br>
	 * 
	 */
	public final InetSocketAddress getLocalAddress() {
		// The socket is null before connect and after close. The catch turns that, and a closed
		// channel, into a null result.
		try {
			return (InetSocketAddress) socket.getLocalAddress();
		} catch (Throwable ignored) {
			return null;
		}
	}


	/**
	 * <!-- getRemoteAddress -->
	 * <br>
	 * <b>Gets the remote socket address</b>
	 * 
	 * @return A SocketAddress object or NULL if error
	 * 
	 * <br>
	 * 
	 */
	public final InetSocketAddress getRemoteAddress() {
		try {
			return (InetSocketAddress) socket.getRemoteAddress();
		} catch (Throwable ignored) {
			return null;
		}
	}


	/**
	 * Keep-alive and no-delay are applied only inside connect, so changing them affects the next
	 * connection, not the current one.
	 */
	private volatile int connectTimeout;
	private volatile boolean keepAlive;
	private volatile boolean noDelay;


	/**
	 * <!-- setKeepAlive -->
	 * <br>
	 * <b>Sets the SO_KEEPALIVE socket option</b>
	 * 
	 * @param newValue <i>Intended value</i>
	 * 
	 * <br>
	 * 
	 */
	public final void setKeepAlive(boolean newValue) {
		keepAlive = newValue;
	}


	/**
	 * <!-- setNoDelay -->
	 * <br>
	 * <b>Sets the TCP_NODELAY socket option</b>
	 * 
	 * @param newValue <i>Intended value</i>
	 * 
	 * <br>
	 * 
	 */
	public final void setNoDelay(boolean newValue) {
		noDelay = newValue;
	}


	/**
	 * <!-- getConnectTimeout -->
	 * <br>
	 * <b>Gets the connect timeout</b>
	 * 
	 * @return The CONNECT() timeout
	 * 
	 * <br>
	 * 
	 */
	public final int getConnectTimeout() {
		return connectTimeout;
	}


	private volatile int readBufferSize;
	private volatile int writeBufferSize;
	private volatile int receiveBufferSize;
	private volatile int retries;


	/**
	 * <!-- getReadBufferSize -->
	 * <br>
	 * <b>Gets the read buffer size</b>
	 * 
	 * @return The intended size
	 * 
	 * <br>
	 * 
	 */
	public final int getReadBufferSize() {
		return readBufferSize;
	}


	/**
	 * <!-- setReadBufferSize -->
	 * <br>
	 * <b>Sets the read buffer size</b>
	 * 
	 * @param newValue <i>Intended size</i>
	 * 
	 * <br>
	 * 
	 */
	public final void setReadBufferSize(int newValue) {
		readBufferSize = newValue;
	}


	/**
	 * <!-- getWriteBufferSize -->
	 * <br>
	 * <b>Gets the write buffer size</b>
	 * 
	 * @return The intended size
	 * 
	 * <br>
	 * 
	 */
	public final int getWriteBufferSize() {
		return writeBufferSize;
	}


	/**
	 * <!-- setWriteBufferSize -->
	 * <br>
	 * <b>Sets the write buffer size</b>
	 * 
	 * @param newValue <i>Intended size</i>
	 * 
	 * <br>
	 * 
	 */
	public final void setWriteBufferSize(int newValue) {
		writeBufferSize = newValue;
	}


	/**
	 * <!-- getReceiveBufferSize -->
	 * <br>
	 * <b>Gets the socket receive buffer size</b>
	 * 
	 * @return The intended size
	 * 
	 * <br>
	 * 
	 */
	public final int getReceiveBufferSize() {
		return receiveBufferSize;
	}


	/**
	 * <!-- setReceiveBufferSize -->
	 * <br>
	 * <b>Sets the socket receive buffer size</b>
	 * 
	 * @param newValue <i>Intended size</i>
	 * 
	 * <br>
	 * 
	 */
	public final void setReceiveBufferSize(int newValue) {
		receiveBufferSize = newValue;
	}


	/**
	 * <!-- getRetries -->
	 * <br>
	 * <b>Gets the intended number of retries</b>
	 * 
	 * @return The intended number of retries
	 * 
	 * <br>
	 * 
	 */
	public final int getRetries() {
		return retries;
	}


	/**
	 * <!-- setRetries -->
	 * <br>
	 * <b>Sets the intended number of retries</b>
	 * 
	 * @param newValue <i>The number of retries</i>
	 * 
	 * <br>
	 * 
	 */
	public final void setRetries(int newValue) {
		retries = newValue;
	}


	private volatile int maxPending;


	/**
	 * <!-- getMaxPending -->
	 * <br>
	 * <b>Gets the maximum number of pending asynchronous reads or writes</b>
	 * 
	 * @return The intended size
	 * 
	 * <br>
	 * 
	 */
	public final int getMaxPending() {
		return maxPending;
	}


	/**
	 * <!-- setMaxPending -->
	 * <br>
	 * <b>Sets the maximum number of pending asynchronous reads or writes</b>
	 * 
	 * @param newValue <i>Intended size</i>
	 * 
	 * <br>
	 * 
	 */
	public final void setMaxPending(int newValue) {
		maxPending = newValue;
	}


	/**
	 * Set only after reading has started. It is cleared by every closeChannel call.
	 */
	private volatile boolean open;


	/**
	 * <!-- isOpen -->
	 * <br>
	 * <b>Gets a status value</b>
	 * 
	 * @return TRUE if the channel is connected
	 * 
	 * <br>
	 * 
	 */
	public final boolean isOpen() {
		return open;
	}


	/**
	 * <!-- checkOpen -->
	 * <br>
	 * <b>Reads the open status</b>
	 * 
	 * <br>
	 * 
	 */
	final void checkOpen() {
		boolean open = this.open;
	}


	/**
	 * <!-- connect -->
	 * <br>
	 * <b>Establishes a connection with the server</b>
	 * 
	 * <br>
	 * 
	 * @throws Exception <i>The channel could not be established</i>
	 */
	public final void connect() throws Exception {
		// The unlocked check skips the lock when already connected. It is repeated inside the lock
		// because another thread may have connected in between.
		if (reader != null) {
			return;
		}
		synchronized (lock) {
			if (reader != null) {
				return;
			}
			// Discards any leftover socket or writer before a new one is opened. With nothing left
			// over, onClosed is not fired.
			closeChannel(null);
			try {
				socket = AsynchronousSocketChannel.open();
				// Options are set before connecting so they apply to the connection itself.
				if (keepAlive) {
					socket.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
				}
				if (noDelay) {
					socket.setOption(StandardSocketOptions.TCP_NODELAY, true);
				}
				int port = uri.getPort();
				String host = uri.getHost();
				// Blocks for at most connectTimeout milliseconds. A timeout or refusal throws, and
				// the catch below closes the half-open socket.
				socket.connect(new InetSocketAddress(host, port)).get(connectTimeout, TimeUnit.MILLISECONDS);
				
				
				// String.valueOf turns a missing scheme into "null", which reaches the default
				// branch instead of failing inside the switch.
				int secureMode = -1;
				switch(String.valueOf(uri.getScheme())) {
					case "tcp":
					case "net":
						secureMode = 0; break;
					case "sec":			
					case "nets":
					
					case "tls12":
					case "tls13":

						secureMode = 1; break;
					default:
						throw new IllegalArgumentException("Invalid URI protocol: " + uri);
				}

				if (secureMode == 1) {
					String protocol = null;
					/**
					 * Get the SSL protocol, then build its context and engine
					 */
					switch(uri.getScheme()) {
						// "sec" and "nets" fall through and use TLSv1.2.
						case "sec":			
						case "nets":
						
						case "tls12": protocol = "TLSv1.2"; break;
						case "tls13": protocol = "TLSv1.3"; break;
						
						default:
							throw new IllegalArgumentException("Non-secure URI protocol: " + uri);
					}
					SSLContext context = SSLContext.getInstance(protocol);
					TrustManager[] trustManagers = buildTrustManagers(trustStorePath);
					context.init(null, trustManagers, null);
					int sslPort = uri.getPort();
					// Host and port are given so the HTTPS endpoint identification set below can
					// match the server certificate against the URI host.
					SSLEngine engine = context.createSSLEngine(uri.getHost(), sslPort);
					// Limits the handshake to the one protocol chosen from the scheme.
					engine.setEnabledProtocols(new String[] {protocol});
					engine.setUseClientMode(true);
					SSLParameters sslParameters = engine.getSSLParameters();
					sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
					engine.setSSLParameters(sslParameters);
					// The writer is built first because the SSL reader is given it.
					writer = new SslWriter<>(this, socket, engine);
					reader = new SslReader<>(this, socket, engine, writer);
				} else {
					writer = new ChannelWriter<>(this, socket);
					reader = new ChannelReader<>(this, socket);
				}
				
				
				// Reading starts before open is set and before onConnected runs. If the hook
				// throws, the catch tears the whole connection down again.
				reader.startRead();
				open = true;
				onConnected();
				
			} catch (Throwable error) {
				// Any failure, including one from onConnected, undoes the partial state, and the
				// original error is rethrown to the caller.
				closeChannel(error);
				throw error;
			}
		}
	}


	/**
	 * A null or empty path yields a LenientTrustManager. Otherwise the store file must be readable
	 * and is loaded in the default keystore type without a password.
	 */
	private static TrustManager[] buildTrustManagers(String trustStorePath) throws Exception {
		TrustManager[] trustManagers;
		if (trustStorePath == null || trustStorePath.isEmpty()) {
			trustManagers = new TrustManager[] {
				new LenientTrustManager()
			};
		} else {
			File trustStoreFile = new File(trustStorePath);
			if (!trustStoreFile.canRead()) {
				throw new FileNotFoundException("Trust store does not exist: " + trustStoreFile);
			}
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			try (FileInputStream trustStoreStream = new FileInputStream(trustStoreFile)) {
				trustStore.load(trustStoreStream, null);
			}
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(trustStore);
			trustManagers = trustManagerFactory.getTrustManagers();
		}
		return trustManagers;
	}


	private volatile String trustStorePath;


	/**
	 * <!-- onConnected -->
	 * <br>
	 * <b>Protected method to be overwritten by derived classes</b>
	 * 
	 * <br>
	 * 
	 * @throws Exception                   <i>Error in the connection process</i>
	 */
	protected void onConnected() throws Exception {
	}


	/**
	 * <!-- close -->
	 * <br>
	 * <b>Closes the channel</b>
	 * 
	 * <br>
	 * 
	 */
	public final void close() {
		closeChannel(null);
	}


	/**
	 * <!-- closeChannel -->
	 * <br>
	 * <b>Closes the channel</b>
	 * 
	 * @param error <i>The triggering error</i>
	 * 
	 * <br>
	 * 
	 */
	final void closeChannel(Throwable error) {
		// The writer is told first, with the triggering error, and then the socket is closed. Each
		// failure is only logged so the remaining teardown always runs.
		synchronized (lock) {
			ChannelWriter<M> writer = this.writer;
			if (writer != null) {
				try {
					writer.onClose(error);
				} catch (Throwable ignored) {
					logThrowable(ignored, "Error closing channel writer");
				}
			}
			AsynchronousSocketChannel socket = this.socket;
			if (socket != null) {
				try {
					socket.close();
				} catch (Throwable ignored) {
					logThrowable(ignored, "Error closing channel socket");
				}
			}
			this.socket = null;
			open = false;
			reader = null;
			this.writer = null;
			// Counters are reset, so they describe a single connection.
			writeCount.set(0);
			writtenBytes.set(0);
			readCount.set(0);
			readBytes.set(0);
			// onClosed runs only when a socket existed. A repeated close or the cleanup at the
			// start of connect does not fire it, and it runs while holding the lock.
			if (socket == null) {
				return;
			}
			onClosed();
		}
	}


	/**
	 * Not set in the constructor, so it starts at 0.
	 */
	private volatile int queueLimit;


	protected void onClosed() {
	}


	/**
	 * <!-- getQueueLimit -->
	 * <br>
	 * <b>Intended maximum size of the processing queue</b>
	 * 
	 * @return The queue limit
	 * 
	 * <br>
	 * 
	 */
	public final int getQueueLimit() {
		return queueLimit;
	}


	/**
	 * <!-- setQueueLimit -->
	 * <br>
	 * <b>Intended maximum size of the processing queue</b>
	 * 
	 * @param newValue <i>Intended value</i>
	 * 
	 * <br>
	 * 
	 */
	public final void setQueueLimit(int newValue) {
		queueLimit = newValue;
	}


	protected abstract ByteBuffer encode(M outbound) throws Exception;


	/**
	 * <!-- send -->
	 * <br>
	 * <b>Sends a message to the server</b>
	 * 
	 * @param outbound <i>OUTBOUND message</i>
	 * 
	 * <br>
	 * 
	 * @throws Exception                   <i>Error sending the message</i>
	 */
	public final void send(M outbound) throws Exception {
		if (outbound == null) {
			throw new NullPointerException("outbound message is null");
		}
		send(outbound, null);
	}


	/**
	 * <!-- send -->
	 * <br>
	 * <b>Sends a message to the server</b>
	 * 
	 * @param outbound <i>OUTBOUND message</i>
	 * @param callback <i>A WriteCallback object or NULL</i>
	 * 
	 * <br>
	 * 
	 * @throws Exception                   <i>Error sending the message</i>
	 */
	public final void send(M outbound, WriteCallback callback) throws Exception {
		if (outbound == null) {
			throw new NullPointerException("outbound message is null");
		}
		// With no writer, meaning not connected or already closed, the message is dropped without
		// calling encode and without an error.
		ChannelWriter<M> writer = this.writer;
		if (writer == null) {
			return;
		}
		// Encoding runs on the caller's thread, and its exceptions reach the caller.
		ByteBuffer message = encode(outbound);
		writer.send(message, callback);
	}


	protected abstract M decode(ByteBuffer inbound) throws Exception;


	protected abstract void onMessage(M inbound) throws Exception;


	/**
	 * With no arguments the text is used verbatim, so a '%' in it is not interpreted. A bad format
	 * also falls back to the raw text.
	 */
	private static String formatMessage(String message, Object ... args) {
		if (args.length > 0) {
			try {
				return String.format(message, args);
			} catch (Throwable ignored) {
			}
		}
		return message;
	}


	public final void logWarning(String message, Object ... args) {
		logger.log(Level.WARNING, formatMessage(message, args));
	}


	public final void logError(String message, Object ... args) {
		logger.log(Level.SEVERE, formatMessage(message, args));
	}


	public final void logThrowable(Throwable error, String message, Object ... args) {
		logger.log(Level.SEVERE, formatMessage(message, args), error);
	}


	/**
	 * Joins the cause chain. IOException("a") caused by SocketException("b") gives
	 * "java.io.IOException: a: java.net.SocketException: b", and a null throwable gives "null".
	 */
	static final String describeThrowable(Throwable throwable) {
		StringBuilder builder = new StringBuilder(128);
		while(throwable != null) {
			if (builder.length() > 0) {
				builder.append(": ");
			}
			builder.append(throwable.toString());
			throwable = throwable.getCause();
		}
		return builder.length() > 0 ? builder.toString() : "null";
	}


	final long addWrittenBytes(long bytes) {
		return writtenBytes.addAndGet(bytes);
	}


	final int incrementWriteCount() {
		return writeCount.incrementAndGet();
	}


	final long addReadBytes(long bytes) {
		return readBytes.addAndGet(bytes);
	}


	final int incrementReadCount() {
		return readCount.incrementAndGet();
	}
}
