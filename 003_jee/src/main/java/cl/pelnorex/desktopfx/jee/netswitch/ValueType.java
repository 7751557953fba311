package cl.pelnorex.desktopfx.jee.netswitch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumerates the Java-supported types for property values.
 *
 */
enum ValueType {
    /**
     * The property value is a BigDecimal.
     */
    BIG_DECIMAL,
    /**
     * The property value is a BigInteger.
     */
    BIG_INTEGER,
    /**
     * The property value is a Boolean.
     */
    BOOLEAN,
    /**
     * The property value is a Byte.
     */
    BYTE,
    /**
     * The property value is a byte array.
     */
    BYTE_ARRAY,
    /**
     * The property value is a Date.
     */
    DATE,
    /**
     * The property value is a Double.
     */
    DOUBLE,
    /**
     * The property value is a Float.
     */
    FLOAT,
    /**
     * The property value is an Integer.
     */
    INTEGER,
    /**
     * The property value is a Long.
     */
    LONG,
    /**
     * The property value is a Serializable object.
     */
    OBJECT,
    /**
     * The property value is a Short.
     */
    SHORT,
    /**
     * The property value is a String.
     */
    STRING,
    /**
     * The property value is not defined.
     */
    UNDEFINED;
    
    /**
     * Lookup is by exact class, so subclasses such as java.sql.Timestamp are not matched and fall
     * to OBJECT.
     */
    private static final Map<Class<? extends Serializable>, ValueType> typeByClass;

    static {
        typeByClass = new HashMap<>(25);
        typeByClass.put(BigDecimal.class, ValueType.BIG_DECIMAL);
        typeByClass.put(BigInteger.class, ValueType.BIG_INTEGER);
        typeByClass.put(Boolean.class, ValueType.BOOLEAN);
        typeByClass.put(Byte.class, ValueType.BYTE);
        // Arrays are Serializable, so byte[] can be a key and is written as raw bytes rather than
        // as an object.
        typeByClass.put(byte[].class, ValueType.BYTE_ARRAY);
        typeByClass.put(Date.class, ValueType.DATE);
        typeByClass.put(Double.class, ValueType.DOUBLE);
        typeByClass.put(Float.class, ValueType.FLOAT);
        typeByClass.put(Integer.class, ValueType.INTEGER);
        typeByClass.put(Long.class, ValueType.LONG);
        typeByClass.put(Short.class, ValueType.SHORT);
        typeByClass.put(String.class, ValueType.STRING);
    }

    /**
     * A null value maps to UNDEFINED, which writeProperty rejects. An unmapped class maps to
     * OBJECT, which writeProperty accepts only as an ObjectWrapper.
     */
    static ValueType fromValue(Serializable value) {
        if (null == value) {
            return ValueType.UNDEFINED;
        }
        ValueType type = typeByClass.get(value.getClass());
        return (null != type ? type : ValueType.OBJECT);
    }
}
