package cl.pelnorex.desktopfx.jee;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

/**
 * SSL channel reader handler. Asynchronously handles read I/O events.
 */
final class SslReader<M> extends ChannelReader<M> 
{
	/**
	 * Backing SSL channel writer.
	 */
	private final SslWriter<M> writer;
	
	/**
	 * SSL engine used for data encryption/decryption operations.
	 */
	private final SSLEngine engine;

	/**
	 * Session packet size.
	 */
	private final int packetSize;
	
	/**
	 * Handshake latch.
	 */
	private volatile CountDownLatch handshakeLatch;
	
	/**
	 * Application buffer used to write deciphered data.
	 */
	private volatile ByteBuffer appBuffer;
	
	/**
	 * Channel reader build constructor.
	 * 
	 * @param connection
	 *           Backing channel connection.
	 * @param channel
	 *           The I/O channel.
	 * @param engine
	 *           The SSL engine.
	 * @param writer
	 *           The SSL session writer.
	 */
	/*package*/ SslReader(ChannelClient<M> connection, AsynchronousSocketChannel channel, SSLEngine engine, ChannelWriter<M> writer) 
	{
		super(connection, channel);
		if (engine == null)
			throw new NullPointerException("SSL engine is null");
		if (writer == null)
			throw new NullPointerException("SSL writer is null");
		this.engine = engine;
		this.writer = (SslWriter<M>)writer;
		// Fixed from the session at construction. It sizes the network read buffer and the pooled
		// handshake buffers.
		this.packetSize = engine.getSession().getPacketBufferSize();
	}
	
	/**
	 * Starts the connection reads.
	 */
	@Override
	/*package*/ void startRead()
		throws Exception 
	{
		// Initialize the application buffer
		appBuffer = ByteBuffer.allocate(Math.max(connection.getReadBufferSize(), engine.getSession().getApplicationBufferSize()));
		
		// Read buffer
		read(ByteBuffer.allocate(packetSize));
		
		// SSL handshake
		handshakeLatch = new CountDownLatch(1);
		// The first read is already pending, so the peer's handshake records reach processBuffer.
		// This loop only runs tasks and wraps the engine can do alone, stopping at NEED_UNWRAP or
		// when done.
		engine.beginHandshake();
		boolean loop = true;
		while (loop) {
			switch (engine.getHandshakeStatus()) {
				case NEED_TASK:
					runDelegatedTasks();
					break;
				case NEED_WRAP:
					wrapHandshake();
					break;
				default:
					loop = false;
					break;
			}
		}
		
		// Await for the SSL handshake to complete
		int timeout = connection.getConnectTimeout();
		// Blocks until a wrap or unwrap reports FINISHED or NOT_HANDSHAKING; a timeout throws
		// IOException. Clearing the latch stops later results from touching it.
		if (!handshakeLatch.await(timeout, TimeUnit.MILLISECONDS)) 
			throw new IOException("Timeout while waiting for SSL handshake");
		handshakeLatch = null;
	}
	
	/**
	 * Notifies the blocking thread only when in synchronous mode and SSL engine handshake has finished.
	 * 
	 * @param result 
	 *           The SSL engine result from last operation.
	 */
	private void releaseOnHandshakeDone(final SSLEngineResult result) 
	{
		// Release the blocking latch if in synchronous mode (still initializing connection)
		final CountDownLatch l = handshakeLatch;
		// A null latch means the initial handshake is over, so later handshake results are ignored
		// here.
		if (l != null) {
			final HandshakeStatus hsStatus = result.getHandshakeStatus();
			if (hsStatus == HandshakeStatus.FINISHED || hsStatus == HandshakeStatus.NOT_HANDSHAKING) 
				l.countDown();
		}
	}

