package org.draderen.mojo.gui.swing.frames.mtx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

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
public class MTXEntryInputFrame extends JDialog implements MouseListener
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
	private final MTXTableModel model = new MTXTableModel(table, satochiCheckBox::isSelected);
	private final JTextField tagTextField = new JTextField();
	private final JTextField amountTextField = new JTextField();
	private final JLabel addLabel = new JLabel("Add");
	private final JLabel removeLabel = new JLabel("Remove");
	private final JLabel clearLabel = new JLabel("Clear");
	private final JLabel rawLabel = new JLabel("Raw");
	private final JLabel okLabel = new JLabel("Ok");
	private final JLabel cancelLabel = new JLabel("Cancel");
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
		model.setMtxDestination(mtxDestination);
		JScrollPane scrollPane = new JScrollPane(table);
		
		// The unit can only be switched in advanced mode; otherwise amounts are in MCM.
		settings.applyCheckboxStyle(satochiCheckBox);
		satochiCheckBox.setVisible(settings.isModeAdvanced());
		satochiCheckBox.addActionListener(e -> model.reload());
		
		JLabel tagMetaLabel = new JLabel("Tag");
		settings.applyMetaDataFieldLabelStyle(tagMetaLabel);
		JLabel amountMetaLabel = new JLabel("Amount");
		settings.applyMetaDataFieldLabelStyle(amountMetaLabel);
		tagTextField.setFont(settings.getFontTheme().getFieldFont());
		amountTextField.setFont(settings.getFontTheme().getNumericalFieldFont());
		
		JPanel inputPanel = new JPanel(new GridLayout(3, 2, 10, 5));
		inputPanel.setBackground(backgroundColor);
		inputPanel.add(tagMetaLabel);
		inputPanel.add(tagTextField);
		inputPanel.add(amountMetaLabel);
		inputPanel.add(amountTextField);
		inputPanel.add(satochiCheckBox);
		inputPanel.add(addLabel);
		
		JPanel editPanel = new JPanel(new GridLayout(1, 3, 10, 0));
		editPanel.setBackground(backgroundColor);
		editPanel.setPreferredSize(new Dimension(100, 40));
		editPanel.add(removeLabel);
		editPanel.add(clearLabel);
		editPanel.add(rawLabel);
		
		JPanel closePanel = new JPanel(new GridLayout(1, 2, 10, 0));
		closePanel.setBackground(backgroundColor);
		closePanel.setPreferredSize(new Dimension(100, 45));
		closePanel.add(okLabel);
		closePanel.add(cancelLabel);
		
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
		
		for(JLabel label : new JLabel[] {addLabel, removeLabel, clearLabel, rawLabel, okLabel, cancelLabel})
		{
			applyStyle(label, false);
			label.addMouseListener(this);
		}
		
		Settings.addKeyListener(this, new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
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
		pack();
		setLocationRelativeTo(owner);
	}
	
	/**
	 * Ok and Add are first buttons, Cancel, Remove and Clear second ones, Raw a third one.
	 */
	private void applyStyle(JLabel label, boolean mouseOver)
	{
		Settings settings = GUI.getSettings();
		if(label == okLabel || label == addLabel)
		{
			if(mouseOver) settings.applyFirstButtonMouseOverStyle(label); else settings.applyFirstButtonStyle(label);
		}
		else if(label == rawLabel)
		{
			if(mouseOver) settings.applyThirdButtonMouseOverStyle(label); else settings.applyThirdButtonStyle(label);
		}
		else
		{
			if(mouseOver) settings.applySecondButtonMouseOverStyle(label); else settings.applySecondButtonStyle(label);
		}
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
	
	@Override
	public void mouseClicked(MouseEvent e)
	{
		if(e.getComponent() == addLabel)
		{
			MTXEntryTask task = new MTXEntryTask(tagTextField.getText().trim(), amountTextField.getText().trim(),
					satochiCheckBox.isSelected(), GUI.getLogger());
			new ProgressFrame(this).execute(task);
			if(task.getException() == null)
			{
				model.add(task.getMtxDestinationEntry());
				tagTextField.setText(null);
				amountTextField.setText(null);
			}
		}
		else if(e.getComponent() == removeLabel)
		{
			int row = table.getSelectedRow();
			if(row >= 0)
			{
				model.remove(row);
			}
		}
		else if(e.getComponent() == clearLabel)
		{
			model.clear();
		}
		else if(e.getComponent() == rawLabel)
		{
			MTXRawInputFrame rawInputFrame = new MTXRawInputFrame(owner, model.getMtxDestination(), satochiCheckBox.isSelected());
			rawInputFrame.setVisible(true);
			if(rawInputFrame.getMtxDestination() != null)
			{
				model.setMtxDestination(rawInputFrame.getMtxDestination());
			}
		}
		else if(e.getComponent() == okLabel)
		{
			close(model.getMtxDestination());
		}
		else if(e.getComponent() == cancelLabel)
		{
			close(null);
		}
	}
	
	@Override
	public void mousePressed(MouseEvent e)
	{
	}
	
	@Override
	public void mouseReleased(MouseEvent e)
	{
	}
	
	@Override
	public void mouseEntered(MouseEvent e)
	{
		applyStyle((JLabel)e.getComponent(), true);
	}
	
	@Override
	public void mouseExited(MouseEvent e)
	{
		applyStyle((JLabel)e.getComponent(), false);
	}
}
