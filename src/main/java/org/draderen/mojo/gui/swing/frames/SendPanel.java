package org.draderen.mojo.gui.swing.frames;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.api.wallet.mtx.MTXDestination;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.WOTSWalletEntryModelWrapper;
import org.draderen.mojo.gui.swing.frames.dashboard.accounts.AccountDashboardTableModel;
import org.draderen.mojo.gui.swing.frames.dashboard.accounts.AccountWalletEntry;
import org.draderen.mojo.gui.swing.frames.mtx.MTXEntryInputFrame;
import org.draderen.mojo.gui.swing.frames.search.SearchFrame;
import org.draderen.mojo.gui.swing.tasks.ExceptionTask;
import org.draderen.mojo.gui.swing.tasks.ParseInputAddressTask;
import org.draderen.mojo.gui.swing.tasks.ResolveTagTask;
import org.draderen.mojo.gui.swing.tasks.SignTask;
import org.draderen.mojo.gui.swing.tasks.SpendTask;

/**
 * Panel to build a transaction. The source and the change are wallet entries picked in a
 * SearchFrame; the destination is a wallet entry, a resolved tag, a parsed WOTS address or a
 * multi-destination (MTX) list. Send signs and pushes it through SpendTask; Sign writes the signed
 * transaction to a file through SignTask, online or offline with a typed source balance.
 */
public class SendPanel extends JPanel {

	/** Owner of the search, MTX, progress and warning dialogs. */
	private final WalletFrame parent;
	/**
	 * The paying entry; selectSource stores it unwrapped so that the tasks get an entry that can
	 * sign.
	 */
	private WalletEntryModel source;
	/** A wallet entry or a WOTSWalletEntryModelWrapper; null when an MTX destination is set. */
	private WalletEntryModel destination;
	/**
	 * editMtx clears destination, and setDestination clears this field, so at most one of the two
	 * is ever set.
	 */
	private MTXDestination mtxDestination;
	/** Null lets the tasks activate a new change address carrying the source tag. */
	private WalletEntryModel change;

	private final JLabel sourceLabel = new JLabel();
	private final JLabel sourceBalanceLabel = new JLabel();
	private final JLabel destinationLabel = new JLabel();
	private final JTextField destinationTextField = new JTextField(20);
	private final JLabel changeLabel = new JLabel();
	private final JTextField paymentTextField = new JTextField(20);
	private final JTextField feeTextField = new JTextField(20);
	private final JCheckBox satochiCheckBox = new JCheckBox("SatoChi");
	private final JCheckBox offlineCheckBox = new JCheckBox("Offline");
	private final JTextField offlineBalanceTextField = new JTextField(20);

