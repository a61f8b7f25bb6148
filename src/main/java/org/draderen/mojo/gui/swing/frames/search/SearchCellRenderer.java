/*
 * Renders search-table cells centered, with white text on a fixed background and no border. It
 * looks up the row's wallet entry through SearchTableModel to gray out spent entries. It gives the
 * balance and address columns a tool tip and paints the row under the mouse, as reported by
 * TableMouseOver, in the mouse-over color.
 */
package org.draderen.mojo.gui.swing.frames.search;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.gui.swing.frames.dashboard.TableMouseOver;

public class SearchCellRenderer extends DefaultTableCellRenderer {

	private final Color backgroundColor;
	private final Color mouseOverColor;
	private final TableMouseOver tableMouseOver;

	public SearchCellRenderer(Color backgroundColor, Color mouseOverColor, TableMouseOver tableMouseOver) {
		this.backgroundColor = backgroundColor;
		setHorizontalAlignment(SwingConstants.CENTER);
		this.mouseOverColor = mouseOverColor;
		this.tableMouseOver = tableMouseOver;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// Passing false for hasFocus stops the superclass from drawing its focus highlight, so a
		// focused cell looks like the others.
		JComponent c = (JComponent) super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
		SearchTableModel model = (SearchTableModel) table.getModel();
		c.setForeground(Color.WHITE);
		if (row >= 0) {
			// The view row must become a model row because the table is sorted; this assumes the
			// table has a row sorter installed.
			int index = table.getRowSorter().convertRowIndexToModel(row);
			WalletEntryModel walletEntry = model.getWalletEntry(index);
			if (walletEntry != null && walletEntry.isSpent()) {
				c.setForeground(Color.GRAY);
			}
			// Columns 2 and 4 are Balance and Address in SearchTableModel's column order; other
			// cells clear any tool tip left over from a previous render.
			if (value != null && (column == 2 || column == 4)) {
				c.setToolTipText(value.toString());
			} else {
				c.setToolTipText(null);
			}
			// This check runs after the spent check, so a hovered spent row shows the mouse-over
			// color, not gray.
			if (tableMouseOver.getMouseOverRow() == row) {
				c.setForeground(mouseOverColor);
			}
		}
		c.setBorder(new EmptyBorder(0, 0, 0, 0));
		c.setBackground(backgroundColor);
		return c;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
