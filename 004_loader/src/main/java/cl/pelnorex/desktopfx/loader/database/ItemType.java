package cl.pelnorex.desktopfx.loader.database;

/**
 * Type of items supported by this implementation.
 */
enum ItemType {

    //======================
    //  E L E M E N T S
    //======================

    UNDEFINED(0, "Undefined"),
    /**
     * Codes are set explicitly and returned by getCode, independent of ordinal(). Keep them unique
     * when adding or reordering constants.
     */
    PROPERTIES(1, "Properties"),
    PAGE(2, "Page Setup"),
    SETTINGS(3, "Plugin Settings"),
    MENU(4, "Menu XML"),
    SERVICE(5, "Services XML"),
    CERTIFICATES(6, "Certificates"),
    ;

    //======================
    //  F I E L D S
    //======================

    /**
     * The code.
     */
    private final int code;

    /**
     * The label.
     */
    private final String label;

    //========================
    //  C O N S T R U C T O R
    //========================

    /**
     * Creates this item.
     *
     * @param code the code
     * @param label the label
     */
    ItemType(int code, String label) {
        this.code = code;
        this.label = label;
    }

    //======================
    //  M E T H O D S
    //======================

    /**
     * Gets the code.
     *
     * @return the code
     */
    public final int getCode() {
        return this.code;
    }

    /**
     * Convert to string object form
     *
     * @return the string text for this object
     */
    @Override
    public final String toString() {
        // The label is returned instead of the constant name, so string concatenation shows "Menu
        // XML", not "MENU". Use name() for the identifier.
        return this.label;
    }
}
