package org.draderen.mojo.gui.swing.tasks;

import java.util.logging.Logger;

/**
 * A task that only fails with the given exception, so that a progress window shows an error found
 * before any real task runs.
 */
public class ExceptionTask extends AbstractGUITask {

	private final Exception error;

	public ExceptionTask(Exception error, Logger log) {
		super("Checking input", "Success", "Input checked", log);
		this.error = error;
	}

	@Override
	public void task() throws Exception {
		// Always throws, so start keeps error as this task's exception.
		throw error;
	}

}
