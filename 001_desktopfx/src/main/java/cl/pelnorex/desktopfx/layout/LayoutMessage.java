package cl.pelnorex.desktopfx.layout;

import cl.pelnorex.desktopfx.util.XmlUtil;

import java.io.Serializable;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Message with a structure defined by a {@link Layout}.
 */
public class LayoutMessage implements Serializable, Cloneable {

    /**
     * Prepares an empty {@code LayoutMessage} without layout.
     * @see #setLayout(cl.pelnorex.desktopfx.layout.Layout)
     * @see #setText(java.lang.String)
     */
    public LayoutMessage() {
        this(null, null);
    }

    /**
     * Prepares {@code LayoutMessage} from a {@code String}.
     * @param text is message text content
     */
    public LayoutMessage(String text) {
        this(text, null);
    }

    /**
     * Prepares an empty {@code LayoutMessage} from a {@code Layout}.
     * @param layout is layout to use
     */
    public LayoutMessage(Layout layout) {
        this(null, layout);
    }

    /**
     * Prepares {@code LayoutMessage} from a {@code String} and a {@code Layout}.
     * @param text is message text
     * @param layout is layout to use
     */
    public LayoutMessage(String text, Layout layout) {
        // Text is stored as given and not padded to the layout length; reads past its end return
        // "" until a write or initFields grows it.
        setLayout(layout);
        setText(text);
    }

    /**
     * Defines whether the message will be signed (for ANSI output);
     * by default, {@code signANSI} is {@code false} unless {@code "cl.pelnorex.desktopfx.layout.message.ansi"} is set to {@code true} as a JVM system property at start-up.
     * @return {@code true} if the message has been set to produce ANSI sign-extended output
     */
    public final boolean isSignANSI() {
        return this.signANSI;
    }

    /**
     * Sets whether the message will be signed (for ANSI output).
     * @param signANSI shall be set to {@code true} if the message will produce ANSI sign-extended output
     * @see #isSignANSI()
     */
    public final void setSignANSI(boolean signANSI) {
        this.signANSI = signANSI;
    }

    /**
     * Captured when the instance is created, so later changes to the static default leave existing
     * messages unchanged.
     */
    private boolean signANSI = defaultSignANSI;

    /**
     * The default ANSI sign-extended setting for messages;
     * set by the JVM system property named {@code "cl.pelnorex.desktopfx.layout.message.ansi"}.
     * @return the default for new messages
     */
    public static boolean getDefaultSignANSI() {
        return defaultSignANSI;
    }

    /**
     * Sets the default ANSI setting, for new created messages.
     * @param defaultSignANSI the new default for new messages
     * @see #isSignANSI()
     */
    public static void setDefaultSignANSI(boolean defaultSignANSI) {
        LayoutMessage.defaultSignANSI = defaultSignANSI;
    }

    /**
     * Read once at class initialization; it is true only when the property text is "true",
     * ignoring case.
     */
    private static boolean defaultSignANSI = Boolean.getBoolean("cl.pelnorex.desktopfx.layout.message.ansi");

    /**
     * Gets the length of message text.
     * @return number of characters in this message
     */
    public final int getTextLen() {
        return this.chars.length;
    }

    /**
     * Gets the complete content of this message.
     * @return total {@code String} representation of the message
     */
    public final String getText() {
        return new String(this.chars);
    }

    /**
     * Gets the complete content of this message.
     * @param trimRight shall be set to {@code true} to right-trim extra spaces of the result
     * @return total {@code String} representation of the message
     */
    public final String getText(boolean trimRight) {
        // Only ASCII space (32) is trimmed; tabs and other whitespace stay.
        if (!trimRight) return getText();
        final char[] chars = this.chars;
        int len = chars.length;
        while (len > 0 && chars[len - 1] == 32) --len;
        return new String(chars, 0, len);
    }

