/*
 * Loads a wallet file with a password through the wallet service and keeps the model for
 * getWalletModel. A missing path, a nonexistent file or a null model each throw. The password
 * array is passed to Utils.clear in a finally block, so that step runs whether loading succeeds or
 * fails.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;

public class OpenWalletTask extends AbstractGUITask {

    private final char[] password;
    private final String walletFileName;

    private WalletModel walletModel;

    /**
     * @param password The wallet password
     * @param walletFileName The wallet file name
     * @param log The logger
     */
    public OpenWalletTask(final char[] password, final String walletFileName, Logger log) {
        super("Opening wallet", "Success", "Wallet successfully opened !", log);
        this.password = password;
        this.walletFileName = walletFileName;
    }

    @Override
    public boolean skipResultOnSuccess() {
        return true;
    }

    @Override
    public void task() throws Exception {
        try {
            log.info("Checking wallet path");
            if (walletFileName == null)
                throw new Exception("Wallet path is missing");
            // Unlike the other file tasks, the name is not trimmed, so surrounding spaces become
            // part of the path.
            final Path path = Paths.get(walletFileName);
            if ( ! Files.exists(path)) {
                throw new Exception("File " + path + " not found");
            }

            log.info("Calling wallet service");
            final WalletService walletService = GUI.getMojo().getWalletService();
            walletModel = walletService.loadWallet(path, password);

            // Turns a null result into a failure, so a successful task always leaves a non-null
            // walletModel.
            if (walletModel == null)
                throw new Exception("Wallet is null");

            // result is not used
            walletModel.getWalletEntries(new ArrayList<>());

        } finally {
            // Runs on every exit path, including the early throws for a missing or absent file.
            Utils.clear(password);
        }
    }

    public WalletModel getWalletModel() {
        return walletModel;
    }
}
