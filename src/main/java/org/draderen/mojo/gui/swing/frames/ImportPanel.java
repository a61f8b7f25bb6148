package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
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
public class ImportPanel extends JPanel implements MouseListener {

	/** Owner of the progress and warning dialogs. */
	private final WalletFrame parent;
	private final JLabel jsonLabel = new JLabel("JSON file");
	private final JLabel qrCodeLabel = new JLabel("QR code");
	private final JLabel legacyLabel = new JLabel("Legacy file");
	private final JLabel fileLabel = new JLabel();
	private final JTextField nameTextField = new JTextField();
	private final JTextField tagTextField = new JTextField();
	private final JTextField addressTextField = new JTextField();
	private final JLabel secretLabel = new JLabel();
	private final JCheckBox offlineCheckBox = new JCheckBox("Offline");
	private final JLabel importLabel = new JLabel("Import");
	/** Secret of the parsed account, null when the file holds none. */
	private byte[] secret;

	public ImportPanel(WalletFrame parent) {
		this.parent = parent;
		final Settings settings = GUI.getSettings();
		final Color background = settings.getColorTheme().getBackgroundColor();
		final JPanel form = new JPanel(new GridBagLayout());
		form.setBackground(background);
		form.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		final JPanel typePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		typePanel.setBackground(background);
		for (JLabel label : new JLabel[] { jsonLabel, qrCodeLabel, legacyLabel }) {
			settings.applyThirdButtonStyle(label);
			label.setPreferredSize(new Dimension(145, 32));
			label.addMouseListener(this);
			typePanel.add(label);
			typePanel.add(Box.createHorizontalStrut(12));
		}
		final GridBagConstraints typeCell = cell(0, 0);
		typeCell.gridwidth = 2;
		form.add(typePanel, typeCell);
		settings.applyFieldLabelStyle(fileLabel);
		// A fixed preferred width keeps a long path from widening the form.
		fileLabel.setPreferredSize(new Dimension(300, 28));
		addRow(form, 1, "File", fileLabel);
		addRow(form, 2, "Name", nameTextField);
		tagTextField.setEditable(false);
		addRow(form, 3, "Tag", tagTextField);
		addressTextField.setEditable(false);
		addRow(form, 4, "Address", addressTextField);
		settings.applyFieldLabelStyle(secretLabel);
		addRow(form, 5, "Secret", secretLabel);
		settings.applyCheckboxStyle(offlineCheckBox);
		offlineCheckBox.setToolTipText("Do not check the tag on the network");
		form.add(offlineCheckBox, cell(1, 6));
		settings.applyFirstButtonStyle(importLabel);
		importLabel.setPreferredSize(new Dimension(216, 60));
		importLabel.addMouseListener(this);
		final GridBagConstraints importCell = cell(1, 7);
		importCell.fill = GridBagConstraints.NONE;
		importCell.anchor = GridBagConstraints.EAST;
		form.add(importLabel, importCell);
		clearFields();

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

	/** Adds a caption and its component on one row. */
	private static void addRow(JPanel form, int row, String caption, JComponent field) {
		final Settings settings = GUI.getSettings();
		final JLabel label = new JLabel(caption);
		settings.applyMetaDataFieldLabelStyle(label);
		form.add(label, cell(0, row));
		if (field instanceof JTextField) {
			field.setFont(settings.getFontTheme().getFieldFont());
			// A column count keeps a long address from widening the form.
			((JTextField) field).setColumns(20);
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

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == jsonLabel) {
			parse(ExportType.Json);
		} else if (e.getSource() == qrCodeLabel) {
			parse(ExportType.QRCode);
		} else if (e.getSource() == legacyLabel) {
			parse(ExportType.Legacy);
		} else if (e.getSource() == importLabel) {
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

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		final Settings settings = GUI.getSettings();
		if (e.getSource() == importLabel) {
			settings.applyFirstButtonMouseOverStyle(importLabel);
		} else if (e.getSource() instanceof JLabel) {
			settings.applyThirdButtonMouseOverStyle((JLabel) e.getSource());
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		final Settings settings = GUI.getSettings();
		if (e.getSource() == importLabel) {
			settings.applyFirstButtonStyle(importLabel);
		} else if (e.getSource() instanceof JLabel) {
			settings.applyThirdButtonStyle((JLabel) e.getSource());
		}
	}
}