	/**
	 * Processes the received buffer data.
	 * 
	 * @param buffer the received buffer object
	 * @throws Exception 
	 */
	@Override
	/*package*/ void processBuffer(final ByteBuffer buffer) 
			throws Exception
	{
		SSLEngineResult result;
		HandshakeStatus handshakeStatus = null;
		boolean loop = true;
		while (loop) 
		{
		    // Check handshake status
		    handshakeStatus = engine.getHandshakeStatus();
			// The status is re-read on every pass because wrap and unwrap can change it partway
			// through the buffer.
			switch (handshakeStatus) 
			{
			case NEED_TASK:
				// Run delegated tasks
				runDelegatedTasks();
				break;
			case NEED_WRAP:
				// Wrap handshake bytes
				wrapHandshake();
				break;
			case NOT_HANDSHAKING:
				// SSL engine unwrap
				result = engine.unwrap(buffer, appBuffer);
				switch (result.getStatus()) 
				{
				case OK:
					// Release blocking thread for completed synchronous handshake
					releaseOnHandshakeDone(result);
	
					// Process decoded messages
					if (result.bytesProduced() > 0) 
					{
						// appBuffer is flipped for decoding. The base processBuffer compacts it
						// back, keeping any partial message for the next record.
						appBuffer.flip();
						super.processBuffer(appBuffer);
					}
					break;
				case BUFFER_OVERFLOW:
					// Enlarge decoding buffer
					appBuffer = ensureCapacity(appBuffer, appBuffer.remaining() << 1);
					break;
				// Underflow means an incomplete record; the compact below keeps its bytes for the
				// next read.
				case BUFFER_UNDERFLOW:
					// Exit and compact
					loop = false;
					break;
				case CLOSED:
					// Close engine
					engine.closeInbound();
					if (result.bytesProduced() > 0) 
					{
						// Process decoded messages
						appBuffer.flip();
						super.processBuffer(appBuffer);
					}
					loop = false;
					break;
				default:
					loop = false;
					break;
				}
				break;
			case NEED_UNWRAP:
				// SSL engine unwrap
				result = engine.unwrap(buffer, appBuffer);
				switch (result.getStatus()) 
				{
				case OK:
					// Release blocking thread for completed synchronous handshake
					releaseOnHandshakeDone(result);
					break;
				case BUFFER_OVERFLOW:
					// Enlarge decoding buffer
					appBuffer = ensureCapacity(appBuffer, appBuffer.remaining() << 1);
					break;
				case BUFFER_UNDERFLOW:
					// Exit and compact
					loop = false;
					break;
				case CLOSED:
					// Close engine
					engine.closeInbound();
					loop = false;
					break;
				default:
					loop = false;
					break;
				}
				break;
			default:
				throw new SSLException("Invalid SSL handshake status: " + handshakeStatus);
			}
			// If loop is still enabled, repeat the operation
		}
		// Compact buffer to read the next pending message
		buffer.compact();
	}
	
	/**
	 * Executes the SSL engine tasks.
	 */
	private void runDelegatedTasks() 
	{
	    // Tasks run on the calling thread, which blocks until each finishes.
	    Runnable task;
		while ((task = engine.getDelegatedTask()) != null) 
			task.run();
	}
	
	/**
	 * Wraps the asynchronous handshake bytes.
	 * 
	 * @throws IOException 
	 * 			If wrapped data is invalid
	 */
	private void wrapHandshake() 
		throws IOException 
	{
		// Wrap empty buffer to obtain handshake buffer
		SSLEngineResult result;
		// Get a SSL buffer from the packets pool
		final ByteBuffer netBuffer = SslBufferPool.acquire(packetSize);
		
		// Ensure a single thread is wrapping at the same time
		synchronized (writer.lock) 
		{
		    // Wrap for handshake
			result = engine.wrap(EmptyBytes.EMPTY, netBuffer);
			// Check SSL engine result status
			Status s = result.getStatus();
			// Wrapping under the writer's lock keeps handshake wraps from interleaving with
			// SslWriter's data wraps, so records are queued in the engine's order.
			switch (s) 
			{
			case OK:
				// Release blocking thread for completed synchronous handshake
				releaseOnHandshakeDone(result);
				if (result.bytesProduced() > 0) 
				{
					// Send data
					netBuffer.flip();
					// The true flag marks the bytes as already encrypted, so SslWriter copies them
					// without wrapping and returns the pooled buffer.
					writer.enqueue(new WriteRequest(netBuffer, true, null));
				}
				break;
			case CLOSED:
				// Connection SSL aggreement is closing: Send if there are bytes to send
				if (result.bytesProduced() > 0) 
				{
					// Send data
					netBuffer.flip();
					writer.enqueue(new WriteRequest(netBuffer, true, null));
				}
				break;
			default:
				throw new SSLException("Invalid reader SSL wrap status: " + s);
			}
		}
	}
}
