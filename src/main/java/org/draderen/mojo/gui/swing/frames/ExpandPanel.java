package org.draderen.mojo.gui.swing.frames;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.tasks.ExpandTask;

/**
 * Panel that adds a batch of unused addresses to the wallet address pool through ExpandTask. It has
 * no navigation label: NewAccountPanel opens it.
 */
public class ExpandPanel extends JPanel {

	/** Owner of the progress dialogs. */
	private final WalletFrame parent;
	private final JTextField batchSizeTextField = new JTextField("10");

	public ExpandPanel(WalletFrame parent) {
		this.parent = parent;
		final Settings settings = GUI.getSettings();
		final JPanel form = Forms.form(20);

		final JLabel infoLabel = new JLabel("Adds unused addresses to the wallet address pool.");
		settings.applyRawTextLabelStyle(infoLabel);
		final GridBagConstraints infoCell = Forms.cell(0, 0);
		infoCell.gridwidth = 2;
		form.add(infoLabel, infoCell);
		Forms.addRow(form, 1, "Batch size (1 - 1000)", batchSizeTextField);
		final JLabel expandLabel = settings.firstButton(new JLabel("Expand"), this::expand);
		expandLabel.setPreferredSize(new Dimension(216, 60));
		form.add(expandLabel, Forms.buttonCell(2));
		Forms.setPage(this, form);
	}

	/** Runs ExpandTask with the typed batch size; the task checks the range. */
	private void expand() {
		final ExpandTask task = new ExpandTask(batchSizeTextField.getText().trim(), GUI.getLogger());
		new ProgressFrame(parent).execute(task);
	}
}
