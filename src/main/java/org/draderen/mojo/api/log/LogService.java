/*
 * Manages log listeners, supplies named java.util.logging loggers and renders a record as text.
 */
package org.draderen.mojo.api.log;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

public interface LogService {
    boolean addListener(LogListener listener);
    boolean removeListener(LogListener listener);
    Logger getLogger(String name);
    String format(LogRecord record);
}
