/*
 * Recovers wallet entries from a seed phrase in batches chosen by the user. A deterministic seed
 * is derived once, then each round derives a run of WOTS from the current id, checks them on the
 * network, and recovers each returned one into the current wallet while summing funded balances. A
 * MnemonicRestoreBatchFrame asks before each round whether to continue and how many to derive; the
 * loop ends when its choice is not TRUE or the batch size is not positive. The seed is passed to
 * Utils.clear in a finally block.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.awt.Window;
import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WOTSBalance;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.MnemonicRestoreBatchFrame;

public class RestoreWalletFromMnemonicTask extends AbstractGUITask {
	
	private final String mnemonic;
	private final char[] passphrase;
	private final Window parent;
	
	private boolean aborted = false;
	
	private List<WalletEntryModel> newEntries;
	
	public RestoreWalletFromMnemonicTask(String mnemonic, char[] passphrase, Window parent, Logger log) {
		super("Recovering wallet", "Success", "Wallet sucessfully recovered !", log);
		this.mnemonic = mnemonic;
		this.passphrase = passphrase;
		this.parent = parent;
	}

	@Override
	public boolean skipResultOnSuccess() {
		return true;
	}
	
	@Override
	public void task() throws Exception {

		byte[] deterministicSeed = null;
		try {
			
			if (mnemonic == null || mnemonic.isEmpty()) throw new Exception("Seed phrase must be set");
			
			log.info("Calling wallet service");
			WalletService walletService = GUI.getMojo().getWalletService();
			
			log.info("Generating deterministic seed");
			deterministicSeed = walletService.deterministicSeed(mnemonic, passphrase);
			
			Settings settings = GUI.getSettings();

			NetworkService networkService = GUI.getMojo().getNetworkService();
	
			Duration minTimeout = Duration.ofSeconds(1011);
			Duration operationTimeout = (GUI.getSettings().getMillisecAsDuration("wallet.resolve.timeout").compareTo(minTimeout) > 0) ? GUI.getSettings().getMillisecAsDuration("wallet.resolve.timeout") : minTimeout;
			
			WalletModel wallet = GUI.getMojo().getWalletService().getWallet();
			
			List<WalletEntryModel> newEntries = new ArrayList<>();
			
			// Funded balances of entries that have a tag are reduced by this offset in the totals:
			// zero in advanced mode, otherwise the wallet service's minimum balance.
			BigInteger tagBalanceOffset = (settings.isModeAdvanced()) ? BigInteger.ZERO : walletService.getMinBalance(); 

			int id = 0;
			BigInteger total = BigInteger.ZERO;
			MnemonicRestoreBatchFrame batchFrame = new MnemonicRestoreBatchFrame(parent, "Restoring wallet", "");
			batchFrame.setVisible(true);
			// Ids are contiguous across rounds: with batch sizes 10 then 5, the first round covers
			// ids 0 to 9 and the second ids 10 to 14.
			while (Boolean.TRUE.equals(batchFrame.getChoice())) {
			
				int batchSize = batchFrame.parseBatchSize();
				if (batchSize <= 0) {
					log.info("Invalid batch size " + batchSize + " - Exiting");
					break;
				}
				
				log.info("Generating " + batchSize + " WOTS from id " + id);
				Map<Integer, WOTS> wotss = walletService.deterministicWOTS(deterministicSeed, id, batchSize, new TreeMap<>());
								
				Map<Integer, WOTSBalance> restored = networkService.restore(wotss, operationTimeout, settings.getInteger("wallet.update.threads"), new TreeMap<>(), GUI.getLogger());
				
				BigInteger batchTotal = BigInteger.ZERO;
				int count = 0;
				for (Map.Entry<Integer, WOTSBalance> entry : restored.entrySet()) {
					
					WOTS wots = entry.getValue().getWOTS();
					
					// Unfunded WOTS are still recovered, with true as the last argument, but are
					// neither logged nor counted in the totals.
					if (entry.getValue().getBalance() == null) {
						WalletEntryModel wem = wallet.deterministicRecover(entry.getKey(), wots.getTag(), true);
						wots.clear();
						newEntries.add(wem);
					
					} else {
						
						log.info("Recovering WOTS id " + entry.getKey() + " [" + entry.getValue() + "]");
						WalletEntryModel wem = wallet.deterministicRecover(entry.getKey(), wots.getTag(), false);
						wots.clear();
						newEntries.add(wem);
						
						BigInteger balance = entry.getValue().getBalance();
						// Example: a balance of 1000 with a tag and an offset of 500 adds 500 to
						// batchTotal; the same balance without a tag adds 1000.
						if (wem.getTagHex() != null) balance = balance.subtract(tagBalanceOffset);
						batchTotal = batchTotal.add(balance);
						count++;
						
					}
					
				}
			
				total = total.add(batchTotal);
				id += batchSize;
				
				// A new frame reports this round's total and the running totals and collects the
				// next choice, which the while condition reads next.
				batchFrame = new MnemonicRestoreBatchFrame(parent, "Restoring wallet", settings.formatAmount(batchTotal, false) + " MCM found from " + count + " address(es)\n\nTotal fund recovered: " + settings.formatAmount(total, false) + " MCM\nTotal address(es) recovered: " + newEntries.size() + "\n\n Continue mnemonic recovering process ?");
				batchFrame.setVisible(true);
				
			}
		
			this.newEntries = newEntries;

			if (!Boolean.TRUE.equals(batchFrame.getChoice()) && this.newEntries.isEmpty()) aborted = true;
		
		} finally {
			Utils.clear(deterministicSeed);
		}
		
	}
	
	public List<WalletEntryModel> getNewEntries() {
		return newEntries;
	}
	
}
