package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.util.LogFormatter;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Desktop log. Until {@link #configure} is called it writes to the default java.util.logging handlers; after,
 * to the files "desktopfx-&lt;unique&gt;-&lt;n&gt;.txt" of the home directory.
 */
public final class Log {

	private static final Logger logger = Logger.getLogger("cl.pelnorex.desktopfx");

	private Log() {
	}

	/**
	 * Sends the log to the desktop log files, sized by the logging configuration.
	 *
	 * @param directory the home directory
	 * @param config the desktop configuration
	 * @param unique the unique identifier of this desktop instance
	 * @throws IOException if the log file cannot be opened
	 */
	static void configure(File directory, PropertyConfig config, int unique) throws IOException {
		int fileCount = config.getInteger("desktopfx.logging.file.count", 10);
		int fileLimit = config.getInteger("desktopfx.logging.file.limit", 200000);
		boolean append = config.getBoolean("desktopfx.logging.file.append", true);
		File logFile = new File(directory, "desktopfx-" + unique + "-%g.txt");
		FileHandler fileHandler = new FileHandler(logFile.getCanonicalPath(), fileLimit, fileCount, append);
		fileHandler.setFormatter(new LogFormatter());
		fileHandler.setLevel(Level.ALL);
		logger.setUseParentHandlers(false);
		logger.addHandler(fileHandler);
		logger.setLevel(Level.INFO);
	}

	public static void severe(Throwable thrown, String format, Object... args) {
		logger.log(Level.SEVERE, text(format, args), thrown);
	}

	public static void error(String format, Object... args) {
		logger.log(Level.SEVERE, text(format, args));
	}

	public static void warn(String format, Object... args) {
		logger.log(Level.WARNING, text(format, args));
	}

	public static void info(String format, Object... args) {
		logger.log(Level.INFO, text(format, args));
	}

	private static String text(String format, Object... args) {
		return (args == null || args.length == 0) ? format : String.format(format, args);
	}

}