    /**
     * Sets the complete content of this message.
     * @param text is a {@code String} with fully formatted message as expected by this instance
     */
    public final void setText(String text) {
        if (text == null) {
            // Null and empty text share one zero-length array, which is never written into: any
            // write with a non-empty range first replaces it through ensureLength.
            this.chars = EMPTY_CHARS;
        } else {
            final int len = text.length();
            if (len == 0) {
                this.chars = EMPTY_CHARS;
            } else {
                this.chars = new char[len];
                text.getChars(0, len, this.chars, 0);
            }
        }
    }

    /**
     * Fixed-width content; it grows only through ensureLength and shrinks only when setText
     * replaces it.
     */
    private char[] chars;

    /**
     * Gets a substring from the {@code LayoutMessage} content.
     * Trailing spaces are removed from the result.
     * @param begin begin position of the substring
     * @param end end position (exclusive) of the substring
     * @return a possibly empty {@code String} from the substring, or {@code null} if the first character is the null marker
     * @see #getSubstring(int, int, boolean, boolean)
     */
    public final String getSubstring(final int begin, final int end) {
        return getSubstring(begin, end, true, true);
    }

    /**
     * Gets a substring from the {@code LayoutMessage} content.
     * @param begin begin position of the substring
     * @param end end position (exclusive) of the substring
     * @param trimRight shall be set to {@code true} to remove trailing spaces of the result
     * @param skipIfTerminator shall be set to {@code true} to return null if the first character is the null marker ({@code '\u001a'})
     * @return a possibly empty {@code String} from the substring, or {@code null} as described above
     * @see #getSubstring(int, int)
     */
    public final String getSubstring(final int begin, final int end, boolean trimRight, boolean skipIfTerminator) {
        final char[] chars = this.chars;
        final int max = chars.length;
        // Reading wholly past the content yields "" rather than null, even when skipIfTerminator
        // is set, as if the message had trailing spaces.
        if (begin >= max) return "";
        // Only the first character of the range is checked for the null marker.
        if (skipIfTerminator && chars[begin] == '\u001a') return null;
        // The end is clipped to the content. Example: content "AB  " with range 0..10 clips to 4
        // and trims to "AB".
        int len = end > max ? max : end;
        if (trimRight) while (len > begin && chars[len - 1] == 32) --len;
        if (len <= begin) return "";
        return new String(chars, begin, len - begin);
    }

    /**
     * Sets a substring within the {@code LayoutMessage} content.
     * <p>
     * Note: trailing spaces are added to fill up the length; if the input is too long it will be clipped.
     * </p>
     * @param begin begin position of the substring
     * @param end end position (exclusive) of the substring
     * @param value is a possibly empty {@code String} to set; {@code null} fills the range with the null marker
     */
    public final void setSubstring(final int begin, final int end, final String value) {
        // An empty or reversed range is a no-op and does not grow the message.
        final int len = end - begin;
        if (len <= 0) return;
        // Grows first so end may lie beyond the current text; the gap is filled with spaces.
        ensureLength(end);
        int pos = begin;
        final char[] chars = this.chars;
        // Null fills the whole range with the marker, so a later getSubstring with
        // skipIfTerminator returns null for it.
        if (value == null) {
            while (pos < end) chars[pos++] = '\u001a';
        } else {
            final int valueMax = value.length();
            // Longer values are clipped and shorter ones space-padded. Example: range of 3 with
            // "ABCDE" stores "ABC"; with "A" it stores "A  ".
            final int valueLen = valueMax > len ? len : valueMax;
            value.getChars(0, valueLen, chars, pos);
            pos += valueLen;
            while (pos < end) chars[pos++] = ' ';
        }
    }

    /**
     * Never shrinks. New positions get spaces rather than '\0', so they read back as blank and
     * trim away.
     */
    private void ensureLength(final int to) {
        final int size = this.chars.length;
        if (size < to) {
            final char[] _new = new char[to];
            System.arraycopy(this.chars, 0, _new, 0, size);
            for (int i = size; i < to; ++i) _new[i] = ' ';
            this.chars = _new;
        }
    }

    /**
     * Gets the {@link Layout} assigned to the message.
     * @return the {@code Layout} or {@code null} if none has been assigned
     */
    public final Layout getLayout() {
        return this.layout;
    }

