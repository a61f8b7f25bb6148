package org.draderen.mojo.gui.swing.frames;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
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
public class NewAccountPanel extends JPanel {

	/** Owner of the progress and warning dialogs. */
	private final WalletFrame parent;
	private final JTextField nameTextField = new JTextField(20);
	private final JTextField tagTextField = new JTextField(20);
	private final JTextField fountainTextField = new JTextField(20);
	private final JCheckBox offlineCheckBox = new JCheckBox("Offline");

	public NewAccountPanel(WalletFrame parent) {
		this.parent = parent;
		final Settings settings = GUI.getSettings();
		final JPanel form = Forms.form(20);

		Forms.addRow(form, 0, "Name", nameTextField);
		Forms.addRow(form, 1, "Tag", tagTextField);
		tagTextField.setToolTipText("Hex tag, empty for an untagged account");
		final JLabel randomLabel = settings.thirdButton(new JLabel("Random"), this::drawTag);
		randomLabel.setPreferredSize(new Dimension(145, 32));
		randomLabel.setToolTipText("Draw a random tag");
		form.add(randomLabel, Forms.cell(2, 1));
		Forms.addRow(form, 2, "Fountain URL", fountainTextField);
		fountainTextField.setToolTipText("Optional fountain that registers the tag");
		settings.applyCheckboxStyle(offlineCheckBox);
		offlineCheckBox.setToolTipText("Do not check the tag on the network");
		form.add(offlineCheckBox, Forms.cell(1, 3));
		final JLabel expandLabel = settings.secondButton(new JLabel("Expand address pool"),
				() -> parent.display(ExpandPanel.class));
		expandLabel.setPreferredSize(new Dimension(216, 32));
		expandLabel.setToolTipText("Add unused addresses to the wallet address pool");
		final GridBagConstraints expandCell = Forms.cell(0, 4);
		expandCell.anchor = GridBagConstraints.SOUTHWEST;
		form.add(expandLabel, expandCell);
		final JLabel createLabel = settings.firstButton(new JLabel("Create"), this::create);
		createLabel.setPreferredSize(new Dimension(216, 60));
		form.add(createLabel, Forms.buttonCell(4));
		Forms.setPage(this, form);
	}

	/** Fills the tag field with a tag drawn by GenerateTagTask. */
	private void drawTag() {
		final GenerateTagTask task = new GenerateTagTask(GUI.getLogger());
		new ProgressFrame(parent).execute(task);
		if (task.getException() == null) {
			tagTextField.setText(task.getTagHex());
		}
	}

	/** Activates the account through AddAccountTask, then shows the accounts. */
	private void create() {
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
