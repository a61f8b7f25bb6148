/*
 * Renders dashboard table cells as centred labels, formatting BigInteger values as amounts through
 * the settings before the default renderer builds the label. The foreground colour is then
 * layered: theme text colour first, red for invalid entries with no transaction pending, greys for
 * spent entries, and the hover colour last. View rows are mapped through the table's row sorter to
 * the model's wallet entry, so the table needs a row sorter and a DashboardTableModel. Border and
 * background are reset on every call.
 */
package org.draderen.mojo.gui.swing.frames.dashboard;

import java.awt.Color;
import java.awt.Component;
import java.math.BigInteger;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;

/**
 * TableCellRenderer for dashboard table.
 */
public class DashboardCellRenderer extends DefaultTableCellRenderer
{
	
	private static final Color INVALID_COLOR = new Color(240,97,97);
	private static final Color SPENT_WITH_BALANCE = new Color(165,165,165);
	
	private final Color backgroundColor;
	private final Color mouseOverColor;
	private final TableMouseOver tableMouseOver;
	private final Settings settings;
	
	public DashboardCellRenderer(
			Color backgroundColor, Color mouseOverColor, TableMouseOver tableMouseOver)
	{
		this.backgroundColor = backgroundColor;
		this.mouseOverColor  = mouseOverColor;
		this.tableMouseOver  = tableMouseOver;
		this.setHorizontalAlignment(SwingConstants.CENTER);
		this.settings = GUI.getSettings();
	}

	public Component getTableCellRendererComponent(
			JTable table, 
			Object value, 
			boolean isSelected, 
			boolean hasFocus, 
			int row, 
			int column) 
	{
		if(value instanceof BigInteger)
		{
			value = settings.formatAmount((BigInteger)value, false);
		}
		
		// Focus is always passed as false, so the default focus border is never requested; the
		// border is also cleared below.
		JComponent c = (JComponent)super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
		
		final DashboardTableModel model = (DashboardTableModel)table.getModel();
		
		c.setForeground(settings.getColorTheme().getTextLabelColor());
		
		// metadata row
		if(row == -1)
		{
			c.setFont(settings.getFontTheme().getMetaDataFieldFont());
		}
		else
		{
			c.setFont(settings.getFontTheme().getFieldFont());
		}
		
		int rowCount = table.getRowCount();
		// Only real view rows are coloured; the metadata row (-1) and out-of-range indices skip
		// the wallet entry lookup and the row sorter.
		if(rowCount > 0 && row >= 0 && row < rowCount)
		{
			// Sorting can reorder rows, so the view index must be converted before asking the
			// model for the entry.
			int index = table.getRowSorter().convertRowIndexToModel(row);
			WalletEntryModel walletEntry = model.getWalletEntry(index);
			
			boolean activationPending = GUI.isActivationPending(walletEntry);
			boolean transactionPending = GUI.isTransactionPending(walletEntry);
			
			if(	walletEntry != null && !walletEntry.isValid() && !transactionPending)
			{
				c.setForeground(INVALID_COLOR);
			}
			
			// tooltip on the status column
			if(activationPending && column == 4)
			{
				c.setToolTipText("Tag will be activated in a few blocks");
			}
			else
			{
				// The same component is reused for every cell, so the tooltip must be cleared or
				// it would carry over from a status cell.
				c.setToolTipText(null);
			}
			
			if(walletEntry != null && walletEntry.isSpent())
			{
				if(	walletEntry.getBalance() != null && 
					walletEntry.getBalance().getBalance() != null && 
					walletEntry.getBalance().getBalance().signum() > 0)
				{
					c.setForeground(SPENT_WITH_BALANCE);
				}
				else
				{
					c.setForeground(Color.DARK_GRAY);
				}
			}
			
			// Checked last so the hover colour overrides the invalid and spent colours for the
			// whole row.
			if(tableMouseOver.getMouseOverRow()==row) 
			{
				c.setForeground(mouseOverColor);
			}
		}
		
		c.setBorder(new EmptyBorder(0, 0, 0, 0));
		c.setBackground(backgroundColor);
		
		return c;
	}

	public boolean isEnabled() {
		return true;
	}
}
