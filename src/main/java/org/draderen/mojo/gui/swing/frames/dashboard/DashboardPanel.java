package org.draderen.mojo.gui.swing.frames.dashboard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.AccountFrame;
import org.draderen.mojo.gui.swing.frames.WalletFrame;
import org.draderen.mojo.gui.swing.frames.dashboard.accounts.AccountWalletEntry;

/**
 * Dashboard view ("Accounts" or "Details"): a filter field above a sortable table of wallet
 * entries. A double-click on a row opens the entry in an AccountFrame.
 */
public class DashboardPanel extends JPanel
{
	private final WalletFrame parent;
	private final JTable table = new JTable();
	private final JTextField filterTextField = new JTextField();
	private final DashboardTableModel model;
	
	/**
	 * @param modelClass A model class with a public (JTable, WalletModel, JTextField) constructor
	 */
	public DashboardPanel(WalletFrame parent, Class<? extends DashboardTableModel> modelClass)
	{
		super(new BorderLayout());
		this.parent = parent;
		final Settings settings = GUI.getSettings();
		final Color backgroundColor = settings.getColorTheme().getBackgroundColor();
		final WalletModel wallet = GUI.getMojo().getWalletService().getWallet();
		
		try
		{
			model = modelClass.getConstructor(JTable.class, WalletModel.class, JTextField.class)
					.newInstance(table, wallet, filterTextField);
		}
		catch(ReflectiveOperationException e)
		{
			throw new IllegalArgumentException("Cannot create dashboard model " + modelClass.getName(), e);
		}
		table.setModel((TableModel)model);
		// Both renderers map view rows to model rows through the sorter.
		table.setRowSorter(new TableRowSorter<>((TableModel)model));
		
		TableMouseOver tableMouseOver = new TableMouseOver(table);
		DashboardCellRenderer renderer = new DashboardCellRenderer(backgroundColor, settings.getColorTheme().getClickableColor(), tableMouseOver);
		setUpTable(table, renderer, backgroundColor);
		table.setDefaultRenderer(String.class, renderer);
		table.setDefaultRenderer(Integer.class, renderer);
		// The balance column is a BigInteger: without this JTable's number renderer shows it raw.
		table.setDefaultRenderer(BigInteger.class, renderer);
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int row = table.rowAtPoint(e.getPoint());
				if(e.getClickCount() == 2 && row >= 0)
				{
					openAccountFrame(table.convertRowIndexToModel(row));
				}
			}
		});
		
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getViewport().setBackground(backgroundColor);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16);
		
		JLabel filterLabel = new JLabel("Filter");
		settings.applyFieldLabelStyle(filterLabel);
		filterTextField.setFont(settings.getFontTheme().getFieldFont());
		filterTextField.setForeground(settings.getColorTheme().getTextLabelColor());
		filterTextField.setCaretColor(settings.getColorTheme().getTextLabelColor());
		filterTextField.setOpaque(false);
		filterTextField.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, settings.getColorTheme().getClickableColor()));
		filterTextField.setToolTipText("ALL or *, BALANCE >= 1.5 (>, <, <=, =), or any text; Esc clears");
		
		JPanel filterPanel = new JPanel(new BorderLayout(18, 0));
		filterPanel.setBackground(backgroundColor);
		filterPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		filterPanel.add(filterLabel, BorderLayout.WEST);
		filterPanel.add(filterTextField, BorderLayout.CENTER);
		
		setBackground(backgroundColor);
		add(filterPanel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}
	
	/**
	 * Opens the entry of a model row. The wallet casts the entries it is given back (rename,
	 * restore), so an account row hands over its underlying wallet entry.
	 */
	private void openAccountFrame(int modelRow)
	{
		WalletEntryModel walletEntry = model.getWalletEntry(modelRow);
		if(walletEntry instanceof AccountWalletEntry)
		{
			walletEntry = ((AccountWalletEntry)walletEntry).getUnderlyingWalletEntry();
		}
		if(walletEntry != null)
		{
			AccountFrame accountFrame = new AccountFrame(walletEntry);
			accountFrame.setLocationRelativeTo(parent);
			accountFrame.setVisible(true);
		}
	}
	
	/**
	 * Reloads the table from the wallet.
	 */
	public void refresh()
	{
		model.reload();
	}
	
	/**
	 * Gives a table the dashboard look: the renderer for the header and the cells, a 50 pixel
	 * header, 40 pixel rows, single selection and the background colour.
	 */
	public static void setUpTable(JTable table, TableCellRenderer renderer, Color backgroundColor)
	{
		table.getTableHeader().setPreferredSize(new Dimension(100, 50));
		table.getTableHeader().setDefaultRenderer(renderer);
		table.setDefaultRenderer(Object.class, renderer);
		table.setRowHeight(40);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setBackground(backgroundColor);
		table.setGridColor(backgroundColor);
		table.setFillsViewportHeight(true);
	}
	
	/**
	 * Sets the preferred width of a column to the widest of its header and cells, plus margin
	 * pixels on each side.
	 */
	public static void adjustColumnSizes(JTable table, int column, int margin)
	{
		if(column >= table.getColumnCount())
		{
			return;
		}
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		TableCellRenderer headerRenderer = tableColumn.getHeaderRenderer();
		if(headerRenderer == null)
		{
			headerRenderer = table.getTableHeader().getDefaultRenderer();
		}
		Component c = headerRenderer.getTableCellRendererComponent(table, tableColumn.getHeaderValue(), false, false, -1, column);
		int width = c.getPreferredSize().width;
		for(int row = 0; row < table.getRowCount(); row++)
		{
			c = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
			width = Math.max(width, c.getPreferredSize().width);
		}
		tableColumn.setPreferredWidth(width + 2 * margin);
	}
}
