/*
 * Runs as a daemon thread that reads length-prefixed NetSwitch packets from a blocking
 * DataInputStream and hands each decoded message back to its SocketNetSwitchChannel. Replies go
 * straight to routeReply on this thread. Multicasts are queued with Platform.runLater, so they are
 * dispatched on the JavaFX application thread. End of stream, a bad length, a Stop message, an
 * unknown type or any other failure ends the loop and is reported once through handleError.
 */
package cl.pelnorex.desktopfx.netswitch;

import cl.pelnorex.desktopfx.app.Log;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;
import java.nio.ByteBuffer;

import javafx.application.Platform;

/**
 * A packet receiver thread used by {@link SocketNetSwitchChannel}.
 * 
 * @see SocketNetSwitchChannel
 */
final class ChannelReader extends Thread {

    private final SocketNetSwitchChannel client;
    private final DataInputStream input;

    ChannelReader (SocketNetSwitchChannel client, DataInputStream input) {
        this.client = client;
        this.input = input;
        setName("NetSwitch channel reader");
        // A daemon thread does not keep the JVM alive while it is blocked in read.
        setDaemon(true);
    }

    @Override
    public final void run() {
        try {
            // This array is reused across packets and only ever grows; each packet is laid out
            // from index 0, including its length prefix.
            byte[] array = new byte[8192];
            while (true) {
                // Interruption is only checked between packets; a thread blocked in read stays
                // there until data, end of stream or an error arrives.
                if (isInterrupted())
                    break;
                int byte0 = input.read();
                int byte1 = input.read();
                int byte2 = input.read();
                int byte3 = input.read();
                // read returns 0..255 or -1, so the OR is negative only if at least one of the
                // four reads hit end of stream.
                if ((byte0 | byte1 | byte2 | byte3) < 0)
                    throw new EOFException("End-of-stream has been reached");
                // The length is big-endian, so bytes 0,0,1,0 give a length of 256 and a 260-byte
                // packet including the prefix.
                final int length = (byte0 << 24) + (byte1 << 16) + (byte2 << 8) + byte3;
                if (length < 0 || length > Integer.MAX_VALUE - 4)
                    throw new IOException("Invalid packet length: " + length);
                final int totallength = length + 4;
                // Copy previous length of 4 bytes to begin of packet
                array[0] = (byte) byte0;
                array[1] = (byte) byte1;
                array[2] = (byte) byte2;
                array[3] = (byte) byte3;
                // Finally, read the rest of the packet
                int filled = 4;
                while (filled < totallength) {
                    // The array grows only when full, doubling but capped at the packet size: a
                    // 20000-byte body (20004 total) grows 8192 to 16384 and then to 20004.
                    if (filled == array.length)
                        array = Arrays.copyOf(array, (int) Math.min((long) array.length * 2, totallength));
                    // The read never asks for more than the rest of this packet, so bytes of the
                    // next packet stay in the stream.
                    final int count = input.read(array, filled, Math.min(array.length, totallength) - filled);
                    if (count < 0)
                        throw new EOFException("End-of-stream has been reached");
                    filled += count;
                }
                // The buffer keeps the 4-byte prefix, so traceMessage and fromBuffer both see the
                // whole framed packet.
                ByteBuffer buffer = ByteBuffer.wrap(array, 0, totallength);
                client.traceMessage(buffer, true);
                NetSwitchMessage message = new NetSwitchMessage();
                message.fromBuffer(buffer);
                switch (message.getType()) {
                    case Reply:
                        client.routeReply(message);
                        break;
                    case Multicast:
                        Platform.runLater(() -> {
                            try {
                                client.dispatchMulticast(message);
                            } catch (Throwable t) {
                                Log.severe(t, "Error dispatching multicast message");
                            }
                        });
                        break;
                    case Stop:
                        // Throwing here ends the reader through the catch below, like any other
                        // failure.
                        throw new Exception("Stop message: " + message.getText());
                    default:
                        throw new IllegalArgumentException("Invalid message type: " + message.getType());
                }
            }
        } catch (Throwable t) {
            // Every exit from the loop ends here, and the channel's isConnected state at that
            // moment is passed along with the cause.
            client.handleError(t, client.isConnected());
        }
    }

}