    /**
     * Sets the {@link Layout} for the message.
     * @param layout is the message {@code Layout} or {@code null}
     */
    public final void setLayout(Layout layout) {
        this.layout = layout;
    }

    private Layout layout;

    /**
     * Verifies the provided {@link Layout} name is the current message {@code Layout} (see {@link #getLayout()}).
     * @param layoutName is the {@code Layout} name to verify
     * @return the current message {@code Layout}
     */
    public final Layout verifyLayout(String layoutName) {

        // sanity check:
        if ((layoutName == null) || layoutName.isEmpty()) throw new NullPointerException("Layout name is null or empty");

        final Layout layout = this.layout;

        // A missing layout and a different name give the same message; names are compared after
        // Layout.normalizeName on both sides.
        if (layout == null) {
            throw new IllegalArgumentException("Message layout is not ".concat(layoutName));
        } else if (!Layout.normalizeName(layoutName).equals(Layout.normalizeName(layout.getName()))) {
            throw new IllegalArgumentException("Message layout is not ".concat(layoutName));
        }

          return layout;
    }

    /**
     * Initializes the message's fields with the current {@link Layout}'s default values.
     */
    public final void initFields() {
        final Layout layout = this.layout;
        if (layout == null) return;
        // Grows to the layout length before writing defaults, so every field range exists; longer
        // text is not truncated.
        ensureLength(layout.getLength());
        for (LayoutField field : layout.fields()) {
            // leaves List fields untouched
            if (field.getType() == FieldType.LIST) continue;
            // Every occurrence gets its default, not just the first.
            for (int part = 0, occurs = field.getOccurs(); part < occurs; ++part) {
                field.setDefault(this, part);
            }
        }
    }

    /**
     * Re-initializes the message's fields with the current {@code Layout}'s default values, matching fields from a different one.
     * Any non-matching fields are set to defaults.
     * If {@code previous} is {@code null} or has no {@code Layout}, this is the same as {@link #initFields()}.
     * @param previous is a {@code LayoutMessage} with an existing {@code Layout} of a different type
     */
    public final void initFields(LayoutMessage previous) {
        if (previous == null) {
            initFields();
            return;
        }
        // A previous message without a layout gives no source fields, so this falls back to plain
        // defaults.
        final Layout previousLayout = previous.getLayout();
        if (previousLayout == null) {
            initFields();
            return;
        }
        final Layout layout = this.layout;
        // Without a layout here nothing is done, even though previous has one.
        if (layout == null) return;
        ensureLength(layout.getLength());
        for (LayoutField toField : layout.fields()) {
            // leaves List fields untouched
            if ((toField.getType() == FieldType.LIST)) continue;
            final FieldType toType = toField.getType();
            final int toOccurs = toField.getOccurs();
            final String name = toField.getName();
            // Source fields are matched by name in the previous message's layout; a missing name
            // or a different type gets defaults.
            final LayoutField fromField = previous.getField(name);
            if ((fromField == null) || (toType != fromField.getType())) {
                for (int i = 0; i < toOccurs; ++i) toField.setDefault(this, i);
                continue;
            }
            final int fromOccurs = fromField.getOccurs();
            // Values pass through the typed accessor for the type: BigDecimal for SIGNED and
            // NUMERIC, Date for DATE, String for ALPHA, TEXT and RUT. Occurrences past the source
            // count get defaults, and extra source occurrences are dropped.
            switch (toType) {
              case SIGNED:
              case NUMERIC:
                for (int i = 0; i < toOccurs; ++i) {
                    if (i < fromOccurs) {
                        toField.setNumber(this, i, fromField.getNumber(previous, i));
                    } else {
                        toField.setDefault(this, i);
                    }
                }
                break;
              case DATE:
                for (int i = 0; i < toOccurs; ++i) {
                    if (i < fromOccurs) {
                        toField.setDate(this, i, fromField.getDate(previous, i));
                    } else {
                        toField.setDefault(this, i);
                    }
                }
                break;
              case ALPHA:
              case TEXT:
              case RUT:
                for (int i = 0; i < toOccurs; ++i) {
                    if (i < fromOccurs) {
                        toField.setString(this, i, fromField.getString(previous, i));
                    } else {
                        toField.setDefault(this, i);
                    }
                }
                break;
              // Throwing here leaves the fields already processed in their new state.
              default:
                throw new IllegalArgumentException("Field " + name + " has unknown type " + toType);
            }
        }
    }

