package cl.pelnorex.desktopfx.jee.netswitch;

import cl.pelnorex.desktopfx.jee.ByteBuf;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Mensaje de comunicacion con el servidor NetSwitch.
 * El mensaje genera y consume un byte buffer y acepta
 * un conjunto de labels, un texto, un byte array, un
 * objeto y un conjunto de properties.
 * <p>
 * La <i>codificacion</i> general del mensaje es:
 * <ul>
 *   <li>(header) 4 bytes message length, sin contar
 *   estos 4 bytes</li>
 *   <li>(header) 1 byte message type, un valor de la
 *   enumeracion {@link Type}</li>
 *   <li>(header) status code, un valor int</li>
 *   <li>(labels) pares label codigo-valor, 1 byte de
 *   codigo de {@link Label} y el valor como String,
 *   hasta un codigo mayor o igual a <code>0xEF</code></li>
 *   <li>(data) texto opcional con flag <code>0xEF</code>,
 *   bytes opcionales con flag <code>0xF0</code> y objeto
 *   opcional con flag <code>0xF1</code></li>
 *   <li>(properties) N bytes representando propiedades,
 *   que se decodifican solo cuando se leen</li>
 *   <li>1 byte con valor <code>0xFF</code>, end-of-buffer</li>
 * </ul>
 * El proceso {@link #decode(java.nio.ByteBuffer)} exige que el largo
 * del header coincida con los bytes restantes del buffer.
 * </p>
 */
final class NetSwitchMessage implements Serializable {
    /** Serial. */
    private static final long serialVersionUID = 1L;
    /** Flag de fin de properties = <code>0xFF</code>. */
    private static final int END = 0xFF;
    /** Flag de inicio de texto = <code>0xEF</code>. */
    private static final int TEXT_FLAG = 0xEF;
    /** Flag de inicio de bytes = <code>0xF0</code>. */
    private static final int BYTES_FLAG = 0xF0;
    /** Flag de inicio de objeto = <code>0xF1</code>. */
    private static final int OBJECT_FLAG = 0xF1;
    /** Labels propios. */
    private EnumMap<Label, String> labels;
    /** Datos asociados. */
    private String textData;
    private byte[] bytesData;
    private ObjectWrapper objectData;
    /** Properties decodificadas. */
    private Map<String, Serializable> propsMap;
    /** Properties aun no decodificadas. */
    private byte[] propsBytes;
    /** Tipos de mensaje. */
    public enum Type {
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
        /** Valores. */
        private static final Type[] constants = values();
        /** Valor de la constante reflejado como byte,
        para ser usado en la codificacion del mensaje. */
        public final int getCode() {
            // The wire code is the ordinal, so reordering, inserting or removing constants changes
            // the byte sent for every type after that point. Codes run from 0 (Connect) to 9
            // (Stop).
            return ordinal();
        }
        /** Entrega la constante que corresponde al valor
        byte recibido, para uso en la decodificacion del
        mensaje.
        @param code
        Codigo a buscar.
        @return
        Type.
        @throws IllegalArgumentException
        Si el codigo es invalido. */
        public static Type fromCode(final int code) {
            // Bytes are masked with 0xFF before the call, so the only negative values come from
            // other callers.
            if (code < 0 || code >= constants.length) {
                throw new IllegalArgumentException("Invalid Type code: " + code);
            }
            return constants[code];
        }
    }
    /** Type actual del mensaje. */
    private Type type;
    /** Labels del mensaje. */
    public enum Label {
        /**
         * There are 12 labels, codes 0 to 11. Decode rejects a byte from 12 to 0xEE through
         * fromCode.
         */
        Authorization,
        ContentType,
        LayoutChecksum,
        LayoutName,
        Originator,
        ReplyPath,
        RequestId,
        ServerName,
        ServiceName,
        SwitchName,
        Timestamp,
        UniqueID;
        /** Valores. */
        private static final Label[] constants = values();
        /** Codifica el valor. */
        public final int getCode() {
            // The wire code is the ordinal, so the order of the constants is part of the protocol.
            // All codes must stay below TEXT_FLAG (0xEF), because decode reads any byte under 0xEF
            // as a label code.
            return ordinal();
        }
        /** Decodifica el valor. */
        public static Label fromCode(final int code) {
            if (code < 0 || code >= constants.length) {
                throw new IllegalArgumentException("Invalid Label code: " + code);
            }
            return constants[code];
        }
    }
    /** Status actual del mensaje. */
    private int status;
    /** Constructor de uso externo. */
    NetSwitchMessage() {
        this.setType(Type.Request);
    }
    /** Constructor de uso interno. */
    NetSwitchMessage(final Type type) {
        // A null type defaults to Request instead of failing.
        this.setType(type != null ? type : Type.Request);
    }
    /**
     * Lee el tipo de mensaje.
     * @return
     * Type.
     */
    final Type getType() {
        return this.type;
    }
    /** Define el tipo de mensaje. */
    private void setType(final Type type) {
        if (type == null) {
            throw new NullPointerException("message type is null");
        }
        this.type = type;
    }
    /**
     * Lee el status del mensaje.
     * @return
     * Status.
     */
    final int getStatus() {
        return this.status;
    }
    /**
     * Lee un label del mensaje.
     * @param key
     * Key.
     * @return
     * Value.
     */
    final String getLabel(final Label key) {
        String value;
        if (key == null) {
            throw new NullPointerException("label key is null");
        }
        value = this.labels != null ? this.labels.get(key) : null;
        return value;
    }
    /**
     * Define un label del mensaje.
     * @param key
     * Key.
     * @param value
     * Value.
     */
    final void setLabel(final Label key, final String value) {
        EnumMap<Label, String> labels;
        if (key == null) {
            throw new NullPointerException("label key is null");
        }
        if (value == null) {
            // A null value removes the label. The map is only created on the first non-null value.
            if ((labels = this.labels) != null) {
                labels.remove(key);
            }
        } else {
            if ((labels = this.labels) == null) {
                this.labels = labels = new EnumMap<>(Label.class);
            }
            labels.put(key, value);
        }
    }
    /**
     * Lee el texto del mensaje.
     * @return
     * Texto.
     */
    final String getTextData() {
        return this.textData;
    }
    /**
     * Define el texto del mensaje.
     * @param text
     * Texto.
     */
    final void setTextData(final String text) {
        this.textData = text;
    }
    /**
     * Lee una de las propiedades del mensaje. Para obtener datos adicionales
     * no contemplados en los labels, el cliente NetSwitch debe obtener las
     * propiedades del mensaje especificando la clave de la propiedad deseada.
     * @param key
     * Nombre de la propiedad.
     * @return
     * Valor de la propiedad.
     * @throws ClassCastException
     * Si el valor de la propiedad no es un String.
     */
    final String getProperty(final String key) {
        Map<String, Serializable> map;
        Serializable data;
        data = (map = this.decodeProps()) != null ? map.get(key) : null;
        // A missing property returns null. Only a present non-String value throws.
        if (!(data instanceof String) && data != null) {
            throw new ClassCastException("Property value is not a String");
        }
        return (String) data;
    }
    /**
     * Define una de las propiedades del mensaje. Para agregar datos adicionales
     * no contemplados en los labels, el cliente debe definir una propiedad del
     * mensaje indicando la clave con la nueva propiedad.
     * @param key
     * Nombre de la propiedad.
     * @param value
     * Nuevo valor de la propiedad.
     */
    final void setProperty(final String key, final String value) {
        Map<String, Serializable> props;
        // Pending raw properties are decoded first. Otherwise toByteBuffer would still send the
        // raw bytes and drop this change.
        if ((props = this.decodeProps()) != null) {
            if (value != null) {
                props.put(key, value);
            } else {
                props.remove(key);
            }
        } else if (value != null) {
            // The map is created only when there is something to store, so a null value on an
            // empty message stays a no-op.
            this.propsMap = props = new HashMap<>();
            props.put(key, value);
        }
    }
    /**
     * Codifica el mensaje en un byte buffer.
     */
    final ByteBuffer toByteBuffer() throws Exception {
        int size, length;
        final Map<String, Serializable> props = this.propsMap;
        final EnumMap<Label, String> labels = this.labels;
        final ObjectWrapper object = this.objectData;
        final byte[] bytes = this.propsBytes;
        final byte[] blob = this.bytesData;
        final String text = this.textData;
        byte[] objectBytes;
        final byte[] message;
        /* estimacion inicial del tamano del buffer */
        size = 10;
        /* labels */
        if (labels != null) {
            size += labels.size() * 10;
        }
        /* datos */
        if (text != null) {
            size += 3 + text.length();
        }
        if (blob != null) {
            size += 3 + blob.length;
        }
        if (object != null) {
            size += 256;
        }
        /* N bytes de properties */
        if (bytes != null) {
            /* las props NO fueron decodificadas */
            size += bytes.length;
        }
        if (props != null) {
            /* las props fueron decodificadas */
            size += props.size() * 30;
        }
        /* GENERAR MENSAJE */
        final ByteBuf buf = new ByteBuf(size);
        /* header, los 4 bytes de largo se completan al final */
        buf.writeByte(0);
        buf.writeByte(0);
        buf.writeByte(0);
        buf.writeByte(0);
        buf.writeByte(this.type.getCode());
        buf.writeInt(this.status);
        /* labels */
        if (labels != null && labels.size() > 0) {
            // EnumMap iterates in ordinal order, so labels are always written in ascending code
            // order.
            for (Label key : labels.keySet()) {
                buf.writeByte(key.getCode());
                buf.writeString(this.getLabel(key));
            }
        }
        /* datos */
        if (text != null) {
            buf.writeByte(TEXT_FLAG);
            buf.writeString(text);
        }
        if (blob != null) {
            buf.writeByte(BYTES_FLAG);
            buf.writeVarBytes(blob);
        }
        // An object without bytes writes neither the flag nor the data.
        if (object != null && (objectBytes = object.getObjectBytes()) != null) {
            buf.writeByte(OBJECT_FLAG);
            buf.writeVarBytes(objectBytes);
        }
        /* N bytes de properties */
        if (bytes != null) {
            /* las props NO fueron decodificadas */
            buf.writeBytes(bytes, 0, bytes.length);
        } else if (props != null) {
            /* las props fueron decodificadas */
            for (final Map.Entry<String, Serializable> tup : props.entrySet()) {
                PropertyCodec.writeProperty(buf, tup.getKey(), tup.getValue());
            }
        }
        /* 1 octeto final END flag */
        buf.writeByte(END);
        /* ir al inicio del buffer para colocar el tamano de mensaje */
        message = buf.getArray(); // mensaje ya listo para enviar
        length = buf.readableBytes(); // tamano total en bytes
        // Example: 20 bytes in total gives a prefix of 16, written big-endian in bytes 0 to 3.
        size = length - 4; // sin los primeros 4 bytes de longitud
        message[0] = (byte) (size >>> 24);
        message[1] = (byte) (size >>> 16);
        message[2] = (byte) (size >>> 8);
        message[3] = (byte) (size);
        return ByteBuffer.wrap(message, 0, length);
    }
    /**
     * Decodifica el mensaje desde un byte buffer.
     */
    final void decode(final ByteBuffer buf) throws Exception {
        int remaining, flag;
        byte[] bytes;
        if (buf == null) {
            throw new NullPointerException("byte buffer is null");
        }
        /* header */
        if (PropertyCodec.readInt(buf) != buf.remaining()) {
            throw new IllegalArgumentException("Invalid message header");
        }
        // Masking makes the byte unsigned, so 0xEF reads as 239 and not as -17.
        this.setType(Type.fromCode(buf.get() & 0xFF));
        this.status = PropertyCodec.readInt(buf);
        /* labels */
        flag = buf.get() & 0xFF;
        // Every section is reset before reading, so an instance decoded twice keeps nothing from
        // the earlier content.
        this.labels = null;
        // Labels come first and end at the first byte of 0xEF or more. That byte then selects the
        // next section.
        while (flag < TEXT_FLAG) {
            this.setLabel(Label.fromCode(flag), PropertyCodec.readString(buf));
            flag = buf.get() & 0xFF;
        }
        /* datos */
        this.textData = null;
        // Text, bytes and object are each optional but can only appear in this order. A flag out
        // of order falls through to the properties section.
        if (flag == TEXT_FLAG) {
            this.textData = PropertyCodec.readString(buf);
            flag = buf.get() & 0xFF;
        }
        this.bytesData = null;
        if (flag == BYTES_FLAG) {
            this.bytesData = PropertyCodec.readBytes(buf);
            flag = buf.get() & 0xFF;
        }
        this.objectData = null;
        if (flag == OBJECT_FLAG) {
            this.objectData = new ObjectWrapper(PropertyCodec.readBytes(buf));
            flag = buf.get() & 0xFF;
        }
        /* N bytes de properties decodificadas luego */
        this.propsMap = null;
        this.propsBytes = null;
        // Any other flag is the kind byte of the first property. The raw bytes are kept as they
        // are, up to but not including the final END.
        if (flag != END && (remaining = buf.remaining()) > 0) {
            /* estas props se decodificaran solo cuando se lean */
            this.propsBytes = bytes = new byte[remaining];
            bytes[0] = (byte) flag;
            buf.get(bytes, 1, remaining - 1); // ya leyo 1 byte de FLAG
            flag = buf.get() & 0xFF;
        }
        /* 1 octeto final END flag */
        if (flag != END || buf.hasRemaining()) {
            throw new IllegalArgumentException("Invalid message bytes");
        }
    }
    /**
     * Decodifica las properties del mensaje, si es necesario.
     * @return
     * Properties.
     */
    private Map<String, Serializable> decodeProps() {
        byte[] bytes;
        if ((bytes = this.propsBytes) != null) {
            // The raw bytes are cleared before parsing. Parsing is attempted once, and if it
            // throws, those bytes are not kept.
            this.propsBytes = null; // se decodifican una sola vez
            final ByteBuffer buf = ByteBuffer.wrap(bytes);
            final Map<String, Serializable> props = new HashMap<>();
            // A do-while is used because propsBytes, when set by decode, always holds at least the
            // flag byte.
            do {
                /* el tipo del valor precede a la clave */
                final int kind = buf.get() & 0xFF;
                props.put(PropertyCodec.readString(buf), PropertyCodec.readValue(buf, kind));
            } while (buf.hasRemaining());
            this.propsMap = props;
        }
        return this.propsMap;
    }
}
