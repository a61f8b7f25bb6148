package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.dashboard.accounts.AccountDashboardTableModel;
import org.draderen.mojo.gui.swing.tasks.AddAccountTask;
import org.draderen.mojo.gui.swing.tasks.GenerateTagTask;

/**
 * Panel that activates a new account from the address pool through AddAccountTask: a name, an
 * optional tag (typed or drawn by GenerateTagTask), an optional fountain URL that registers the
 * tag, and an offline flag that skips the network check of the tag. It also leads to ExpandPanel.
 */
public class NewAccountPanel extends JPanel implements MouseListener {

	/** Owner of the progress and warning dialogs. */
	private final WalletFrame parent;
	private final JTextField nameTextField = new JTextField();
	private final JTextField tagTextField = new JTextField();
	private final JTextField fountainTextField = new JTextField();
	private final JCheckBox offlineCheckBox = new JCheckBox("Offline");
	private final JLabel randomLabel = new JLabel("Random");
	private final JLabel expandLabel = new JLabel("Expand address pool");
	private final JLabel createLabel = new JLabel("Create");

	public NewAccountPanel(WalletFrame parent) {
		this.parent = parent;
		final Settings settings = GUI.getSettings();
		final Color background = settings.getColorTheme().getBackgroundColor();
		final JPanel form = new JPanel(new GridBagLayout());
		form.setBackground(background);
		form.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		addField(form, 0, "Name", nameTextField);
		addField(form, 1, "Tag", tagTextField);
		tagTextField.setToolTipText("Hex tag, empty for an untagged account");
		settings.applyThirdButtonStyle(randomLabel);
		randomLabel.setPreferredSize(new Dimension(145, 32));
		randomLabel.setToolTipText("Draw a random tag");
		form.add(randomLabel, cell(2, 1));
		addField(form, 2, "Fountain URL", fountainTextField);
		fountainTextField.setToolTipText("Optional fountain that registers the tag");
		settings.applyCheckboxStyle(offlineCheckBox);
		offlineCheckBox.setToolTipText("Do not check the tag on the network");
		form.add(offlineCheckBox, cell(1, 3));
		settings.applySecondButtonStyle(expandLabel);
		expandLabel.setPreferredSize(new Dimension(216, 32));
		expandLabel.setToolTipText("Add unused addresses to the wallet address pool");
		final GridBagConstraints expandCell = cell(0, 4);
		expandCell.anchor = GridBagConstraints.SOUTHWEST;
		form.add(expandLabel, expandCell);
		settings.applyFirstButtonStyle(createLabel);
		createLabel.setPreferredSize(new Dimension(216, 60));
		final GridBagConstraints createCell = cell(1, 4);
		createCell.fill = GridBagConstraints.NONE;
		createCell.anchor = GridBagConstraints.EAST;
		createCell.gridwidth = 2;
		form.add(createLabel, createCell);
		randomLabel.addMouseListener(this);
		expandLabel.addMouseListener(this);
		createLabel.addMouseListener(this);

		final JPanel content = new JPanel(new BorderLayout());
		content.setBackground(background);
		content.add(form, BorderLayout.NORTH);
		final JScrollPane scrollPane = new JScrollPane(content);
		scrollPane.setBorder(null);
		scrollPane.getVerticalScrollBar().setUnitIncrement(6);
		setLayout(new BorderLayout());
		setBackground(background);
		add(scrollPane, BorderLayout.CENTER);
	}

	/** Adds a caption and its text field on one row. */
	private static void addField(JPanel form, int row, String caption, JTextField field) {
		final Settings settings = GUI.getSettings();
		final JLabel label = new JLabel(caption);
		settings.applyMetaDataFieldLabelStyle(label);
		form.add(label, cell(0, row));
		field.setFont(settings.getFontTheme().getFieldFont());
		field.setColumns(20);
		form.add(field, cell(1, row));
	}

	/** Grid cell at column x, row y; the field column (1) takes the spare width. */
	private static GridBagConstraints cell(int x, int y) {
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.insets = new Insets(6, 6, 6, 6);
		c.anchor = GridBagConstraints.WEST;
		if (x == 1) {
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
		}
		return c;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == randomLabel) {
			final GenerateTagTask task = new GenerateTagTask(GUI.getLogger());
			new ProgressFrame(parent).execute(task);
			if (task.getException() == null) {
				tagTextField.setText(task.getTagHex());
			}
		} else if (e.getSource() == expandLabel) {
			parent.display(ExpandPanel.class);
		} else if (e.getSource() == createLabel) {
			final AddAccountTask task = new AddAccountTask(nameTextField.getText().trim(), tagTextField.getText().trim(),
					fountainTextField.getText().trim(), offlineCheckBox.isSelected(), false, parent, GUI.getLogger());
			new ProgressFrame(parent).execute(task);
			// skipResultOnSuccess is true when the user declined the duplicate tag warning.
			if (task.getException() == null && !task.skipResultOnSuccess()) {
				nameTextField.setText(null);
				tagTextField.setText(null);
				fountainTextField.setText(null);
				offlineCheckBox.setSelected(false);
				parent.display(AccountDashboardTableModel.class);
			}
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		final Settings settings = GUI.getSettings();
		if (e.getSource() == randomLabel) {
			settings.applyThirdButtonMouseOverStyle(randomLabel);
		} else if (e.getSource() == expandLabel) {
			settings.applySecondButtonMouseOverStyle(expandLabel);
		} else if (e.getSource() == createLabel) {
			settings.applyFirstButtonMouseOverStyle(createLabel);
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		final Settings settings = GUI.getSettings();
		if (e.getSource() == randomLabel) {
			settings.applyThirdButtonStyle(randomLabel);
		} else if (e.getSource() == expandLabel) {
			settings.applySecondButtonStyle(expandLabel);
		} else if (e.getSource() == createLabel) {
			settings.applyFirstButtonStyle(createLabel);
		}
	}
}
