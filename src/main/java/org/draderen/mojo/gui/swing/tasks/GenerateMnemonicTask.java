/*
 * Asks the wallet service for a random mnemonic and keeps it for getMnemonic, which returns null
 * until task() has finished successfully.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.util.logging.Logger;

import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;

public class GenerateMnemonicTask extends AbstractGUITask {

    private String mnemonic;

    public GenerateMnemonicTask(Logger log) {
        super("Generating mnemonic", "Success", "Mnemonic successfully created !", log);
    }

    @Override
    public boolean skipResultOnSuccess() {
        // True: no success alert is shown, because the caller takes the mnemonic from getMnemonic
        // instead.
        return true;
    }

    @Override
    public void task() throws Exception {
        log.info("Calling wallet service");
        final WalletService walletService = GUI.getMojo().getWalletService();

        log.info("Generating mnemonic");
        mnemonic = walletService.randomMnemonic();
    }

    public String getMnemonic() {
        return mnemonic;
    }
}
