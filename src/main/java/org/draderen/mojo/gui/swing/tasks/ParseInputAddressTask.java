/*
 * Converts a WOTS given as text into a WOTS object through the wallet service's string
 * deserializer and keeps it for getWots.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.util.logging.Logger;

import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;

public class ParseInputAddressTask extends AbstractGUITask {
    
    private final String stringWots;

    private WOTS wots;

    /**
     * @param stringWots The string WOTS
     * @param log The logger
     */
    public ParseInputAddressTask(final String stringWots, Logger log) {
        super("Parsing wots", "Success", "WOTS successfully parsed !", log);
        this.stringWots = stringWots;
    }

    @Override
    public boolean skipResultOnSuccess() {
        // False: a success alert is shown, unlike ParseAccountTask, which skips it.
        return false;
    }

    @Override
    public void task() throws Exception {
        log.info("Calling wallet service");
        final WalletService walletService = GUI.getMojo().getWalletService();

        log.info("Deserializing WOTS");
        // If deserialization throws, wots stays null and the exception fails the task.
        wots = walletService.deserializeStringWOTS(stringWots);
    }

    public WOTS getWots() {
        return wots;
    }
}