	public SendPanel(WalletFrame parent) {
		this.parent = parent;
		final Settings settings = GUI.getSettings();

		final JPanel sourcePanel = Forms.section("Source");
		Forms.addRow(sourcePanel, 0, "Account", sourceLabel);
		sourcePanel.add(smallButton("Select", this::selectSource), Forms.cell(2, 0));
		Forms.addRow(sourcePanel, 1, "Balance", sourceBalanceLabel);

		final JPanel destinationPanel = Forms.section("Destination");
		Forms.addRow(destinationPanel, 0, "Account", destinationLabel);
		destinationPanel.add(smallButton("Wallet", this::selectDestination), Forms.cell(2, 0));
		destinationTextField.setToolTipText("A tag (Tag) or a WOTS address (WOTS), in hex");
		Forms.addRow(destinationPanel, 1, "Tag / WOTS", destinationTextField);
		destinationPanel.add(Forms.flow(FlowLayout.LEFT, smallButton("Tag", this::resolveTag),
				smallButton("WOTS", this::parseWots), smallButton("MTX", this::editMtx)), Forms.cell(1, 2));

		final JPanel changePanel = Forms.section("Change");
		Forms.addRow(changePanel, 0, "Account", changeLabel);
		changePanel.add(Forms.flow(FlowLayout.LEFT, smallButton("Select", this::selectChange),
				smallButton("New", this::newChange)), Forms.cell(2, 0));

		final JPanel amountPanel = Forms.section("Amount");
		Forms.addRow(amountPanel, 0, "Payment", paymentTextField);
		Forms.addRow(amountPanel, 1, "Fee", feeTextField);
		settings.applyCheckboxStyle(satochiCheckBox);
		satochiCheckBox.setToolTipText("Amounts in satochis instead of MCM");
		// The unit choice is an advanced feature; amounts are in MCM otherwise.
		satochiCheckBox.setVisible(settings.isModeAdvanced());
		// Rewrites the three amount fields in the new unit so that their values stay the same, for
		// example "0.0005" becomes "500000". Fields that do not parse are left as typed.
		satochiCheckBox.addItemListener(e -> {
			final boolean satochi = satochiCheckBox.isSelected();
			paymentTextField.setText(convert(paymentTextField.getText(), satochi));
			feeTextField.setText(convert(feeTextField.getText(), satochi));
			offlineBalanceTextField.setText(convert(offlineBalanceTextField.getText(), satochi));
		});
		amountPanel.add(satochiCheckBox, Forms.cell(1, 2));

		final JPanel signPanel = Forms.section("Sign to file");
		settings.applyCheckboxStyle(offlineCheckBox);
		offlineCheckBox.setToolTipText("Sign with the balance typed below instead of the network balance");
		offlineCheckBox.addItemListener(e -> offlineBalanceTextField.setEnabled(offlineCheckBox.isSelected()));
		signPanel.add(offlineCheckBox, Forms.cell(1, 0));
		Forms.addRow(signPanel, 1, "Source balance", offlineBalanceTextField);

		for (JLabel label : new JLabel[] { sourceLabel, sourceBalanceLabel, destinationLabel, changeLabel }) {
			settings.applyFieldLabelStyle(label);
			// A fixed preferred width keeps a long address from widening the form.
			label.setPreferredSize(new Dimension(300, 28));
		}
		final JLabel signLabel = settings.secondButton(new JLabel("Sign"), this::sign);
		signLabel.setPreferredSize(new Dimension(216, 60));
		final JLabel sendLabel = settings.firstButton(new JLabel("Send"), this::send);
		sendLabel.setPreferredSize(new Dimension(216, 60));
		final JPanel buttons = Forms.flow(FlowLayout.RIGHT, signLabel, sendLabel);

		final JPanel content = Forms.form(10);
		int row = 0;
		for (JPanel panel : new JPanel[] { sourcePanel, destinationPanel, changePanel, amountPanel, signPanel, buttons }) {
			final GridBagConstraints c = Forms.cell(1, row++);
			c.gridx = 0;
			content.add(panel, c);
		}
		final GridBagConstraints filler = Forms.cell(0, row);
		filler.weighty = 1;
		content.add(Box.createVerticalGlue(), filler);
		Forms.setScrollPage(this, content);
		// This also sets the initial state: "--" labels, a new change address and the default fee
		// for one destination.
		clearFields();
	}

	/** A small button of the third style. */
	private static JLabel smallButton(String text, Runnable action) {
		final JLabel label = GUI.getSettings().thirdButton(new JLabel(text), action);
		label.setPreferredSize(new Dimension(100, 32));
		return label;
	}

	/** Plain MCM text of a satochi amount, exact, for example 500000 gives "0.0005". */
	private static String formatMCM(BigInteger satochis) {
		// One MCM is 10^9 satochis. toPlainString avoids exponent forms, so 1 gives "0.000000001"
		// rather than "1E-9", and 10^10 gives "10" rather than "1E+1".
		return new BigDecimal(satochis).movePointLeft(9).stripTrailingZeros().toPlainString();
	}

	/** Rewrites an amount in the other unit; text that does not parse is kept. */
	private static String convert(String amount, boolean toSatochi) {
		try {
			return toSatochi ? Utils.parseMCMToSatochis(amount).toString() : formatMCM(Utils.parseSatochis(amount));
		} catch (Exception e) {
			return amount;
		}
	}

	/** Puts the fee field to the default fee, once per destination (an MTX pays it per entry). */
	private void setDefaultFee(int destinations) {
		// For an MTX of 3 entries the field shows 3 times the service's default fee.
		final BigInteger fee = GUI.getMojo().getWalletService().getDefaultTransactionFee()
				.multiply(BigInteger.valueOf(destinations));
		// The fee is written in the unit currently selected, because the tasks parse it using the
		// same checkbox state.
		feeTextField.setText(satochiCheckBox.isSelected() ? fee.toString() : formatMCM(fee));
	}

