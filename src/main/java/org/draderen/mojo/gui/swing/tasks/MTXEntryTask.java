/*
 * Checks one MTX destination given as a tag string and an amount string and, if both pass, builds
 * an MTXDestinationEntry for getMtxDestinationEntry. The amount is read either directly in
 * satochis or as MCM text converted to satochis, and a negative amount is then rejected.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.math.BigInteger;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.api.wallet.mtx.MTXDestinationEntry;
import org.draderen.mojo.gui.swing.GUI;

public class MTXEntryTask extends AbstractGUITask {

    private final String tag;
    private final String amount;
    private final boolean satochis;

    private MTXDestinationEntry mtxDestinationEntry;

    /**
     * @param tag The tag
     * @param amount The amount
     * @param satochis Iff the amount is in nMCM
     * @param log The logger
     */
    public MTXEntryTask(final String tag, final String amount, final boolean satochis, Logger log) {
        super("Parsing MTX entry", "Success", "MTX entry successfully parsed !", log);
        this.tag = tag;
        this.amount = amount;
        this.satochis = satochis;
    }

    @Override
    public boolean skipResultOnSuccess() {
        return true;
    }

    @Override
    public void task() throws Exception {
        log.info("Calling wallet service");
        final WalletService walletService = GUI.getMojo().getWalletService();

        log.fine("Checking tag");
        // The tag is checked before the amount is parsed, so an invalid tag is reported even when
        // the amount is also bad.
        if (!walletService.isValidTag(tag)) {
            throw new IllegalArgumentException("Invalid tag");
        }

        final BigInteger amountbi;
        if (satochis) {
            amountbi = Utils.parseSatochis(amount);
        } else {
            // MCM text is parsed exactly into nMCM, with no double in between.
            amountbi = Utils.parseMCMToSatochis(amount);
        }

        // Only amounts below zero fail, so an amount of 0 is accepted.
        if (amountbi.signum() < 0) {
            throw new IllegalArgumentException("Amount cannot be negative");
        }

        // The entry keeps the tag as the original string, together with the parsed amount.
        mtxDestinationEntry = new MTXDestinationEntry(tag, amountbi);
    }

    public MTXDestinationEntry getMtxDestinationEntry() {
        return mtxDestinationEntry;
    }
}
