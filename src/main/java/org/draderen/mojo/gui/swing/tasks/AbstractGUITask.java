package org.draderen.mojo.gui.swing.tasks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Base of the GUI tasks: keeps the headers, the outcome and the log of one run. Each task logs
 * through its own logger, a child of the given one, so its records reach both the given logger and
 * the window that runs the task. A nested task built with this task's {@link #log} logs into the
 * same window.
 */
public abstract class AbstractGUITask implements GUITask {

	/** The task's own logger. Its records also go up to the logger given to the constructor. */
	protected final Logger log;

	private final String processingHeader;
	private final String successHeader;
	private final String successMessage;
	private final List<LogRecord> logs = new ArrayList<>();
	private volatile Consumer<LogRecord> logConsumer;
	private volatile boolean terminated;
	private volatile Exception exception;

	/**
	 * @param processingHeader Header shown while the task runs
	 * @param successHeader    Header shown on success
	 * @param successMessage   Message shown on success
	 * @param log              Parent logger of the task's logger
	 */
	public AbstractGUITask(String processingHeader, String successHeader, String successMessage, Logger log) {
		this.processingHeader = processingHeader;
		this.successHeader = successHeader;
		this.successMessage = successMessage;
		// An anonymous logger is not registered with the LogManager, so each task gets a fresh
		// logger that lives only as long as the task.
		this.log = Logger.getAnonymousLogger();
		this.log.setParent(log);
		this.log.addHandler(new Handler() {

			@Override
			public void publish(LogRecord record) {
				// Records may arrive from the running thread while getLogs reads from another
				// thread, hence the lock on logs.
				synchronized (logs) {
					logs.add(record);
				}
				// Read once into a local, so the field turning null between the check and the call
				// cannot fail the call.
				final Consumer<LogRecord> consumer = logConsumer;
				if (consumer != null)
					consumer.accept(record);
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@Override
	public String getProcessingHeader() {
		return processingHeader;
	}

	@Override
	public String getSuccessHeader() {
		return successHeader;
	}

	@Override
	public String getSuccessMessage() {
		return successMessage;
	}

	/**
	 * Runs the task in the calling thread and keeps its exception, if any.
	 *
	 * @param logListener Receives each record the task logs from now on
	 */
	@Override
	public void start(final Consumer<LogRecord> logListener) {
		// Set before the run, so the listener sees every record the run logs. Records logged
		// before start reach only getLogs.
		logConsumer = logListener;
		try {
			task();
		} catch (Exception e) {
			exception = e;
			// Logged at FINE only. Callers read the failure from getException.
			log.log(Level.FINE, "Task failed", e);
		} finally {
			// Set in finally so that a failed run also terminates. exception is written before
			// this volatile write, so a thread that sees terminated also sees the exception.
			terminated = true;
		}
	}

	@Override
	public boolean isTerminated() {
		return terminated;
	}

	@Override
	public Exception getException() {
		return exception;
	}

	@Override
	public <D extends Collection<LogRecord>> D getLogs(final D logs) {
		synchronized (this.logs) {
			logs.addAll(this.logs);
		}
		return logs;
	}

}
