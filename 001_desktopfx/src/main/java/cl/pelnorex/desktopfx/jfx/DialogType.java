package cl.pelnorex.desktopfx.jfx;

import cl.pelnorex.desktopfx.i18n.I18n;

/**
 * <p>
 * The possible type of messages presented via a modal dialog.
 * </p>
 * 
 * @see Dialog
 * 
 */
public enum DialogType {
    /**
     * <p>
     * An informative message presented to the user.
     * </p>
     */
    INFO(DialogOption.OK_ONLY, "Information"),

    /**
     * <p>
     * A warning message presented to the user.
     * </p>
     */
    WARNING(DialogOption.OK_ONLY, "Warning"),

    /**
     * <p>
     * An error message presented to the user.
     * </p>
     */
    ERROR(DialogOption.OK_ONLY, "Error"),

    /**
     * <p>
     * A message presented to the user for confirmation with YES/NO buttons.
     * </p>
     */
    CONFIRM(DialogOption.YES_NO, "Confirmation"),

    /**
     * <p>
     * A message presented to the user for input with OK/Cancel buttons.
     * </p>
     */
    INPUT(DialogOption.OK_CANCEL, "Input");

    /**
     * <p>
     * The default dialog options to use with this type if a preferred one is requested.
     * </p>
     */
    private final DialogOption defaultOption;

    /**
     * <p>
     * The default title to use with this dialog type.
     * </p>
     */
    private final String defaultTitle;

    /**
     * Creates a new entry.
     * 
     * @param option the default options to use with this type if a preferred one is requested.
     * 
     * @param title  the default title key to use with this dialog type. The title will be
     *               resolved using the internationalization utility.
     */
    private DialogType(DialogOption option, String title) {
        // Validate.
        if (option == null) {
            // Every entry must carry a default option, because showConfirm() relies on it when no
            // option is chosen.
            throw new NullPointerException("option is null");
        } else if (title.isEmpty()) {
            // A null title also fails here, with a NullPointerException thrown by isEmpty()
            // itself.
            throw new NullPointerException("title is null or empty");
        }

        // Save parameters.
        this.defaultOption = option;

        // Resolve title.
        this.defaultTitle = I18n.i18n(title);
    }

    /**
     * <p>
     * Returns the default dialog options for this type.
     * </p>
     * 
     * @return the default dialog options.
     */
    public final DialogOption getDefaultOption() {
        return defaultOption;
    }

    /**
     * <p>
     * Returns the default title to use with this dialog type. The title is i18n resolved.
     * </p>
     * 
     * @return the default title.
     */
    public final String getDefaultTitle() {
        return defaultTitle;
    }
}
