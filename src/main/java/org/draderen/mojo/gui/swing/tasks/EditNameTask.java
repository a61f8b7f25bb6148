/*
 * Renames one wallet entry through the wallet service as a background GUI task; an empty name is
 * stored as null.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.util.logging.Logger;

import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;

public class EditNameTask extends AbstractGUITask {

	private final WalletEntryModel walletEntryModel;
	private final String name;

	public EditNameTask(WalletEntryModel walletEntryModel, String name, Logger log) {
		super("Updating account name", "Success", "Name successfully changed !", log);
		this.walletEntryModel = walletEntryModel;
		// An empty string becomes null, so clearing the field sends null, not an empty name, to
		// updateName.
		this.name = name.isEmpty() ? null : name;
	}

	@Override
	public boolean skipResultOnSuccess() {
		return false;
	}

	@Override
	public void task() throws Exception {
		log.info("Calling wallet service");
		WalletService walletService = GUI.getMojo().getWalletService();
		log.fine("Updating account name");
		walletService.getWallet().updateName(walletEntryModel, name);
	}
}
