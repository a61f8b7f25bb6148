package org.draderen.mojo.log;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.draderen.mojo.api.log.LogListener;
import org.draderen.mojo.api.log.LogService;

/**
 * Log service whose loggers hand every record they keep to the listeners of the service. The
 * loggers are its own: they have no parent, so nothing reaches the console unless a listener
 * prints it.
 */
public class LogServiceImpl implements LogService {

	private static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

	/**
	 * Copy-on-write lets publish iterate while listeners are added or removed on other threads.
	 */
	private final List<LogListener> listeners = new CopyOnWriteArrayList<>();
	private final Map<String, Logger> loggers = new ConcurrentHashMap<>();
	private final Formatter messageFormatter = new SimpleFormatter();

	private final Handler handler = new Handler() {

		@Override
		public void publish(LogRecord record) {
			for (LogListener listener : listeners)
				listener.onLog(record);
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@Override
	public boolean addListener(LogListener listener) {
		// contains and add must run as one step, or two threads could both add the same listener.
		synchronized (listeners) {
			if (listeners.contains(listener))
				return false;
			return listeners.add(listener);
		}
	}

	@Override
	public boolean removeListener(LogListener listener) {
		return listeners.remove(listener);
	}

	/**
	 * The same name gives the same logger.
	 */
	@Override
	public Logger getLogger(String name) {
		// computeIfAbsent builds at most one logger per name, even under concurrent calls.
		return loggers.computeIfAbsent(name, n -> {
			// Logger's constructor is protected, hence the anonymous subclass. Built this way, the
			// logger is not registered with the LogManager.
			Logger logger = new Logger(n, null) {
			};
			logger.addHandler(handler);
			return logger;
		});
	}

	/**
	 * One line without line end: time, level, logger name, message, and the exception if any. A
	 * message that holds line breaks keeps them.
	 */
	@Override
	public String format(LogRecord record) {
		StringBuilder sb = new StringBuilder();
		// In the system's default time zone, to the millisecond.
		sb.append(DATETIME_FORMAT.format(record.getInstant().atZone(ZoneId.systemDefault())));
		sb.append(' ').append(record.getLevel().getName());
		sb.append(" [").append(record.getLoggerName()).append("] ");
		// Fills the record's parameters into its message, localized when the record carries a
		// resource bundle.
		sb.append(messageFormatter.formatMessage(record));
		if (record.getThrown() != null)
			sb.append(" - ").append(record.getThrown());
		return sb.toString();
	}
}
