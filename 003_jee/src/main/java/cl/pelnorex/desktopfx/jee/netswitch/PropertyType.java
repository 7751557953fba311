/*
 * Classifies a property value by its exact runtime class so that Message.toByteBuffer can pick the
 * mark and encoding for it.
 */
package cl.pelnorex.desktopfx.jee.netswitch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Property types enumeration.
 *
 */
public enum PropertyType {

    /**
     * Each constant except UNDEFINED has a matching case in the encoding switch of Message;
     * UNDEFINED stands for null and falls into that switch's error branch.
     */
    BIG_DECIMAL,
    BIG_INTEGER,
    BOOLEAN,
    BYTE,
    BYTE_ARRAY,
    DATE,
    DOUBLE,
    FLOAT,
    INTEGER,
    LONG,
    OBJECT,
    SHORT,
    STRING,
    UNDEFINED;

    /**
     * Map of types by class.
     */
    private static final Map<Class<? extends Serializable>, PropertyType> TYPES_BY_CLASS;
    static {
        // Keys are exact classes, so subclasses are not found in this table.
        TYPES_BY_CLASS = new HashMap<Class<? extends Serializable>, PropertyType>(25);
        TYPES_BY_CLASS.put(BigDecimal.class, BIG_DECIMAL);
        TYPES_BY_CLASS.put(BigInteger.class, BIG_INTEGER);
        TYPES_BY_CLASS.put(Boolean.class, BOOLEAN);
        TYPES_BY_CLASS.put(Byte.class, BYTE);
        TYPES_BY_CLASS.put(byte[].class, BYTE_ARRAY);
        TYPES_BY_CLASS.put(Date.class, DATE);
        TYPES_BY_CLASS.put(Double.class, DOUBLE);
        TYPES_BY_CLASS.put(Float.class, FLOAT);
        TYPES_BY_CLASS.put(Integer.class, INTEGER);
        TYPES_BY_CLASS.put(Long.class, LONG);
        TYPES_BY_CLASS.put(Short.class, SHORT);
        TYPES_BY_CLASS.put(String.class, STRING);
    }

    /**
     * Gets the property type corresponding to the specified object.
     *
     * @param value
     *            object to analyze
     *
     * @return the property type corresponding to the specified object
     */
    public static PropertyType valueOf(Serializable value) {
        // This overload takes a Serializable; a call whose argument is typed as String resolves
        // instead to the enum's built-in valueOf(String), which looks up constant names.
        if (value == null) {
            return UNDEFINED;
        }
        PropertyType result = TYPES_BY_CLASS.get(value.getClass());
        // Classes outside the table, such as java.sql.Timestamp or an ObjectWrapper, map to
        // OBJECT.
        return (result != null) ? result : OBJECT;
    }
}
