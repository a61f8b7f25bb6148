package org.draderen.mojo.api.wallet;

/**
 * Told of each update of a wallet entry.
 */
public interface WalletEntryModelListener {

	/**
	 * The entry itself is passed, so one listener can serve several entries.
	 */
	public void onUpdated(WalletEntryModel walletEntryModel);
}
