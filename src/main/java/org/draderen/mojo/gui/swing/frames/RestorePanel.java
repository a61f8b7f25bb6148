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
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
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
public class RestorePanel extends JPanel implements MouseListener {

	/** Owner of the progress and batch dialogs. */
	private final WalletFrame parent;
	private final JLabel fileLabel = new JLabel();
	private final JLabel browseLabel = new JLabel("Browse");
	private final JPasswordField passwordField = new JPasswordField(20);
	private final JLabel restoreLabel = new JLabel("Restore");
	private final JTextArea mnemonicTextArea = new JTextArea(3, 20);
	private final JPasswordField passphraseField = new JPasswordField(20);
	private final JLabel recoverLabel = new JLabel("Recover");

	public RestorePanel(WalletFrame parent) {
		this.parent = parent;
		final Settings settings = GUI.getSettings();
		final Color background = settings.getColorTheme().getBackgroundColor();

		final JPanel filePanel = section("From backup file");
		settings.applyFieldLabelStyle(fileLabel);
		// A fixed preferred width keeps a long path from widening the form.
		fileLabel.setPreferredSize(new Dimension(300, 28));
		addRow(filePanel, 0, "Backup file", fileLabel);
		settings.applyThirdButtonStyle(browseLabel);
		browseLabel.setPreferredSize(new Dimension(145, 32));
		filePanel.add(browseLabel, cell(2, 0));
		addRow(filePanel, 1, "Password", passwordField);
		settings.applyFirstButtonStyle(restoreLabel);
		filePanel.add(restoreLabel, buttonCell(2));

		final JPanel mnemonicPanel = section("From seed phrase");
		mnemonicTextArea.setLineWrap(true);
		mnemonicTextArea.setWrapStyleWord(true);
		final JScrollPane mnemonicScrollPane = new JScrollPane(mnemonicTextArea);
		addRow(mnemonicPanel, 0, "Seed phrase", mnemonicScrollPane);
		mnemonicTextArea.setFont(settings.getFontTheme().getFieldFont());
		addRow(mnemonicPanel, 1, "Passphrase", passphraseField);
		settings.applyFirstButtonStyle(recoverLabel);
		mnemonicPanel.add(recoverLabel, buttonCell(2));

		for (JLabel label : new JLabel[] { browseLabel, restoreLabel, recoverLabel }) {
			label.addMouseListener(this);
		}
		restoreLabel.setPreferredSize(new Dimension(216, 60));
		recoverLabel.setPreferredSize(new Dimension(216, 60));

		final JPanel content = new JPanel(new GridBagLayout());
		content.setBackground(background);
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		final GridBagConstraints fileCell = cell(1, 0);
		fileCell.gridx = 0;
		content.add(filePanel, fileCell);
		final GridBagConstraints mnemonicCell = cell(1, 1);
		mnemonicCell.gridx = 0;
		mnemonicCell.weighty = 1;
		mnemonicCell.anchor = GridBagConstraints.NORTH;
		content.add(mnemonicPanel, mnemonicCell);
		final JScrollPane scrollPane = new JScrollPane(content);
		scrollPane.setBorder(null);
		scrollPane.getVerticalScrollBar().setUnitIncrement(6);
		setLayout(new BorderLayout());
		setBackground(background);
		add(scrollPane, BorderLayout.CENTER);
	}

	/** A themed panel with a titled border. */
	private static JPanel section(String title) {
		final Settings settings = GUI.getSettings();
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(settings.getColorTheme().getBackgroundColor());
		panel.setBorder(BorderFactory.createTitledBorder(null, title, TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, settings.getFontTheme().getFieldFont(),
				settings.getColorTheme().getTextLabelColor()));
		return panel;
	}

	/** Adds a caption and its component on one row. */
	private static void addRow(JPanel form, int row, String caption, JComponent field) {
		final Settings settings = GUI.getSettings();
		final JLabel label = new JLabel(caption);
		settings.applyMetaDataFieldLabelStyle(label);
		form.add(label, cell(0, row));
		if (field instanceof JPasswordField) {
			field.setFont(settings.getFontTheme().getFieldFont());
		}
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

	/** Right-aligned cell of a section's action button. */
	private static GridBagConstraints buttonCell(int row) {
		final GridBagConstraints c = cell(1, row);
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 2;
		return c;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == browseLabel) {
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
		} else if (e.getSource() == restoreLabel) {
			// The task wipes the password array when it ends.
			final RestoreWalletFromFileTask task = new RestoreWalletFromFileTask(fileLabel.getText(),
					passwordField.getPassword(), parent, GUI.getLogger());
			new ProgressFrame(parent).execute(task);
			if (task.getException() == null) {
				fileLabel.setText(null);
				passwordField.setText(null);
				parent.display(AccountDashboardTableModel.class);
			}
		} else if (e.getSource() == recoverLabel) {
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

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		final Settings settings = GUI.getSettings();
		if (e.getSource() == browseLabel) {
			settings.applyThirdButtonMouseOverStyle(browseLabel);
		} else if (e.getSource() == restoreLabel || e.getSource() == recoverLabel) {
			settings.applyFirstButtonMouseOverStyle((JLabel) e.getSource());
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		final Settings settings = GUI.getSettings();
		if (e.getSource() == browseLabel) {
			settings.applyThirdButtonStyle(browseLabel);
		} else if (e.getSource() == restoreLabel || e.getSource() == recoverLabel) {
			settings.applyFirstButtonStyle((JLabel) e.getSource());
		}
	}
}
