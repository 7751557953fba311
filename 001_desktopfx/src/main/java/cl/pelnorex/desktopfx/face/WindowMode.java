package cl.pelnorex.desktopfx.face;

/**
 * Window modes with their XML names.
 */
enum WindowMode {

    /**
     * XML name: "normal".
     */
    NORMAL("normal"),
    /**
     * XML name: "maximized".
     */
    MAXIMIZED("maximized"),
    /**
     * XML name: "iconified".
     */
    ICONIFIED("iconified"),
    /**
     * XML name: "full-face".
     */
    FULL_FACE("full-face"),
    /**
     * XML name: "full-screen".
     */
    FULL_SCREEN("full-screen");
    private final String xmlName;

    /**
     * Sets the XML name of the mode.
     */
    private WindowMode(String xmlName) {
        this.xmlName = xmlName;
    }

    /**
     * Returns the enum constant based on the XML name or the specified default
     * if no values has the XML name.
     */
    static WindowMode fromXmlName(String name, WindowMode defaul) {
        // A null or empty name returns the caller's default without scanning.
        if (name == null || name.isEmpty()) {
            return defaul;
        }
        for (WindowMode mode : WindowMode.values()) {
            // The match is exact and case-sensitive, so "Normal" or "full_face" falls back to the
            // default.
            if (name.equals(mode.xmlName)) {
                return mode;
            }
        }
        return defaul;
    }
}
