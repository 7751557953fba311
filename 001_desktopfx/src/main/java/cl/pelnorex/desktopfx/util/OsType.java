package cl.pelnorex.desktopfx.util;

/**
 * Type of OS in which the JVM is running. The OS type is determined when the class is loaded.
 *
 */
public enum OsType {
	
	/**
	 * Linux OS type
	 */
	LINUX,

	/**
	 * MacOS OS type
	 */
	MAC,
	
	/**
	 * Windows OS type
	 */
	WINDOWS,
	
	/**
	 * Unknown OS type
	 */
	UNKNOWN;
	
	/**
	 * The detected OS type.
	 */
	private static OsType current;
	
	/**
	 * Initializes the os type.
	 */
	static {
		// A missing property becomes "unknown" and so UNKNOWN. Matching is by case-sensitive
		// prefix: "Windows 10" gives WINDOWS, "Mac OS X" gives MAC.
		String osName = System.getProperty("os.name", "unknown");
		if (osName.startsWith("Linux")) {
			current = LINUX;
		} else if (osName.startsWith("Mac")) {
			current = MAC;
		} else if (osName.startsWith("Windows")) {
			current = WINDOWS;
		} else {
			current = UNKNOWN;
		}
	}
	
	/**
	 * Returns the type of OS.
	 * 
	 * @return The OS type. The possible values are: LINUX, MAC, WINDOWS and UNKNOWN
	 */
	public static OsType getOsType() {
		// Fixed when the class loads and never changed afterwards.
		return current;
	}
	
	/**
	 * Returns true if the JVM is running under Linux.
	 * 
	 * @return True if the JVM is running under Linux.
	 */
	public static boolean isLinux() {
		return current == LINUX;
	}
	
	/**
	 * Returns true if the JVM is running under MAC OS.
	 * 
	 * @return True if the JVM is running under MAC OS.
	 */
	public static boolean isMac() {
		return current == MAC;
	}
	
	/**
	 * Returns true if the JVM is running under Windows.
	 * 
	 * @return True if the JVM is running under Windows.
	 */
	public static boolean isWindows() {
		return current == WINDOWS;
	}
	
	/**
	 * Returns true if the JVM is running under unknown OS. 
	 * 
	 * @return True if the JVM is running under unknown OS.
	 */
	public static boolean isUnknown() {
		return current == UNKNOWN;
	}

}
