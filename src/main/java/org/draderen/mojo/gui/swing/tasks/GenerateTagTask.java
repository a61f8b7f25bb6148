/*
 * Asks the wallet service for a random tag and stores it only as a hex string for getTagHex; the
 * raw bytes are not kept after task() returns.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;

public class GenerateTagTask extends AbstractGUITask {

    private String tagHex;

    public GenerateTagTask(Logger log) {
        super("Generating tag", "Success", "Tag successfully created !", log);
    }

    @Override
    public boolean skipResultOnSuccess() {
        // True: no success alert; the caller reads getTagHex.
        return true;
    }

    @Override
    public void task() throws Exception {
        log.info("Calling wallet service");
        final WalletService walletService = GUI.getMojo().getWalletService();

        final byte [] tag = walletService.randomTag();
        log.fine("Converting tag to hex");
        // If randomTag throws, this line is never reached and tagHex stays null.
        tagHex = Utils.bytesToHex(tag);
    }

    public String getTagHex() {
        return tagHex;
    }
}
