/*
 * Sets up a dedicated java.util.logging logger that writes raw SOAP traffic to rotating files,
 * using settings read from PropertyConfig. Its level defaults to OFF, so nothing is written unless
 * it is configured. logMessage writes each message as one INFO record tagged with its direction
 * and length.
 */
package cl.pelnorex.desktopfx.app;

import cl.pelnorex.desktopfx.util.LogFormatter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.soap.SOAPMessage;

final class WebServiceLogger {

	private final Logger logger;

	@SuppressWarnings("resource")
	WebServiceLogger(PropertyConfig config, File directory, int unique)
		throws IOException {
		// Defaults: 10 files of about 200000 bytes each, appending to existing files.
		int fileCount = config.getInteger("desktopfx.logging.file.count", 10);
		int fileLimit = config.getInteger("desktopfx.logging.file.limit", 200000);
		boolean append = config.getBoolean("desktopfx.logging.file.append", true);
		Level level = Level.parse(config.getString("desktopfx.logging.wservice.level", "OFF"));

		// The pattern is "wservicefx-<unique>-%g.txt", where FileHandler replaces %g with the
		// generation number, so unique 3 gives wservicefx-3-0.txt up to wservicefx-3-9.txt with
		// the default count.
		File logFile = new File(directory,
			new StringBuilder()
				.append("wservicefx")
				.append('-')
				.append(unique)
				.append('-')
				.append('%')
				.append('g')
				.append('.')
				.append('t')
				.append('x')
				.append('t')
				.toString());

		FileHandler fileHandler = new FileHandler(
			logFile.getCanonicalPath(),
			fileLimit,
			fileCount,
			append);

		fileHandler.setFormatter(new LogFormatter());
		// The handler accepts every level, so only the logger's own level filters records.
		fileHandler.setLevel(Level.ALL);

		logger = Logger.getLogger("cl.pelnorex.desktopfx.app.ws");
		// Keeps SOAP traffic out of parent handlers such as the console.
		logger.setUseParentHandlers(false);
		logger.addHandler(fileHandler);
		logger.setLevel(level);
	}

	final boolean isLoggable(Level level) {
		return logger.isLoggable(level);
	}

	final Level getLevel() {
		return logger.getLevel();
	}

	final void setLevel(Level level) {
		logger.setLevel(level);
	}

	/**
	 * A 512-character outbound message is logged as "O(512)" followed by the XML. The length
	 * counts characters, not bytes.
	 */
	final void logMessage(boolean outbound, SOAPMessage message) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(1500);
			message.writeTo(bytes);
			String xml = bytes.toString("UTF-8");
			int length = xml.length();
			StringBuilder sb = new StringBuilder(length + 10);
			sb.append(outbound ? "O(" : "I(").append(length).append(')');
			logger.log(Level.INFO, sb.append(xml).toString());
		}
		catch (Throwable ex) {
			// Write failures are logged at SEVERE, which the default OFF level also drops.
			logger.log(Level.SEVERE, ex.toString());
		}
	}

}
