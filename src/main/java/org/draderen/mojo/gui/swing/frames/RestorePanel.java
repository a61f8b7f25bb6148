package org.draderen.mojo.gui.swing.frames;

import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.dashboard.accounts.AccountDashboardTableModel;
import org.draderen.mojo.gui.swing.tasks.RestoreWalletFromFileTask;
import org.draderen.mojo.gui.swing.tasks.RestoreWalletFromMnemonicTask;

/**
 * Panel that brings funds back into the open wallet, either from a backup wallet file and its
 * password (RestoreWalletFromFileTask) or from a seed phrase and its passphrase
 * (RestoreWalletFromMnemonicTask).
 */
public class RestorePanel extends JPanel {

	/** Owner of the progress and batch dialogs. */
	private final WalletFrame parent;
	private final JLabel fileLabel = new JLabel();
	private final JPasswordField passwordField = new JPasswordField(20);
	private final JTextArea mnemonicTextArea = new JTextArea(3, 20);
	private final JPasswordField passphraseField = new JPasswordField(20);

	public RestorePanel(WalletFrame parent) {
		this.parent = parent;
		final Settings settings = GUI.getSettings();

		final JPanel filePanel = Forms.section("From backup file");
		settings.applyFieldLabelStyle(fileLabel);
		// A fixed preferred width keeps a long path from widening the form.
		fileLabel.setPreferredSize(new Dimension(300, 28));
		Forms.addRow(filePanel, 0, "Backup file", fileLabel);
		final JLabel browseLabel = settings.thirdButton(new JLabel("Browse"), this::browse);
		browseLabel.setPreferredSize(new Dimension(145, 32));
		filePanel.add(browseLabel, Forms.cell(2, 0));
		Forms.addRow(filePanel, 1, "Password", passwordField);
		final JLabel restoreLabel = settings.firstButton(new JLabel("Restore"), this::restore);
		restoreLabel.setPreferredSize(new Dimension(216, 60));
		filePanel.add(restoreLabel, Forms.buttonCell(2));

		final JPanel mnemonicPanel = Forms.section("From seed phrase");
		mnemonicTextArea.setLineWrap(true);
		mnemonicTextArea.setWrapStyleWord(true);
		Forms.addRow(mnemonicPanel, 0, "Seed phrase", new JScrollPane(mnemonicTextArea));
		mnemonicTextArea.setFont(settings.getFontTheme().getFieldFont());
		Forms.addRow(mnemonicPanel, 1, "Passphrase", passphraseField);
		final JLabel recoverLabel = settings.firstButton(new JLabel("Recover"), this::recover);
		recoverLabel.setPreferredSize(new Dimension(216, 60));
		mnemonicPanel.add(recoverLabel, Forms.buttonCell(2));

		final JPanel content = Forms.form(10);
		final GridBagConstraints fileCell = Forms.cell(1, 0);
		fileCell.gridx = 0;
		content.add(filePanel, fileCell);
		final GridBagConstraints mnemonicCell = Forms.cell(1, 1);
		mnemonicCell.gridx = 0;
		mnemonicCell.weighty = 1;
		mnemonicCell.anchor = GridBagConstraints.NORTH;
		content.add(mnemonicPanel, mnemonicCell);
		Forms.setScrollPage(this, content);
	}

	/** Asks for the backup wallet file. */
	private void browse() {
		final WalletService walletService = GUI.getMojo().getWalletService();
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		fileChooser.setFileFilter(new FileNameExtensionFilter(walletService.getWalletFileExtension() + " file",
				walletService.getWalletFileExtension()));
		fileChooser.setCurrentDirectory(Settings.getDefaultDirectory());
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			final String filename = fileChooser.getSelectedFile().toString();
			Settings.setDefaultDirectory(filename);
			fileLabel.setText(filename);
		}
	}

	/** Restores from the backup file through RestoreWalletFromFileTask. */
	private void restore() {
		// The task wipes the password array when it ends.
		final RestoreWalletFromFileTask task = new RestoreWalletFromFileTask(fileLabel.getText(),
				passwordField.getPassword(), parent, GUI.getLogger());
		new ProgressFrame(parent).execute(task);
		if (task.getException() == null) {
			fileLabel.setText(null);
			passwordField.setText(null);
			parent.display(AccountDashboardTableModel.class);
		}
	}

	/** Recovers from the seed phrase through RestoreWalletFromMnemonicTask. */
	private void recover() {
		final RestoreWalletFromMnemonicTask task = new RestoreWalletFromMnemonicTask(mnemonicTextArea.getText().trim(),
				passphraseField.getPassword(), parent, GUI.getLogger());
		new ProgressFrame(parent).execute(task);
		// The task shows no success alert; an empty list means the user stopped before any
		// address was recovered.
		if (task.getException() == null && task.getNewEntries() != null && !task.getNewEntries().isEmpty()) {
			mnemonicTextArea.setText(null);
			passphraseField.setText(null);
			parent.display(AccountDashboardTableModel.class);
		}
	}
}