    /**
     * No layout gives IllegalStateException and an unknown name gives IllegalArgumentException; a
     * null name is reported as "null".
     */
    private LayoutField fieldOrThrow(String fieldName) {
        final Layout layout = this.layout;
        if (layout == null) throw new IllegalStateException("Message layout is not defined");
        final LayoutField field = layout.getField(fieldName);
        if (field == null) throw new IllegalArgumentException("Undefined field: ".concat(String.valueOf(fieldName)));
        return field;
    }

    /**
     * Lenient lookup: null when there is no layout or no such field, instead of throwing.
     */
    public final LayoutField getField(String fieldName) {
        final Layout layout = this.layout;
        return layout != null ? layout.getField(fieldName) : null;
    }

    /**
     * False when there is no layout.
     */
    public final boolean exists(String fieldName) {
        final Layout layout = this.layout;
        return layout != null ? layout.exists(fieldName) : false;
    }

    /*
     * Length and occurs ---------------------------------------------------------------------------------------------
     */

    public final int getOccurs(String fieldName) { return fieldOrThrow(fieldName).getOccurs(); }

    /*
     * Null support --------------------------------------------------------------------------------------------------
     */

    public final boolean isNull(int offset, int end) {
        // we behave like the message with extra spaces at the end
        final char[] chars = this.chars;
        // Positions past the content count as spaces, so they are not null. An empty range is
        // never null, and only the first character is checked.
        if (offset >= chars.length) return false;
        if (end <= offset) return false;
        // return true if the first character is the null marker
        if (chars[offset] == '\u001a') return true;
        return false;
    }

    /**
     * Single-name overloads here and below address occurrence 0; part is a zero-based occurrence
     * index and each call looks the field up by name again.
     */
    public final boolean isNull(String fieldName) { return isNull(fieldName, 0); }

    public final boolean isNull(String fieldName, int part) { return fieldOrThrow(fieldName).isNull(this, part); }

    public final void setNull(String fieldName) { setNull(fieldName, 0); }

    public final void setNull(String fieldName, int part) { fieldOrThrow(fieldName).setNull(this, part); }

    /*
     * String <-> String ---------------------------------------------------------------------------------------------
     */

    public final String getString(String fieldName) { return getString(fieldName, 0); }

    public final String getString(String fieldName, int part) { return fieldOrThrow(fieldName).getString(this, part); }

    public final void setString(String fieldName, String value) { setString(fieldName, 0, value); }

    public final void setString(String fieldName, int part, String value) { fieldOrThrow(fieldName).setString(this, part, value); }

    /*
     * Character support ---------------------------------------------------------------------------------------------
     */

    public final Character getChar(String fieldName) { return getChar(fieldName, 0); }

    /**
     * Convenience method.
     * @param fieldName {@code Field} to read
     * @param part zero-based index to return
     * @return the character value of the field
     * @throws IllegalArgumentException if {@code Field} is undefined in {@code Layout}
     */
    public final Character getChar(String fieldName, int part) { return fieldOrThrow(fieldName).getChar(this, part); }

    public final void setChar(String fieldName, Character value) { setChar(fieldName, 0, value); }

    public final void setChar(String fieldName, int part, Character value) { fieldOrThrow(fieldName).setChar(this, part, value); }

    /*
     * BigDecimal support --------------------------------------------------------------------------------------------
     */

    public final BigDecimal getNumber(String fieldName) { return getNumber(fieldName, 0); }

    public final BigDecimal getNumber(String fieldName, int part) { return fieldOrThrow(fieldName).getNumber(this, part); }

    public final void setNumber(String fieldName, BigDecimal value) { setNumber(fieldName, 0, value); }

