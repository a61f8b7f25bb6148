/*
 * Builds a modal dialog around a single-selection table whose model holds the destination list
 * being edited. Add sends the typed tag and amount through an MTXEntryTask and appends the checked
 * entry; Remove, Clear and Raw change the list in place. The SatoChi box, shown only in advanced
 * mode, is read by the model through a supplier. Ok copies the model's list into the field that
 * getMtxDestination returns, and Cancel or Esc stores null; both then dispose the dialog, so
 * getMtxDestination is read after the modal setVisible returns.
 */
package org.draderen.mojo.gui.swing.frames.mtx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import org.draderen.mojo.api.wallet.mtx.MTXDestination;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.ProgressFrame;
import org.draderen.mojo.gui.swing.tasks.MTXEntryTask;

/**
 * Modal dialog editing the destinations (tag and amount) of a multi-destination transaction,
 * one entry at a time or as raw text. OK returns the list; Cancel, Esc or closing returns null.
 */
public class MTXEntryInputFrame extends JDialog
{
	/**
	 * Parses the raw text form of a destination list.
	 */
	public interface MTXDestinationDeserializer
	{
		MTXDestination deserialize(String serial) throws Exception;
	}
	
	private final Frame owner;
	private final JTable table = new JTable();
	private final JCheckBox satochiCheckBox = new JCheckBox("SatoChi");
	/**
	 * Field initializers run in order, so table and satochiCheckBox already exist when they are
	 * handed to the model here; moving this line above them would pass null.
	 */
	private final MTXTableModel model = new MTXTableModel(table, satochiCheckBox::isSelected);
	private final JTextField tagTextField = new JTextField();
	private final JTextField amountTextField = new JTextField();
	/**
	 * Set only by close; closing from the title bar disposes without calling close, so it stays
	 * null and the caller sees a cancel.
	 */
	private MTXDestination mtxDestination;
	
	/**
	 * @param mtxDestination The entries to start from, may be null
	 */
	public MTXEntryInputFrame(Frame owner, MTXDestination mtxDestination)
	{
		super(owner, "MTX destinations", true);
		this.owner = owner;
		final Settings settings = GUI.getSettings();
		final Color backgroundColor = settings.getColorTheme().getBackgroundColor();
		
		table.setModel(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowHeight(30);
		table.setFillsViewportHeight(true);
		// The starting list may be null and is passed to the model as given.
		model.setMtxDestination(mtxDestination);
		JScrollPane scrollPane = new JScrollPane(table);
		
		// The unit can only be switched in advanced mode; otherwise amounts are in MCM.
		settings.applyCheckboxStyle(satochiCheckBox);
		satochiCheckBox.setVisible(settings.isModeAdvanced());
		// The model reads the box's state through the supplier given at construction, so it is
		// reloaded after each toggle to pick up the new state.
		satochiCheckBox.addActionListener(e -> model.reload());
		
		JLabel tagMetaLabel = new JLabel("Tag");
		settings.applyMetaDataFieldLabelStyle(tagMetaLabel);
		JLabel amountMetaLabel = new JLabel("Amount");
		settings.applyMetaDataFieldLabelStyle(amountMetaLabel);
		tagTextField.setFont(settings.getFontTheme().getFieldFont());
		amountTextField.setFont(settings.getFontTheme().getNumericalFieldFont());
		
		// Components fill the 3 by 2 grid row by row: tag label and field, amount label and field,
		// then the unit box beside Add.
		JPanel inputPanel = new JPanel(new GridLayout(3, 2, 10, 5));
		inputPanel.setBackground(backgroundColor);
		inputPanel.add(tagMetaLabel);
		inputPanel.add(tagTextField);
		inputPanel.add(amountMetaLabel);
		inputPanel.add(amountTextField);
		inputPanel.add(satochiCheckBox);
		inputPanel.add(settings.firstButton(new JLabel("Add"), this::addEntry));
		
		JPanel editPanel = new JPanel(new GridLayout(1, 3, 10, 0));
		editPanel.setBackground(backgroundColor);
		editPanel.setPreferredSize(new Dimension(100, 40));
		editPanel.add(settings.secondButton(new JLabel("Remove"), this::removeEntry));
		editPanel.add(settings.secondButton(new JLabel("Clear"), model::clear));
		editPanel.add(settings.thirdButton(new JLabel("Raw"), this::editRaw));
		
		JPanel closePanel = new JPanel(new GridLayout(1, 2, 10, 0));
		closePanel.setBackground(backgroundColor);
		closePanel.setPreferredSize(new Dimension(100, 45));
		// Ok hands over the model's current list; Cancel stores null, as Esc does.
		closePanel.add(settings.firstButton(new JLabel("Ok"), () -> close(model.getMtxDestination())));
		closePanel.add(settings.secondButton(new JLabel("Cancel"), () -> close(null)));
		
		JPanel southPanel = new JPanel(new BorderLayout(0, 10));
		southPanel.setBackground(backgroundColor);
		southPanel.add(editPanel, BorderLayout.NORTH);
		southPanel.add(closePanel, BorderLayout.SOUTH);
		
		JPanel panel = new JPanel(new BorderLayout(0, 10));
		panel.setBackground(backgroundColor);
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(inputPanel, BorderLayout.NORTH);
		panel.add(scrollPane, BorderLayout.CENTER);
		panel.add(southPanel, BorderLayout.SOUTH);
		setContentPane(panel);
		
		Settings.addKeyListener(this, new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				// A key event another listener has already consumed is ignored; consuming it here
				// stops a second handler from acting on the same press.
				if(e.getKeyCode() == KeyEvent.VK_ESCAPE && !e.isConsumed())
				{
					e.consume();
					close(null);
				}
			}
		});
		
