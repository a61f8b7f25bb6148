/*
 * Builds the rows of the search table from wallet entries and keeps them current. Entries pass
 * through the filters chosen at construction before they become rows. Each added entry is mapped
 * to the very Vector handed to addRow, so a later balance update rewrites that cell in place. The
 * model listens to the wallet, so onUpdated can add entries that now pass the filters or refresh
 * balances, while the renderer maps a row back to its entry by id. One lock guards both the row
 * data and the entry-to-row map.
 */
package org.draderen.mojo.gui.swing.frames.search;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletModelListener;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.dashboard.DashboardPanel;

class SearchTableModel extends DefaultTableModel implements WalletModelListener {

	/**
	 * Column classes in header order; Integer for Index lets a row sorter order that column
	 * numerically rather than as text.
	 */
	private static final Class[] TYPES = new Class[] { Integer.class, String.class, String.class, String.class, String.class };

	private final JTable table;
	private final WalletModel wallet;
	private final SearchFrame.PropertyFilter secretFilter;
	private final SearchFrame.PropertyFilter tagFilter;
	private final boolean noUnfundedOnly;
	private final boolean nonSpentZeroBalanceOnly;
	private final boolean validOnly;
	private final Settings settings;
	private final BigInteger minBalance;
	/**
	 * Values are the same Vector objects stored by addRow, so setElementAt on one changes what the
	 * table shows.
	 */
	private final Map<WalletEntryModel, Vector> rows = new HashMap<>();
	private final Object lock = new Object();

	public SearchTableModel(JTable table, WalletModel wallet, SearchFrame.PropertyFilter secretFilter,
			SearchFrame.PropertyFilter tagFilter, boolean noUnfundedOnly, boolean nonSpentZeroBalanceOnly, boolean validOnly) {
		super(new String[] { "Index", "Name", "Balance", "Status", "Address" }, 0);
		this.table = table;
		this.wallet = wallet;
		this.secretFilter = secretFilter;
		this.tagFilter = tagFilter;
		this.noUnfundedOnly = noUnfundedOnly;
		this.nonSpentZeroBalanceOnly = nonSpentZeroBalanceOnly;
		this.validOnly = validOnly;
		settings = GUI.getSettings();
		// Tagged entries show their balance minus this amount, for example 1000 minus 250 gives
		// 750; in advanced mode nothing is subtracted.
		minBalance = settings.isModeAdvanced() ? BigInteger.ZERO : GUI.getMojo().getWalletService().getMinBalance();
		// With a null wallet the model stays empty and registers no listener.
		if (wallet != null) {
			this.wallet.addListener(this);
			reload();
		}
	}

	/**
	 * Appends without clearing first; since add throws for an entry already in the map, call clear
	 * before reloading.
	 */
	public void reload() {
		for (WalletEntryModel wem : wallet.getWalletEntries(new ArrayList<WalletEntryModel>())) {
			add(wem);
		}
		fit();
	}

	/**
	 * Filters run in order: updateable, validity if validOnly, secret presence, tag presence (null
	 * tag hex means untagged), then balance; any failure drops the entry silently.
	 */
	public void add(WalletEntryModel walletEntry) {
		if (!walletEntry.isUpdateable()) {
			return;
		}
		if (validOnly && !walletEntry.isValid()) {
			return;
		}
		if (secretFilter == SearchFrame.PropertyFilter.With && !walletEntry.hasSecret()) {
			return;
		}
		if (secretFilter == SearchFrame.PropertyFilter.Without && walletEntry.hasSecret()) {
			return;
		}
		if (tagFilter == SearchFrame.PropertyFilter.With && walletEntry.getTagHex() == null) {
			return;
		}
		if (tagFilter == SearchFrame.PropertyFilter.Without && walletEntry.getTagHex() != null) {
			return;
		}
		NetworkBalance networkBalance = walletEntry.getBalance();
		BigInteger balance;
		if (networkBalance == null) {
			balance = null;
		} else {
			balance = networkBalance.getBalance();
			// Only applies when a network balance exists: a null or non-positive balance is
			// dropped if noUnfundedOnly is set, or if nonSpentZeroBalanceOnly is set and the entry
			// is spent. An entry with no network balance always passes this step.
			if ((balance == null || balance.signum() <= 0)
					&& (noUnfundedOnly || (nonSpentZeroBalanceOnly && walletEntry.isSpent()))) {
				return;
			}
		}
		BigInteger adjustedBalance = (balance != null && walletEntry.getTagHex() != null) ? balance.subtract(minBalance) : balance;
		Object[] row = { walletEntry.getId(), walletEntry.getName(), settings.formatAmount(adjustedBalance, false),
				walletEntry.getStatus(), Settings.formatAddress(walletEntry.getTagHex(), walletEntry.getAddressHex()) };
		Vector vector = DefaultTableModel.convertToVector(row);
		synchronized (lock) {
			addRow(vector);
			if (rows.containsKey(walletEntry)) {
				throw new IllegalArgumentException("Wallet entry [" + walletEntry + "] is already in table");
			}
			rows.put(walletEntry, vector);
		}
	}

	public void clear() {
		synchronized (lock) {
			while (getRowCount() > 0) {
				removeRow(0);
			}
			rows.clear();
		}
		fireTableDataChanged();
	}

	/**
	 * Column sizing is deferred to the event dispatch thread so it runs after the rows just added.
	 */
	private void fit() {
		SwingUtilities.invokeLater(() -> DashboardPanel.adjustColumnSizes(table, 0, 1));
	}

	/**
	 * Expects a model row index; reads the id from column 0, copies the keys under the lock, then
	 * scans for a matching id, returning null if none matches.
	 */
	public WalletEntryModel getWalletEntry(int row) {
		Integer id = (Integer) getValueAt(row, 0);
		List<WalletEntryModel> entries = new ArrayList<>();
		synchronized (lock) {
			entries.addAll(rows.keySet());
		}
		for (WalletEntryModel wem : entries) {
			if (wem.getId() == id.intValue()) {
				return wem;
			}
		}
		return null;
	}

	@Override
	public void onUpdated(WalletModel walletModel, WalletEntryModel walletEntryModel) {
		synchronized (lock) {
			// An unknown entry goes through add, so the filters may still leave it out; a known
			// entry only has its Balance cell rewritten, so name and status changes are not shown.
			Vector row = rows.get(walletEntryModel);
			if (row == null) {
				// entry not yet in the table
				add(walletEntryModel);
			} else {
				NetworkBalance networkBalance = walletEntryModel.getBalance();
				BigInteger balance = networkBalance == null ? null : networkBalance.getBalance();
				BigInteger adjustedBalance = (balance != null && walletEntryModel.getTagHex() != null) ? balance.subtract(minBalance) : balance;
				row.setElementAt(settings.formatAmount(balance == null ? null : adjustedBalance, false), 2);
			}
		}
		// Fires a full data change on every update, even when nothing in the table changed.
		fireTableDataChanged();
	}

	@Override
	protected void finalize() throws Throwable {
		// Detaches from the wallet once this model is collected, so the wallet stops calling it.
		wallet.removeListener(this);
	}

	@Override
	public Class getColumnClass(int columnIndex) {
		return TYPES[columnIndex];
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
