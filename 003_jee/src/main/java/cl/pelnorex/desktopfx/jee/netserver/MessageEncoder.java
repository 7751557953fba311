/*
 * Turns a NetMessage into one framed ByteBuffer, the reverse of MessageDecoder. encodeMessage
 * builds the plain body with buildPlainPayload and run-length compresses field types. When a
 * DesCipher is set, it pads the body to the cipher block size with spaces and encrypts certain
 * types. It then prepends the eight-byte header: the version, a five-byte length, the pad count
 * and the type. The length covers header and body, written in decimal up to 99999 and in offset
 * base 94 above that.
 */
package cl.pelnorex.desktopfx.jee.netserver;

import cl.pelnorex.desktopfx.jee.ByteBuf;

import java.nio.ByteBuffer;

/** Handles outbound message operations: compression, encryption, encoding. */
final class MessageEncoder {

    private final DesCipher cipher;
    private final boolean compressed;

    MessageEncoder(DesCipher cipher, boolean compressed) {
        this.cipher = cipher;
        this.compressed = compressed;
    }

    final ByteBuffer encodeMessage(NetMessage message) throws Exception {
        if (message == null) {
            throw new NullPointerException("outbound message is null");
        }
        ByteBuf plain = buildPlainPayload(message);
        int type = message.getOpcode();
        // With compression on, type 32 goes out as 66, which the decoder decrypts before parsing
        // fields.
        if (type == 32 && compressed) {
            type = 66;
        }
        ByteBuf body = compressPayload(plain, type);
        int padlen = 0;
        if (cipher != null) {
            // paddingFor returns less than one block (eight bytes for DES), so the 16-byte spaces
            // table covers it. The pad count goes in the header even for types left unencrypted,
            // and the decoder strips it.
            if ((padlen = cipher.paddingFor(body.readableBytes())) > 0) {
                body.writeBytes(spaces, 0, padlen);
            }
            switch (type) {
                case 66:
                case 75:
                case 78:
                case 98:
                    // Without cipher padding, the ciphertext keeps the same block-multiple length
                    // as the padded body.
                    byte[] encrypted = cipher.encrypt(
                            body.getArray(), body.readableBytes());
                    body = new ByteBuf(encrypted);
                    break;
                default:
                    break;
            }
        }
        // The length includes the eight header bytes.
        int msglen = 8 + body.readableBytes();
        ByteBuf output = new ByteBuf(msglen);
        int d0, d1, d2, d3, d4;
        if (msglen <= 99999) {
            // decimal length
            int n = msglen;
            // Writes five decimal digits from low to high: 128 becomes '0','0','1','2','8'.
            d4 = n % 10 + 48;
            n /= 10;
            d3 = n % 10 + 48;
            n /= 10;
            d2 = n % 10 + 48;
            n /= 10;
            d1 = n % 10 + 48;
            d0 = n / 10 % 10 + 48;
        } else {
            // base-94 length for sizes above 99999
            int n = msglen - 100000;
            // Subtracts 100000 and writes five base-94 digits offset by 33: 100094 leaves 94,
            // giving 33,33,33,34,33.
            d4 = n % 94 + 33;
            n /= 94;
            d3 = n % 94 + 33;
            n /= 94;
            d2 = n % 94 + 33;
            n /= 94;
            d1 = n % 94 + 33;
            d0 = n / 94 % 94 + 33;
        }
        output.writeByte(30);
        output.writeByte(d0);
        output.writeByte(d1);
        output.writeByte(d2);
        output.writeByte(d3);
        output.writeByte(d4);
        // The pad count is sent as a printable byte, 32 plus the count.
        output.writeByte(padlen + 32);
        output.writeByte(type);
        output.writeBuffer(body);
        return output.asByteBuffer();
    }

    /**
     * Non-urgent messages get the field header the decoder expects: sequence, then channel, then
     * each non-null label in number order as <FS>, number, value bytes. After that come <GS>,
     * index, ack, marker, count and type. Urgent messages carry only the raw payload.
     */
    static ByteBuf buildPlainPayload(NetMessage message) {
        if (message == null) {
            throw new NullPointerException("outbound message is null");
        }
        byte[] payload = message.getPayload();
        int capacity = payload.length + 50;
        ByteBuf out = new ByteBuf(capacity);
        if (!message.urgent) {
            out.writeByte(message.getSequence());
            out.writeByte(message.getChannel());
            int min = message.getMinLabel();
            int max = message.getMaxLabel();
            for (int i = min; i <= max; i++) {
                byte[] label = message.getLabel(i);
                if (label == null) continue;
                out.writeByte(28);
                out.writeByte(i);
                out.writeBytes(label, 0, label.length);
            }
            out.writeByte(29);
            int index = message.getIndex();
            out.writeByte(encodeHighByte(index));
            out.writeByte(encodeLowByte(index));
            out.writeByte(message.getAck());
            out.writeByte(message.getMarker());
            int count = message.getCount();
            out.writeByte(encodeHighByte(count));
            out.writeByte(encodeLowByte(count));
            out.writeByte(message.getType());
        }
        if (payload.length > 0) {
            out.writeBytes(payload, 0, payload.length);
        }
        return out;
    }

    /** Run-length encodes field messages using DLE (16) sequences; the first two bytes are copied as is. */
    private ByteBuf compressPayload(ByteBuf plain, int type) {
        int length = plain.readableBytes();
        // Fewer than three bytes leave nothing after the two copied header bytes.
        if (length < 3) return plain;
        switch (type) {
            case 32:
            case 66:
            case 98: {
                ByteBuf out = new ByteBuf(length);
                int pos = plain.getReadIndex();
                out.writeByte(plain.getByte(pos++));
                out.writeByte(plain.getByte(pos++));
                int end = plain.getWriteIndex();
                while (pos < end) {
                    int c = plain.getByte(pos++);
                    // A literal 16 is written twice so the decoder does not take it as a run
                    // marker. It is never folded into a run.
                    if (c == 16) {
                        out.writeByte(16);
                        out.writeByte(16);
                        continue;
                    }
                    int run = 1;
                    while (pos < end && plain.getByte(pos) == c) {
                        pos++;
                        run++;
                    }
                    int n;
                    // Runs longer than three become DLE, byte, count triples with counts of at
                    // most 255, and up to three leftover bytes are written plainly. A run of 300
                    // gives counts 255 and 45, a run of 5 gives one triple, and a run of 3 gives
                    // three plain bytes.
                    for (; run > 3; run -= n) {
                        n = run;
                        if (run > 255) {
                            n = 255;
                        }
                        out.writeByte(16);
                        out.writeByte(c);
                        out.writeByte(n);
                    }
                    if (run > 0) {
                        out.writeByte(c);
                        if (run >= 2) {
                            out.writeByte(c);
                            if (run == 3) {
                                out.writeByte(c);
                            }
                        }
                    }
                }
                return out;
            }
            default:
                return plain;
        }
    }

    /**
     * Pad source for encodeMessage, so every pad byte is a space (32).
     */
    private static final byte[] spaces = {
        32, 32, 32, 32, 32, 32, 32, 32,
        32, 32, 32, 32, 32, 32, 32, 32
    };

    /**
     * The value is cut to 14 bits and split into base-96 digits offset by 32: 100 gives a high
     * byte of 33 and a low byte of 36. The high digit wraps at 96, so only values below 9216
     * decode back unchanged.
     */
    private static int encodeHighByte(int value) {
        return ((value & 0x3fff) / 96) % 96 + 32;
    }

    private static int encodeLowByte(int value) {
        return (value & 0x3fff) % 96 + 32;
    }

}
