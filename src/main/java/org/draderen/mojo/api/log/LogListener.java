/*
 * Callback receiving each java.util.logging record passed to onLog.
 */
package org.draderen.mojo.api.log;

import java.util.logging.LogRecord;

public interface LogListener {
    public void onLog(LogRecord record);
}
