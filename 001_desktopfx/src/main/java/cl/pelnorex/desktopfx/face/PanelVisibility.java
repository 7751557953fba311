package cl.pelnorex.desktopfx.face;

/**
 * Modes of panel display.
 *
 */
enum PanelVisibility {

	/** Hidden panel. */
	HIDDEN,
	/** Displayed panel. */
	DISPLAYED,
	/** Attached panel. */
	ATTACHED;

	//- STATIC METHODS -----------------------------------------------------------------------------

	/**
	 * Get the mode from its name.
	 *
	 * @param name the mode name
	 * @param defaultValue default value
	 * @return the mode matching name, or default value
	 */
	static PanelVisibility fromName(String name, PanelVisibility defaultValue) {
		if (name == null || name.isEmpty())
			return defaultValue;
		// Matching is exact and case-sensitive against the constant names. Unknown names return
		// the default instead of throwing as valueOf would.
		for (PanelVisibility mode : values())
			if (name.equals(mode.name()))
				return mode;
		return defaultValue; // invalid name
	}

}
