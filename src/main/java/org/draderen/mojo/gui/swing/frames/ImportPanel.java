package org.draderen.mojo.gui.swing.frames;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.dashboard.accounts.AccountDashboardTableModel;
import org.draderen.mojo.gui.swing.tasks.ExportAccountTask.ExportType;
import org.draderen.mojo.gui.swing.tasks.ImportAccountTask;
import org.draderen.mojo.gui.swing.tasks.ParseAccountTask;

/**
 * Panel that imports an account file: a JSON, QR code or legacy file is parsed by
 * ParseAccountTask, its name, tag and address are shown with whether it holds a secret, and
 * ImportAccountTask adds it to the wallet.
 */
public class ImportPanel extends JPanel {

	/** Owner of the progress and warning dialogs. */
	private final WalletFrame parent;
	private final JLabel fileLabel = new JLabel();
	private final JTextField nameTextField = new JTextField(20);
	private final JTextField tagTextField = new JTextField(20);
	/** Its column count keeps a long address from widening the form. */
	private final JTextField addressTextField = new JTextField(20);
	private final JLabel secretLabel = new JLabel();
	private final JCheckBox offlineCheckBox = new JCheckBox("Offline");
	/** Secret of the parsed account, null when the file holds none. */
	private byte[] secret;

	public ImportPanel(WalletFrame parent) {
		this.parent = parent;
		final Settings settings = GUI.getSettings();
		final JPanel form = Forms.form(20);

		final JPanel typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		typePanel.setBackground(settings.getColorTheme().getBackgroundColor());
		addTypeButton(typePanel, "JSON file", ExportType.Json);
		addTypeButton(typePanel, "QR code", ExportType.QRCode);
		addTypeButton(typePanel, "Legacy file", ExportType.Legacy);
		final GridBagConstraints typeCell = Forms.cell(0, 0);
		typeCell.gridwidth = 2;
		form.add(typePanel, typeCell);
		settings.applyFieldLabelStyle(fileLabel);
		// A fixed preferred width keeps a long path from widening the form.
		fileLabel.setPreferredSize(new Dimension(300, 28));
		Forms.addRow(form, 1, "File", fileLabel);
		Forms.addRow(form, 2, "Name", nameTextField);
		tagTextField.setEditable(false);
		Forms.addRow(form, 3, "Tag", tagTextField);
		addressTextField.setEditable(false);
		Forms.addRow(form, 4, "Address", addressTextField);
		settings.applyFieldLabelStyle(secretLabel);
		Forms.addRow(form, 5, "Secret", secretLabel);
		settings.applyCheckboxStyle(offlineCheckBox);
		offlineCheckBox.setToolTipText("Do not check the tag on the network");
		form.add(offlineCheckBox, Forms.cell(1, 6));
		final JLabel importLabel = settings.firstButton(new JLabel("Import"), this::importAccount);
		importLabel.setPreferredSize(new Dimension(216, 60));
		form.add(importLabel, Forms.buttonCell(7));
		clearFields();
		Forms.setPage(this, form);
	}

	/** Adds a button that parses a file of the given type, and the gap after it. */
	private void addTypeButton(JPanel typePanel, String text, ExportType type) {
		final JLabel label = GUI.getSettings().thirdButton(new JLabel(text), () -> parse(type));
		label.setPreferredSize(new Dimension(145, 32));
		typePanel.add(label);
		typePanel.add(Box.createHorizontalStrut(12));
	}

	/** Empties the form and drops the parsed secret. */
	private void clearFields() {
		fileLabel.setText(null);
		nameTextField.setText(null);
		tagTextField.setText(null);
		addressTextField.setText(null);
		secretLabel.setText(null);
		offlineCheckBox.setSelected(false);
		secret = null;
	}

	/** Asks for an account file of the given type and shows what ParseAccountTask reads from it. */
	private void parse(ExportType type) {
		final WalletService walletService = GUI.getMojo().getWalletService();
		final String extension;
		if (type == ExportType.Json) {
			extension = walletService.getAccountFileExtension();
		} else if (type == ExportType.QRCode) {
			extension = "png";
		} else {
			extension = walletService.getLegacyAccountFileExtension();
		}
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		fileChooser.setFileFilter(new FileNameExtensionFilter(extension + " file", extension));
		fileChooser.setCurrentDirectory(Settings.getDefaultDirectory());
		if (fileChooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final String filename = fileChooser.getSelectedFile().toString();
		Settings.setDefaultDirectory(filename);
		final ParseAccountTask task = new ParseAccountTask(filename, type, GUI.getLogger());
		new ProgressFrame(parent).execute(task);
		if (task.getException() == null) {
			clearFields();
			final WOTS wots = task.getWots();
			fileLabel.setText(filename);
			fileLabel.setToolTipText(filename);
			nameTextField.setText(wots.getName());
			tagTextField.setText(wots.getTagHex());
			addressTextField.setText(wots.getAddressHex());
			addressTextField.setCaretPosition(0);
			secret = wots.getSecret();
			final Settings settings = GUI.getSettings();
			if (wots.hasSecret()) {
				secretLabel.setText("Available");
				secretLabel.setForeground(settings.getColorTheme().getOkColor());
			} else {
				secretLabel.setText("Not available");
				secretLabel.setForeground(settings.getColorTheme().getKoColor());
			}
		}
	}

	/** Adds the parsed account through ImportAccountTask, then shows the accounts. */
	private void importAccount() {
		final ImportAccountTask task = new ImportAccountTask(nameTextField.getText().trim(), tagTextField.getText(),
				addressTextField.getText(), secret, offlineCheckBox.isSelected(), parent, GUI.getLogger());
		new ProgressFrame(parent).execute(task);
		// No new entry when the user declined a duplicate warning.
		if (task.getException() == null && task.getNewEntry() != null) {
			clearFields();
			parent.display(AccountDashboardTableModel.class);
		}
	}
}
