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
import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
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
public class SendPanel extends JPanel implements MouseListener {

	/** Owner of the search, MTX, progress and warning dialogs. */
	private final WalletFrame parent;
	private WalletEntryModel source;
	/** A wallet entry or a WOTSWalletEntryModelWrapper; null when an MTX destination is set. */
	private WalletEntryModel destination;
	private MTXDestination mtxDestination;
	/** Null lets the tasks activate a new change address carrying the source tag. */
	private WalletEntryModel change;

	private final JLabel sourceLabel = new JLabel();
	private final JLabel sourceBalanceLabel = new JLabel();
	private final JLabel sourceSelectLabel = new JLabel("Select");
	private final JLabel destinationLabel = new JLabel();
	private final JLabel destinationSelectLabel = new JLabel("Wallet");
	private final JTextField destinationTextField = new JTextField(20);
	private final JLabel tagLabel = new JLabel("Tag");
	private final JLabel wotsLabel = new JLabel("WOTS");
	private final JLabel mtxLabel = new JLabel("MTX");
	private final JLabel changeLabel = new JLabel();
	private final JLabel changeSelectLabel = new JLabel("Select");
	private final JLabel changeNewLabel = new JLabel("New");
	private final JTextField paymentTextField = new JTextField(20);
	private final JTextField feeTextField = new JTextField(20);
	private final JCheckBox satochiCheckBox = new JCheckBox("SatoChi");
	private final JCheckBox offlineCheckBox = new JCheckBox("Offline");
	private final JTextField offlineBalanceTextField = new JTextField(20);
	private final JLabel signLabel = new JLabel("Sign");
	private final JLabel sendLabel = new JLabel("Send");

