/*
 * Archives one account: entries from GUI.getArchivables are lightly flagged first, then the chosen
 * entry is fully flagged archived in the wallet.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.frames.dashboard.accounts.AccountWalletEntry;

public class ArchiveAccountTask extends AbstractGUITask {

    private final WalletEntryModel walletEntryModel;

    public ArchiveAccountTask(WalletEntryModel walletEntryModel, Logger log) {
        super("Archiving account", "Success", "Account successfully archived !", log);
        this.walletEntryModel = walletEntryModel;
    }

    @Override
    public boolean skipResultOnSuccess() {
        return false;
    }

    @Override
    public void task() throws Exception {
        WalletModel wallet = GUI.getMojo().getWalletService().getWallet();
        // get archivable entries
        List<WalletEntryModel> archivables = GUI.getArchivables(new ArrayList<>());
        if (!archivables.isEmpty()) {
            for (WalletEntryModel wem : archivables) {
                log.info("Lazy flagging archivable entry [" + wem + "]");
            }
            wallet.lightFlagArchived(archivables);
        }
        // An AccountWalletEntry is a wrapper, so the wallet is given its underlying entry rather
        // than the wrapper itself.
        if (walletEntryModel instanceof AccountWalletEntry) {
            wallet.flagArchived(((AccountWalletEntry) walletEntryModel).getUnderlyingWalletEntry());
        } else {
            wallet.flagArchived(walletEntryModel);
        }
    }
}
