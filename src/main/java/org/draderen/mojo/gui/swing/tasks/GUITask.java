package org.draderen.mojo.gui.swing.tasks;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.logging.LogRecord;

/**
 * A unit of work run by the GUI behind a processing frame, ending in a success or error alert.
 */
public interface GUITask {

    /**
     * The task itself.
     * 
     * @throws Exception
     */
    void task() throws Exception;

    /**
     * @return The processing header (see {@link #getSuccessHeader()}
     *         for details)
     */
    String getProcessingHeader();

    /**
     * @return True iff the result alert window should not be
     *         shown on success
     */
    default boolean skipResultOnSuccess() {
        return false;
    }

    /**
     * @return The success header (see
     *         {@link #skipResultOnSuccess()} for more details)
     */
    String getSuccessHeader();

    /**
     * @return The success message
     */
    String getSuccessMessage();

    /**
     * Execute the task.
     * 
     * @param logListener
     *            Receives each record the task logs from now on
     */
    void start(final Consumer<LogRecord> logListener);

    /**
     * @return True iff the task has been terminated (successfully or
     *         unsuccessfully)
     */
    boolean isTerminated();

    /**
     * @return The exception thrown by the task or null if task is
     *         successful
     */
    Exception getException();

    /**
     * Add the logs to the specified container.
     * 
     * @param <D>
     *            The type of the data structure supporting an "add"
     *            operation
     * @param logs
     *            The container
     * @return The modified logs
     */
    <D extends Collection<LogRecord>> D getLogs(final D logs);
}