    public final void setNumber(String fieldName, int part, BigDecimal value) { fieldOrThrow(fieldName).setNumber(this, part, value); }

    /*
     * Double support ------------------------------------------------------------------------------------------------
     */

    public final Double getDouble(String fieldName) { return getDouble(fieldName, 0); }

    public final Double getDouble(String fieldName, int part) { return fieldOrThrow(fieldName).getDouble(this, part); }

    public final void setDouble(String fieldName, Double value) { setDouble(fieldName, 0, value); }

    public final void setDouble(String fieldName, int part, Double value) { fieldOrThrow(fieldName).setDouble(this, part, value); }

    /*
     * Integer support -----------------------------------------------------------------------------------------------
     */

    public final Integer getInteger(String fieldName) { return getInteger(fieldName, 0); }

    public final Integer getInteger(String fieldName, int part) { return fieldOrThrow(fieldName).getInteger(this, part); }

    public final void setInteger(String fieldName, Integer value) { setInteger(fieldName, 0, value); }

    public final void setInteger(String fieldName, int part, Integer value) { fieldOrThrow(fieldName).setInteger(this, part, value); }

    /*
     * Long support --------------------------------------------------------------------------------------------------
     */

    public final Long getLong(String fieldName) { return getLong(fieldName, 0); }

    public final Long getLong(String fieldName, int part) { return fieldOrThrow(fieldName).getLong(this, part); }

    public final void setLong(String fieldName, Long value) { setLong(fieldName, 0, value); }

    public final void setLong(String fieldName, int part, Long value) { fieldOrThrow(fieldName).setLong(this, part, value); }

    /*
     * Date support --------------------------------------------------------------------------------------------------
     */

    public final Date getDate(String fieldName) { return getDate(fieldName, 0); }

    public final Date getDate(String fieldName, int part) { return fieldOrThrow(fieldName).getDate(this, part); }

    public final void setDate(String fieldName, Date value) { setDate(fieldName, 0, value); }

    public final void setDate(String fieldName, int part, Date value) { fieldOrThrow(fieldName).setDate(this, part, value); }

    /*
     * Value support (alias) -----------------------------------------------------------------------------------------
     */

    public final Object getValue(String fieldName) { return getValue(fieldName, 0); }

    public final Object getValue(String fieldName, int part) { return fieldOrThrow(fieldName).getValue(this, part); }

    public final void setValue(String fieldName, Object value) { setValue(fieldName, 0, value); }

    public final void setValue(String fieldName, int part, Object value) { fieldOrThrow(fieldName).setValue(this, part, value); }

    /*
     * XML -----------------------------------------------------------------------------------------------------------
     */

