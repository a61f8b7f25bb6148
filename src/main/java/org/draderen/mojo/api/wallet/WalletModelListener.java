package org.draderen.mojo.api.wallet;

/**
 * Told of each update of an entry of a wallet.
 */
public interface WalletModelListener {

	/**
	 * The wallet is passed too, so one listener can follow several wallets.
	 */
	public void onUpdated(WalletModel walletModel, WalletEntryModel walletEntryModel);
}