		setIconImages(settings.getIcons());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setPreferredSize(new Dimension(460, 600));
		// pack sizes the dialog from the 460 by 600 preferred size set just above.
		pack();
		setLocationRelativeTo(owner);
	}
	
	private void close(MTXDestination result)
	{
		mtxDestination = result;
		dispose();
	}
	
	/**
	 * @return The edited destinations, or null when the dialog was cancelled
	 */
	public MTXDestination getMtxDestination()
	{
		return mtxDestination;
	}
	
	/**
	 * Adds the typed tag and amount once MTXEntryTask has checked them.
	 */
	private void addEntry()
	{
		// The unit flag goes with the trimmed texts so the task can read the amount in the
		// selected unit.
		MTXEntryTask task = new MTXEntryTask(tagTextField.getText().trim(), amountTextField.getText().trim(),
				satochiCheckBox.isSelected(), GUI.getLogger());
		new ProgressFrame(this).execute(task);
		// The entry is added and the fields cleared only when the task kept no exception;
		// otherwise the typed text stays for correction.
		if(task.getException() == null)
		{
			model.add(task.getMtxDestinationEntry());
			tagTextField.setText(null);
			amountTextField.setText(null);
		}
	}
	
	private void removeEntry()
	{
		int row = table.getSelectedRow();
		// getSelectedRow gives -1 when nothing is selected, and the index is passed to the model
		// unchanged.
		if(row >= 0)
		{
			model.remove(row);
		}
	}
	
	/**
	 * Edits the whole list as text in an MTXRawInputFrame.
	 */
	private void editRaw()
	{
		// The raw editor is owned by the same frame as this dialog and starts from the current
		// list and unit.
		MTXRawInputFrame rawInputFrame = new MTXRawInputFrame(owner, model.getMtxDestination(), satochiCheckBox.isSelected());
		rawInputFrame.setVisible(true);
		// A null result from the raw editor leaves the current list unchanged.
		if(rawInputFrame.getMtxDestination() != null)
		{
			model.setMtxDestination(rawInputFrame.getMtxDestination());
		}
	}
}
