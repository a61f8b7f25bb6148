/*
 * Marks a given wallet entry as active in the wallet held by the wallet service; the caller
 * supplies the entry, and the success message is shown because skipResultOnSuccess returns false.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.util.logging.Logger;

import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.gui.swing.GUI;

public class RestoreAccountTask extends AbstractGUITask {

	private final WalletEntryModel walletEntryModel;
	
	public RestoreAccountTask(WalletEntryModel walletEntryModel, Logger log) {
		super("Restoring account", "Success", "Account successfully restored !", log);
		this.walletEntryModel = walletEntryModel;
	}

	@Override
	public boolean skipResultOnSuccess() {
		return false;
	}

	@Override
	public void task() throws Exception {
		
		WalletModel wallet = GUI.getMojo().getWalletService().getWallet();
		wallet.flagActive(walletEntryModel);
	
	}
	
}
