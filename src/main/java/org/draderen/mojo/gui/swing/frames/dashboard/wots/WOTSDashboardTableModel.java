/*
 * Fills a Swing JTable with one read-only row per wallet entry and listens to the wallet, so rows
 * are added or edited in place as entries change. add and onUpdated derive each row's name,
 * balance, secret kind, status and tag/address with the same case chain. Outside advanced mode,
 * tagged balances are shown less the minimum balance. Keystrokes in the filter field only record
 * text and time; a background thread polls every 200 ms, installs a new filter once typing pauses,
 * rebuilds rows on the event thread and refits columns about every 10 seconds.
 */
package org.draderen.mojo.gui.swing.frames.dashboard.wots;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletModelListener;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.dashboard.DashboardEntry;
import org.draderen.mojo.gui.swing.frames.dashboard.DashboardPanel;
import org.draderen.mojo.gui.swing.frames.dashboard.DashboardTableModel;
import org.draderen.mojo.gui.swing.frames.dashboard.wots.filter.DefaultFilter;
import org.draderen.mojo.gui.swing.frames.dashboard.wots.filter.Filter;

public class WOTSDashboardTableModel extends DefaultTableModel implements DashboardTableModel, WalletModelListener, KeyListener {
	/**
	 * Column classes by model index, returned by getColumnClass, so the table treats ID as Integer
	 * and Balance as BigInteger.
	 */
	private static final Class[] TYPES = new Class[] { Integer.class, String.class, BigInteger.class, String.class,
			String.class, String.class, String.class };

	// Delay between key type and filter refresh
	private static final long FILTER_KEY_TYPED_DELAY = 1500L;

	private final JTable table;
	private final WalletModel wallet;
	private final JTextField filterTextField;
	private final boolean advancedMode;
	/**
	 * Zero in advanced mode, so tagged balances are shown unchanged there.
	 */
	private final BigInteger minBalance;
	private final Thread filterThread;
	/**
	 * Guards filter, filterText and filterKeyTypedTime, which the key listener, the poller thread
	 * and filter() all share.
	 */
	private final Object filterLock = new Object();
	/**
	 * Maps entry id to its entry and the exact Vector stored as its table row, so onUpdated can
	 * rewrite cells in place; add and clear keep it in step with the model rows.
	 */
	private final Map<Integer, DashboardEntry> rows = new HashMap<>();
	/**
	 * Guards rows together with the model's row data; add, clear, reload, onUpdated,
	 * getWalletEntry and getValueAt take it.
	 */
	private final Object lock = new Object();
	/**
	 * Zero until the first key release; since previousUpdateTime also starts at zero, the poller
	 * applies no filter before then.
	 */
	private long filterKeyTypedTime = 0L;
	private String filterText;
	private Filter filter = new DefaultFilter();
	

