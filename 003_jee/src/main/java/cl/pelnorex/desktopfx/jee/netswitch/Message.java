/*
 * Holds one message and converts it to and from a flat byte layout: four length bytes, a type
 * code, the status, then label entries, optional text, binary and object sections, typed property
 * entries and a closing 0xff mark. toByteBuffer writes the sections in that order, and
 * fromByteBuffer expects the same order, telling sections apart by their leading mark byte. On
 * decode the property section is kept as raw bytes in propsBytes. getPropsMap turns those bytes
 * into propsMap on the first getProperty or setProperty call, and toByteBuffer copies the raw
 * bytes back out unchanged if no such call happened. Labels and properties live in maps that are
 * created only when a first value arrives.
 */
package cl.pelnorex.desktopfx.jee.netswitch;

import cl.pelnorex.desktopfx.jee.b;
import cl.pelnorex.desktopfx.jee.i;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * NetSwitch message, made of a type, a status, labels, text, binary and object data and typed
 * properties. Properties read from a byte buffer are decoded lazily.
 * <p>
 * <b>Thread-safety:</b> This class is not thread-safe.
 *
 */
public final class Message implements Serializable {

    /**
     * Default serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Message labels
     */
    public enum Label {
        /**
         * Each label's wire code is its ordinal, so inserting or reordering constants changes the
         * codes that peers decode. Codes must also stay below 0xef, the value at which
         * fromByteBuffer stops reading labels.
         */
        Authorization,
        ContentType,
        LayoutName,
        Originator,
        ReplyPath,
        RequestId,
        ServerName,
        ServiceName,
        SwitchName,
        Timestamp;

        /**
         * values() returns a fresh array on each call, so the array is built once and kept for
         * fromCode lookups.
         */
        private static final Label[] BY_CODE = values();

        public final int getCode() {
            return ordinal();
        }

        public static Label fromCode(int code) {
            // Rejects negatives and any code from 10 upward, for example a stray 0x0c found where
            // a label mark is expected.
            if (code < 0 || code >= BY_CODE.length) {
                throw new IllegalArgumentException("Invalid Label code: " + code);
            }
            return BY_CODE[code];
        }
    }

    /**
     * Message types
     */
    public enum Type {
        /**
         * Type codes are ordinals as well, so the order of these constants is part of the byte
         * layout.
         */
        Connect,
        Initialize,
        Request,
        Reply,
        Multicast,
        RunStart,
        RunDone,
        PollEnq,
        PollAck,
        Stop;

        private static final Type[] BY_CODE = values();

        public final int getCode() {
            return ordinal();
        }

        public static Type fromCode(int code) {
            if (code < 0 || code >= BY_CODE.length) {
                throw new IllegalArgumentException("Invalid Type code: " + code);
            }
            return BY_CODE[code];
        }
    }

    /**
     * Message type.
     */
    public Type type;

    /**
     * Message status.
     */
    public int status;

    /**
     * Labels map.
     */
    private EnumMap<Label, String> labels;

    /**
     * Message properties map.
     */
    private Map<String, Serializable> propsMap;

    /**
     * Message text data.
     */
    public String textData;

    /**
     * Message binary data.
     */
    private byte[] bytesData;

    /**
     * Message object data.
     */
    private ObjectWrapper objectData;

    /**
     * Serialized properties.
     */
    private byte[] propsBytes;

    /**
     * Constructor; defaults to type Request.
     */
    public Message() {
        setType(Type.Request);
    }

    /**
     * Constructor; allows to specify a message type.
     *
     * @param type
     *            message type
     */
    public Message(Type type) {
        // A null argument falls back to Request here, so the null check in setType is not reached
        // from this constructor.
        setType(type != null ? type : Type.Request);
    }

    /**
     * Sets the message type.
     *
     * @param type
     *            type value to set
     */
    private void setType(Type type) {
        if (type == null) {
            throw new NullPointerException("message type is null");
        }
        this.type = type;
    }

    /**
     * Gets the value of a message label.
     *
     * @param label
     *            label
     *
     * @return the value of the label, or <code>null</code> if not set
     */
    public String getLabel(Label label) {

        // Argument validation
        if (label == null) {
            throw new NullPointerException("label key is null");
        }

        // Hot path
        EnumMap<Label, String> map = labels;
        // labels stays null until the first non-null setLabel, so an absent map means every label
        // is unset.
        if (map != null) {
            return map.get(label);
        }
        return null;
    }

