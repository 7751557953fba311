/*
 * Holds one network-switch message (a type, an integer status, labels keyed by Label, optional
 * text, byte and object payloads, and named typed properties) and converts it to and from a
 * length-prefixed binary frame. The typed getters and putters all go through getProperty and
 * putProperty, which call decodeProperties. Property bytes read by fromBuffer therefore stay raw
 * until the first property access, and toBuffer writes them back unchanged if nothing touched
 * them. toString renders the same content as XML-like text.
 */
package cl.pelnorex.desktopfx.netswitch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NetSwitchMessage implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int PROTOCOL_VERSION = 10;

	public static final int SUCCESS = 0;
	public static final int ERROR = -1;

	/**
	 * Each type's wire code is its ordinal, written as one byte by toBuffer and read back through
	 * fromCode, so inserting or reordering constants changes the codes both ends must agree on.
	 */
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

		public final int getCode() {
			return ordinal();
		}
		private static final Type[] VALUES = values();
		/**
		 * Maps a wire code back to a constant; any code outside 0 to 9, for example 10 with these
		 * ten constants, throws IllegalArgumentException.
		 */
		public static Type fromCode(int code) {
			if (code >= 0 && code < VALUES.length)
				return VALUES[code];
			throw new IllegalArgumentException("Invalid Type code: " + code);
		}
	}

	/**
	 * Label codes are ordinals too, and fromBuffer reads any byte below 239 as a label code, so
	 * codes must stay below the section markers 239, 240, 241 and 255.
	 */
	public enum Label {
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

		public final int getCode() {
			return ordinal();
		}
		private static final Label[] VALUES = values();
		public static Label fromCode(int code) {
			if (code >= 0 && code < VALUES.length)
				return VALUES[code];
			throw new IllegalArgumentException("Invalid Label code: " + code);
		}
	}

	/**
	 * Kept non-null by the constructors and by setType, which rejects null.
	 */
	private Type type;
	private int status;
	/**
	 * Decoded properties; never non-null together with propsBytes, since every path that sets one
	 * clears or consumes the other.
	 */
	private Map<String, Serializable> propsMap;
	/**
	 * Created on the first non-null putLabel; null simply means no labels.
	 */
	private EnumMap<Label, String> labels;
	private ObjectWrapper objectData;
	/**
	 * Raw property section kept by fromBuffer until decodeProperties parses it on first property
	 * access.
	 */
	private byte[] propsBytes;
	private byte[] bytesData;
	private String textData;

	public NetSwitchMessage() {
		setType(Type.Request);
	}
	/**
	 * A null type falls back to Request instead of reaching setType, which would throw.
	 */
	public NetSwitchMessage(Type type) {
		setType(type != null ? type : Type.Request);
	}
	public NetSwitchMessage(String text) {
		setType(Type.Request);
		setText(text);
	}
	public NetSwitchMessage(byte[] bytes) {
		setType(Type.Request);
		setBytes(bytes);
	}
	public NetSwitchMessage(Serializable object) {
		setType(Type.Request);
		setObject(object);
	}

	/**
	 * Resets to the state of a new default message: Request type, SUCCESS status, and no labels,
	 * payloads or properties.
	 */
	public final void clear() {
		type = Type.Request;
		status = NetSwitchMessage.SUCCESS;
		objectData = null;
		propsBytes = null;
		bytesData = null;
		propsMap = null;
		textData = null;
		labels = null;
	}

/* Type */

	public final Type getType() {
		return type;
	}

	public final void setType(Type type) {
		if (type != null) {
			this.type = type;
		}
		else
			throw new NullPointerException("message type is null");
	}

/* Status */

	public final int getStatus() {
		return status;
	}

	public final void setStatus(int status) {
		this.status = status;
	}