    public final String toXml(boolean omitXmlDeclaration, String encoding, boolean indent, int indentAmount) {
        // sanity checks:
        if (encoding == null || encoding.isEmpty()) throw new NullPointerException("encoding is null or empty");
        // A zero amount is allowed and is used only when indent is true.
        if (indentAmount < 0) throw new IllegalArgumentException("indentation amount is negative");
        final Document doc;
        final Layout layout = this.layout;
        if (layout != null) {
            doc = XmlUtil.getDocument();
            final String name = layout.getName();
            // The root element is named after the layout, so the layout name must be a valid XML
            // name or DOM rejects it.
            final Element root = doc.createElement(name);
            doc.appendChild(root);
            final LayoutMessage body = this;
            // Reused across lists to hold each list's member fields.
            List<LayoutField> composite = new ArrayList<>(10);
            for (final Iterator<LayoutField> it = layout.fields().iterator(); it.hasNext();) {
                LayoutField field = it.next();
                // After a list's members are collected, the iterator has already consumed the next
                // top-level field into field; the loop repeats if that field is another list,
                // otherwise it falls through as a simple field.
                while (field instanceof ListField) {
                    final ListField list = (ListField) field;
                    final int howMany = list.getOccurs();
                    final String listName = list.getName();
                    // Members are the consecutive fields after the list that have a parent. field
                    // is reset after each add, so running out of fields leaves it null and the
                    // check below skips it.
                    composite.clear();
                    // collect the fields that belong to this list
                    for (field = null; it.hasNext() && (field = it.next()).getParent() != null;) {
                        composite.add(field);
                        field = null;
                    }
                    final int size = composite.size();
                    // Rows stop at the first null occurrence, so filled occurrences after a null
                    // one are not emitted.
                    for (int i = 0; i < howMany && !list.isNull(body, i); ++i) {
                        final Element listRow = doc.createElement(listName);
                        for (int k = 0; k < size; ++k) {
                            final LayoutField compositeField = composite.get(k);
                            final Element compositeBody = doc.createElement(compositeField.getName());
                            final String content = compositeField.getXmlValue(body, i);
                            // An empty value still yields an element, just without a text node.
                            if ((content != null) && content.length() > 0) {
                                final Text value = doc.createTextNode(content);
                                compositeBody.appendChild(value);
                            }
                            listRow.appendChild(compositeBody);
                        }
                        root.appendChild(listRow);
                    }
                }
                // Simple fields are omitted when occurrence 0 is null; only occurrence 0 is
                // written for them.
                if ((field == null) || field.isNull(body, 0)) continue;
                final Element fieldBody = doc.createElement(field.getName());
                final String fieldContent = field.getXmlValue(body, 0);
                if ((fieldContent != null) && (fieldContent.length() > 0)) {
                    final Text fieldValue = doc.createTextNode(fieldContent);
                    fieldBody.appendChild(fieldValue);
                }
                root.appendChild(fieldBody);
            }
        } else {
            // Without a layout the whole text becomes the content of a single MESSAGE element.
            doc = XmlUtil.getDocument();
            final Element root = doc.createElement("MESSAGE");
            doc.appendChild(root);
            final String text = this.getText();
            if ((text != null) && (text.length() > 0)) {
                final Text body = doc.createTextNode(text);
                root.appendChild(body);
            }
        }
        Transformer transformer = XmlUtil.getTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitXmlDeclaration ? "yes" : "no");
        transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
        transformer.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        // The indent width uses the Xalan output property key and is set only when indenting.
        if (indent) {
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString(indentAmount));
        }
        final StringWriter result = new StringWriter();
        final DOMSource source = new DOMSource(doc);
        final StreamResult target = new StreamResult(result);
        try {
            transformer.transform(source, target);
        } catch (TransformerException e) {
            // Turns the checked transform failure into an unchecked one so callers need not
            // declare it.
            throw new IllegalStateException(e);
        }
        return result.toString();
    }

    /**
     * Default XML method, same as: {@code toXml(true, "UTF-8", false, 0)}.
     * @return the XML representation of the {@code LayoutMessage}
     */
    public final String toXml() { return toXml(true, "UTF-8", false, 0); }

    @Override
    public String toString() {
        // The full text, untrimmed.
        return getText();
    }

    /*
     * java.io ----------------------------------------------------------------------------------
     */

    private static final long serialVersionUID = 1L;

    private static final char[] EMPTY_CHARS = new char[0];

    /*
     * java.lang.Cloneable ----------------------------------------------------------------------------------
     */

    /**
     * Provides a copy of this instance with its own copy of the internal character array.
     * @return new instance with a copy of this instance's attributes
     */
    @Override
    public LayoutMessage clone() {
        try {
            final LayoutMessage clone = (LayoutMessage) super.clone();
            // The character array is copied so edits to either message stay separate; the layout
            // reference is shared.
            if (this.chars != null) clone.chars = this.chars.clone();
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new InternalError("Could not clone LayoutMessage");
        }
    }

    /**
     * Adopts content from another instance.
     * @param other is the other message
     */
    public final void copyFrom(LayoutMessage other) {
        if (other == null) throw new NullPointerException("source is null");
        // Takes the other message's sign setting, its layout reference and its own copy of the
        // characters, replacing all state here.
        this.signANSI = other.signANSI;
        this.layout = other.layout;
        this.chars = other.chars != null ? other.chars.clone() : null;
    }
}
