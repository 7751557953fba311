package cl.pelnorex.desktopfx.face;

import cl.pelnorex.desktopfx.util.Settings;

import javafx.scene.image.Image;

import org.w3c.dom.Element;

/**
 * Tree level entry.
 */
class TreeEntry {

    private final DesktopFace face;
    private final String text;
    private final boolean expand;
    private final String toolTip;
    private final String icon;
    private Image image;
    private Settings settings;

    /**
     * Tree entry constructor.
     */
    TreeEntry(DesktopFace face, Element elem) {
        if (face == null) {
            throw new NullPointerException("face is null");
        }
        if (elem == null) {
            throw new NullPointerException("elem is null");
        }
        this.face = face;
        // Text defaults to an empty string, so toString never returns null. A missing icon or tool
        // tip stays null.
        text = readAttribute(elem, "text", "");
        icon = readAttribute(elem, "icon", null);
        toolTip = readAttribute(elem, "tool-tip", null);
        // Only "true", ignoring case, expands the entry. Any other value, or none, gives false.
        expand = Boolean.parseBoolean(readAttribute(elem, "expand", "false"));
    }

    /**
     * Reads the attribute string or the default when it doesn't exist.
     */
    static String readAttribute(Element elem, String name, String defaultValue) {
        // hasAttribute is checked first because DOM getAttribute returns an empty string for a
        // missing attribute, which would hide the default.
        return (elem.hasAttribute(name) ? elem.getAttribute(name) : defaultValue);
    }

    /**
     * Returns the desktop face.
     */
    final DesktopFace getFace() {
        return face;
    }

    /**
     * Obtains the text.
     */
    final String getText() {
        return text;
    }

    /**
     * Obtains wether the entry must be expanded by default.
     */
    final boolean isExpand() {
        return expand;
    }

    /**
     * Returns the tool tip.
     */
    final String getToolTip() {
        return toolTip;
    }

    /**
     * Obtains the icon key.
     */
    final String getIcon() {
        return icon;
    }

    /**
     * Obtains the icon image, loading it on first use.
     */
    final Image getImage() {
        // The image loads lazily, and an empty icon key counts as no icon. If the cache returns
        // null, the lookup is retried on every call.
        if (image == null && icon != null && !icon.isEmpty()) {
            image = face.getImageCache().getTreeImage(icon);
        }
        return image;
    }

    /**
     * Returns the settings.
     */
    final Settings getSettings() {
        return settings;
    }

    /**
     * Sets a setting variable.
     */
    final void putSetting(String name, String value) {
        // An empty name is rejected with the same exception type as null.
        if (name == null || name.isEmpty()) {
            throw new NullPointerException("name is null or empty");
        }
        if (value == null) {
            throw new NullPointerException("value is null");
        }
        // Settings are created on the first put, so getSettings returns null until then.
        if (settings == null) {
            settings = new Settings();
        }
        settings.put(name, value);
    }

    /**
     * Returns the caption text.
     */
    @Override
    public final String toString() {
        return text;
    }
}