/* Labels */

	public final Set<Label> getLabelKeys() {
		EnumMap<Label, String> result;
		// Keys come back in Label declaration order, because EnumMap keeps its keys ordered by
		// ordinal.
		return (result = labels) != null ? Collections.unmodifiableSet(result.keySet()) : Collections.emptySet();
	}

	public final boolean hasLabel(Label key) {
		if (key != null) {
			EnumMap<Label, String> result;
			return (result = labels) != null && result.containsKey(key);
		}
		else
			throw new NullPointerException("label key is null");
	}

	public final String getLabel(Label key) {
		if (key != null) {
			EnumMap<Label, String> result;
			return (result = labels) != null ? result.get(key) : null;
		}
		else
			throw new NullPointerException("label key is null");
	}

	/**
	 * A null label removes the key instead of storing null, so hasLabel never reports a key whose
	 * value is null.
	 */
	public final void putLabel(Label key, String label) {
		if (key != null) {
			EnumMap<Label, String> result = labels;
			if (label != null) {
				if (result == null)
					labels = result = new EnumMap<Label, String>(Label.class);
				result.put(key, label);
			}
			else if (result != null) {
				result.remove(key);
			}
		}
		else
			throw new NullPointerException("label key is null");
	}

	public final void removeLabel(Label key) {
		if (key != null) {
			Map<Label, String> result;
			if ((result = labels) != null) {
				result.remove(key);
			}
		}
		else
			throw new NullPointerException("label key is null");
	}

	public final void clearLabels() {
		labels = null;
	}

