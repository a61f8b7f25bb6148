/*
 * Keeps a read-only Swing table of wallet accounts in step with a WalletModel, merging wallet
 * entries that share a tag (or, when untagged, an address) into one AccountWalletEntry per row.
 * Rows are built by add, either in bulk through reload or singly when the wallet reports a change
 * through onUpdated, which rewrites an existing row's cells in place; both paths pass the account
 * through filter first and drop rows it rejects. The rows and accounts maps and the table rows are
 * guarded together by lock, while the typed filter text, its timestamp and the active Filter sit
 * under filterLock. Key releases in the filter field only record text and time; a background
 * thread started by the constructor waits for typing to pause, installs the parsed filter,
 * schedules a reload on the event thread and re-fits column widths every ten seconds.
 */
package org.draderen.mojo.gui.swing.frames.dashboard.accounts;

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

public class AccountDashboardTableModel
        extends DefaultTableModel
        implements DashboardTableModel, WalletModelListener, KeyListener {

    /**
     * Column classes returned by getColumnClass; JTable picks renderers from them, so ID and
     * Balance are treated as numbers rather than text.
     */
    private static final Class[] TYPES = new Class[]{Integer.class, String.class, BigInteger.class, String.class, String.class, String.class, String.class};
    /**
     * Quiet period in milliseconds that must pass after the last key release before the typed
     * filter is applied.
     */
    private static final long FILTER_KEY_TYPED_DELAY = 1500l;

    private final JTable table;
    private final WalletModel wallet;
    private final JTextField filterTextField;
    private final boolean advancedMode;
    /**
     * Amount subtracted from the balance of tagged accounts; it is zero in advanced mode, so
     * balances are then shown unadjusted.
     */
    private final BigInteger minBalance;
    private final Thread filterThread;
    /**
     * Guards filterText, filterKeyTypedTime and filter, which the event thread writes and the
     * filter thread reads.
     */
    private final Object filterLock = new Object();

    /**
     * Account key to the DashboardEntry holding the vector that backs that account's table row.
     */
    private final Map<String, DashboardEntry> rows = new HashMap<>();
    /**
     * Account key to the merged AccountWalletEntry; entries are written under getUnderlyingAddress
     * but looked up by tag hex or address hex, so a later entry finds its account only when those
     * keys agree.
     */
    private final Map<String, AccountWalletEntry> accounts = new HashMap<>();
    /**
     * Guards both maps and every change to the table rows; add and onUpdated nest on it, which
     * works because Java monitors are reentrant.
     */
    private final Object lock = new Object();
    /**
     * Stays 0 until the first key release, and the filter thread also starts with 0 as its last
     * handled time, so no filter is applied before the user types.
     */
    private long filterKeyTypedTime = 0l;
    private String filterText;
    private Filter filter = new DefaultFilter();

    public AccountDashboardTableModel(final JTable table, final WalletModel wallet, final JTextField filterTextField) {
        super(new String[]{"ID", "Name", "Balance", "Secret", "Status", "Address"}, 0);

        this.table = table;
        this.wallet = wallet;
        this.advancedMode = GUI.getSettings().isModeAdvanced();
        // In advanced mode no minimum is subtracted; otherwise the wallet service's minimum
        // balance applies to every tagged row built by this model.
        this.minBalance = this.advancedMode ? BigInteger.ZERO : GUI.getMojo().getWalletService().getMinBalance();
        this.filterTextField = filterTextField;

        if (this.filterTextField != null) {
            this.filterTextField.addKeyListener(this);
        }

        // The listener is registered before the first reload so no update is missed; with a null
        // wallet the table starts empty and nothing is registered.
        if (wallet != null) {
            this.wallet.addListener(this);
            this.reload();
        }

        // Debounces the filter field: for keys released at 0 ms and 1000 ms the loop sees a new
        // timestamp, waits until more than 1500 ms have passed since 1000 ms, then applies the
        // filter once on the next 200 ms poll.
        this.filterThread = new Thread() {
            @Override
            public void run() {
                long previousFitTime = System.currentTimeMillis();
                long previousUpdateTime = 0;

                while (!Thread.interrupted()) {
                    final String text;
                    final long updateTime;
                    synchronized (filterLock) {
                        text = filterText;
                        updateTime = filterKeyTypedTime;
                    }

                    long now = System.currentTimeMillis();
                    // Fires only for a timestamp not yet handled and only after the quiet period,
                    // so a burst of typing produces a single reload.
                    if (updateTime != previousUpdateTime && now - updateTime > FILTER_KEY_TYPED_DELAY) {
                        try {
                            Filter filter = DashboardTableModel.getFilter(text);
                            // A null filter leaves the current filter and the rows unchanged. The
                            // rows are rebuilt on the event thread, which paints and sorts them.
                            if (filter != null) {
                                synchronized (filterLock) {
                                    AccountDashboardTableModel.this.filter = filter;
                                }
                                SwingUtilities.invokeLater(AccountDashboardTableModel.this::reload);
                            }
                        } catch (Exception e) {
                            GUI.getLogger().severe("Error while parsing filter - " + Utils.formatException(e));
                        }
                        // Marked as handled even when parsing failed, so bad text is logged once
                        // instead of on every poll.
                        previousUpdateTime = updateTime;
                    }

                    // previousFitTime starts at thread creation, so the first periodic column fit
                    // comes about ten seconds later.
                    if (now - previousFitTime > 1000l * 10) {
                        fit();
                        previousFitTime = now;
                    }

                    try {
                        Thread.sleep(200l);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag so the loop condition sees it and the thread
                        // ends.
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
        this.filterThread.start();
    }

    @Override
    public void reload() {
        // Clearing and refilling happen under one hold of lock, so onUpdated cannot interleave
        // with a half-built table; widths are fitted once at the end instead of per row.
        synchronized (lock) {
            clear();
            for (WalletEntryModel wem : wallet.getWalletEntries(new ArrayList<WalletEntryModel>())) {
                add(wem, false);
            }
        }
        fit();
    }

    /**
     * Returns true when the account must be hidden. Entries that are not updateable or are unused
     * are always hidden, entries without a secret are always shown, and only the rest reach the
     * user's Filter.
     */
    public boolean filter(WalletEntryModel walletEntry) {
        if (!walletEntry.isUpdateable() || !walletEntry.isUsed()) {
            return true;
        }

        if (!walletEntry.hasSecret()) {
            return false;
        }

        // While an activation or transaction is pending, invalid or empty spent entries stay
        // visible so the user can see their progress.
        if (!GUI.isActivationPending(walletEntry) && !GUI.isTransactionPending(walletEntry)) {
            if (!walletEntry.isValid()) {
                return true;
            }

            if (walletEntry.isSpent()) {
                BigInteger balance = walletEntry.getBalanceAmount();
                // A spent entry is hidden only when its balance is unknown or not positive; a
                // spent entry still holding funds stays.
                if (balance == null || balance.signum() <= 0) {
                    return true;
                }
            }
        }

        // Read under filterLock because the filter thread can swap the Filter at any time.
        synchronized (filterLock) {
            return filter.filter(walletEntry);
        }
    }

    /**
     * Merges the wallet entry into its account, drops any old row for that account, then appends a
     * freshly built row when the account passes filter; fit controls whether column widths are
     * refreshed afterwards.
     */
    public void add(final WalletEntryModel walletEntry, boolean fit) {
        synchronized (lock) {
            AccountWalletEntry accountWalletEntry;

            // Untagged entries are grouped by address, tagged ones by tag, so all entries sharing
            // a tag end up in one account row.
            if (walletEntry.getTagHex() == null) {
                accountWalletEntry = accounts.get(walletEntry.getAddressHex());
                if (accountWalletEntry == null) {
                    accountWalletEntry = new AccountWalletEntry(walletEntry);
                } else {
                    // The old row is located by scanning the ID column for any ID the account
                    // contains, and removed before merging so the rebuilt row can be appended
                    // without tripping the duplicate check below.
                    if (rows.containsKey(accountWalletEntry.getUnderlyingAddress())) {
                        int row = getRowIndex(accountWalletEntry);
                        if (row >= 0) {
                            removeRow(row);
                            rows.remove(accountWalletEntry.getUnderlyingAddress());
                        }
                    }

                    accountWalletEntry.add(walletEntry);
                }
            } else {
                accountWalletEntry = accounts.get(walletEntry.getTagHex());
                if (accountWalletEntry == null) {
                    accountWalletEntry = new AccountWalletEntry(walletEntry);
                } else {
                    if (rows.containsKey(accountWalletEntry.getUnderlyingAddress())) {
                        int row = getRowIndex(accountWalletEntry);
                        if (row >= 0) {
                            removeRow(row);
                            rows.remove(accountWalletEntry.getUnderlyingAddress());
                        }
                    }

                    accountWalletEntry.add(walletEntry);
                }
            }

            // Returning here skips both the row insert and the width fit; an account that existed
            // before keeps its accounts entry but has lost its row.
            if (filter(accountWalletEntry)) {
                // Skip adding it to the table
                return;
            }

            accounts.put(accountWalletEntry.getUnderlyingAddress(), accountWalletEntry);

            final int id;
            final String name;
            final BigInteger balance;
            // Secret column shows the deterministic, random or no-secret label depending on
            // whether the account has a secret and how it was made.
            final String secret = accountWalletEntry.hasSecret() ? accountWalletEntry.isDeterministic() ? DETERMINISTIC_SECRET : RANDOM_SECRET : NO_SECRET;
            final String status;
            final String tag;
            final String address;

            if (!accountWalletEntry.isUpdateable()) {
                id = accountWalletEntry.getId();
                name = accountWalletEntry.getName();
                balance = null;
                status = accountWalletEntry.getStatus();
                tag = accountWalletEntry.getTagHex();
                address = accountWalletEntry.getAddressHex();
            } else if (accountWalletEntry.isSpent()) {
                id = accountWalletEntry.getId();
                name = accountWalletEntry.getName();
                NetworkBalance networkBalance = accountWalletEntry.getBalance();
                balance = (accountWalletEntry.isUpdateable() && networkBalance != null) ? networkBalance.getBalance() : null;
                status = accountWalletEntry.getStatus();
                tag = accountWalletEntry.getTagHex();
                address = accountWalletEntry.getAddressHex();
            } else if (accountWalletEntry.getTagHex() == null) {
                id = accountWalletEntry.getId();
                name = accountWalletEntry.getName();
                NetworkBalance networkBalance = accountWalletEntry.getBalance();
                balance = (accountWalletEntry.isUpdateable() && networkBalance != null) ? networkBalance.getBalance() : null;
                status = accountWalletEntry.getStatus();
                tag = accountWalletEntry.getTagHex();
                address = accountWalletEntry.getAddressHex();
            } else if (accountWalletEntry.getNetworkTagEntry() == null) {
                id = accountWalletEntry.getId();
                name = accountWalletEntry.getName();
                balance = null;
                status = "...";
                tag = accountWalletEntry.getTagHex();
                address = accountWalletEntry.getAddressHex();
            } else if (accountWalletEntry.getNetworkTagEntry().getAddressHex() == null) {
                id = accountWalletEntry.getId();
                name = accountWalletEntry.getName();
                balance = null;
                status = "Tag not found";
                tag = accountWalletEntry.getTagHex();
                address = accountWalletEntry.getAddressHex();
            } else if (accountWalletEntry.getNetworkTagEntry().getAddressHex().equals(accountWalletEntry.getAddressHex())) {
                id = accountWalletEntry.getId();
                name = accountWalletEntry.getName();
                NetworkBalance networkBalance = accountWalletEntry.getNetworkTagEntry().getBalance();
                balance = (accountWalletEntry.isUpdateable() && networkBalance != null) ? networkBalance.getBalance() : null;
                status = accountWalletEntry.getStatus();
                tag = accountWalletEntry.getTagHex();
                address = accountWalletEntry.getNetworkTagEntry().getAddressHex();
            } else {
                id = accountWalletEntry.getId();
                name = accountWalletEntry.getName();
                balance = null;
                status = "WOTS mismatch";
                tag = accountWalletEntry.getTagHex();
                address = accountWalletEntry.getAddressHex();
            }

            // adjust balance of tagged entries by subtracting minBalance
            final BigInteger adjustedBalance = (balance != null && tag != null) ? balance.subtract(minBalance) : balance;
            final String adjustedStatus = accountWalletEntry.getAdjustedStatus(minBalance);

            final Object[] row = new Object[]{id, name, adjustedBalance, secret, adjustedStatus, Settings.formatAddress(tag, address)};
            // The same vector is stored in the DashboardEntry, so onUpdated can later change the
            // row's cells in place.
            final Vector<Object> vector = DefaultTableModel.convertToVector(row);

            synchronized (lock) {
                addRow(vector);
                // rows holds one DashboardEntry per account key; a second insert under the same
                // key throws IllegalArgumentException.
                if (rows.containsKey(accountWalletEntry.getUnderlyingAddress())) {
                    throw new IllegalArgumentException("Wallet entry [" + accountWalletEntry + "] is already in table");
                }
                rows.put(accountWalletEntry.getUnderlyingAddress(), new DashboardEntry(accountWalletEntry, vector));
            }
        }
        // reload passes false and fits once after its loop, avoiding a queued width fit per row.
        if (fit) {
            fit();
        }
    }

    /**
     * Rows are removed one by one from the top, then a data-changed event is fired and both maps
     * are emptied inside the same lock hold.
     */
    public void clear() {
        synchronized (lock) {
            while (getRowCount() > 0) {
                removeRow(0);
            }
            fireTableDataChanged();
            rows.clear();
            accounts.clear();
        }
    }

    @Override
    public WalletEntryModel getWalletEntry(final int row) {
        // The ID cell of the view row is matched against the entries: an account matches when it
        // contains that ID, any other entry when its own ID equals it.
        Integer id = (Integer) getValueAt(row, 0);

        List<DashboardEntry> entries = new ArrayList<>();
        synchronized (lock) {
            entries.addAll(rows.values());
        }
        // Entries are copied under lock and scanned outside it; with several candidates the first
        // found in HashMap order wins, and null is returned when none matches.
        for (DashboardEntry de : entries) {
            if ((de.getWalletEntryModel() instanceof AccountWalletEntry) && ((AccountWalletEntry) de.getWalletEntryModel()).contains(id)) {
                return de.getWalletEntryModel();
            } else if (de.getWalletEntryModel().getId() == id) {
                return de.getWalletEntryModel();
            }
        }

        return null;
    }

    @Override
    public void onUpdated(WalletModel walletModel, final WalletEntryModel walletEntry) {
        synchronized (lock) {
            final String accountAddress;
            // Uses the same key rule as add: tag hex when present, otherwise address hex.
            if (walletEntry.getTagHex() == null) {
                accountAddress = walletEntry.getAddressHex();
            } else {
                accountAddress = walletEntry.getTagHex();
            }
            DashboardEntry de = rows.get(accountAddress);

            // not found
            if (de == null) {
                // add is entered while lock is already held, which works because the monitor is
                // reentrant; it also fits column widths.
                add(walletEntry, true);
            } else {
                final AccountWalletEntry accountWalletEntry = accounts.get(accountAddress);
                // The update is merged into the existing account before re-filtering, so the
                // decision reflects the new state.
                accountWalletEntry.add(walletEntry);

                if (filter(accountWalletEntry)) {
                    int row = getRowIndex(accountWalletEntry);
                    if (row >= 0) {
                        removeRow(row);
                        rows.remove(accountWalletEntry.getUnderlyingAddress());
                    }
                    // The early return skips fireTableDataChanged; removeRow already notifies the
                    // table of the deleted row.
                    return;
                }

                final String name;
                final BigInteger balance;
                final String secret = accountWalletEntry.hasSecret() ? accountWalletEntry.isDeterministic() ? DETERMINISTIC_SECRET : RANDOM_SECRET : NO_SECRET;
                final String status;
                final String tag;
                final String address;

                if (!accountWalletEntry.isUpdateable()) {
                    name = accountWalletEntry.getName();
                    balance = null;
                    status = accountWalletEntry.getStatus();
                    tag = accountWalletEntry.getTagHex();
                    address = accountWalletEntry.getAddressHex();
                } else if (accountWalletEntry.isSpent()) {
                    name = accountWalletEntry.getName();
                    NetworkBalance networkBalance = accountWalletEntry.getBalance();
                    balance = (accountWalletEntry.isUpdateable() && networkBalance != null) ? networkBalance.getBalance() : null;
                    status = accountWalletEntry.getStatus();
                    tag = accountWalletEntry.getTagHex();
                    address = accountWalletEntry.getAddressHex();
                } else if (accountWalletEntry.getTagHex() == null) {
                    name = accountWalletEntry.getName();
                    NetworkBalance networkBalance = accountWalletEntry.getBalance();
                    balance = (accountWalletEntry.isUpdateable() && networkBalance != null) ? networkBalance.getBalance() : null;
                    status = accountWalletEntry.getStatus();
                    tag = accountWalletEntry.getTagHex();
                    address = accountWalletEntry.getAddressHex();
                } else if (accountWalletEntry.getNetworkTagEntry() == null) {
                    name = accountWalletEntry.getName();
                    balance = null;
                    status = "...";
                    tag = accountWalletEntry.getTagHex();
                    address = accountWalletEntry.getAddressHex();
                } else if (accountWalletEntry.getNetworkTagEntry().getAddressHex() == null) {
                    name = accountWalletEntry.getName();
                    balance = null;
                    status = "Tag not found";
                    tag = accountWalletEntry.getTagHex();
                    address = accountWalletEntry.getAddressHex();
                } else if (accountWalletEntry.getNetworkTagEntry().getAddressHex().equals(accountWalletEntry.getAddressHex())) {
                    name = accountWalletEntry.getName();
                    NetworkBalance networkBalance = accountWalletEntry.getNetworkTagEntry().getBalance();
                    balance = (accountWalletEntry.isUpdateable() && networkBalance != null) ? networkBalance.getBalance() : null;
                    status = accountWalletEntry.getStatus();
                    tag = accountWalletEntry.getTagHex();
                    address = accountWalletEntry.getNetworkTagEntry().getAddressHex();
                } else {
                    name = accountWalletEntry.getName();
                    balance = null;
                    status = "WOTS mismatch";
                    tag = accountWalletEntry.getTagHex();
                    address = accountWalletEntry.getAddressHex();
                }

                // adjust balance of tagged entries by subtracting minBalance
                final BigInteger adjustedBalance = (balance != null && tag != null) ? balance.subtract(minBalance) : balance;
                final String adjustedStatus = accountWalletEntry.getAdjustedStatus(minBalance);

                // Writes new values into the vector that backs the existing row instead of
                // replacing the row, so the row keeps its position; the ID is rewritten too
                // because merging can change the account's ID.
                final Vector<Object> row = de.getRow();
                row.setElementAt(accountWalletEntry.getId(), 0);
                row.setElementAt(name, 1);
                row.setElementAt(adjustedBalance, 2);
                row.setElementAt(secret, 3);
                row.setElementAt(adjustedStatus, 4);
                row.setElementAt(Settings.formatAddress(tag, address), 5);
            }
        }
        // Fired after lock is released, telling the table to repaint every row, including the
        // cells edited in place above.
        fireTableDataChanged();
    }

    /**
     * Column changes are queued on the event thread; the status column (index 4) is not resized,
     * and Balance is fitted last with a different argument.
     */
    private void fit() {
        SwingUtilities.invokeLater(() -> {
            DashboardPanel.adjustColumnSizes(table, 0, 1);
            DashboardPanel.adjustColumnSizes(table, 1, 1);
            DashboardPanel.adjustColumnSizes(table, 3, 1);
            DashboardPanel.adjustColumnSizes(table, 5, 1);
            DashboardPanel.adjustColumnSizes(table, 2, 2);
        });
    }

    /**
     * Linear scan of the ID column; returns the first row whose ID the account contains, or -1
     * when none does.
     */
    private int getRowIndex(AccountWalletEntry accountWalletEntry) {
        for (int i = 0; i < getRowCount(); i++) {
            final Integer id = (Integer) getValueAt(i, 0);
            if (accountWalletEntry.contains(id)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
        synchronized (lock) {
            // Bounds are checked against the rows map, not the table's row count, so a row
            // appended by addRow reads as null until its DashboardEntry is stored, and every row
            // reads as null once clear has emptied the map.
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
    public Class<?> getColumnClass(final int columnIndex) {
        return TYPES[columnIndex];
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
        return false;
    }

    @Override
    public void keyTyped(final KeyEvent e) {
    }

    @Override
    public void keyPressed(final KeyEvent e) {
    }

    @Override
    public void keyReleased(final KeyEvent e) {
        synchronized (filterLock) {
            // Escape clears the field, so the empty text is recorded and applied as the filter
            // after the quiet period.
            if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                filterTextField.setText(null);
            }
            filterText = filterTextField.getText();
            filterKeyTypedTime = System.currentTimeMillis();
        }
    }
}
