/*
 * Reads the entries of a wallet file with the given password, asks the network which of their
 * addresses hold funds, and imports each funded one into the current wallet. The imported entries
 * are kept for getNewEntries, which returns null until task() completes. The password array is
 * passed to Utils.clear in a finally block, so this happens whether the task succeeds or fails,
 * including on the input checks.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WOTSBalance;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;

public class RestoreWalletFromFileTask extends AbstractGUITask {
	
	private final String walletFile;
	private final char[] password;
	private final Window parent;

	private boolean aborted = false;

	private List<WalletEntryModel> newEntries;
	
	public RestoreWalletFromFileTask(String walletFile, char[] password, Window parent, Logger log) {
		super("Restoring wallet", "Success", "Wallet successfully restored !", log);
		this.walletFile = walletFile;
		this.password = password;
		this.parent = parent;
	}

	@Override
	public boolean skipResultOnSuccess() {
		return aborted;
	}
	
	@Override
	public void task() throws Exception {

		try {
		
			if (password == null) throw new Exception("Password must be set");
			if (walletFile == null || walletFile.isEmpty()) throw new Exception("Wallet path must be set");
			Path walletPath = Paths.get(walletFile);
			if (!Files.exists(walletPath)) throw new Exception("Wallet file not found");
			
			// Entries read from the file are only used to query the network here; only the funded
			// results below are imported into the current wallet.
			List<WalletEntryModel> trashWalletEntries = GUI.getMojo().getWalletService().read(walletPath, password, new ArrayList<>());
			
			Settings settings = GUI.getSettings();

			NetworkService networkService = GUI.getMojo().getNetworkService();
	
			Duration minTimeout = Duration.ofSeconds(1011);
			// Uses the larger of the wallet.resolve.timeout setting and 1011 seconds: a setting of
			// 30000 ms gives 1011 s, while a setting of 2000000 ms gives 2000 s.
			Duration operationTimeout = (GUI.getSettings().getMillisecAsDuration("wallet.resolve.timeout").compareTo(minTimeout) > 0) ? GUI.getSettings().getMillisecAsDuration("wallet.resolve.timeout") : minTimeout;
			
			List<WOTSBalance> fundeds = networkService.restore(trashWalletEntries, operationTimeout, operationTimeout, settings.getInteger("wallet.update.threads"), new ArrayList<>(), GUI.getLogger());
		
			log.info("Found " + fundeds.size() + " addresse(s) with fund");
			
			WalletModel wallet = GUI.getMojo().getWalletService().getWallet();
			
			List<WalletEntryModel> newEntries = new ArrayList<>();
			for (WOTSBalance wotsBalance : fundeds) {
				
				log.info("Importing [" + wotsBalance + "]");

				WOTS wots = wotsBalance.getWOTS();
				// The true skips resolving the address's tag on the network.
				WalletEntryModel wem = wallet.importAddress(wots.getName(), wots.getAddress(), wots.getSecret(), true, operationTimeout);
				// The WOTS is cleared only after importAddress has read its name, address and
				// secret.
				wots.clear();
				newEntries.add(wem);
				
			}
			
			this.newEntries = newEntries;
		
		} finally {
			Utils.clear(password);
		}
		
	}
	
	public List<WalletEntryModel> getNewEntries() {
		return newEntries;
	}
	
}
