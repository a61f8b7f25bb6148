package org.draderen.mojo.gui.swing.frames.dashboard.wots.filter;

import org.draderen.mojo.api.wallet.WalletEntryModel;

/**
 * Filter of the text "ALL" or "*": hides nothing.
 */
public class AllFilter implements Filter
{
	@Override
	public boolean filter(WalletEntryModel walletEntry)
	{
		// Never hides, not even the entries the default rule would hide.
		return false;
	}
}
