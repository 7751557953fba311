/*
 * Turns framed inbound bytes back into NetMessage objects. readMessage checks the eight-byte
 * header (version 30, a five-byte length, a padding byte and a type), slices out the body and
 * moves the caller's buffer past it. It then hands the body to parseBody, which picks a parser by
 * type. Depending on the type, the body is first decrypted with the shared DesCipher, then
 * run-length expanded when the compressed flag is set, then split into sequence, channel, labels,
 * counters and payload. The layout read here is the one MessageEncoder writes.
 */
package cl.pelnorex.desktopfx.jee.netserver;

import cl.pelnorex.desktopfx.jee.ByteBuf;
import cl.pelnorex.desktopfx.jee.ChannelException;

import java.nio.ByteBuffer;

/** Handles inbound message operations: decryption, decompression, parsing, validation. */
final class MessageDecoder {

    /**
     * May be null, in which case decryptPayload passes bodies through unchanged.
     */
    private final DesCipher cipher;
    /**
     * When false, decompressPayload leaves field bodies exactly as received.
     */
    private final boolean compressed;

    MessageDecoder(DesCipher cipher, boolean compressed) {
        this.cipher = cipher;
        this.compressed = compressed;
    }

    /**
     * Returns null while data holds fewer than eight header bytes, or fewer body bytes than the
     * header declares. The declared length counts the header too, so the body is the length minus
     * eight.
     */
    final NetMessage readMessage(ByteBuffer data) throws Exception {
        // header: version, 5 length bytes, padding, type
        if (8 - data.remaining() > 0) return null;
        int version = data.get();
        if (version != 30) throw new ChannelException("Invalid message version: " + version);
        int b0 = data.get(), b1 = data.get(), b2 = data.get(), b3 = data.get(), b4 = data.get();
        int msglen;
        if (48 <= b0) {
            // decimal length
            if (b0 < 48 || b0 > 57) throw new ChannelException("Invalid message length digit1: " + b0);
            if (b1 < 48 || b1 > 57) throw new ChannelException("Invalid message length digit2: " + b1);
            if (b2 < 48 || b2 > 57) throw new ChannelException("Invalid message length digit3: " + b2);
            if (b3 < 48 || b3 > 57) throw new ChannelException("Invalid message length digit4: " + b3);
            if (b4 < 48 || b4 > 57) throw new ChannelException("Invalid message length digit5: " + b4);
            // Five ASCII digits, most significant first: '0','0','1','2','8' gives 128, leaving a
            // 120-byte body.
            msglen = ((((b0 - 48) * 10 + (b1 - 48)) * 10 + (b2 - 48)) * 10 + (b3 - 48)) * 10 + (b4 - 48);
        } else {
            // base-94 length for sizes above 99999
            if (b0 < 33 || b0 > 47) throw new ChannelException("Invalid message length digit1: " + b0);
            if (b1 < 33 || b1 > 126) throw new ChannelException("Invalid message length digit2: " + b1);
            if (b2 < 33 || b2 > 126) throw new ChannelException("Invalid message length digit3: " + b2);
            if (b3 < 33 || b3 > 126) throw new ChannelException("Invalid message length digit4: " + b3);
            if (b4 < 33 || b4 > 126) throw new ChannelException("Invalid message length digit5: " + b4);
            // Base 94 with digits offset by 33, plus 100000. All five bytes at 33 give 100000, and
            // 33,33,33,34,33 gives 94 + 100000 = 100094. A first byte of 47 or less keeps this
            // form apart from the decimal one.
            msglen = ((((b0 - 33) * 94 + (b1 - 33)) * 94 + (b2 - 33)) * 94 + (b3 - 33)) * 94 + (b4 - 33) + 100000;
        }
        // The padding count is sent as a printable byte: 35 means three trailing pad bytes to
        // drop.
        int padlen = data.get() - 32;
        if (padlen < 0 || padlen > 7) throw new ChannelException("Invalid message padding: " + padlen);
        int msgtype = data.get();
        if (msgtype < 32) throw new ChannelException("Invalid message type: " + msgtype);
        int msgsize = msglen - 8;
        if (msgsize < padlen) throw new ChannelException("Invalid message length: " + msgsize);
        if (msgsize - data.remaining() > 0) return null;
        // The slice starts at the body with position zero and its limit cut to msgsize, so parsers
        // never read into the next frame. data is then advanced past the body so a following frame
        // can be read from it.
        ByteBuffer payload = data.slice();
        payload.limit(msgsize);
        data.position(data.position() + msgsize);
        return parseBody(msgtype, payload, padlen);
    }

