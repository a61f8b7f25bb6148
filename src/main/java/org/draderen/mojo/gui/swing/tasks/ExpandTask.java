/*
 * Adds new addresses to the wallet's pool as a background GUI task. It parses the batch size,
 * keeps it between 1 and 1000, asks the wallet to expand by that many and logs how many came back.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;

public class ExpandTask extends AbstractGUITask {

	private final String batchSizeString;

	public ExpandTask(String batchSize, Logger log) {
		super("Expanding address pool", "Success", "Address pool successfully expanded !", log);
		batchSizeString = batchSize;
	}

	@Override
	public boolean skipResultOnSuccess() {
		return false;
	}

	@Override
	public void task() throws Exception {
		int batchSize;
		if (batchSizeString == null) {
			throw new Exception("Batch size not set");
		} else {
			log.info("Parsing batch size input");
			try {
				batchSize = Integer.parseInt(batchSizeString);
			} catch (Exception e) {
				throw new Exception("Invalid batch size - " + e.getMessage());
			}
			if (batchSize < 1) {
				throw new Exception("Batch size must be positive");
			}
			if (batchSize > 1000) {
				throw new Exception("Batch size is too large (max 1000)");
			}
			log.info("Calling wallet service");
			WalletService walletService = GUI.getMojo().getWalletService();
			log.info("Calling wallet service");
			WalletModel wallet = walletService.getWallet();
			log.info("Adding new WOTS pairs");
			// The returned list's size is logged as the number of addresses added.
			List<WalletEntryModel> unuseds = wallet.expand(batchSize, new ArrayList<>());
			log.info(unuseds.size() + " new address(es) added");
		}
	}
}
