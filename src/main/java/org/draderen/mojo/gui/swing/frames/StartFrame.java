/*
 * Lets the user open an existing wallet file with its password, or fill in a form that creates a
 * new wallet and then opens it with the same password. Each action builds a task, runs it through
 * a ProgressFrame, and then reads the task's exception and results once execute returns. If
 * opening succeeds, a WalletFrame showing the accounts dashboard takes this frame's place. The
 * open path is kept in a plain field, but the create path lives only in its label's HTML text,
 * which is what CreateWalletTask receives.
 */
package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.dashboard.accounts.AccountDashboardTableModel;
import org.draderen.mojo.gui.swing.tasks.CreateWalletTask;
import org.draderen.mojo.gui.swing.tasks.GenerateMnemonicTask;
import org.draderen.mojo.gui.swing.tasks.OpenWalletTask;

/**
 * The first window: opens a wallet file with its password, or creates a new wallet (optionally
 * from a mnemonic) and then opens it. Closing it ends the application.
 */
public class StartFrame extends JFrame {

	/** PBKDF2 iterations offered for a new wallet, the command line's default. */
	private static final String DEFAULT_PBKDF2_ITERATIONS = "1000000";

	private final JLabel openFileLabel = new JLabel();
	private final JPasswordField openPasswordField = new JPasswordField(24);
	/** Plain path of the wallet to open, null until one is chosen. */
	private String openFileName;

	private final JTextField nameTextField = new JTextField(24);
	private final JPasswordField passwordField1 = new JPasswordField(24);
	private final JPasswordField passwordField2 = new JPasswordField(24);
	private final JTextField pbkdf2TextField = new JTextField(DEFAULT_PBKDF2_ITERATIONS, 24);
	/**
	 * Built in the constructor from the wallet service's compression names, so its items follow
	 * the order of that list.
	 */
	private final JComboBox<String> compressionComboBox;
	private final JTextArea mnemonicTextArea = new JTextArea(3, 24);
	private final JPasswordField passphraseField1 = new JPasswordField(24);
	private final JPasswordField passphraseField2 = new JPasswordField(24);
	/** Shows the new wallet's path as HTML, which CreateWalletTask strips. */
	private final JLabel createFileLabel = new JLabel();