	/** Name and address (or tag) of an entry, "--" for none. */
	private static String describe(WalletEntryModel wem) {
		if (wem == null) {
			return "--";
		}
		final String address = Settings.formatAddress(wem.getTagHex(), wem.getAddressHex());
		// When the name is null or empty, only the address is shown.
		return wem.getName() == null || wem.getName().isEmpty() ? address : wem.getName() + "  " + address;
	}

	/** Empties the form; the fee goes back to the default. */
	private void clearFields() {
		source = null;
		destination = null;
		mtxDestination = null;
		change = null;
		sourceLabel.setText(describe(null));
		sourceBalanceLabel.setText("--");
		destinationLabel.setText(describe(null));
		destinationTextField.setText(null);
		// This matches change == null, as in newChange.
		changeLabel.setText("New address");
		paymentTextField.setText(null);
		offlineCheckBox.setSelected(false);
		offlineBalanceTextField.setText(null);
		offlineBalanceTextField.setEnabled(false);
		// Any MTX list is dropped above, so the fee goes back to the amount for a single
		// destination.
		setDefaultFee(1);
	}

	/** Sets a single destination and drops any MTX one. */
	private void setDestination(WalletEntryModel wem) {
		destination = wem;
		// The fee is reset only when leaving an MTX, so a fee typed for a single destination is
		// kept.
		if (mtxDestination != null) {
			mtxDestination = null;
			setDefaultFee(1);
		}
		destinationLabel.setText(describe(wem));
		// wem must not be null. The tooltip holds the full address, which the fixed-width label
		// may cut.
		destinationLabel.setToolTipText(wem.getAddressHex());
	}

	/** Opens a modal SearchFrame over the wallet and returns the picked entry, or null. */
	private WalletEntryModel search(SearchFrame.PropertyFilter secretFilter, boolean noUnfundedOnly,
			boolean nonSpentZeroBalanceOnly) {
		final SearchFrame searchFrame = new SearchFrame(parent, GUI.getMojo().getWalletService().getWallet(), secretFilter,
				SearchFrame.PropertyFilter.Any, noUnfundedOnly, nonSpentZeroBalanceOnly, true);
		// getSelectedEntry is read right after setVisible, which relies on the frame being modal.
		searchFrame.setVisible(true);
		return searchFrame.getSelectedEntry();
	}

	/** The entry that can sign: the dashboards' AccountWalletEntry cannot, its main entry can. */
	private static WalletEntryModel unwrap(WalletEntryModel wem) {
		return wem instanceof AccountWalletEntry ? ((AccountWalletEntry) wem).getUnderlyingWalletEntry() : wem;
	}

	/** Picks the paying entry: one holding a secret and not known to be empty. */
	private void selectSource() {
		final WalletEntryModel wem = search(SearchFrame.PropertyFilter.With, true, false);
		if (wem != null) {
			source = unwrap(wem);
			sourceLabel.setText(describe(source));
			sourceLabel.setToolTipText(source.getAddressHex());
			// The balance may be unknown, either with no balance object or with a null amount, and
			// both cases show "--".
			final BigInteger balance = source.getBalance() == null ? null : source.getBalance().getBalance();
			sourceBalanceLabel.setText(balance == null ? "--" : GUI.getSettings().formatAmountUnit(balance));
		}
	}

	private void selectDestination() {
		final WalletEntryModel wem = search(SearchFrame.PropertyFilter.Any, false, true);
		if (wem != null) {
			setDestination(wem);
		}
	}

	/** Sets the destination to the address that the typed tag resolves to. */
	private void resolveTag() {
		final ResolveTagTask task = new ResolveTagTask(destinationTextField.getText().trim(), GUI.getLogger());
		new ProgressFrame(parent).execute(task);
		if (task.getException() == null) {
			if (task.getResolvedAddress() == null) {
				// A lookup can finish without an error and still find no address. That case is
				// shown through an ExceptionTask, like other failures.
				new ProgressFrame(parent).execute(new ExceptionTask(
						new Exception("Tag " + task.getTagHex() + " not found"), GUI.getLogger()));
			} else {
				// The tag goes with the resolved address, so describe shows both. Because the
				// destination is wrapped, send does not mark it pending.
				setDestination(new WOTSWalletEntryModelWrapper(
						new WOTS(task.getResolvedAddress(), Utils.hexToBytes(task.getTagHex()), null)));
			}
		}
	}

