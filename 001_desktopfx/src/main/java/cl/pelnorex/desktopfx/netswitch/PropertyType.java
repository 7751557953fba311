/*
 * Classifies a property value by its exact runtime class into the value kinds that the typed
 * NetSwitchMessage accessors support.
 */
package cl.pelnorex.desktopfx.netswitch;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public enum PropertyType {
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
	 * Keys are exact classes, so a subclass of a listed type, such as java.sql.Timestamp for Date,
	 * is not found and counts as OBJECT.
	 */
	private static final Map<Class<? extends Serializable>, PropertyType> TYPE_MAP;
	static {
		// Twelve classes are mapped; OBJECT and UNDEFINED have no class and come only from the
		// fallbacks in valueOf.
		Map<Class<? extends Serializable>, PropertyType> map = new HashMap<Class<? extends Serializable>, PropertyType>(25);
		map.put(java.math.BigDecimal.class,   BIG_DECIMAL);
		map.put(java.math.BigInteger.class,   BIG_INTEGER);
		map.put(java.lang.Boolean.class,      BOOLEAN);
		map.put(java.lang.Byte.class,         BYTE);
		map.put(byte[].class,                 BYTE_ARRAY);
		map.put(java.util.Date.class,         DATE);
		map.put(java.lang.Double.class,       DOUBLE);
		map.put(java.lang.Float.class,        FLOAT);
		map.put(java.lang.Integer.class,      INTEGER);
		map.put(java.lang.Long.class,         LONG);
		map.put(java.lang.Short.class,        SHORT);
		map.put(java.lang.String.class,       STRING);
		TYPE_MAP = map;
	}

	// Returns property type of object (null = UNDEFINED, unmapped class = OBJECT)
	public static PropertyType valueOf(Serializable object) {
		PropertyType prop;
		if (object == null)
			return PropertyType.UNDEFINED;
		else if ((prop = TYPE_MAP.get(object.getClass())) != null)
			return prop;
		else
			return PropertyType.OBJECT;
	}
}