    /**
     * Sets the value of a message label.
     *
     * @param label
     *            label
     * @param value
     *            value (<code>null</code> to remove)
     */
    public void setLabel(Label label, String value) {

        // Argument validation
        if (label == null) {
            throw new NullPointerException("label key is null");
        }

        // Normal path
        EnumMap<Label, String> map = labels;
        // A null value removes the entry instead of storing null, so toByteBuffer never meets a
        // null label value.
        if (value == null) {
            if (map != null) {
                map.remove(label);
            }
        } else {
            if (map == null) {
                // EnumMap iterates in ordinal order, so toByteBuffer writes labels sorted by code,
                // whatever order they were set in.
                map = new EnumMap<Label, String>(Label.class);
                labels = map;
            }
            map.put(label, value);
        }
    }

    /**
     * Gets the value of a message property.
     *
     * @param key
     *            property key
     *
     * @return the value of the property, or <code>null</code> if not set
     */
    public String getProperty(String key) {

        // Normal path
        Map<String, Serializable> map = getPropsMap();
        // Going through getPropsMap first decodes any pending raw property bytes, so values from a
        // received message are visible here.
        Serializable val = (map != null) ? map.get(key) : null;
        // Decoded properties can hold any of the typed values, so a key that arrived as, say, an
        // Integer gives a ClassCastException instead of a string.
        if (val instanceof String || val == null) {
            return (String) val;
        }
        throw new ClassCastException("Property value is not a String");
    }

    /**
     * Sets the value of a message property.
     *
     * @param key
     *            property key
     * @param value
     *            property value
     */
    public void setProperty(String key, String value) {

        // Normal path
        Map<String, Serializable> map = getPropsMap();
        // Calling getPropsMap before any change matters: it clears propsBytes, and otherwise
        // toByteBuffer would keep writing the received raw bytes and drop this change.
        if (value == null) {
            if (map != null) {
                map.remove(key);
            }
        } else {
            if (map == null) {
                map = new HashMap<String, Serializable>();
                propsMap = map;
            }
            map.put(key, value);
        }
    }