	/** Sets the destination to the typed WOTS address. */
	private void parseWots() {
		final ParseInputAddressTask task = new ParseInputAddressTask(destinationTextField.getText().trim(),
				GUI.getLogger());
		new ProgressFrame(parent).execute(task);
		if (task.getException() == null) {
			setDestination(new WOTSWalletEntryModelWrapper(task.getWots()));
		}
	}

	/** Edits the MTX destination list, which replaces a single destination. */
	private void editMtx() {
		// The current list is handed over so that the frame edits it rather than starting empty.
		final MTXEntryInputFrame mtxFrame = new MTXEntryInputFrame(parent, mtxDestination);
		mtxFrame.setVisible(true);
		final MTXDestination mtx = mtxFrame.getMtxDestination();
		// A null result leaves the previous destination, single or MTX, unchanged.
		if (mtx != null) {
			mtxDestination = mtx;
			destination = null;
			destinationLabel.setText("MTX (" + mtx.getEntries().size() + " destination(s))");
			destinationLabel.setToolTipText(null);
			// The network requires the default fee for each MTX destination.
			setDefaultFee(mtx.getEntries().size());
		}
	}

	private void selectChange() {
		final WalletEntryModel wem = search(SearchFrame.PropertyFilter.Any, false, true);
		if (wem != null) {
			change = wem;
			changeLabel.setText(describe(change));
			changeLabel.setToolTipText(change.getAddressHex());
		}
	}

	private void newChange() {
		change = null;
		changeLabel.setText("New address");
		changeLabel.setToolTipText(null);
	}

	/** Signs and pushes the transaction through SpendTask. */
	private void send() {
		// Amounts go to the task as raw text with the unit flag, and the task parses them. Only
		// one of destination and mtxDestination is non-null.
		final SpendTask task = new SpendTask(paymentTextField.getText(), feeTextField.getText(),
				satochiCheckBox.isSelected(), source, destination, mtxDestination, change, parent, GUI.getLogger());
		new ProgressFrame(parent).execute(task);
		// skipResultOnSuccess is true when the user declined a confirmation.
		if (task.getException() == null && !task.skipResultOnSuccess()) {
			// A wrapped tag or WOTS destination has no wallet id, so it is not marked.
			GUI.addTransactionPending(task.getChange(),
					destination instanceof WOTSWalletEntryModelWrapper ? null : destination, source);
			// The form is cleared before switching views, so the next transaction starts from
			// empty fields.
			clearFields();
			parent.display(AccountDashboardTableModel.class);
		}
	}

	/** Writes the signed transaction to a chosen file through SignTask. */
	private void sign() {
		final WalletService walletService = GUI.getMojo().getWalletService();
		final String extension = walletService.getTransactionFileExtension();
		final JFileChooser fileChooser = new JFileChooser();
		fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
		fileChooser.setSelectedFile(new File("transaction." + extension));
		fileChooser.setFileFilter(new FileNameExtensionFilter(extension + " file", extension));
		fileChooser.setCurrentDirectory(Settings.getDefaultDirectory());
		// Cancelling the chooser signs nothing.
		if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String filename = fileChooser.getSelectedFile().toString();
		// A name typed without the extension gets it appended; a name that already has it is kept
		// as is.
		if (!filename.endsWith("." + extension)) {
			filename += "." + extension;
		}
		// The chosen directory is remembered, so the next file chooser opens there.
		Settings.setDefaultDirectory(filename);
		// The offline balance text is always passed; the offline flag decides whether the task
		// uses it.
		final SignTask task = new SignTask(paymentTextField.getText(), feeTextField.getText(),
				satochiCheckBox.isSelected(), source, destination, mtxDestination, change, filename,
				offlineCheckBox.isSelected(), offlineBalanceTextField.getText(), parent, GUI.getLogger());
		new ProgressFrame(parent).execute(task);
		// Unlike send, nothing is marked pending here, because the transaction is only written to
		// a file.
		if (task.getException() == null && !task.skipResultOnSuccess()) {
			clearFields();
			parent.display(AccountDashboardTableModel.class);
		}
	}
}
