/*
 * Formats each log record as one bracketed line with the timestamp, level, logger name and the
 * message after localization and parameter substitution, followed by the stack trace of any thrown
 * exception.
 */
package cl.pelnorex.desktopfx.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Very verbose log formatter.
 * 
 */
public final class LogFormatter extends Formatter {
	
	private final Date timestamp;
	private final SimpleDateFormat dateFormat;
	private final String lineSeparator;

	/**
	 * Creates a new log formatter.
	 */
	public LogFormatter() {
		super();
		
		this.timestamp = new Date();
		// The Z pattern appends the numeric zone offset, such as -0300.
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		this.lineSeparator = System.getProperty("line.separator");
	}

	/**
	 * Format the specified record.
	 */
	@Override
	public final String format(LogRecord record) {
		final String timeStr;
		// SimpleDateFormat and the reused Date are not thread-safe, so this lock keeps concurrent
		// records from mixing their timestamps.
		synchronized (timestamp) {
			timestamp.setTime(record.getMillis());
			timeStr = dateFormat.format(timestamp);
		}
		
		StringBuilder b = new StringBuilder(150);
		b.append('[').append(timeStr).append("] [").append(record.getLevel().getName()).append("] [");
		b.append(record.getLoggerName()).append("] [").append(formatMessage(record)).append(']');
		b.append(lineSeparator);
		
		Throwable th = record.getThrown();
		// The trace follows the line separator, so it starts on its own line.
		if (th != null) {
			StringWriter errors = new StringWriter(1024);
			th.printStackTrace(new PrintWriter(errors));
			b.append(errors.toString());
		}

		return b.toString();
	}

}
