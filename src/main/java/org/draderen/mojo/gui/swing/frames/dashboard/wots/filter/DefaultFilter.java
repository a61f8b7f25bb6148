package org.draderen.mojo.gui.swing.frames.dashboard.wots.filter;

import org.draderen.mojo.api.wallet.WalletEntryModel;

/**
 * Filter of an empty filter text: hides the entries that are not updateable, that is the unused
 * pool entries and the archived ones. "ALL" shows them.
 */
public class DefaultFilter implements Filter
{
	@Override
	public boolean filter(WalletEntryModel walletEntry)
	{
		// Subclasses call this first, so their own rule can only narrow what is shown.
		return !walletEntry.isUpdateable();
	}
}
