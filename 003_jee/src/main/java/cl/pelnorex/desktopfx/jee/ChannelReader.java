package cl.pelnorex.desktopfx.jee;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.CompletionHandler;

import javax.net.ssl.SSLException;

/**
 * Channel reader handler. Asynchronously handles read I/O events.
 */
class ChannelReader<M> implements CompletionHandler
{
	/**
	 * The asynchronous channel used to communicate with the remote host.
	 */
	private AsynchronousSocketChannel channel;
	
	/**
	 * The backing connection.
	 */
	final ChannelClient<M> connection;

	/**
	 * Channel reader constructor.
	 * 
	 * @param connection
	 *           Backing channel connection.
	 * @param channel
	 *           The I/O channel.
	 */
	/*package*/ ChannelReader(ChannelClient<M> connection, AsynchronousSocketChannel channel) 
	{
		// Check arguments
		if (connection == null)
			throw new NullPointerException("channel is null");
		if (channel == null)
			throw new NullPointerException("channel asocket is null");
		this.connection = connection;
		this.channel = channel;
	}

	/**
	 * Starts the connection reads.
	 */
	/*package*/ void startRead()
		throws Exception 
	{
		// Read buffer
		read(ByteBuffer.allocate(connection.getReadBufferSize()));
	}
	
	/**
	 * Ensures the I/O buffer is large enough.
	 * 
	 * @param buffer 
	 *           The current queue buffer.
	 * @param capacity 
	 *           The minimum size for the buffer.
	 * @return the same buffer, if its current size is large enough; a new buffer with the new 
	 * capacity, otherwise.
	 */
	/*package*/ final ByteBuffer ensureCapacity(final ByteBuffer buffer, int capacity) 
	{
		// Return if remaining bytes greater or equal to the required size
		int need;
		// Required free space is the larger of the requested capacity and the queue limit. For
		// example, capacity 4096, queue limit 0 and 1000 bytes remaining give need 3096.
		if ((need = Math.max(capacity, connection.getQueueLimit()) - buffer.remaining()) <= 0)
			return buffer;
		
		// Check buffer capacity and warn about large buffers
		capacity = buffer.capacity() + need;
		// The buffer grows by exactly the shortfall, so capacity 8192 with need 3096 becomes
		// 11288. A positive getRetries value caps this size and throws above it; zero or less sets
		// no cap.
		int mx;
		if ((mx = connection.getRetries()) > 0 && mx < capacity) 
			throw new IllegalStateException("Buffer size " + capacity + " larger than allowed maximum " + mx);
		// A positive receive buffer size only triggers a warning when exceeded; the allocation
		// still goes ahead.
		if ((mx = connection.getReceiveBufferSize()) > 0 && mx < capacity)
			connection.logWarning("Allocating new buffer of %d bytes", capacity);

		// Create new larger buffer and put previous buffer into it
		final ByteBuffer buff = ByteBuffer.allocate(capacity);
		// The old buffer is in write mode here, so flip limits the copy to the bytes it holds. The
		// new buffer is left positioned after them, ready for the next read.
		buffer.flip();
		buff.put(buffer);
		return buff;
	}

	/**
	 * Attempts to read bytes from the channel into the specified I/O buffer.
	 * <p>
	 * Will invoke {@link ChannelReader#completed(Object, Object)} upon read, 
	 * and {@link ChannelReader#failed(Throwable, Object)} upon errors.
	 * 
	 * @param buffer
	 *           The I/O buffer.
	 * @throws IOException
	 *           Indicates any error.
	 */
	final void read(final ByteBuffer buffer) 
		throws IOException 
	{
		// Ensure the queue buffer is large enough for this read
		final ByteBuffer buff = ensureCapacity(buffer, connection.getWriteBufferSize());

		// Read asynchronously
		channel.read((ByteBuffer)buff, buff, this);
	}

	/**
	 * Handles a read error by logging it and closing the connection.
	 * 
	 * @param error
	 *           The error cause.
	 */
	private void onError(Throwable error) 
	{
		// Instance
		if (error instanceof ChannelException) 
		{
			// Log throwable
			String s = ChannelClient.describeThrowable(error);
			// Channel exceptions are logged as a one-line description. Other IOExceptions, except
			// SSLException, are not logged, but every error closes the channel.
			connection.logError("Read error from %s: %s", connection.getRemoteAddress(), s);
		}
		else if (!(error instanceof IOException) || error instanceof SSLException) 
		{
			// Log throwable
			connection.logThrowable(error, "Read error from %s", connection.getRemoteAddress());
		}
		// Close the connection
		connection.closeChannel(error);
	}

	/**
	 * Processes the received buffer data.
	 * 
	 * @param buffer the received buffer object
	 * @throws Exception 
	 */
	/*package*/ void processBuffer(final ByteBuffer buffer) 
			throws Exception
	{		
		// Start decoding the message
		while (buffer.hasRemaining()) 
		{
			// Set the queue limit and decode the object.
			int pos = buffer.position();
			// Reset before each decode so a limit left by the previous message does not carry into
			// ensureCapacity.
			connection.setQueueLimit(0);
			final M message = connection.decode(buffer);
			// A null message means the bytes do not yet hold a complete message. The position is
			// rewound so compact keeps them for the next read.
			if (message == null) 
			{
				// Reset the buffer position and break
				buffer.position(pos);
				break;
			}

			// Update I/O statistics
			connection.incrementWriteCount();

			// Check connection
			if (connection.isOpen()) 
			{
				// Obtain message buffer
				final ByteBuffer msgbuff = buffer.duplicate();
				// The duplicate shares content but has its own position and limit, covering
				// exactly the decoded message's bytes.
				msgbuff.position(pos);
				msgbuff.limit(buffer.position());
				// Check is channel is open
				connection.checkOpen();
			}

			// Invoke listener
			connection.onMessage(message);
		}
		
		// Compact buffer to read the next pending message
		buffer.compact();
	}

	/**
	 * This method is called if I/O operations fail.
	 *
	 * @param exc
	 *           The exception to be associated with the I/O operation that failed.
	 * @param attachment
	 *           The I/O buffer.
	 */
	@Override
	public void failed(Throwable exc, Object attachment)
	{
		// Reported error closes channel immediately
		onError(exc);
	}
	
	/**
	 * This method is called if I/O operations complete.
	 *
	 * @param result
	 *           The number of bytes read or written.
	 * @param attachment
	 *           The I/O buffer.
	 */
	@Override
	public void completed(final Object result, final Object attachment) 
	{
		// Get result values
		final Integer res = (Integer)result;
		// A negative count means end of stream. Throwing routes it to onError, which closes the
		// channel.
		final ByteBuffer buffer = (ByteBuffer)attachment;
		
		// Process
		try 
		{
			// Check channel status and process received ByteBuffer
			if (res < 0)
				throw new ClosedChannelException();
			connection.addWrittenBytes(res);
			// The read left the buffer in write mode. processBuffer ends with compact, which puts
			// it back in write mode for the next read.
			buffer.flip();
			
			// Decode the received data
			processBuffer((ByteBuffer)buffer);
				
			// Then restart reads
			read((ByteBuffer)buffer);
		}
		catch (final Throwable ex)
		{
			// Reported error closes channel immediately
			onError(ex);
		}
	}
}