    final NetMessage parseBody(int msgtype, ByteBuffer data, int padlen)
            throws Exception {
        switch (msgtype) {
            case 32:
                return parseFieldMessage(msgtype, data, padlen);
            case 75:
                return parseCypherKeyMessage(msgtype, data, padlen);
            // Lowercase 'b' takes the same path as 66 but is reported with opcode 'B', which is
            // 66.
            case 'b':
                return parseCompressedMessage('B', data, padlen);
            case 66:
                return parseCompressedMessage(msgtype, data, padlen);
            case 78:
                return parseHelloMessage(msgtype, data, padlen);
            default:
                // Unknown types keep their whole body as payload, with no decryption,
                // decompression or padding removal.
                return parseRawMessage(msgtype, data);
        }
    }

    /**
     * Reads one byte each for sequence and channel, then zero or more labels, then a fixed tail
     * after <GS>: a two-byte index, ack, marker, a two-byte count and a type byte. Whatever is
     * left, minus padlen, becomes the payload. A body that ends early makes ByteBuffer.get throw
     * BufferUnderflowException.
     */
    private NetMessage parseFieldMessage(
            int msgtype, ByteBuffer data, int padlen) throws Exception {
        ByteBuffer buffer = decompressPayload(data);
        NetMessage message = new NetMessage();
        message.setOpcode(msgtype);
        message.setSequence(buffer.get() & 0xff);
        message.setChannel(buffer.get() & 0xff);
        int hdrlen = buffer.get() & 0xff;
        ByteBuf field = null;
        // labels are introduced by <FS> (28) and the header ends at <GS> (29)
        while (hdrlen == 28) {
            // The byte right after <FS> is the label number. Its value bytes run until the next
            // <FS> or <GS>, so a label value cannot contain either of those bytes.
            int lbl = buffer.get() & 0xff;
            // One ByteBuf is reused for every label and reset before each one.
            if (field == null) {
                field = new ByteBuf(10);
            } else {
                field.reset();
            }
            while (true) {
                hdrlen = buffer.get() & 0xff;
                if (hdrlen == 28 || hdrlen == 29) break;
                field.writeByte(hdrlen);
            }
            message.setLabel(lbl, field.toByteArray());
        }
        if (hdrlen != 29) {
            throw new ChannelException("Message missing <GS> field");
        }
        message.setIndex(decodeBase96Pair(
                buffer.get() & 0xff, buffer.get() & 0xff));
        message.setAck(buffer.get() & 0xff);
        message.setMarker(buffer.get() & 0xff);
        message.setCount(decodeBase96Pair(
                buffer.get() & 0xff, buffer.get() & 0xff));
        message.setType(buffer.get() & 0xff);
        // Padding sits at the end of the body, so it is simply left unread. With zero bytes left,
        // no payload is set.
        int nbytes = buffer.remaining() - padlen;
        if (nbytes < 0) {
            throw new ChannelException("Message with invalid padding length");
        }
        if (nbytes > 0) {
            byte[] payload = new byte[nbytes];
            buffer.get(payload, 0, nbytes);
            message.setPayload(payload);
        }
        return message;
    }

    private NetMessage parseCompressedMessage(
            int msgtype, ByteBuffer data, int padlen) throws Exception {
        // Decryption comes before field parsing, which then expands the run-length sequences. This
        // reverses the encoder's compress-then-encrypt order.
        return parseFieldMessage(msgtype, decryptPayload(data), padlen);
    }

