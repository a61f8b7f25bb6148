/*
 * Pairs a wallet entry with the row values shown for it on the dashboard; both are fixed in the
 * constructor and returned as given.
 */
package org.draderen.mojo.gui.swing.frames.dashboard;

import java.util.Vector;

import org.draderen.mojo.api.wallet.WalletEntryModel;

/**
 * DashboardEntry about a {@link WalletEntryModel} on the dashboard.
 */
public class DashboardEntry
{
	
	private final WalletEntryModel walletEntryModel;
	private final Vector<Object> row;
	
	public DashboardEntry(WalletEntryModel walletEntryModel, Vector<Object> row)
	{
		this.walletEntryModel = walletEntryModel;
		this.row = row;
	}
	
	public WalletEntryModel getWalletEntryModel() {
		return walletEntryModel;
	}

	public Vector<Object> getRow() {
		return row;
	}
}
