/*
 * Maps each kind of line in the layout text format to its alias, the token before the first colon,
 * and back again. compile uses fromAlias to classify every line. VERSION and CHECKSUM name the
 * header and trailer lines rather than record fields.
 */
package cl.pelnorex.desktopfx.layout;

/**
 * Tipos de campos soportados por el manejador de layouts.
 */
public enum FieldType {

    ALPHA("A"), DATE("D"), LIST("LB"), LISTEND("LE"), NUMERIC("N"), RUT("R"), SIGNED("S"), TEXT("X"), VERSION("VR"), CHECKSUM("CS");

    private final String alias;

    private FieldType(String alias) {
        this.alias = alias;
    }

    public final String getAlias() {
        return alias;
    }

    /**
     * Matching is exact and case-sensitive. Null or empty throws NullPointerException, and any
     * other unknown alias throws IllegalArgumentException.
     */
    public static FieldType fromAlias(String alias) {
        if (alias == null || alias.isEmpty())
            throw new NullPointerException("layout alias is null or empty");

        switch (alias) {
            case "A":
                return ALPHA;

            case "D":
                return DATE;

            case "LB":
                return LIST;

            case "LE":
                return LISTEND;

            case "N":
                return NUMERIC;

            case "R":
                return RUT;

            case "S":
                return SIGNED;

            case "X":
                return TEXT;

            case "VR":
                return VERSION;

            case "CS":
                return CHECKSUM;

            default:
                throw new IllegalArgumentException("Unknown layout alias: " + alias);
        }
    }

}