/* Properties */

	public final Set<String> getPropertyNames() {
		Map<String, Serializable> result;
		// Like every property accessor, this goes through decodeProperties, so the first read
		// after fromBuffer parses the raw bytes.
		return (result = decodeProperties()) != null ? Collections.unmodifiableSet(result.keySet()) : Collections.emptySet();
	}

	public Set<Map.Entry<String, Serializable>> getPropertyEntries() {
		Map<String, Serializable> result;
		return (result = decodeProperties()) != null ? Collections.unmodifiableMap(result).entrySet() : Collections.emptySet();
	}

	public final PropertyType getPropertyType(String key) {
		if (key != null) {
			Map<String, Serializable> map;
			// A missing name yields UNDEFINED, and values that putObject wrapped report OBJECT,
			// because ObjectWrapper is not a mapped class.
			return PropertyType.valueOf((map = decodeProperties()) != null ? map.get(key) : null);
		}
		else
			throw new NullPointerException("property name is null");
	}

	public final boolean hasProperty(String key) {
		if (key != null) {
			Map<String, Serializable> result;
			return (result = decodeProperties()) != null && result.containsKey(key);
		}
		else
			throw new NullPointerException("property name is null");
	}

	/**
	 * Copies each property of the other message into this one, overwriting entries with the same
	 * name, after decoding both sides. When this message has no properties, a new HashMap is built
	 * so the two messages never share a map.
	 */
	public final void putProperties(NetSwitchMessage message) {
		if (message != null) {
			Map<String, Serializable> result;
			if ((result = message.decodeProperties()) != null) {
				Map<String, Serializable> map;
				if ((map = decodeProperties()) != null) {
					map.putAll(result);
				}
				else
					propsMap = new HashMap<String, Serializable>(result);
			}
		}
		else
			throw new NullPointerException("message is null");
	}

	public final void removeProperty(String key) {
		if (key != null) {
			Map<String, Serializable> result;
			if ((result = decodeProperties()) != null) {
				result.remove(key);
			}
		}
		else
			throw new NullPointerException("property name is null");
	}

	/**
	 * Clearing both fields drops the properties whether or not they were decoded yet.
	 */
	public final void clearProperties() {
		propsBytes = null;
		propsMap = null;
	}

	// Getters/Setters
	private final Serializable getProperty(String key) {
		Serializable result;
		if (key != null) {
			Map<String, Serializable> map;
			result = (map = decodeProperties()) != null ? map.get(key) : null;
		}
		else
			throw new NullPointerException("property name is null");
		return result;
	}
	/**
	 * A null value removes the name, matching putLabel, and the map is only created for the first
	 * non-null value.
	 */
	private final void putProperty(String key, Serializable data) {
		if (key != null) {
			Map<String, Serializable> map = decodeProperties();
			if (data != null) {
				if (map == null)
					propsMap = map = new HashMap<String, Serializable>();
				map.put(key, data);
			}
			else if (map != null) {
				map.remove(key);
			}
		}
		else
			throw new NullPointerException("property name is null");
	}

	public final BigDecimal getBigDecimal(String key) {
		Serializable result;
		// Each typed getter accepts null or an exact instance of its own type and throws
		// ClassCastException otherwise; for example, getInteger on a name holding a Long throws
		// instead of converting.
		if ((result = getProperty(key)) instanceof BigDecimal || result == null)
			return (BigDecimal)result;
		throw new ClassCastException("Property value is not a BigDecimal");
	}

	public final void putBigDecimal(String key, BigDecimal data) {
		putProperty(key, data);
	}

	public final BigInteger getBigInteger(String key) {
		Serializable result;
		if ((result = getProperty(key)) instanceof BigInteger || result == null)
			return (BigInteger)result;
		throw new ClassCastException("Property value is not a BigInteger");
	}

	public final void putBigInteger(String key, BigInteger data) {
		putProperty(key, data);
	}

	public final Boolean getBoolean(String key) {
		Serializable result;
		if ((result = getProperty(key)) instanceof Boolean || result == null)
			return (Boolean)result;
		throw new ClassCastException("Property value is not a Boolean");
	}

	public final void putBoolean(String key, Boolean data) {
		putProperty(key, data);
	}

	public final Byte getByte(String key) {
		Serializable result;
		if ((result = getProperty(key)) instanceof Byte || result == null)
			return (Byte)result;
		throw new ClassCastException("Property value is not a Byte");
	}

	public final void putByte(String key, Byte data) {
		putProperty(key, data);
	}

	public final byte[] getBytes() {
		// Unnamed payload, separate from any byte[] property read through getBytes(String).
		return bytesData;
	}

	public final void setBytes(byte[] data) {
		bytesData = data;
	}

	public final byte[] getBytes(String key) {
		Serializable result;
		if ((result = getProperty(key)) instanceof byte[] || result == null)
			return (byte[])result;
		throw new ClassCastException("Property value is not a byte[]");
	}

	public final void putBytes(String key, byte[] data) {
		putProperty(key, data);
	}

	public final Date getDate(String key) {
		Serializable result;
		if ((result = getProperty(key)) instanceof Date || result == null)
			return (Date)result;
		throw new ClassCastException("Property value is not a Date");
	}

	public final void putDate(String key, Date data) {
		putProperty(key, data);
	}

	public final Double getDouble(String key) {
		Serializable result;
		if ((result = getProperty(key)) instanceof Double || result == null)
			return (Double)result;
		throw new ClassCastException("Property value is not a Double");
	}

	public final void putDouble(String key, Double data) {
		putProperty(key, data);
	}

	public final Float getFloat(String key) {
		Serializable result;
		if ((result = getProperty(key)) instanceof Float || result == null)
			return (Float)result;
		throw new ClassCastException("Property value is not a Float");
	}

	public final void putFloat(String key, Float data) {
		putProperty(key, data);
	}

	public final Integer getInteger(String key) {
		Serializable result;
		if ((result = getProperty(key)) instanceof Integer || result == null)
			return (Integer)result;
		throw new ClassCastException("Property value is not an Integer");
	}

	public final void putInteger(String key, Integer data) {
		putProperty(key, data);
	}

	public final Long getLong(String key) {
		Serializable result;
		if ((result = getProperty(key)) instanceof Long || result == null)
			return (Long)result;
		throw new ClassCastException("Property value is not a Long");
	}

	public final void putLong(String key, Long data) {
		putProperty(key, data);
	}

	public final <T extends Serializable> T getObject(Class<T> type) {
		ObjectWrapper wrap;
		if (type != null) {
			if ((wrap = objectData) != null)
				return type.cast(wrap.getObject());
			return null;
		}
		else
			throw new NullPointerException("type class is null");
	}

	public final void setObject(Serializable data) {
		// The payload is held in an ObjectWrapper: toBuffer writes its getBytes() result, and
		// fromBuffer rebuilds the wrapper from those bytes.
		objectData = data != null ? new ObjectWrapper(data) : null;
	}

	public final <T extends Serializable> T getObject(String key, Class<T> type) {
		Serializable result;
		if (type != null) {
			// Values that putObject wrapped are unwrapped first. Values of the mapped kinds are
			// stored plain and are cast directly, and a missing name gives null, since casting
			// null returns null.
			if ((result = getProperty(key)) instanceof ObjectWrapper)
				result = ((ObjectWrapper)result).getObject();
			return type.cast(result);
		}
		else
			throw new NullPointerException("type class is null");
	}

	public final void putObject(String key, Serializable data) {
		// Only values whose class PropertyType does not map are wrapped. A String is stored as is
		// and can also be read with getText, an ArrayList is wrapped, and null is left unwrapped
		// so putProperty removes the name.
		if (PropertyType.valueOf(data) == PropertyType.OBJECT)
			data = new ObjectWrapper(data);
		putProperty(key, data);
	}

	public final Short getShort(String key) {
		Serializable result;
		if ((result = getProperty(key)) instanceof Short || result == null)
			return (Short)result;
		throw new ClassCastException("Property value is not a Short");
	}

	public final void putShort(String key, Short data) {
		putProperty(key, data);
	}

	public final int getTextLen() {
		String text;
		// Returns -1 when no text is set, so an empty text of length 0 can be told apart from no
		// text.
		return (text = textData) != null ? text.length() : -1;
	}

	public final String getText() {
		return textData;
	}

	public final void setText(String data) {
		textData = data;
	}

	public final String getText(String key) {
		Serializable result;
		if ((result = getProperty(key)) instanceof String || result == null)
			return (String)result;
		throw new ClassCastException("Property value is not a String");
	}

	public final void putText(String key, String data) {
		putProperty(key, data);
	}