    private NetMessage parseCypherKeyMessage(
            int msgtype, ByteBuffer data, int padlen) throws Exception {
        ByteBuffer buffer = decryptPayload(data);
        // Requires at least 32 key bytes after padding, and all of them become the payload.
        int nbytes = buffer.remaining() - padlen;
        if (nbytes < 32) {
            throw new ChannelException(
                    "Cypher key message too short: " + nbytes);
        }
        NetMessage message = new NetMessage();
        message.setOpcode(msgtype);
        if (nbytes > 0) {
            byte[] cypherkey = new byte[nbytes];
            buffer.get(cypherkey, 0, nbytes);
            message.setPayload(cypherkey);
        }
        return message;
    }

    private NetMessage parseHelloMessage(
            int msgtype, ByteBuffer data, int padlen) throws Exception {
        ByteBuffer buffer = decryptPayload(data);
        // Requires at least 50 bytes after padding: one sequence byte, then the rest (at least 49)
        // as the handshake payload.
        int nbytes = buffer.remaining() - padlen;
        if (nbytes < 50) {
            throw new ChannelException(
                    "Hello message too short: " + nbytes);
        }
        NetMessage message = new NetMessage();
        message.setOpcode(msgtype);
        message.setSequence(buffer.get() & 0xff);
        nbytes--;
        if (nbytes > 0) {
            byte[] handshake = new byte[nbytes];
            buffer.get(handshake, 0, nbytes);
            message.setPayload(handshake);
        }
        return message;
    }

    private static NetMessage parseRawMessage(
            int msgtype, ByteBuffer data) throws Exception {
        int nbytes = data.remaining();
        NetMessage message = new NetMessage();
        message.setOpcode(msgtype);
        if (nbytes > 0) {
            byte[] payload = new byte[nbytes];
            data.get(payload, 0, nbytes);
            message.setPayload(payload);
        }
        return message;
    }

    private ByteBuffer decryptPayload(ByteBuffer data) throws Exception {
        // decryptBuffer reads from the backing array at the buffer's array offset. That matches
        // the body because the slice from readMessage starts at position zero. DES without padding
        // makes doFinal reject a body whose length is not a multiple of eight bytes.
        return (cipher != null) ? cipher.decryptBuffer(data) : data;
    }

    /** Expands DLE (16) run-length sequences; the first two bytes are copied as is. */
    private ByteBuffer decompressPayload(ByteBuffer data) {
        // Bodies shorter than three bytes hold nothing past sequence and channel to expand.
        if (!compressed || data.remaining() < 3) {
            return data;
        }
        int capacity = data.remaining() * 3 / 2;
        ByteBuf buffer = new ByteBuf(capacity);
        buffer.writeByte(data.get());
        buffer.writeByte(data.get());
        while (data.hasRemaining()) {
            int c = data.get();
            if (c != 16) {
                buffer.writeByte(c);
                continue;
            }
            if (!data.hasRemaining()) {
                throw new ChannelException("Wrong DLE sequence");
            }
            // After DLE, a second DLE stands for one literal 16. Any other byte d is the value to
            // repeat, followed by an unsigned count. For example, 16, 65, 5 expands to five 65
            // bytes, and a count of zero writes nothing.
            int d = data.get();
            if (d == 16) {
                buffer.writeByte(d);
                continue;
            }
            if (!data.hasRemaining()) {
                throw new ChannelException("Wrong DLE sequence");
            }
            int repeat = data.get() & 0xff;
            while (repeat-- > 0) {
                buffer.writeByte(d);
            }
        }
        return buffer.asByteBuffer();
    }

    private static int decodeBase96Pair(int msb, int lsb) {
        if (msb < 32 || msb > 127) {
            throw new ChannelException(
                    "Invalid most significant byte: " + msb);
        }
        if (lsb < 32 || lsb > 127) {
            throw new ChannelException(
                    "Invalid least significant byte: " + lsb);
        }
        // Two printable bytes, each offset by 32, form a base-96 number: 33 and 36 give 1 * 96 + 4
        // = 100.
        return (msb - 32) * 96 + (lsb - 32);
    }

}