    /**
     * Converts this message to a byte buffer.
     *
     * @return the message as a byte buffer
     *
     * @throws Exception
     *             on error
     */
    public ByteBuffer toByteBuffer() throws Exception {

        // Variables
        int len, initialSize = 10;

        // Copy message members to local variables
        Map<String, Serializable> propsMapCache = propsMap;
        // Fields are read once into locals, so the size estimate and the writing below use the
        // same snapshot.
        EnumMap<Label, String> labelsCache = labels;
        ObjectWrapper objectDataCache = objectData;
        byte[] propsBytesCache = propsBytes;
        byte[] bytesDataCache = bytesData;
        String textDataCache = textData;

        // Adjust initial buffer size
        if (labelsCache != null) {
            // Rough starting capacity: 10 bytes base, 10 per label, text length plus 3, binary
            // length plus 3, 30 per mapped property, the raw property length, and 256 for an
            // object. For example, two labels and a five-character text give 10 + 20 + 8 = 38.
            len = labelsCache.size();
            initialSize += (len * 10);
        }
        if (textDataCache != null) {
            len = textDataCache.length();
            initialSize += (len + 3);
        }
        if (bytesDataCache != null) {
            initialSize += (bytesDataCache.length + 3);
        }
        if (propsMapCache != null) {
            initialSize += (propsMapCache.size() * 30);
        }
        if (propsBytesCache != null) {
            initialSize += propsBytesCache.length;
        }
        if (objectDataCache != null) {
            initialSize += 256;
        }

        // Create output buffer
        b buffer = new b(initialSize);

        // Length (four bytes, to be set later)
        buffer.b(0);
        // Four zero placeholders reserve the first four bytes, which are overwritten at the end
        // once the final size is known.
        buffer.b(0);
        buffer.b(0);
        buffer.b(0);

        // Message type
        buffer.b(type.getCode());

        // Status
        buffer.c(status);

        // Message labels
        if (labelsCache != null && labelsCache.size() > 0) {
            // Label codes 0 to 9 serve as their own marks, each followed by its value;
            // fromByteBuffer keeps reading entries while the mark is below 0xef.
            String value;
            Label label;
            Iterator<Label> iter = labelsCache.keySet().iterator();
            while (iter.hasNext()) {
                label = iter.next();
                value = getLabel(label);
                buffer.b(label.getCode());
                buffer.a(value);
            }
        }

        // Text data
        if (textDataCache != null) {
            // Marks 0xef, 0xf0 and 0xf1 tag the optional text, binary and object sections. They
            // must appear in this order, because fromByteBuffer checks for each one once, in
            // sequence.
            buffer.b(0xef);
            buffer.a(textDataCache);
        }

        // Binary data
        if (bytesDataCache != null) {
            buffer.b(0xf0);
            buffer.a(bytesDataCache);
        }

        // Object data
        if (objectDataCache != null) {
            byte[] bytes = objectDataCache.getObjectBytes();
            // An object wrapper that yields null bytes is skipped silently here, unlike the OBJECT
            // property case below, which throws.
            if (bytes != null) {
                buffer.b(0xf1);
                buffer.a(bytes);
            }
        }

        // Properties
        if (propsBytesCache != null) {
            // Raw bytes kept by fromByteBuffer already begin with their first type mark and
            // exclude the closing 0xff, so they are copied verbatim and the end mark is added
            // below.
            buffer.a(propsBytesCache, 0, propsBytesCache.length);
        } else if (propsMapCache != null) {

            // Variables
            Serializable value;
            Map.Entry<String, Serializable> entry;
            Iterator<Map.Entry<String, Serializable>> iter;

            // Iterate properties map
            iter = propsMapCache.entrySet().iterator();
            while (iter.hasNext()) {
                entry = iter.next();
                String key = entry.getKey();
                value = entry.getValue();
                // Each property is written as a mark from 0xf2 to 0xfe, then its key, then the
                // value; getPropsMap maps the same marks back to their types.
                switch (PropertyType.valueOf(value)) {
                    case BIG_DECIMAL:
                        buffer.b(0xf2);
                        buffer.a(key);
                        buffer.a(((BigDecimal) value).toString());
                        break;
                    case BIG_INTEGER:
                        buffer.b(0xf3);
                        buffer.a(key);
                        buffer.a(((BigInteger) value).toByteArray());
                        break;
                    case BOOLEAN:
                        buffer.b(0xf4);
                        buffer.a(key);
                        buffer.b(((Boolean) value) ? 1 : 0);
                        break;
                    case BYTE:
                        buffer.b(0xf5);
                        buffer.a(key);
                        buffer.b(((Byte) value));
                        break;
                    case BYTE_ARRAY:
                        buffer.b(0xf6);
                        buffer.a(key);
                        buffer.a((byte[]) value);
                        break;
                    case DATE:
                        buffer.b(0xf7);
                        buffer.a(key);
                        buffer.a(((Date) value).getTime());
                        break;
                    case DOUBLE:
                        buffer.b(0xf8);
                        buffer.a(key);
                        buffer.a(Double.doubleToLongBits((Double) value));
                        break;
                    case FLOAT:
                        buffer.b(0xf9);
                        buffer.a(key);
                        buffer.c(Float.floatToIntBits((Float) value));
                        break;
                    case INTEGER:
                        buffer.b(0xfa);
                        buffer.a(key);
                        buffer.c((Integer) value);
                        break;
                    case LONG:
                        buffer.b(0xfb);
                        buffer.a(key);
                        buffer.a((Long) value);
                        break;
                    case OBJECT:
                        ObjectWrapper wrapper;
                        // PropertyType matches exact classes only, so any other Serializable, a
                        // Date subclass included, lands here and must be an ObjectWrapper.
                        if (!(value instanceof ObjectWrapper)) {
                            throw new IllegalArgumentException("object is not a wrapper");
                        }
                        wrapper = (ObjectWrapper) value;
                        byte[] bytes = wrapper.getObjectBytes();
                        if (bytes == null) {
                            throw new NullPointerException("wrapped object is null");
                        }
                        buffer.b(0xfc);
                        buffer.a(key);
                        buffer.a(bytes);
                        break;
                    case SHORT:
                        buffer.b(0xfd);
                        buffer.a(key);
                        buffer.a(2);
                        short val = (Short) value;
                        // The short is split high byte first; for example, 300 gives 0x01 and then
                        // 0x2C.
                        buffer.b(val >>> 8);
                        buffer.b(val);
                        break;
                    case STRING:
                        buffer.b(0xfe);
                        buffer.a(key);
                        buffer.a((String) value);
                        break;
                    default:
                        // Only reached for a null value, which PropertyType maps to UNDEFINED,
                        // since every other constant has its own case above.
                        String typeName = (value != null) ? value.getClass().getSimpleName() : "null";
                        throw new IllegalArgumentException("Property '" + key + "' with invalid value: "
                                + typeName);
                }
            }
        }

        // Attributes end mark
        buffer.b(0xff);

        // Set message length
        byte[] array = buffer.array;
        // len excludes the four length bytes themselves. For example, a size of 304 stores 300 as
        // 0x00, 0x00, 0x01, 0x2C.
        int size = buffer.a_2();
        len = size - 4;
        array[0] = (byte) (len >>> 24);
        array[1] = (byte) (len >>> 16);
        array[2] = (byte) (len >>> 8);
        array[3] = (byte) len;

        // Return the message data
        return ByteBuffer.wrap(array, 0, size);
    }

