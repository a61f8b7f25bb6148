package org.draderen.mojo.gui.swing.frames.dashboard.wots.filter;

import org.draderen.mojo.api.wallet.WalletEntryModel;

/**
 * Dashboard filter built from the text typed in the filter field (see DashboardTableModel.getFilter).
 */
public interface Filter
{
	/**
	 * @return True iff the entry must be hidden
	 */
	boolean filter(WalletEntryModel walletEntry);
}
