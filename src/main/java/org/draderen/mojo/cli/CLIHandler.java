/*
 * Writes log records to standard output, prefixing WARNING messages with "Warning: " and SEVERE
 * ones with "Error: ".
 */
package org.draderen.mojo.cli;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class CLIHandler extends Handler {

    @Override
    public synchronized void publish(LogRecord record) {
        // INFO and every lower level print with no prefix; any other level above INFO matches no
        // branch and is dropped.
        if (record.getLevel().intValue() <= Level.INFO.intValue()) {
            System.out.println(record.getMessage());
        } else if (record.getLevel().intValue() == Level.WARNING.intValue()) {
            System.out.println("Warning: " + record.getMessage());
        } else if (record.getLevel().intValue() == Level.SEVERE.intValue()) {
            System.out.println("Error: " + record.getMessage());
        }
    }

    @Override
    public void flush() {
        //--nop
    }

    @Override
    public void close() throws SecurityException {
        //--nop
    }

}