	public StartFrame() {
		setTitle("Wallet");
		final Settings settings = GUI.getSettings();
		final WalletService walletService = GUI.getMojo().getWalletService();
		compressionComboBox = new JComboBox<>(walletService.getCompressions().toArray(new String[0]));

		final JPanel openPanel = Forms.form(12);
		int row = 0;
		// The shared row counter gives each addRow call its own grid row, and addButton takes the
		// row after the last field.
		addRow(openPanel, row++, "Wallet file", openFileLabel, smallButton("Browse", this::browseOpenFile));
		addRow(openPanel, row++, "Password", openPasswordField, null);
		addButton(openPanel, row, "Open", this::openWallet);
		// Pressing Enter in the password field does the same thing as the Open button.
		openPasswordField.addActionListener(e -> openWallet());

		final JPanel createPanel = Forms.form(12);
		row = 0;
		addRow(createPanel, row++, "Name", nameTextField, null);
		addRow(createPanel, row++, "Password", passwordField1, null);
		addRow(createPanel, row++, "Password (again)", passwordField2, null);
		addRow(createPanel, row++, "PBKDF2 iterations", pbkdf2TextField, null);
		addRow(createPanel, row++, "Compression", compressionComboBox, null);
		mnemonicTextArea.setLineWrap(true);
		mnemonicTextArea.setWrapStyleWord(true);
		mnemonicTextArea.setToolTipText("Optional: the seed words of the wallet");
		// The scroll pane keeps a long mnemonic inside the text area's three rows instead of
		// growing the form.
		addRow(createPanel, row++, "Mnemonic", new JScrollPane(mnemonicTextArea),
				smallButton("Generate", this::generate));
		addRow(createPanel, row++, "Passphrase", passphraseField1, null);
		addRow(createPanel, row++, "Passphrase (again)", passphraseField2, null);
		addRow(createPanel, row++, "Wallet file", createFileLabel, smallButton("Browse", this::browseCreateFile));
		addButton(createPanel, row, "Create", this::createWallet);

		for (JLabel label : new JLabel[] { openFileLabel, createFileLabel }) {
			settings.applyFieldLabelStyle(label);
			// A fixed preferred size keeps a long wallet path from widening the form.
			label.setPreferredSize(new Dimension(300, 40));
		}

		final JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Open wallet", openPanel);
		tabbedPane.addTab("Create wallet", createPanel);
		final JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
		panel.add(new JLabel(new ImageIcon(getClass().getResource("/img/logo.png"))), BorderLayout.NORTH);
		panel.add(tabbedPane, BorderLayout.CENTER);
		setContentPane(panel);

		setIconImages(settings.getBlueIcons());
		// Closing the window disposes it, and the listener below also exits the application.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Closing the start window without a wallet ends the application; dispose() after a
		// wallet is opened does not fire windowClosing.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				GUI.exit(0);
			}
		});
		pack();
	}

	/**
	 * Adds a row: a name, a field and an optional button.
	 */
	private static void addRow(JPanel panel, int row, String name, Component field, Component button) {
		// One constraints object is reused, and gridx stays RELATIVE, so the caption, field and
		// button fill consecutive columns of the same row.
		final GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		c.insets = new Insets(4, 4, 4, 4);
		c.anchor = GridBagConstraints.WEST;
		panel.add(Forms.caption(name), c);
		// Fill and weight are set only after the caption is added, so only the field column
		// stretches with the window.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		panel.add(field, c);
		if (button != null) {
			// These are reset so the button keeps its preferred size and takes no extra width.
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			panel.add(button, c);
		}
	}

	/**
	 * Adds the form's action button on the last row, right-aligned.
	 */
	private static void addButton(JPanel panel, int row, String text, Runnable action) {
		final JLabel button = GUI.getSettings().firstButton(new JLabel(text), action);
		button.setPreferredSize(new Dimension(200, 40));
		final GridBagConstraints c = new GridBagConstraints();
		c.gridy = row;
		// REMAINDER spans the whole row, so EAST places the button against the right edge of the
		// form.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.insets = new Insets(16, 4, 4, 4);
		c.anchor = GridBagConstraints.EAST;
		panel.add(button, c);
	}

	/** A small button of the third style, beside a field. */
	private static JLabel smallButton(String text, Runnable action) {
		final JLabel label = GUI.getSettings().thirdButton(new JLabel(text), action);
		label.setPreferredSize(new Dimension(110, 30));
		return label;
	}

	/**
	 * @return The file picked, or null when the chooser was cancelled
	 */
	private File chooseWalletFile(boolean save) {
		final String extension = GUI.getMojo().getWalletService().getWalletFileExtension();
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileFilter(new FileNameExtensionFilter(extension + " file", extension));
		fileChooser.setCurrentDirectory(Settings.getDefaultDirectory());
		if (save) {
			// A save dialog suggests a file name from the Name field, or "wallet" if that field is
			// blank; for example, the name "savings" suggests savings.<extension>.
			final String name = nameTextField.getText().trim();
			fileChooser.setSelectedFile(new File((name.isEmpty() ? "wallet" : name) + "." + extension));
		}
		final int ret = save ? fileChooser.showSaveDialog(this) : fileChooser.showOpenDialog(this);
		if (ret != JFileChooser.APPROVE_OPTION)
			return null;
		File file = fileChooser.getSelectedFile();
		// The extension is added only when saving and only if the name lacks it, so "a.txt"
		// becomes "a.txt.<extension>". An opened file is used exactly as picked.
		if (save && !file.getName().endsWith("." + extension))
			file = new File(file.getPath() + "." + extension);
		// Stores the picked path as the default directory, so the next chooser starts there.
		Settings.setDefaultDirectory(file.toString());
		return file;
	}

	/**
	 * Opens the chosen wallet, then shows it in the wallet window in place of this one.
	 */
	private void openWallet() {
		// openFileName is null until Browse picks a file, and it is passed to OpenWalletTask
		// unchanged.
		openWallet(openFileName, openPasswordField.getPassword());
	}

	private void openWallet(String fileName, char[] password) {
		final OpenWalletTask task = new OpenWalletTask(password, fileName, GUI.getLogger());
		new ProgressFrame(this).execute(task);
		// If the task fails, this frame stays open so the user can try again.
		if (task.getException() == null) {
			final WalletFrame walletFrame = new WalletFrame();
			walletFrame.setVisible(true);
			walletFrame.display(AccountDashboardTableModel.class);
			dispose();
		}
	}

	/**
	 * Creates the wallet from the form and opens it. The task wipes the password, so a copy is
	 * kept for the opening.
	 */
	private void createWallet() {
		// Trims the text and collapses whitespace runs, including line breaks, into single spaces;
		// for example, " w1\n  w2 " becomes "w1 w2". An empty result is passed as null, meaning no
		// mnemonic.
		final String mnemonic = mnemonicTextArea.getText().trim().replaceAll("\\s+", " ");
		final char[] password = passwordField1.getPassword();
		final char[] openPassword = password.clone();
		final char[] passphrase1 = passphraseField1.getPassword();
		final char[] passphrase2 = passphraseField2.getPassword();
		final CreateWalletTask task = new CreateWalletTask(nameTextField.getText(), password,
				passwordField2.getPassword(), pbkdf2TextField.getText().trim(), mnemonic.isEmpty() ? null : mnemonic,
				passphrase1, passphrase2, (String) compressionComboBox.getSelectedItem(), createFileLabel.getText(), 0,
				this, GUI.getLogger());
		new ProgressFrame(this).execute(task);
		// Both passphrase arrays are cleared once the task has run, whether it succeeded or
		// failed.
		Utils.clear(passphrase1);
		Utils.clear(passphrase2);
		// The wallet is opened only if the task reports no exception and gives a path; otherwise
		// the password copy is cleared here, since nothing else will use it.
		if (task.getException() == null && task.getWalletPath() != null)
			openWallet(task.getWalletPath().toString(), openPassword);
		else
			Utils.clear(openPassword);
	}

	private void browseOpenFile() {
		final File file = chooseWalletFile(false);
		if (file != null) {
			openFileName = file.toString();
			// The label shows the path as HTML, while openFileName keeps the plain path for the
			// task.
			openFileLabel.setText("<html>" + openFileName + "</html>");
		}
	}

	private void browseCreateFile() {
		final File file = chooseWalletFile(true);
		if (file != null)
			createFileLabel.setText("<html>" + file + "</html>");
	}

	/** Fills the mnemonic with words drawn by GenerateMnemonicTask. */
	private void generate() {
		final GenerateMnemonicTask task = new GenerateMnemonicTask(GUI.getLogger());
		new ProgressFrame(this).execute(task);
		// If mnemonic generation fails, the text area keeps whatever it held before.
		if (task.getException() == null)
			mnemonicTextArea.setText(task.getMnemonic());
	}

}
