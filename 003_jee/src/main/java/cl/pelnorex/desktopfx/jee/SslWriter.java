package cl.pelnorex.desktopfx.jee;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;

/**
 * SSL channel writer handler. Asynchronously handles write I/O events.
 * <p>
 * This class is harcoded for be used in conjunction with {@link SslReader} only.
 */
final class SslWriter<M> extends ChannelWriter<M> 
{
	/**
	 * SSL engine used for data encryption/decryption operations.
	 */
	private final SSLEngine engine;
	
	/**
	 * Network buffer used to write ciphered data.
	 */
	private final ByteBuffer netBuffer;

	/**
	 * Channel writer builder constructor.
	 * 
	 * @param connection
	 *           Backing channel connection.
	 * @param channel
	 *           The I/O channel.
	 * @param engine
	 *           The SSL engine.
	 */
	/*package*/ SslWriter(ChannelClient<M> connection, AsynchronousSocketChannel channel, SSLEngine engine) 
	{
		super(connection, channel);
		if (engine == null)
			throw new NullPointerException("SSL engine is null");
		this.engine = engine;
		// One network buffer per writer, reused for every request since only one write is
		// outstanding at a time.
		this.netBuffer = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
	}

	/**
	 * Channel close callback.
	 * 
	 * @param cause 
	 *           The close reason. May be {@code null}.
	 * @throws Exception 
	 */
	@Override
	/*package*/ final void onClose(Throwable cause)
		throws Exception 
	{
		// After closeOutbound, the next wrap produces the close notification. On a normal close
		// the empty send below pushes it out, waiting up to one second.
		engine.closeOutbound();
		if (cause == null) 
		{
			try 
			{
				CountDownLatch latch = new CountDownLatch(1);
				send(EmptyBytes.EMPTY, error -> 
				{
					// Notify writer is closed
					latch.countDown();
					
					// Unregister this handler
					return false;
				});
				// The callback returns false, so the write chain stops after the close record and
				// the base onClose clears anything still queued.
				if (!latch.await(1L, TimeUnit.SECONDS))
					connection.logWarning("Timeout waiting for SSL close handshake");
			} catch (Throwable t) {
				// Log throwable
				connection.logThrowable(t, "Error executing SSL close handshake");
			}
		}
		super.onClose(cause);
	}
	
	/**
	 * Writes a request to the channel using its underlying buffer.
	 * 
	 * @param request
	 *           The request being written.
	 * @throws IOException
	 *           Indicates any error.
	 */
	@Override
	/*package*/ final void writeRequest(WriteRequest request)
		throws IOException 
	{
		// Check if the request already holds ciphered data
		ByteBuffer buffer = request.getBuffer();
		netBuffer.clear();
		// Pre-encrypted handshake bytes are copied as they are. The pooled buffer is released at
		// once because its bytes now live in netBuffer.
		if (request.isCloseAfter()) 
		{
			// Directly write ciphered data
			netBuffer.put(buffer).flip();
			writeBuffer(netBuffer, request);
			SslBufferPool.release(buffer);
			return;
		}			
		
		// Ensure a single thread is writing at the same time
		synchronized (lock) 
		{
			// Wrap data
			Status s;
			// One wrap may consume only part of the request. onWritten calls writeRequest again
			// while the request still has pending bytes.
			SSLEngineResult result = engine.wrap(buffer, netBuffer);
			switch (s = result.getStatus()) 
			{
			case OK:
				// Send data to the queue
				netBuffer.flip();
				writeBuffer(netBuffer, request);
				break;
			// A CLOSED result may still carry the close notification, which is sent like data.
			case CLOSED:
				// Connection SSL aggreement is closing: Send if there are bytes to send
				if (result.bytesProduced() > 0) 
				{
					// Send data to the queue
					netBuffer.flip();
					writeBuffer(netBuffer, request);
				}
				break;
			default:
				throw new SSLException("Invalid writer SSL wrap status: " + s);
			}
		}
	}
	
	/**
	 * Performs a SSL data write to the network.
	 * 
	 * @param written
	 *           Number of bytes written.
	 */
	@Override
	public final void onWritten(Integer written, final WriteRequest request)
	{
		// Completion order is: finish the partial network write, then wrap the rest of the same
		// request, and only then notify and move on.
		try 
		{
			// Update statistics
			connection.addReadBytes(written);
			
			// Check remaining bytes
			if (netBuffer.hasRemaining()) 
			{
				// Write pending encrypted bytes
				writeBuffer(netBuffer, request);
				return;
			}
			
			// Check if this was a write message request
			if (request.hasPendingBytes()) 
			{
				// Continue with the same message
				writeRequest(request);
				return;
			}
			
			// Ready to write the next request in the queue
			if (!request.notifyWriteCompleted(null))
				return;
			writeNext();
		}
		catch (Throwable ex) 
		{
			// Notify about the error write
			onWriteFailed(ex, request);
		}
	}
}