	public SendPanel(WalletFrame parent) {
		this.parent = parent;
		final Settings settings = GUI.getSettings();
		final Color background = settings.getColorTheme().getBackgroundColor();

		final JPanel sourcePanel = section("Source");
		addRow(sourcePanel, 0, "Account", sourceLabel);
		sourcePanel.add(sourceSelectLabel, cell(2, 0));
		addRow(sourcePanel, 1, "Balance", sourceBalanceLabel);

		final JPanel destinationPanel = section("Destination");
		addRow(destinationPanel, 0, "Account", destinationLabel);
		destinationPanel.add(destinationSelectLabel, cell(2, 0));
		destinationTextField.setToolTipText("A tag (Tag) or a WOTS address (WOTS), in hex");
		addRow(destinationPanel, 1, "Tag / WOTS", destinationTextField);
		final JPanel destinationButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		destinationButtons.setBackground(background);
		destinationButtons.add(tagLabel);
		destinationButtons.add(Box.createHorizontalStrut(12));
		destinationButtons.add(wotsLabel);
		destinationButtons.add(Box.createHorizontalStrut(12));
		destinationButtons.add(mtxLabel);
		destinationPanel.add(destinationButtons, cell(1, 2));

		final JPanel changePanel = section("Change");
		addRow(changePanel, 0, "Account", changeLabel);
		final JPanel changeButtons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		changeButtons.setBackground(background);
		changeButtons.add(changeSelectLabel);
		changeButtons.add(Box.createHorizontalStrut(12));
		changeButtons.add(changeNewLabel);
		changePanel.add(changeButtons, cell(2, 0));

		final JPanel amountPanel = section("Amount");
		addRow(amountPanel, 0, "Payment", paymentTextField);
		addRow(amountPanel, 1, "Fee", feeTextField);
		settings.applyCheckboxStyle(satochiCheckBox);
		satochiCheckBox.setToolTipText("Amounts in satochis instead of MCM");
		// The unit choice is an advanced feature; amounts are in MCM otherwise.
		satochiCheckBox.setVisible(settings.isModeAdvanced());
		satochiCheckBox.addItemListener(e -> {
			final boolean satochi = satochiCheckBox.isSelected();
			paymentTextField.setText(convert(paymentTextField.getText(), satochi));
			feeTextField.setText(convert(feeTextField.getText(), satochi));
			offlineBalanceTextField.setText(convert(offlineBalanceTextField.getText(), satochi));
		});
		amountPanel.add(satochiCheckBox, cell(1, 2));

		final JPanel signPanel = section("Sign to file");
		settings.applyCheckboxStyle(offlineCheckBox);
		offlineCheckBox.setToolTipText("Sign with the balance typed below instead of the network balance");
		offlineCheckBox.addItemListener(e -> offlineBalanceTextField.setEnabled(offlineCheckBox.isSelected()));
		signPanel.add(offlineCheckBox, cell(1, 0));
		addRow(signPanel, 1, "Source balance", offlineBalanceTextField);

		for (JLabel label : new JLabel[] { sourceSelectLabel, destinationSelectLabel, tagLabel, wotsLabel, mtxLabel,
				changeSelectLabel, changeNewLabel }) {
			settings.applyThirdButtonStyle(label);
			label.setPreferredSize(new Dimension(100, 32));
			label.addMouseListener(this);
		}
		for (JLabel label : new JLabel[] { sourceLabel, sourceBalanceLabel, destinationLabel, changeLabel }) {
			settings.applyFieldLabelStyle(label);
			// A fixed preferred width keeps a long address from widening the form.
			label.setPreferredSize(new Dimension(300, 28));
		}
		settings.applySecondButtonStyle(signLabel);
		signLabel.setPreferredSize(new Dimension(216, 60));
		signLabel.addMouseListener(this);
		settings.applyFirstButtonStyle(sendLabel);
		sendLabel.setPreferredSize(new Dimension(216, 60));
		sendLabel.addMouseListener(this);
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		buttons.setBackground(background);
		buttons.add(signLabel);
		buttons.add(Box.createHorizontalStrut(12));
		buttons.add(sendLabel);

		final JPanel content = new JPanel(new GridBagLayout());
		content.setBackground(background);
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		int row = 0;
		for (JPanel panel : new JPanel[] { sourcePanel, destinationPanel, changePanel, amountPanel, signPanel, buttons }) {
			final GridBagConstraints c = cell(1, row++);
			c.gridx = 0;
			content.add(panel, c);
		}
		final GridBagConstraints filler = cell(0, row);
		filler.weighty = 1;
		content.add(Box.createVerticalGlue(), filler);
		final JScrollPane scrollPane = new JScrollPane(content);
		scrollPane.setBorder(null);
		scrollPane.getVerticalScrollBar().setUnitIncrement(6);
		setLayout(new BorderLayout());
		setBackground(background);
		add(scrollPane, BorderLayout.CENTER);
		clearFields();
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
		if (field instanceof JTextField) {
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

	/** Plain MCM text of a satochi amount, exact, for example 500000 gives "0.0005". */
	private static String formatMCM(BigInteger satochis) {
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
		final BigInteger fee = GUI.getMojo().getWalletService().getDefaultTransactionFee()
				.multiply(BigInteger.valueOf(destinations));
		feeTextField.setText(satochiCheckBox.isSelected() ? fee.toString() : formatMCM(fee));
	}

	/** Name and address (or tag) of an entry, "--" for none. */
	private static String describe(WalletEntryModel wem) {
		if (wem == null) {
			return "--";
		}
		final String address = Settings.formatAddress(wem.getTagHex(), wem.getAddressHex());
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
		changeLabel.setText("New address");
		paymentTextField.setText(null);
		offlineCheckBox.setSelected(false);
		offlineBalanceTextField.setText(null);
		offlineBalanceTextField.setEnabled(false);
		setDefaultFee(1);
	}

	/** Sets a single destination and drops any MTX one. */
	private void setDestination(WalletEntryModel wem) {
		destination = wem;
		if (mtxDestination != null) {
			mtxDestination = null;
			setDefaultFee(1);
		}
		destinationLabel.setText(describe(wem));
		destinationLabel.setToolTipText(wem.getAddressHex());
	}

	/** Opens a modal SearchFrame over the wallet and returns the picked entry, or null. */
	private WalletEntryModel search(SearchFrame.PropertyFilter secretFilter, boolean noUnfundedOnly,
			boolean nonSpentZeroBalanceOnly) {
		final SearchFrame searchFrame = new SearchFrame(parent, GUI.getMojo().getWalletService().getWallet(), secretFilter,
				SearchFrame.PropertyFilter.Any, noUnfundedOnly, nonSpentZeroBalanceOnly, true);
		searchFrame.setVisible(true);
		return searchFrame.getSelectedEntry();
	}

	/** The entry that can sign: the dashboards' AccountWalletEntry cannot, its main entry can. */
	private static WalletEntryModel unwrap(WalletEntryModel wem) {
		return wem instanceof AccountWalletEntry ? ((AccountWalletEntry) wem).getUnderlyingWalletEntry() : wem;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		final Object component = e.getSource();
		if (component == sourceSelectLabel) {
			// Only entries holding a secret and not known to be empty can pay.
			final WalletEntryModel wem = search(SearchFrame.PropertyFilter.With, true, false);
			if (wem != null) {
				source = unwrap(wem);
				sourceLabel.setText(describe(source));
				sourceLabel.setToolTipText(source.getAddressHex());
				final BigInteger balance = source.getBalance() == null ? null : source.getBalance().getBalance();
				sourceBalanceLabel.setText(balance == null ? "--" : GUI.getSettings().formatAmountUnit(balance));
			}
		} else if (component == destinationSelectLabel) {
			final WalletEntryModel wem = search(SearchFrame.PropertyFilter.Any, false, true);
			if (wem != null) {
				setDestination(wem);
			}
		} else if (component == tagLabel) {
			final ResolveTagTask task = new ResolveTagTask(destinationTextField.getText().trim(), GUI.getLogger());
			new ProgressFrame(parent).execute(task);
			if (task.getException() == null) {
				if (task.getResolvedAddress() == null) {
					new ProgressFrame(parent).execute(new ExceptionTask(
							new Exception("Tag " + task.getTagHex() + " not found"), GUI.getLogger()));
				} else {
					setDestination(new WOTSWalletEntryModelWrapper(
							new WOTS(task.getResolvedAddress(), Utils.hexToBytes(task.getTagHex()), null)));
				}
			}
		} else if (component == wotsLabel) {
			final ParseInputAddressTask task = new ParseInputAddressTask(destinationTextField.getText().trim(),
					GUI.getLogger());
			new ProgressFrame(parent).execute(task);
			if (task.getException() == null) {
				setDestination(new WOTSWalletEntryModelWrapper(task.getWots()));
			}
		} else if (component == mtxLabel) {
			final MTXEntryInputFrame mtxFrame = new MTXEntryInputFrame(parent, mtxDestination);
			mtxFrame.setVisible(true);
			final MTXDestination mtx = mtxFrame.getMtxDestination();
			if (mtx != null) {
				mtxDestination = mtx;
				destination = null;
				destinationLabel.setText("MTX (" + mtx.getEntries().size() + " destination(s))");
				destinationLabel.setToolTipText(null);
				// The network requires the default fee for each MTX destination.
				setDefaultFee(mtx.getEntries().size());
			}
		} else if (component == changeSelectLabel) {
			final WalletEntryModel wem = search(SearchFrame.PropertyFilter.Any, false, true);
			if (wem != null) {
				change = wem;
				changeLabel.setText(describe(change));
				changeLabel.setToolTipText(change.getAddressHex());
			}
		} else if (component == changeNewLabel) {
			change = null;
			changeLabel.setText("New address");
			changeLabel.setToolTipText(null);
		} else if (component == sendLabel) {
			final SpendTask task = new SpendTask(paymentTextField.getText(), feeTextField.getText(),
					satochiCheckBox.isSelected(), source, destination, mtxDestination, change, parent, GUI.getLogger());
			new ProgressFrame(parent).execute(task);
			// skipResultOnSuccess is true when the user declined a confirmation.
			if (task.getException() == null && !task.skipResultOnSuccess()) {
				// A wrapped tag or WOTS destination has no wallet id, so it is not marked.
				GUI.addTransactionPending(task.getChange(),
						destination instanceof WOTSWalletEntryModelWrapper ? null : destination, source);
				clearFields();
				parent.display(AccountDashboardTableModel.class);
			}
		} else if (component == signLabel) {
			final WalletService walletService = GUI.getMojo().getWalletService();
			final String extension = walletService.getTransactionFileExtension();
			final JFileChooser fileChooser = new JFileChooser();
			fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
			fileChooser.setSelectedFile(new File("transaction." + extension));
			fileChooser.setFileFilter(new FileNameExtensionFilter(extension + " file", extension));
			fileChooser.setCurrentDirectory(Settings.getDefaultDirectory());
			if (fileChooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
				return;
			}
			String filename = fileChooser.getSelectedFile().toString();
			if (!filename.endsWith("." + extension)) {
				filename += "." + extension;
			}
			Settings.setDefaultDirectory(filename);
			final SignTask task = new SignTask(paymentTextField.getText(), feeTextField.getText(),
					satochiCheckBox.isSelected(), source, destination, mtxDestination, change, filename,
					offlineCheckBox.isSelected(), offlineBalanceTextField.getText(), parent, GUI.getLogger());
			new ProgressFrame(parent).execute(task);
			if (task.getException() == null && !task.skipResultOnSuccess()) {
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
		if (e.getSource() == sendLabel) {
			settings.applyFirstButtonMouseOverStyle(sendLabel);
		} else if (e.getSource() == signLabel) {
			settings.applySecondButtonMouseOverStyle(signLabel);
		} else if (e.getSource() instanceof JLabel) {
			settings.applyThirdButtonMouseOverStyle((JLabel) e.getSource());
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		final Settings settings = GUI.getSettings();
		if (e.getSource() == sendLabel) {
			settings.applyFirstButtonStyle(sendLabel);
		} else if (e.getSource() == signLabel) {
			settings.applySecondButtonStyle(signLabel);
		} else if (e.getSource() instanceof JLabel) {
			settings.applyThirdButtonStyle((JLabel) e.getSource());
		}
	}
}