/* Messages */

	@Override
	public final String toString() {
		// Labels and properties are emitted sorted, bytes as Base64, and text content with &, <
		// and > turned into numeric character references.
		StringBuilder buf = new StringBuilder(256);
		buf.append("<message type=\"").append(getType()).append('"');
		buf.append(" status=\"").append(getStatus()).append("\">");

		Set<Label> labelKeys = getLabelKeys();
		if (labelKeys != null && labelKeys.size() > 0) {
			List<Label> keylist = new ArrayList<Label>(labelKeys);
			// Labels sort by enum order; property names below sort by String natural order.
			Collections.sort(keylist);

			for (Label key : keylist)
				appendEscaped(buf.append("<label name=\"").append(key).append("\">"), getLabel(key)).append("</label>");
		}
		String text;
		if ((text = textData) != null)
			appendEscaped(buf.append("<text>"), text).append("</text>");
		byte[] bytes;
		if ((bytes = bytesData) != null)
			buf.append("<bytes>").append(Base64.getEncoder().encodeToString(bytes)).append("</bytes>");
		ObjectWrapper objectWrap;
		Object data;
		if ((objectWrap = objectData) != null && (data = objectWrap.getObject()) != null)
			appendEscaped(buf.append("<object>"), String.valueOf(data)).append("</object>");

		Set<String> propertyNames = getPropertyNames();
		if (propertyNames != null && propertyNames.size() > 0) {
			List<String> namelist = new ArrayList<String>(propertyNames);
			Collections.sort(namelist);

			for (String name : namelist) {
				buf.append("<property name=\"");
				// Attribute value: double quotes are escaped as well
				if (name != null) {
					final int len = name.length();
					for (int n = 0; n < len; n++) {
						switch (name.charAt(n)) {
							case '"':
								buf.append("&#34;");
								break;
							case '&':
								buf.append("&#38;");
								break;
							case '<':
								buf.append("&#60;");
								break;
							case '>':
								buf.append("&#62;");
								break;
							default:
								buf.append(name.charAt(n));
						}
					}
				}
				buf.append("\">");
				appendEscaped(buf, String.valueOf(getProperty(name))).append("</property>");
			}
		}
		buf.append("</message>");

		return buf.toString();
	}
	/**
	 * Escaping for element content only: double quotes pass through unchanged, unlike the
	 * attribute escaping used for property names.
	 */
	private static StringBuilder appendEscaped(StringBuilder target, String value) {
		if (value == null)
			return target;
		final int len = value.length();
		for (int n = 0; n < len; n++) {
			switch (value.charAt(n)) {
				case '&':
					target.append("&#38;");
					break;
				case '<':
					target.append("&#60;");
					break;
				case '>':
					target.append("&#62;");
					break;
				default:
					target.append(value.charAt(n));
			}
		}
		return target;
	}

	/**
	 * Frame layout: a 4-byte big-endian body length, the type code byte, the status, each label as
	 * its code plus string, then 239 plus text, 240 plus bytes and 241 plus object bytes, then the
	 * property section and a closing 255.
	 */
	public final ByteBuffer toBuffer() throws Exception {
		// Copying the fields into locals lets the size estimate and the writes below use the same
		// references.
		Map<String, Serializable> propsMap = this.propsMap;
		Map<Label, String> labelsMap = this.labels;
		ObjectWrapper wrap = this.objectData;
		byte[] propsBytes = this.propsBytes;
		byte[] bytesData = this.bytesData;
		String textData = this.textData;

		// Estimate buffer length
		int buflen = 10;
		if (labelsMap != null)
			buflen += labelsMap.size() * 10;
		if (textData != null)
			buflen += 3 + textData.length();
		if (bytesData != null)
			buflen += 3 + bytesData.length;
		if (propsMap != null)
			buflen += propsMap.size() * 30;
		if (propsBytes != null)
			buflen += propsBytes.length;
		if (wrap != null)
			buflen += 256;

		GrowableByteBuffer buf = new GrowableByteBuffer(buflen);

		// Write message body
		buf.writeByte(0); // placeholder for body length
		buf.writeByte(0); // placeholder for body length
		buf.writeByte(0); // placeholder for body length
		buf.writeByte(0); // placeholder for body length
		buf.writeByte(getType().getCode());
		buf.writeInt(getStatus());

		// Write labels
		if (labelsMap != null && labelsMap.size() > 0) {
			for (Label key : labelsMap.keySet()) {
				buf.writeByte(key.getCode());
				buf.writeString(getLabel(key));
			}
		}
		// Write text
		if (textData != null) {
			// The markers 239, 240 and 241 sort above every label code and below 255, and
			// fromBuffer expects these sections in exactly this order.
			buf.writeByte(239);
			buf.writeString(textData);
		}
		// Write binary data
		if (bytesData != null) {
			buf.writeByte(240);
			buf.writeByteArray(bytesData);
		}
		// Write single object
		byte[] objectData;
		// An object whose getBytes() returns null is left out of the frame.
		if (wrap != null && (objectData = wrap.getBytes()) != null) {
			buf.writeByte(241);
			buf.writeByteArray(objectData);
		}
		// Write message properties
		if (propsBytes != null) {
			// Undecoded property bytes from fromBuffer go out verbatim, which skips a decode and
			// re-encode; they already exclude the closing 255.
			buf.writeBytes(propsBytes, propsBytes.length);
		}
		else if (propsMap != null) {
			for (Map.Entry<String, Serializable> entry : propsMap.entrySet())
				PropertyCodec.writeProperty(buf, entry.getKey(), entry.getValue());
		}
		buf.writeByte(255);

		// Fill leading 4 bytes with size of body
		byte[] result = buf.getArray();
		// The body length excludes the 4-byte prefix: for example, 40 readable bytes store 36,
		// high byte first.
		final int bodylen = buf.readableBytes() - Integer.BYTES;
		result[0] = (byte)(bodylen >>> 24);
		result[1] = (byte)(bodylen >>> 16);
		result[2] = (byte)(bodylen >>>  8);
		result[3] = (byte)(bodylen);

		// The backing array may be longer than the written data, so the returned buffer is limited
		// to readableBytes.
		return ByteBuffer.wrap(result, 0, buf.readableBytes());
	}

	/**
	 * Expects the source to be positioned at the start of a frame and to hold exactly one frame,
	 * because the declared length must equal what remains after the prefix. Labels, payloads and
	 * properties are all reset before being read, so none of the earlier values survive.
	 */
	public final void fromBuffer(ByteBuffer source) throws Exception {
		int result;
		if (source != null) {
			if (ByteBufferUtils.readInt(source) == source.remaining()) {
				// The type byte is read unsigned, and an out-of-range code throws from fromCode.
				setType(Type.fromCode(source.get() & 0xff));
				setStatus(ByteBufferUtils.readInt(source));
			}
			else
				throw new IllegalArgumentException("Invalid message header");
		}
		else
			throw new NullPointerException("byte buffer is null");

		// Read labels
		result = source.get() & 0xff;
		labels = null;
		// Each byte below 239 is a label code followed by its string; the first byte at or above
		// 239 ends the labels and is then tested against the section markers.
		while (result < 239) {
			putLabel(Label.fromCode(result), ByteBufferUtils.readString(source));
			result = source.get() & 0xff;
		}
		/* Read character data */
		this.textData = null;
		if (result == 239) {
			this.textData = ByteBufferUtils.readString(source);
			result = source.get() & 0xff;
		}
		/* Read binary data */
		this.bytesData = null;
		if (result == 240) {
			this.bytesData = ByteBufferUtils.readBytes(source);
			result = source.get() & 0xff;
		}
		/* Read single object */
		this.objectData = null;
		if (result == 241) {
			this.objectData = new ObjectWrapper(ByteBufferUtils.readBytes(source));
			result = source.get() & 0xff;
		}
		/* Read message properties */
		this.propsMap = null;
		this.propsBytes = null;
		int remaining;
		// Any other byte starts the property section. It is kept raw together with everything up
		// to the last byte, and the code already read is put back at index 0. For example, with 20
		// bytes left after the code, the array holds the code plus 19 bytes, and the 20th must be
		// the closing 255.
		if (result != 255 && (remaining = source.remaining()) > 0) {
			this.propsBytes = new byte[remaining];
			this.propsBytes[0] = (byte)result;
			source.get(this.propsBytes, 1, remaining - 1);
			result = source.get() & 0xff;
		}
		// Rejects a missing terminator or trailing bytes, including a non-255 code with nothing
		// after it.
		if (result != 255 || source.hasRemaining())
			throw new IllegalArgumentException("Invalid message bytes");
	}

	// Lazy property decoder
	private Map<String, Serializable> decodeProperties() {
		byte[] bytes;
		if ((bytes = propsBytes) != null) {
			propsBytes = null;
			ByteBuffer source = ByteBuffer.wrap(bytes);
			Map<String, Serializable> result = new HashMap<String, Serializable>();
			int code;

			// The do-while assumes at least one entry, which holds because fromBuffer only stores
			// a non-empty array.
			do {
				code = source.get() & 0xff;
				result.put(ByteBufferUtils.readString(source), PropertyCodec.readProperty(source, code));
			} while (source.hasRemaining());

			propsMap = result;
		}
		return propsMap;
	}

	/**
	 * An existing message is returned itself, not copied. A String becomes the text payload and a
	 * byte[] the bytes payload, anything else becomes the object payload, and null yields an empty
	 * Request message.
	 */
	public static NetSwitchMessage valueOf(Serializable object) {
		if (object instanceof NetSwitchMessage)
			return (NetSwitchMessage)object;
		else if (object instanceof String)
			return new NetSwitchMessage((String)object);
		else if (object instanceof byte[])
			return new NetSwitchMessage((byte[])object);
		else
			return new NetSwitchMessage(object);
	}
}
