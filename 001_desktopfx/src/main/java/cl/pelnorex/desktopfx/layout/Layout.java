/*
 * Holds an ordered definition of fixed-width record fields. It is built either by calling addField
 * in sequence and then complete, or by compile, which parses a text specification line by line.
 * While incomplete, a running length and an open list give each new field its offset. Once
 * complete, the getters expose the name, length, fields and signature, and further definition
 * calls throw. toString writes the definition in the same line format compile reads: a VR header,
 * one line per field with LE after each list, and a CS trailer, optionally checked by MD5.
 */
package cl.pelnorex.desktopfx.layout;

import java.io.Serializable;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Layout.
 */
public final class Layout implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stamps the VR header written by toString. compile's digest leaves this timestamp out, so
	 * regenerated text keeps the same signature.
	 */
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss");

	/**
	 * Keyed by normalized field name in insertion order, which is the order fields() returns and
	 * toString writes. List children follow their LIST entry.
	 */
	private final LinkedHashMap<String, LayoutField> fieldMap = new LinkedHashMap<>();

	/**
	 * The list opened by the last LIST line and not yet closed by LISTEND. While it is set, new
	 * fields attach as its children and complete refuses to run.
	 */
	private ListField layoutParent;
	private String layoutSignature;
	private Locale layoutLocale;
	private String layoutName;
	/**
	 * Offset for the next field. Inside an open list it counts from the start of one occurrence,
	 * otherwise from the record start. After completion it is the record's total length.
	 */
	private int layoutLength;

	public Layout() {
		this(null);
	}

	public Layout(Locale locale) {
		layoutLocale = locale;
	}

	/**
	 * Obtiene el nombre del layout.
	 * @return El nombre del layout o {@code null} si la definición no está completada.
	 */
	public final String getName() {
		return (isComplete()) ? layoutName : null;
	}

	/**
	 * Establece el nombre del layout. Si el nombre no está en mayúsculas, es convertido
	 * automáticamente a mayúsculas.
	 * @param name Nombre.
	 * @throws NullPointerException si {@code name} es {@code null} o vacío.
	 * @throws IllegalStateException si la definición está completada.
	 */
	public final void setName(String name) {
		if (name == null || name.isEmpty())
			throw new NullPointerException("layout name is null or empty");

		if (isComplete())
			throw new IllegalStateException("Layout definition is complete");

		// Only upper-cases, unlike normalizeName, so any hyphen stays in the stored name.
		layoutName = name.toUpperCase();
	}

	/**
	 * Obtiene el largo total del layout.
	 * @return Largo total del layout o 0 si la definición no está completada.
	 */
	public final int getLength() {
		return (isComplete()) ? layoutLength : 0;
	}

	/**
	 * Obtiene la firma del layout.
	 * @return Firma del layout o {@code null} si la definición no está completada.
	 */
	public final String getSignature() {
		return layoutSignature;
	}

	public final Locale getLocale() {
		return layoutLocale;
	}

	/**
	 * Requires a complete definition and pushes the locale to every defined field. The
	 * constructor's locale is the one fields receive while they are being added.
	 */
	public final void setLocale(Locale locale) {
		if (!isComplete())
			throw new IllegalStateException("Layout definition is not complete");

		layoutLocale = locale;

		for (LayoutField field : fields()) {
			field.setLocale(locale);
		}
	}

	/**
	 * Obtiene un campo por su nombre.
	 * @param name Nombre del campo.
	 * @return Campo o {@code null} si el campo no existe.
	 * @throws NullPointerException si {@code name} es {@code null} o vacío.
	 */
	public final LayoutField getField(String name) {
		if (name == null || name.isEmpty())
			throw new NullPointerException("Field name is null or empty");

		// The name is looked up as given, without normalizeName, so a field added as "a-b" is
		// found only as "A_B". Before completion this returns null even for defined fields.
		return isComplete() ? fieldMap.get(name) : null;
	}

	/**
	 * Indica si un campo existe en el layout.
	 * @param name Nombre del campo.
	 * @return {@code true} si el campo a revisar existe en el layout.
	 * @throws NullPointerException si {@code name} es {@code null} o vacío.
	 */
	public final boolean exists(String name) {
		if (name == null || name.isEmpty())
			throw new NullPointerException("Field name is null or empty");

		return isComplete() ? fieldMap.containsKey(name) : false;
	}

	/**
	 * Obtiene los campos del layout.
	 * @return Colección no modificable de campos del layout.
	 */
	public final Collection<LayoutField> fields() {
		if (!isComplete())
			return Collections.emptyList();

		return Collections.unmodifiableCollection(fieldMap.values());
	}

	/**
	 * Appends one field at the running length and returns it, or returns null for LISTEND. For
	 * LIST, scaleOrOccurs is the occurrence count; for NUMERIC and SIGNED it is the scale. VERSION
	 * and CHECKSUM throw.
	 */
	public final LayoutField addField(FieldType type, String name, int size, int scaleOrOccurs, String defaultValue) {
		if (type == null)
			throw new NullPointerException("Field type is null");

		if (name == null || name.isEmpty())
			throw new NullPointerException("Field name is null or empty");

		if (isComplete())
			throw new IllegalStateException("Layout definition is complete");

		LayoutField field;

		// After this, the map key, the LISTEND name check and duplicate detection all use the
		// upper-case name with '-' turned into '_'.
		name = normalizeName(name);

		switch (type) {
			case ALPHA:
				field = new AlphaField(this, name, size, defaultValue, layoutLocale);
				// attachTo gets the open list (or null) and the running length as offset, and its
				// result advances the running length.
				layoutLength += field.attachTo(layoutParent, layoutLength);
				break;

			case DATE:
				field = new DateField(this, name, size, defaultValue, layoutLocale);
				layoutLength += field.attachTo(layoutParent, layoutLength);
				break;

			case LIST:
				if (layoutParent != null)
					throw new IllegalStateException("Missing end of list: " + layoutParent.getName());

				// Only one list may be open at a time, so a nested LIST throws above.
				layoutParent = new ListField(this, name, size, scaleOrOccurs, defaultValue, layoutLocale);
				layoutParent.attachTo(null, layoutLength);
				field = layoutParent;
				// The list keeps the record offset it was attached at, and counting restarts at 0
				// so its children are measured within one occurrence.
				layoutLength = 0;
				break;

			case LISTEND:
				if (layoutParent == null)
					throw new IllegalStateException("Missing start of list: " + name);

				if (!layoutParent.fieldName.equals(name))
					throw new IllegalArgumentException("Invalid list name: " + name);

				// The list's length becomes one occurrence's width, and the record length resumes
				// after all occurrences. Example: a list at offset 10 with 3 occurrences of 5
				// characters gives 10 + 3 * 5 = 25.
				layoutParent.fieldLength = layoutLength;
				layoutLength = layoutParent.fieldOffset + layoutParent.fieldOccurs * layoutLength;
				layoutParent = null;
				return null;

			case NUMERIC:
				field = new PositiveNumericField(this, name, size, scaleOrOccurs, defaultValue, layoutLocale);
				layoutLength += field.attachTo(layoutParent, layoutLength);
				break;

			case RUT:
				field = new RutField(this, name, size, defaultValue, layoutLocale);
				layoutLength += field.attachTo(layoutParent, layoutLength);
				break;

			case SIGNED:
				field = new SignedNumericField(this, name, size, scaleOrOccurs, defaultValue, layoutLocale);
				layoutLength += field.attachTo(layoutParent, layoutLength);
				break;

			case TEXT:
				field = new LayoutTextField(this, name, size, defaultValue, layoutLocale);
				layoutLength += field.attachTo(layoutParent, layoutLength);
				break;

			default:
				throw new IllegalArgumentException("Invalid field type: " + type);
		}

		// A second field with the same normalized name throws IllegalArgumentException.
		if (fieldMap.put(name, field) != null)
			throw new IllegalArgumentException("Field " + name + " already defined");

		return field;
	}

	public static LayoutField createField(FieldType type, String name, int size, int scaleOrOccurs, String defaultValue, int offset, int rounding) {
		return createField(type, name, size, scaleOrOccurs, defaultValue, offset, rounding, null);
	}

	/**
	 * Builds one standalone field with no owning layout, taking offset and rounding explicitly
	 * instead of from a running length. Because nothing is tracked, LISTEND, VERSION and CHECKSUM
	 * throw.
	 */
	public static LayoutField createField(FieldType type, String name, int size, int scaleOrOccurs, String defaultValue, int offset, int rounding, Locale locale) {
		if (type == null)
			throw new NullPointerException("Field type is null");

		if (name == null || name.isEmpty())
			throw new NullPointerException("Field name is null or empty");

		name = normalizeName(name);

		switch (type) {
			case ALPHA:
				return new AlphaField(null, name, size, defaultValue, offset, rounding, locale);

			case DATE:
				return new DateField(null, name, size, defaultValue, offset, rounding, locale);

			case LIST:
				return new ListField(null, name, size, scaleOrOccurs, defaultValue, offset, rounding, locale);

			case NUMERIC:
				return new PositiveNumericField(null, name, size, scaleOrOccurs, defaultValue, offset, rounding, locale);

			case RUT:
				return new RutField(null, name, size, defaultValue, offset, rounding, locale);

			case SIGNED:
				return new SignedNumericField(FieldType.SIGNED, null, name, size, scaleOrOccurs, defaultValue, offset, rounding, locale);

			case TEXT:
				return new LayoutTextField(null, name, size, defaultValue, offset, rounding, locale);

			default:
				throw new IllegalArgumentException("Invalid field type: " + type);
		}
	}

	/**
	 * Indica si la definición está completada.
	 * @return {@code true} si la definición está completada.
	 */
	public final boolean isComplete() {
		// Completion is marked only by a non-null signature, which complete always sets.
		return (layoutSignature != null);
	}

	/**
	 * Indica que la definición está completada.
	 * @param signature Firma de la definición. Puede ser {@code null}.
	 * @throws IllegalStateException si la definición no puede ser completada.
	 */
	public final void complete(String signature) {
		if (isComplete())
			throw new IllegalStateException("Layout definition is complete");

		if (layoutParent != null)
			throw new IllegalStateException("Missing end of list " + layoutParent.getName());

		// A null signature is stored as an empty string, so the layout still counts as complete.
		layoutSignature = (signature != null) ? signature : "";
	}

	@Override
	public final String toString() {
		if (!isComplete())
			throw new IllegalStateException("Layout definition is not complete");

		StringBuilder builder = new StringBuilder(4000);

		// Header VR:1.0:NAME:timestamp. compile takes the name from it and digests only
		// VR:1.0:NAME.
		builder.append("VR:1.0:").append(getName()).append(':');
		builder.append(FormatUtils.formatDate(timestampFormat, new Date()));
		builder.append('\n');

		LayoutField lastParent = null;

		// An LE line for the open list is written at the first later field without a parent, or
		// after the loop if the list ends the record. This relies on children being stored right
		// after their LIST field.
		for (LayoutField field : fields()) {
			if (lastParent != null) {
				if (field.getParent() == null) {
					appendField(builder, FieldType.LISTEND, lastParent);
					lastParent = null;
				}
			}

			FieldType type = field.getType();

			if (type == FieldType.LIST)
				lastParent = field;

			appendField(builder, type, field);
		}

		if (lastParent != null) {
			appendField(builder, FieldType.LISTEND, lastParent);
		}

		// Trailer CS:length:NAME:signature. compile digests it without the signature and stops
		// reading there.
		builder.append("CS:").append(getLength());
		builder.append(':').append(getName());
		builder.append(':').append(getSignature());
		builder.append('\n');

		return builder.toString();
	}

	/**
	 * Writes alias:length[.scale]:NAME[:default], omitting a scale of 0. For a list whose
	 * getLength is 5 with 3 occurrences, LIST writes LB:15.3:NAME and LISTEND writes LE:15:NAME.
	 */
	private static void appendField(StringBuilder builder, FieldType type, LayoutField field) {
		builder.append(type.getAlias());

		int scale = field.getScale();
		int length = field.getLength();

		switch (type) {
			case LIST:
				scale = field.getOccurs();
				length *= scale;
				break;

			case LISTEND:
				length *= field.getOccurs();
				scale = 0;
				break;

			default:
				break;
		}

		builder.append(':').append(length);

		if (scale > 0)
			builder.append('.').append(scale);

		builder.append(':').append(field.getName());

		String definedDefault = field.getDefinedDefault();

		if (definedDefault != null)
			builder.append(':').append(definedDefault);

		builder.append('\n');
	}

	public static String normalizeName(String name) {
		// Null stays null. Example: "item-code" becomes "ITEM_CODE".
		return (name != null) ? name.toUpperCase().replace('-', '_') : null;
	}

	/**
	 * Groups are alias, length, optional scale after a dot, name, and an optional default taking
	 * the rest of the line, colons included. Example: N:8.2:AMOUNT:0 gives N, 8, 2, AMOUNT, 0. The
	 * VR header's 1.0 parses as length 1, scale 0, and its timestamp becomes the default.
	 */
	private static final Pattern layoutLinePattern = Pattern.compile("^(\\w+):(\\d+)(?:\\.(\\d+))?:([\\w-]+)(?::(.*))?$");

	public static Layout compile(String text, boolean signature) {
		if (text == null || text.isEmpty())
			throw new NullPointerException("specification is null or empty");

		// Without a digest, any CS value is accepted, but a CS line with a value is still
		// required.
		MessageDigest md5 = (signature) ? createMd5Digest() : null;

		Layout layout = new Layout();

		String layoutSignature = null;

		lines:
		for (String line : text.split("\n")) {
			int length = line.length();

			// Strips a trailing carriage return so CRLF text matches the pattern and is digested
			// the same as LF text.
			if (length > 0 && line.charAt(length - 1) == '\r')
				line = line.substring(0, --length);

			Matcher matcher = layoutLinePattern.matcher(line);

			// Any non-matching line throws, including an empty line between definitions.
			if (!matcher.matches())
				throw new IllegalArgumentException("Invalid layout field: [" + line + "]");

			String fieldAlias = matcher.group(1);
			String fieldLengthAndScale = matcher.group(2);
			String fieldScale = matcher.group(3);
			String fieldName = matcher.group(4);
			String fieldDefault = matcher.group(5);

			FieldType fieldType = FieldType.fromAlias(fieldAlias);

			switch (fieldType) {
				case CHECKSUM:
					if (md5 != null)
						md5.update(FormatUtils.toBytes("CS:" + fieldLengthAndScale + ":" + fieldName));

					// The CS value becomes the expected signature, and lines after CS are never
					// read.
					layoutSignature = fieldDefault;
					// the checksum line ends the specification
					break lines;

				case VERSION:
					if (md5 != null) {
						// Resetting discards anything digested before the VR line.
						md5.reset();
						md5.update(FormatUtils.toBytes("VR:1.0:" + fieldName));
					}

					layout.setName(fieldName);
					break;

				default:
					// Field lines, LE lines included, are digested as their full text.
					if (md5 != null)
						md5.update(line.getBytes());

					// For LB lines the number after the dot is the occurrence count, passed as
					// scaleOrOccurs.
					int length1 = Integer.parseInt(fieldLengthAndScale);
					int scale = (fieldScale != null) ? Integer.parseInt(fieldScale) : 0;
					layout.addField(fieldType, fieldName, length1, scale, fieldDefault);
					break;
			}
		}

		// Reached when no CS line appears or the CS line carries no value.
		if (layoutSignature == null)
			throw new IllegalArgumentException("Layout " + layout.getName() + " without signature");

		// The digest, encoded by FormatUtils.encodeBytes, must equal the CS value exactly.
		if (md5 != null && !FormatUtils.encodeBytes(md5.digest()).equals(layoutSignature))
			throw new IllegalArgumentException("Layout " + layout.getName() + " with invalid signature");

		// complete also rejects a list left open, that is, an LB line without its LE line.
		layout.complete(layoutSignature);

		return layout;
	}

	private static MessageDigest createMd5Digest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (Throwable t) {
			throw new IllegalStateException("Could not obtain MD5 digest", t);
		}
	}

}