	public WOTSDashboardTableModel(JTable table, WalletModel wallet, JTextField filterTextField) {
		super(new String[] {"ID", "Name", "Balance", "Secret", "Status", "Address"}, 0);

		this.table = table;
		this.wallet = wallet;
		advancedMode = GUI.getSettings().isModeAdvanced();
		minBalance = advancedMode ? BigInteger.ZERO : GUI.getMojo().getWalletService().getMinBalance();
		this.filterTextField = filterTextField;
		if (this.filterTextField != null) {
			filterTextField.addKeyListener(this);
		}
		// Without a wallet no listener is registered and no rows are loaded.
		if (wallet != null) {
			this.wallet.addListener(this);
			reload();
		}

		filterThread = new Thread() {

			@Override
			public void run() {
				long previousFitTime = System.currentTimeMillis();
				long previousUpdateTime = 0;
				// interrupted() clears the flag it reads; the catch below sets it again, so the
				// next check sees it and the loop ends.
				while (!interrupted()) {
					String text;
					long updateTime;
					synchronized (filterLock) {
						text = filterText;
						updateTime = filterKeyTypedTime;
					}
					long now = System.currentTimeMillis();

					// Acts once per key release, and only after more than 1500 ms of quiet.
					// Example: a release at t=1000 is handled by the first poll after t=2500.
					// previousUpdateTime then becomes 1000, and later polls skip until another
					// release.
					if (updateTime != previousUpdateTime && now - updateTime > FILTER_KEY_TYPED_DELAY) {
						try {
							Filter filter = DashboardTableModel.getFilter(text);
							// A null filter from parsing leaves the current filter and rows as
							// they are. A parse exception is logged, and the timestamp is still
							// marked handled so it is not retried. The rows are rebuilt on the
							// event thread, which paints and sorts them.
							if (filter != null) {
								synchronized (filterLock) {
									WOTSDashboardTableModel.this.filter = filter;
								}
								SwingUtilities.invokeLater(WOTSDashboardTableModel.this::reload);
							}
						} catch (Exception e) {
							GUI.getLogger().severe("Error while parsing filter - " + Utils.formatException(e));
						}
						previousUpdateTime = updateTime;
					}

					// Periodic refit, independent of filtering, so column widths follow cell
					// values that change without a fit call, such as those rewritten by onUpdated.
					if (now - previousFitTime > 10_000) {
						fit();
						previousFitTime = now;
					}

					try {
						Thread.sleep(200L);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}
			}
		};
		filterThread.start();
	}

	@Override
	public void reload() {
		synchronized (lock) {
			clear();
			for (WalletEntryModel wem : wallet.getWalletEntries(new ArrayList<>())) {
				add(wem, false);
			}
		}

		fit();
	}

	/**
	 * Check if the walletEntry should be hidden
	 */
	public boolean filter(WalletEntryModel walletEntry) {
		synchronized (filterLock) {
			return filter.filter(walletEntry);
		}
	}

	/**
	 * Add a WOTS into the table and refreshing the view
	 */
	public void add(WalletEntryModel walletEntry, boolean fit) {
		if (filter(walletEntry)) {
			return;
		}

		int id;
		String name;
		BigInteger balance;
		String secret;
		String status;
		String tag;
		String address;
		
		// Secret column shows one of three labels: none, deterministic or random.
		secret = walletEntry.hasSecret() ? (walletEntry.isDeterministic() ? DETERMINISTIC_SECRET : RANDOM_SECRET) : NO_SECRET;
		
		// Order matters: the non-updateable and spent checks come first, so those rows keep the
		// entry's own status even when tagged. Only updateable, unspent, tagged entries reach the
		// network checks.
		if (!walletEntry.isUpdateable()) // Invalid WOTS
		{ 
			id = walletEntry.getId();
			name = walletEntry.getName();
			balance = null;
			status = walletEntry.getStatus();
			tag = walletEntry.getTagHex();
			address = walletEntry.getAddressHex();
			
		} else if (walletEntry.isSpent()) // Bad WOTS
		{ 
			id = walletEntry.getId();
			name = walletEntry.getName();
			NetworkBalance networkBalance = walletEntry.getBalance();
			balance = walletEntry.isUpdateable() && networkBalance != null ? networkBalance.getBalance() : null;
			status = walletEntry.getStatus();
			tag = walletEntry.getTagHex();
			address = walletEntry.getAddressHex();

		} else if (walletEntry.getTagHex() == null) // Address or simple tag WOTS
		{ 
			id = walletEntry.getId();
			name = walletEntry.getName();
			NetworkBalance networkBalance = walletEntry.getBalance();
			balance = walletEntry.isUpdateable() && networkBalance != null ? networkBalance.getBalance() : null;
			status = walletEntry.getStatus();
			tag = walletEntry.getTagHex();
			address = walletEntry.getAddressHex();

		} else if (walletEntry.getNetworkTagEntry() == null) // Tag WOTS with unknown network status
		{ 
			id = walletEntry.getId();
			name = walletEntry.getName();
			balance = null;
			status = "...";
			tag = walletEntry.getTagHex();
			address = walletEntry.getAddressHex();

		} else if (walletEntry.getNetworkTagEntry().getAddressHex() == null) // Tag not found on chain
		{
			id = walletEntry.getId();
			name = walletEntry.getName();
			balance = null;
			status = "Tag not found";
			tag = walletEntry.getTagHex();
			address = walletEntry.getAddressHex();

		} else if (walletEntry.getNetworkTagEntry().getAddressHex().equals(walletEntry.getAddressHex())) // Tag found and WOTS match
		{
			id = walletEntry.getId();
			name = walletEntry.getName();
			// On a tag match, the balance comes from the network tag entry, and the address shown
			// is the one found on chain.
			NetworkBalance networkBalance = walletEntry.getNetworkTagEntry().getBalance();
			balance = walletEntry.isUpdateable() && networkBalance != null ? networkBalance.getBalance() : null;
			status = walletEntry.getStatus();
			tag = walletEntry.getTagHex();
			address = walletEntry.getNetworkTagEntry().getAddressHex();

		} else // Tag WOTS mismatch
		{
			id = walletEntry.getId();
			name = walletEntry.getName();
			balance = null;

			WalletEntryModel validWalletEntry = null;
			// Reports the id of the first entry the wallet returns for the on-chain address, if
			// there is one.
			for (WalletEntryModel wotsEntry : wallet.getWalletEntries(walletEntry.getNetworkTagEntry().getAddressHex(),
					true, new ArrayList<>())) {
				validWalletEntry = wotsEntry;
				break;
			}
			status = "WOTS mismatch" + (validWalletEntry != null ? " (ID " + validWalletEntry.getId() + ")" : "");
			tag = walletEntry.getTagHex();
			address = walletEntry.getAddressHex();

		}
		
		BigInteger adjustedBalance = balance;
		// Outside advanced mode, tagged balances are shown less minBalance: a balance of 1000 with
		// minBalance 300 shows 700. Untagged rows show the full amount.
		if (!advancedMode && balance != null && tag != null)
		{
			adjustedBalance = balance.subtract(minBalance);
		}
		
		// adjustStatus gets the unadjusted balance, so the status reflects the full amount even
		// when the shown one is reduced.
		status = DashboardTableModel.adjustStatus(walletEntry, status, balance);

		Object[] values = new Object[] {id, name, adjustedBalance, secret, status, Settings.formatAddress(tag, address)};

		// This vector is both the model row and the one kept in rows, and it must stay the same
		// object for onUpdated's in-place edits to show.
		Vector<Object> row = convertToVector(values);

		synchronized (lock) {
			addRow(row);

			// Each id may appear once; a second add with the same id throws
			// IllegalArgumentException.
			if (rows.containsKey(walletEntry.getId())) {
				throw new IllegalArgumentException("Wallet entry [" + walletEntry + "] is already in table");
			}
			rows.put(walletEntry.getId(), new DashboardEntry(walletEntry, row));
		}
		
		if (fit) {
			fit();
		}
	}

	/**
	 * Remove all entries from the table and refresh its view
	 */
	public void clear() {
		synchronized (lock) {
			while (getRowCount() > 0) {
				removeRow(0);
			}
			rows.clear();
		}
		// Fired after the lock is released, so listeners that read values back through getValueAt
		// can take it.
		fireTableDataChanged();
	}

	/**
	 * Get the related WalletEntryModel of a visual row
	 * 
	 * @param row The view row to fetch the WalletEntryModel from
	 * @return The related WalletEntryModel
	 */
	@Override
	public WalletEntryModel getWalletEntry(int row) {
		// Reads the id from column 0, then searches a copy of the map values taken under lock, so
		// the lock is not held during the search. Returns null when no entry has that id.
		Integer id = (Integer) getValueAt(row, 0);
		List<DashboardEntry> entries = new ArrayList<>();
		synchronized (lock) {
			entries.addAll(rows.values());
		}
		for (DashboardEntry de : entries) {
			if (de.getWalletEntryModel().getId() == id) {
				return de.getWalletEntryModel();
			}
		}
		return null;
	}

	@Override
	public void onUpdated(WalletModel walletModel, WalletEntryModel walletEntry) {
		synchronized (lock) {
			DashboardEntry de = rows.get(walletEntry.getId());
			if (de == null) {
				add(walletEntry, true);
			} else {
				String secret;
				String name;
				BigInteger balance;
				String status;
				String tag;
				String address;
				
				secret = walletEntry.hasSecret() ? (walletEntry.isDeterministic() ? DETERMINISTIC_SECRET : RANDOM_SECRET) : NO_SECRET;
				
				if (!walletEntry.isUpdateable()) // Invalid WOTS
				{ 
					name = walletEntry.getName();
					balance = null;
					status = walletEntry.getStatus();
					tag = walletEntry.getTagHex();
					address = walletEntry.getAddressHex();
					
				} else if (walletEntry.isSpent()) // Bad WOTS
				{ 
					name = walletEntry.getName();
					NetworkBalance networkBalance = walletEntry.getBalance();
					balance = walletEntry.isUpdateable() && networkBalance != null ? networkBalance.getBalance() : null;
					status = walletEntry.getStatus();
					tag = walletEntry.getTagHex();
					address = walletEntry.getAddressHex();

				} else if (walletEntry.getTagHex() == null) // Address or simple tag WOTS
				{ 
					name = walletEntry.getName();
					NetworkBalance networkBalance = walletEntry.getBalance();
					balance = walletEntry.isUpdateable() && networkBalance != null ? networkBalance.getBalance() : null;
					status = walletEntry.getStatus();
					tag = walletEntry.getTagHex();
					address = walletEntry.getAddressHex();

				} else if (walletEntry.getNetworkTagEntry() == null) // Tag WOTS with unknown network status
				{ 
					name = walletEntry.getName();
					balance = null;
					status = "...";
					tag = walletEntry.getTagHex();
					address = walletEntry.getAddressHex();

				} else if (walletEntry.getNetworkTagEntry().getAddressHex() == null) // Tag not found on chain
				{
					name = walletEntry.getName();
					balance = null;
					status = "Tag not found";
					tag = walletEntry.getTagHex();
					address = walletEntry.getAddressHex();

				} else if (walletEntry.getNetworkTagEntry().getAddressHex().equals(walletEntry.getAddressHex())) // Tag found and WOTS match
				{
					name = walletEntry.getName();
					NetworkBalance networkBalance = walletEntry.getNetworkTagEntry().getBalance();
					balance = walletEntry.isUpdateable() && networkBalance != null ? networkBalance.getBalance() : null;
					status = walletEntry.getStatus();
					tag = walletEntry.getTagHex();
					address = walletEntry.getNetworkTagEntry().getAddressHex();

				} else // Tag WOTS mismatch
				{
					name = walletEntry.getName();
					balance = null;

					WalletEntryModel validWalletEntry = null;
					for (WalletEntryModel wotsEntry : wallet.getWalletEntries(walletEntry.getNetworkTagEntry().getAddressHex(), true, new ArrayList<>())) {
						validWalletEntry = wotsEntry;
						break;
					}
					status = "WOTS mismatch" + (validWalletEntry != null ? " (ID " + validWalletEntry.getId() + ")" : "");
					tag = walletEntry.getTagHex();
					address = walletEntry.getAddressHex();

				}
				
				BigInteger adjustedBalance = balance;
				if (!advancedMode && balance != null && tag != null) {
					adjustedBalance = balance.subtract(minBalance);
				}
				
				status = DashboardTableModel.adjustStatus(walletEntry, status, balance);
				
				Vector row = de.getRow();

				row.setElementAt(name, 1);
				row.setElementAt(adjustedBalance, 2);
				row.setElementAt(secret, 3);
				row.setElementAt(status, 4);
				row.setElementAt(Settings.formatAddress(tag, address), 5);
			}
		}
		fireTableDataChanged();
	}

	private void fit() {
		// Queued on the event thread because it resizes the JTable's columns, which lets the
		// poller thread and wallet listeners call it.
		SwingUtilities.invokeLater(() -> {
			DashboardPanel.adjustColumnSizes(table, 0, 1); // ID
			DashboardPanel.adjustColumnSizes(table, 1, 1); // Name
			DashboardPanel.adjustColumnSizes(table, 3, 1); // Secret
			DashboardPanel.adjustColumnSizes(table, 5, 1); // Address / Tag
			DashboardPanel.adjustColumnSizes(table, 2, 2); // Balance
		});
	}

	@Override
	public Object getValueAt(int row, int column) {
		// Out-of-range rows return null instead of throwing. The bound is the map size rather than
		// the model's row count, and add and clear change both under this lock.
		synchronized (lock) {
			if (row < 0 || row >= rows.size()) {
				return null;
			}
			return super.getValueAt(row, column);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		wallet.removeListener(this);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return TYPES[columnIndex];
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		synchronized (filterLock) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				filterTextField.setText(null);
			}
			filterText = filterTextField.getText();
			filterKeyTypedTime = System.currentTimeMillis();
		}
	}
}