    /**
     * Initializes this message from the specified byte buffer.
     *
     * @param bb
     *            byte buffer
     *
     * @throws Exception
     *             on error
     */
    public void fromByteBuffer(ByteBuffer bb) throws Exception {

        // Argument validation
        if (bb == null) {
            throw new NullPointerException("byte buffer is null");
        }
        // The result of i.a(bb) has to equal the bytes remaining in bb; otherwise the header is
        // rejected before any field is touched.
        if (i.a(bb) != bb.remaining()) {
            throw new IllegalArgumentException("Invalid message header");
        }

        // Variables
        int mark, type_code;

        // Read message type
        type_code = bb.get() & 0xff;
        setType(Type.fromCode(type_code));

        // Read status
        status = i.a(bb);

        // Load labels
        labels = null;
        // labels is reset first so that labels from an earlier decode do not survive; setLabel
        // then rebuilds the map from scratch.
        mark = bb.get() & 0xff;
        // Any mark below 0xef is taken as a label code, and Label.fromCode throws for values from
        // 10 to 0xee.
        while (mark < 0xef) {
            setLabel(Label.fromCode(mark), i.a_4(bb));
            mark = bb.get() & 0xff;
        }

        // Load text data
        textData = null;
        // Each optional section is cleared first and filled only when its mark appears, so a
        // decode fully replaces earlier content.
        if (mark == 0xef) {
            textData = i.a_4(bb);
            mark = bb.get() & 0xff;
        }

        // Load binary data
        bytesData = null;
        if (mark == 0xf0) {
            bytesData = i.a_3(bb);
            mark = bb.get() & 0xff;
        }

        // Load object data
        objectData = null;
        if (mark == 0xf1) {
            byte[] bytes = i.a_3(bb);
            objectData = new ObjectWrapper(bytes);
            mark = bb.get() & 0xff;
        }

        // Load properties
        propsMap = null;
        propsBytes = null;
        // A mark other than 0xff starts the property section. The mark plus all but the last
        // remaining byte become propsBytes, and that last byte must be the 0xff end mark. For
        // example, with 12 bytes left after the mark, the array has 12 bytes, 11 of them copied
        // from bb.
        if (mark != 0xff) {
            int len = bb.remaining();
            // With nothing left after a non-0xff mark, len is 0 and the check below throws.
            if (len > 0) {
                propsBytes = new byte[len];
                propsBytes[0] = (byte) mark;
                bb.get(propsBytes, 1, len - 1);
                mark = bb.get() & 0xff;
            }
        }
        if (mark != 0xff || bb.hasRemaining()) {
            throw new IllegalArgumentException("Invalid message bytes");
        }
    }

    /**
     * Gets the properties map in a lazy way.
     *
     * @return the properties map
     */
    private Map<String, Serializable> getPropsMap() {

        // Hot path
        byte[] bytes = propsBytes;
        // propsBytes is cleared before decoding, so decoding runs at most once per received
        // buffer; if it throws, propsMap stays null.
        if (bytes != null) {
            propsBytes = null;

            // Load properties
            Serializable value;
            ByteBuffer bb = ByteBuffer.wrap(bytes);
            Map<String, Serializable> map = new HashMap<String, Serializable>();
            // The do-while loop needs at least one byte, which fromByteBuffer guarantees because
            // it stores propsBytes only when len is above zero.
            do {
                int type = bb.get() & 0xff;
                String key = i.a_4(bb);
                switch (type) {
                    case 0xf2:
                        value = new BigDecimal(i.a_4(bb));
                        break;
                    case 0xf3:
                        value = new BigInteger(i.a_3(bb));
                        break;
                    case 0xf4:
                        // Any non-zero byte decodes as true.
                        value = (bb.get() != 0) ? true : Boolean.FALSE;
                        break;
                    case 0xf5:
                        value = bb.get();
                        break;
                    case 0xf6:
                        value = i.a_3(bb);
                        break;
                    case 0xf7:
                        value = new Date(i.a_2(bb));
                        break;
                    case 0xf8:
                        value = Double.longBitsToDouble(i.a_2(bb));
                        break;
                    case 0xf9:
                        value = Float.intBitsToFloat(i.a(bb));
                        break;
                    case 0xfa:
                        value = (Integer) i.a(bb);
                        break;
                    case 0xfb:
                        value = (Long) i.a_2(bb);
                        break;
                    case 0xfc:
                        value = new ObjectWrapper(i.a_3(bb));
                        break;
                    case 0xfd:
                        if (bb == null) {
                            throw new NullPointerException("byte buffer is null");
                        }
                        // Rebuilds the short from two bytes, high byte first; for example, 0x01
                        // and 0x2C give 300.
                        value = (short) ((bb.get() & 0xff) << 8 | bb.get() & 0xff);
                        break;
                    case 0xfe:
                        value = i.a_4(bb);
                        break;
                    default:
                        throw new IllegalArgumentException("Invalid type mark: " + type);

                }
                // A repeated key keeps the later value.
                map.put(key, value);
            } while (bb.hasRemaining());
            propsMap = map;
        }
        return propsMap;
    }
}
