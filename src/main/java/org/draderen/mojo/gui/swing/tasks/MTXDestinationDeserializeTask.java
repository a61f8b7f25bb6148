/*
 * Runs a caller-supplied deserializer on a text serial and keeps the resulting MTXDestination for
 * getMtxDestination. The task does no parsing itself, so the accepted format is whatever the given
 * deserializer implements.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.util.logging.Logger;

import org.draderen.mojo.api.wallet.mtx.MTXDestination;
import org.draderen.mojo.gui.swing.frames.mtx.MTXEntryInputFrame;

public class MTXDestinationDeserializeTask extends AbstractGUITask {
    
    private final String serial;
    /**
     * Supplied by the caller; its deserialize method does all the parsing work.
     */
    private final MTXEntryInputFrame.MTXDestinationDeserializer deserializer;
    private MTXDestination mtxDestination;

    public MTXDestinationDeserializeTask(
            final String serial,
            final MTXEntryInputFrame.MTXDestinationDeserializer deserializer,
            Logger log) {
        super("Parsing MTX destinations", "Success",
                "MTX destinations successfully parsed !", log);
        this.serial = serial;
        this.deserializer = deserializer;
    }

    @Override
    public boolean skipResultOnSuccess() {
        return true;
    }

    @Override
    public void task() throws Exception {
        log.info("Parsing text");
        // Any exception from the deserializer fails the task and leaves mtxDestination null.
        mtxDestination = deserializer.deserialize(serial);
    }
    
    public MTXDestination getMtxDestination() {
        return mtxDestination;
    }

}
