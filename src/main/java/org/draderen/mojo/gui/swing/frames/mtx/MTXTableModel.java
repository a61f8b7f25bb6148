/*
 * Backs a read-only two-column table of tags and formatted amounts and keeps a parallel
 * MTXDestination, so row i shows entry i. Each add appends both a display row and the entry, then
 * schedules a column resize on the event thread. reload rebuilds every row from the stored
 * entries, which refreshes the amount text after the unit supplier changes.
 */
package org.draderen.mojo.gui.swing.frames.mtx;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.Supplier;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.mtx.MTXDestination;
import org.draderen.mojo.api.wallet.mtx.MTXDestinationEntry;
import org.draderen.mojo.gui.swing.frames.dashboard.DashboardPanel;

class MTXTableModel extends DefaultTableModel {

    private static final Class[] TYPES = new Class[]{
            String.class, String.class
    };

    private final JTable table;
    /**
     * Asked on every add, so rows keep the unit they were formatted with until reload.
     */
    private final Supplier<Boolean> satochis;
    /**
     * Guards row and entry changes; Java monitors are reentrant, so reload can call clear and add
     * while holding it.
     */
    private final Object lock = new Object();

    private MTXDestination mtxDestination = new MTXDestination();

    public MTXTableModel(JTable table, Supplier<Boolean> satochis) {
        super(new String[]{"Tag", "Amount"}, 0);
        this.table = table;
        this.satochis = satochis;
    }

    public void add(MTXDestinationEntry mtxDestinationEntry) {
        Object[] row = new Object[]{
                mtxDestinationEntry.getTag(),
                satochis.get() ? Utils.formatSatochis(mtxDestinationEntry.getAmount())
                        : Utils.formatMCM(Utils.parseSatochisToMCM(mtxDestinationEntry.getAmount()))
        };
        Vector vector = convertToVector(row);
        synchronized (lock) {
            addRow(vector);
        }
        fit();

        // The entry is recorded right after its row, keeping row and entry indices in step.
        mtxDestination.add(mtxDestinationEntry.getTag(), mtxDestinationEntry.getAmount());
    }

    public void remove(int index) {
        synchronized (lock) {
            removeRow(index);
            // Removes the entry at the same index as the row, relying on add having kept the two
            // in step.
            mtxDestination.getEntries().remove(index);
        }
    }

    public void clear() {
        synchronized (lock) {
            while (getRowCount() > 0)
                removeRow(0);
            // A fresh destination is started, so one obtained earlier from getMtxDestination no
            // longer tracks the table.
            mtxDestination = new MTXDestination();
        }
        fireTableDataChanged();
    }

    public void reload() {
        synchronized (lock) {
            // Copied first because clear replaces the destination these entries come from.
            List<MTXDestinationEntry> copy = new ArrayList<>(mtxDestination.getEntries());
            clear();
            for (MTXDestinationEntry mde : copy)
                add(mde);
        }
        fireTableDataChanged();
    }

    private void fit() {
        SwingUtilities.invokeLater(() -> {
            // Resizes column 1 then column 0 after pending events run, so the new row is already
            // in the table.
            DashboardPanel.adjustColumnSizes(table, 1, 1);
            DashboardPanel.adjustColumnSizes(table, 0, 1);
        });
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        return TYPES[columnIndex];
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return false;
    }

    public MTXDestination getMtxDestination() {
        return mtxDestination;
    }

    /**
     * Copies the given entries into the model's own fresh destination; null just empties the
     * table.
     */
    public void setMtxDestination(MTXDestination mtxDestination) {
        this.clear();
        if (mtxDestination != null)
            for (MTXDestinationEntry mde : mtxDestination.getEntries())
                add(mde);
        fireTableDataChanged();
    }
}
