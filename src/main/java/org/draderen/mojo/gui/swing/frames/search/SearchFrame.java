package org.draderen.mojo.gui.swing.frames.search;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableRowSorter;

import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.dashboard.DashboardPanel;
import org.draderen.mojo.gui.swing.frames.dashboard.TableMouseOver;

/**
 * Modal dialog picking one wallet entry among those that pass the given filters. A double-click
 * on a row or Select chooses the entry; Cancel, Esc or closing the window chooses none.
 */
public class SearchFrame extends JDialog
{
	/**
	 * Whether an entry must have a property (With), must not have it (Without) or either (Any).
	 */
	public enum PropertyFilter
	{
		Any, With, Without
	}
	
	private final JTable table = new JTable();
	private final SearchTableModel model;
	/**
	 * Null until an entry is chosen.
	 */
	private WalletEntryModel selectedEntry;
	
	public SearchFrame(Window owner, WalletModel wallet, PropertyFilter secretFilter, PropertyFilter tagFilter,
			boolean noUnfundedOnly, boolean nonSpentZeroBalanceOnly, boolean validOnly)
	{
		// APPLICATION_MODAL blocks the other windows of the application, and setVisible blocks
		// until the dialog is disposed.
		super(owner, "Select an account", ModalityType.APPLICATION_MODAL);
		final Settings settings = GUI.getSettings();
		final Color backgroundColor = settings.getColorTheme().getBackgroundColor();
		
		model = new SearchTableModel(table, wallet, secretFilter, tagFilter, noUnfundedOnly, nonSpentZeroBalanceOnly, validOnly);
		table.setModel(model);
		// The renderer maps view rows to model rows through the sorter.
		table.setRowSorter(new TableRowSorter<>(model));
		// TableMouseOver registers itself on the table and hands the hovered row to the renderer
		// for highlighting.
		SearchCellRenderer renderer = new SearchCellRenderer(backgroundColor, settings.getColorTheme().getClickableColor(), new TableMouseOver(table));
		DashboardPanel.setUpTable(table, renderer, backgroundColor);
		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// A double-click on empty space gives row -1, which chooseAt ignores.
				if(e.getClickCount() == 2)
				{
					chooseAt(table.rowAtPoint(e.getPoint()));
				}
			}
		});
		
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getViewport().setBackground(backgroundColor);
		
		JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
		buttonPanel.setBackground(backgroundColor);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		buttonPanel.setPreferredSize(new Dimension(100, 65));
		// With no selection getSelectedRow gives -1, so Select then does nothing.
		buttonPanel.add(settings.firstButton(new JLabel("Select"), () -> chooseAt(table.getSelectedRow())));
		buttonPanel.add(settings.secondButton(new JLabel("Cancel"), () -> choose(null)));
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setBackground(backgroundColor);
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(panel);
		
		Settings.addKeyListener(this, new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if(e.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					e.consume();
					choose(null);
				}
			}
		});
		
		// The wallet holds the model as its listener until the window closes.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				// A null wallet has nothing to detach.
				if(wallet != null)
					wallet.removeListener(model);
			}
		});
		
		setIconImages(settings.getIcons());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setPreferredSize(new Dimension(800, 500));
		pack();
		setLocationRelativeTo(owner);
	}
	
	private void choose(WalletEntryModel walletEntry)
	{
		selectedEntry = walletEntry;
		dispose();
	}
	
	/**
	 * Chooses the entry of a view row; does nothing when the row holds none.
	 */
	private void chooseAt(int viewRow)
	{
		// Converts through the sorter, because once the view is sorted a view row differs from its
		// model row.
		WalletEntryModel walletEntry = viewRow < 0 ? null : model.getWalletEntry(table.convertRowIndexToModel(viewRow));
		if(walletEntry != null)
		{
			choose(walletEntry);
		}
	}
	
	/**
	 * @return The chosen entry, or null when the dialog was closed without choosing
	 */
	public WalletEntryModel getSelectedEntry()
	{
		return selectedEntry;
	}
}
