/*
 * Builds a scrollable Swing form that shows the wallet and network settings held by
 * GUI.getSettings() and writes edited values back through a SaveSettingsTask. The constructor lays
 * out the widgets, applies the theme and number editors, then fills every control through
 * loadSettings. If filling fails, the whole form is disabled. A click on the Save label is handled
 * in mouseClicked: it reads each spinner's editor text, checks that the text parses as an int, and
 * gathers everything into a string map keyed by property name. That map runs as a task in a
 * ProgressFrame owned by the parent frame, and after a save with no exception the form reloads
 * from settings.
 */
package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.tasks.ExceptionTask;
import org.draderen.mojo.gui.swing.tasks.SaveSettingsTask;

/**
 * The panel is its own MouseListener and registers only on saveLabel. Each handler that does
 * anything first checks that the event source is saveLabel, so attaching this listener to another
 * component would not trigger saves or hover styling by accident.
 */
public class SettingsPanel extends javax.swing.JPanel implements MouseListener {

	/** My parent */
	private final WalletFrame parent;
	
	/** Creates new SettingsPanel */
	public SettingsPanel(WalletFrame parent) {
		// The parent frame is used only as the owner passed to each ProgressFrame that
		// mouseClicked opens, both for error reports and for the save task.
		this.parent = parent;
		// initComponents must run first because it creates every widget field used below; until it
		// returns they are all null and each following line would throw NullPointerException.
		initComponents();
		Settings settings = GUI.getSettings();
		// The theme colour replaces the fixed background that initComponents gave the three inner
		// panels. This outer panel keeps the fixed colour from initComponents.
		jPanel1.setBackground(settings.getColorTheme().getBackgroundColor());
		walletPanel.setBackground(settings.getColorTheme().getBackgroundColor());
		networkPanel.setBackground(settings.getColorTheme().getBackgroundColor());
		// Each unit scroll of the vertical bar moves the content by 6 pixels. The content panel
		// prefers a height of 895 pixels, so it usually needs many steps to cross.
		jScrollPane1.getVerticalScrollBar().setUnitIncrement(6);
		// set style for spinners
		JSpinner.NumberEditor editor;
		// wallet.update.heartbeat spinner
		editor = new JSpinner.NumberEditor(walletUpdateSpinner, "#");
		// The pattern "#" has no grouping separator, so a value such as 2095 shows as "2095"
		// rather than a grouped form like "2,095". mouseClicked parses exactly this editor text
		// with Integer.parseInt, which would reject any separator. The same editor setup repeats
		// for every spinner below.
		walletUpdateSpinner.setEditor(editor);
		// setEditor removes the spinner's previous editor component. Calling applySpinnerStyle
		// afterwards therefore hands it the spinner with the editor that stays in place.
		settings.applySpinnerStyle(walletUpdateSpinner);
		// wallet.update.timeout spinner
		editor = new JSpinner.NumberEditor(walletUpdateTimeoutSpinner, "#");
		walletUpdateTimeoutSpinner.setEditor(editor);
		settings.applySpinnerStyle(walletUpdateTimeoutSpinner);
		// wallet.update.threads spinner
		editor = new JSpinner.NumberEditor(walletUpdateThreadSpinner, "#");
		walletUpdateThreadSpinner.setEditor(editor);
		settings.applySpinnerStyle(walletUpdateThreadSpinner);
		// wallet.resolve.timeout spinner
		editor = new JSpinner.NumberEditor(walletResolveTimeoutSpinner, "#");
		walletResolveTimeoutSpinner.setEditor(editor);
		settings.applySpinnerStyle(walletResolveTimeoutSpinner);
		// wallet.send.timeout spinner
		editor = new JSpinner.NumberEditor(walletSendTimeoutSpinner, "#");
		walletSendTimeoutSpinner.setEditor(editor);
		settings.applySpinnerStyle(walletSendTimeoutSpinner);
		// network.port spinner
		editor = new JSpinner.NumberEditor(netPortSpinner, "#");
		// The port spinner starts at 2095 from initComponents until loadSettings replaces the
		// value. With the "#" pattern it is displayed without a separator and parses cleanly on
		// save.
		netPortSpinner.setEditor(editor);
		settings.applySpinnerStyle(netPortSpinner);	
		// network.socket.connect.timeout spinner
		editor = new JSpinner.NumberEditor(netSocketConnectTimeoutSpinner, "#");
		netSocketConnectTimeoutSpinner.setEditor(editor);
		settings.applySpinnerStyle(netSocketConnectTimeoutSpinner);	
		// network.socket.read.timeout spinner
		editor = new JSpinner.NumberEditor(netSocketReadTimeoutSpinner, "#");
		netSocketReadTimeoutSpinner.setEditor(editor);
		settings.applySpinnerStyle(netSocketReadTimeoutSpinner);
		// network.socket.timeout.retries spinner
		editor = new JSpinner.NumberEditor(netSocketTimeoutRetriesSpinner, "#");
		netSocketTimeoutRetriesSpinner.setEditor(editor);
		settings.applySpinnerStyle(netSocketTimeoutRetriesSpinner);
		// network.quorum spinner
		editor = new JSpinner.NumberEditor(netQuorumSpinner, "#");
		// This spinner's model allows 0 as its lowest value, as do the map depth and timeout
		// retries spinners. The editor is built the same way regardless of the minimum.
		netQuorumSpinner.setEditor(editor);
		settings.applySpinnerStyle(netQuorumSpinner);
		// network.map.maxDepth spinner
		editor = new JSpinner.NumberEditor(netMapMaxDepthSpinner, "#");
		netMapMaxDepthSpinner.setEditor(editor);
		settings.applySpinnerStyle(netMapMaxDepthSpinner);
		// network.map.maxSize spinner
		editor = new JSpinner.NumberEditor(netMapMaxSizeSpinner, "#");
		netMapMaxSizeSpinner.setEditor(editor);
		settings.applySpinnerStyle(netMapMaxSizeSpinner);
		// network.map.timeout spinner
		editor = new JSpinner.NumberEditor(netMapTimeoutSpinner, "#");
		netMapTimeoutSpinner.setEditor(editor);
		settings.applySpinnerStyle(netMapTimeoutSpinner);
		// network.map.heartbeat spinner
		editor = new JSpinner.NumberEditor(netMapHeartbeatSpinner, "#");
		netMapHeartbeatSpinner.setEditor(editor);
		settings.applySpinnerStyle(netMapHeartbeatSpinner);
		// load the local settings
		try {
			// Any exception from loadSettings lands in the catch below. An example is the
			// IllegalArgumentException that SpinnerNumberModel throws when a numeric setting comes
			// back null. Controls filled before the failure keep their loaded values and the rest
			// keep their start values from initComponents.
			loadSettings();			
		} catch (Exception e) {
			// Disabling the form turns that mix of loaded and start values into a read-only view,
			// and it also stops the Save label from acting.
			setSettingsEnabled(false);
			// The failure is only logged at severe level here. No dialog is opened, unlike the
			// validation errors in mouseClicked, which are shown through a ProgressFrame.
			GUI.getLogger().severe("Error while loading settings - " + Utils.formatException(e));
		}
		// set style for button
		settings.applyFirstButtonStyle(saveLabel);
		// Save is a JLabel styled as a button, so it receives clicks and hover through this
		// MouseListener rather than an ActionListener. The listener is added once and stays
		// attached even while the label is disabled, which is why mouseClicked checks isEnabled
		// itself.
		saveLabel.addMouseListener(this);
		settings.applyRawTextLabelStyle(restartNoteLabel);
	}
    
	/** This method is called from within the constructor to initialize the form. */
	@SuppressWarnings("unchecked")
	private void initComponents() {

		// Creates every widget, then configures each one and arranges them with GroupLayout.
		// walletPanel and networkPanel each hold rows of a label and a control. jPanel1 stacks
		// those two panels above the restart note, the Save label and jLabel2, and jPanel1 becomes
		// the view of jScrollPane1, which fills this panel. All widgets are created before any
		// layout call because the layout groups refer to them by field.
		jScrollPane1 = new JScrollPane();
		jPanel1 = new JPanel();
		walletPanel = new JPanel();
		walletUpdateLabel = new JLabel();
		walletUpdateSpinner = new JSpinner();
		walletUpdateTimeoutLabel = new JLabel();
		walletUpdateTimeoutSpinner = new JSpinner();
		walletUpdateThreadLabel = new JLabel();
		walletUpdateThreadSpinner = new JSpinner();
		walletResolveTimeoutLabel = new JLabel();
		walletResolveTimeoutSpinner = new JSpinner();
		walletSendTimeoutLabel = new JLabel();
		walletSendTimeoutSpinner = new JSpinner();
		advancedModeCheckbox = new JCheckBox();
		networkPanel = new JPanel();
		netNodesLabel = new JLabel();
		netNodesTextField = new JTextField();
		netCoreipFileLabel = new JLabel();
		netCoreipFileTextField = new JTextField();
		netProvidersLabel = new JLabel();
		netProvidersTextField = new JTextField();
		netPortLabel = new JLabel();
		netPortSpinner = new JSpinner();
		netSocketConnectTimeoutLabel = new JLabel();
		netSocketConnectTimeoutSpinner = new JSpinner();
		netSocketReadTimeoutLabel = new JLabel();
		netSocketReadTimeoutSpinner = new JSpinner();
		netQuorumLabel = new JLabel();
		netQuorumSpinner = new JSpinner();
		netMapMaxDepthLabel = new JLabel();
		netMapMaxDepthSpinner = new JSpinner();
		netMapMaxSizeLabel = new JLabel();
		netMapMaxSizeSpinner = new JSpinner();
		netMapTimeoutLabel = new JLabel();
		netMapTimeoutSpinner = new JSpinner();
		netMapHeartbeatLabel = new JLabel();
		netMapHeartbeatSpinner = new JSpinner();
		netSocketTimeoutRetriesLabel = new JLabel();
		netSocketTimeoutRetriesSpinner = new JSpinner();
		saveLabel = new JLabel();
		restartNoteLabel = new JLabel();
		jLabel2 = new JLabel();

		// The fixed colour and the preferred size of 719x519 apply to this outer panel. The
		// constructor later recolours only the inner panels with the theme colour.
		setBackground(new Color(45, 58, 79));
		setPreferredSize(new Dimension(719, 519));
		setLayout(new BorderLayout());

		jScrollPane1.setBorder(null);
		jScrollPane1.setViewportBorder(null);
		// The scroll pane has no border of its own. Its content, jPanel1, prefers 895 pixels of
		// height, which is taller than this panel's 519-pixel preferred height, so at that size a
		// vertical scroll bar appears.
		jScrollPane1.setPreferredSize(new Dimension(700, 780));

		jPanel1.setBackground(new Color(45, 58, 79));
		jPanel1.setPreferredSize(new Dimension(700, 895));

		walletPanel.setBackground(new Color(45, 58, 79));
		// The titled border draws the section name "Wallet" in a 14-point font with white text
		// over the dark background.
		walletPanel.setBorder(BorderFactory.createTitledBorder(null, "Wallet", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Segoe UI", 0, 14), new Color(255, 255, 255)));

		walletUpdateLabel.setFont(new Font("Segoe UI", 1, 14));
		walletUpdateLabel.setForeground(new Color(255, 255, 255));
		walletUpdateLabel.setText("Update heartbeat (ms)");
		// Labels carry the tool tips for their rows. Most spinners have no tool tip of their own.
		walletUpdateLabel.setToolTipText("How often does the wallet check if entries needs to be updated");

		walletUpdateSpinner.setFont(new Font("Consolas", 0, 12));
		// SpinnerNumberModel takes value, minimum, maximum and step: here the start is 1, the
		// minimum 1, the maximum null (no upper bound) and the step 1. The minimum limits arrow
		// steps and what the editor will commit. setValue in loadSettings does not check it, so a
		// stored 0 would still be displayed.
		walletUpdateSpinner.setModel(new SpinnerNumberModel(1, 1, null, 1));

		walletUpdateTimeoutLabel.setFont(new Font("Segoe UI", 1, 14));
		walletUpdateTimeoutLabel.setForeground(new Color(255, 255, 255));
		walletUpdateTimeoutLabel.setText("Update timeout (ms)");
		walletUpdateTimeoutLabel.setToolTipText("Entry update timeout");

		walletUpdateTimeoutSpinner.setFont(new Font("Consolas", 0, 12));
		walletUpdateTimeoutSpinner.setModel(new SpinnerNumberModel(1, 1, null, 1));

		walletUpdateThreadLabel.setFont(new Font("Segoe UI", 1, 14));
		walletUpdateThreadLabel.setForeground(new Color(255, 255, 255));
		walletUpdateThreadLabel.setText("Update threads");
		walletUpdateThreadLabel.setToolTipText("Update parallelisnm");

		walletUpdateThreadSpinner.setFont(new Font("Consolas", 0, 12));
		// The thread count uses the same minimum of 1, so the arrows can never step it down to 0.
		walletUpdateThreadSpinner.setModel(new SpinnerNumberModel(1, 1, null, 1));

		walletResolveTimeoutLabel.setFont(new Font("Segoe UI", 1, 14));
		walletResolveTimeoutLabel.setForeground(new Color(255, 255, 255));
		walletResolveTimeoutLabel.setText("Resolve timeout (ms)");
		walletResolveTimeoutLabel.setToolTipText("Resolve timout");

		walletResolveTimeoutSpinner.setFont(new Font("Consolas", 0, 12));
		walletResolveTimeoutSpinner.setModel(new SpinnerNumberModel(1, 1, null, 1));

		walletSendTimeoutLabel.setFont(new Font("Segoe UI", 1, 14));
		walletSendTimeoutLabel.setForeground(new Color(255, 255, 255));
		walletSendTimeoutLabel.setText("Send timeout (ms)");
		walletSendTimeoutLabel.setToolTipText("Send timout");

		walletSendTimeoutSpinner.setFont(new Font("Consolas", 0, 12));
		walletSendTimeoutSpinner.setModel(new SpinnerNumberModel(1, 1, null, 1));

		advancedModeCheckbox.setFont(new Font("Segoe UI", 0, 14));
		advancedModeCheckbox.setForeground(new Color(255, 255, 255));
		// The checkbox sits inside walletPanel, so setSettingsEnabled disables it along with the
		// wallet spinners.
		advancedModeCheckbox.setText("Advanced mode");
		advancedModeCheckbox.setToolTipText("Activate advanced features of Mojo");

		// Horizontally, walletPanel forms two columns. The labels are up to 210 pixels wide and
		// the spinners fixed at 200, with the advanced mode checkbox alone under them. Spare width
		// goes to the trailing container gap rather than to the controls.
		GroupLayout walletPanelLayout = new GroupLayout(walletPanel);
		walletPanel.setLayout(walletPanelLayout);
		walletPanelLayout.setHorizontalGroup(
			walletPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(walletPanelLayout.createSequentialGroup()
				.addGroup(walletPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(walletPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
						.addGroup(walletPanelLayout.createSequentialGroup()
							.addGroup(walletPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
								.addComponent(walletResolveTimeoutLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
								.addComponent(walletUpdateThreadLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(walletUpdateLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(walletUpdateTimeoutLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
							.addGroup(walletPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(walletPanelLayout.createSequentialGroup()
									.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
									.addGroup(walletPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
										.addComponent(walletUpdateThreadSpinner, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
										.addGroup(GroupLayout.Alignment.LEADING, walletPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
											.addComponent(walletUpdateSpinner, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
											.addComponent(walletUpdateTimeoutSpinner))))
								.addGroup(GroupLayout.Alignment.TRAILING, walletPanelLayout.createSequentialGroup()
									.addGap(5, 5, 5)
									.addComponent(walletResolveTimeoutSpinner, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))))
						.addGroup(walletPanelLayout.createSequentialGroup()
							.addComponent(walletSendTimeoutLabel, GroupLayout.DEFAULT_SIZE, 210, Short.MAX_VALUE)
							.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
							.addComponent(walletSendTimeoutSpinner, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)))
					.addComponent(advancedModeCheckbox))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// Vertically there is one row per label and spinner pair, separated by unrelated gaps. An
		// 18-pixel gap comes before the checkbox, and a growing container gap below it absorbs
		// extra height.
		walletPanelLayout.setVerticalGroup(
			walletPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(walletPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(walletPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(walletUpdateLabel)
					.addComponent(walletUpdateSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(walletPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(walletUpdateTimeoutLabel)
					.addComponent(walletUpdateTimeoutSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(walletPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(walletUpdateThreadSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(walletUpdateThreadLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(walletPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(walletResolveTimeoutSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(walletResolveTimeoutLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(walletPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(walletSendTimeoutLabel)
					.addComponent(walletSendTimeoutSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(18, 18, 18)
				.addComponent(advancedModeCheckbox)
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		// linkSize gives each label and its spinner the same height, the larger of their two
		// preferred heights, so the text and the control in a row line up.
		walletPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {walletUpdateThreadLabel, walletUpdateThreadSpinner});
		walletPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {walletUpdateTimeoutLabel, walletUpdateTimeoutSpinner});
		walletPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {walletUpdateLabel, walletUpdateSpinner});
		walletPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {walletResolveTimeoutLabel, walletResolveTimeoutSpinner});
		walletPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {walletSendTimeoutLabel, walletSendTimeoutSpinner});

		networkPanel.setBackground(new Color(45, 58, 79));
		// The Network section uses the same titled border style as Wallet.
		networkPanel.setBorder(BorderFactory.createTitledBorder(null, "Network", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Segoe UI", 0, 14), new Color(255, 255, 255)));

		netNodesLabel.setFont(new Font("Segoe UI", 1, 14));
		netNodesLabel.setForeground(new Color(255, 255, 255));
		netNodesLabel.setText("Nodes");
		// The text of this field is saved exactly as typed. Nothing in this class splits it on the
		// separator mentioned in the tool tip or checks its entries.
		netNodesLabel.setToolTipText("List of nodes to request from (separated by ;)");

		// The three text fields use a proportional font, while the spinners use a fixed-width font
		// for their digits.
		netNodesTextField.setFont(new Font("Segoe UI", 0, 12));

		netCoreipFileLabel.setFont(new Font("Segoe UI", 1, 14));
		netCoreipFileLabel.setForeground(new Color(255, 255, 255));
		netCoreipFileLabel.setText("Coreip file");
		netCoreipFileLabel.setToolTipText("The coreip file to use for peers finding");

		netCoreipFileTextField.setFont(new Font("Segoe UI", 0, 12));

		netProvidersLabel.setFont(new Font("Segoe UI", 1, 14));
		netProvidersLabel.setForeground(new Color(255, 255, 255));
		netProvidersLabel.setText("Providers");
		netProvidersLabel.setToolTipText("List of servers to retrieve coreip file (separated by ;)");

		netProvidersTextField.setFont(new Font("Segoe UI", 0, 12));

		netPortLabel.setFont(new Font("Segoe UI", 1, 14));
		netPortLabel.setForeground(new Color(255, 255, 255));
		netPortLabel.setText("Port");
		netPortLabel.setToolTipText("Network port");

		netPortSpinner.setFont(new Font("Consolas", 0, 12));
		// The port starts at 2095, with a minimum of 1 and no upper bound in the model.
		// loadSettings overwrites the start value.
		netPortSpinner.setModel(new SpinnerNumberModel(2095, 1, null, 1));

		netSocketConnectTimeoutLabel.setFont(new Font("Segoe UI", 1, 14));
		netSocketConnectTimeoutLabel.setForeground(new Color(255, 255, 255));
		netSocketConnectTimeoutLabel.setText("Connect timeout (ms)");
		netSocketConnectTimeoutLabel.setToolTipText("Socket connect timout");

		netSocketConnectTimeoutSpinner.setFont(new Font("Consolas", 0, 12));
		netSocketConnectTimeoutSpinner.setModel(new SpinnerNumberModel(1, 1, null, 1));
		// The two socket timeout spinners also carry a tool tip of their own, unlike the wallet
		// spinners.
		netSocketConnectTimeoutSpinner.setToolTipText("Socket connect timeout");

		netSocketReadTimeoutLabel.setFont(new Font("Segoe UI", 1, 14));
		netSocketReadTimeoutLabel.setForeground(new Color(255, 255, 255));
		netSocketReadTimeoutLabel.setText("Read timeout (ms)");
		netSocketReadTimeoutLabel.setToolTipText("Socket read timout");

		netSocketReadTimeoutSpinner.setFont(new Font("Consolas", 0, 12));
		netSocketReadTimeoutSpinner.setModel(new SpinnerNumberModel(1, 1, null, 1));
		netSocketReadTimeoutSpinner.setToolTipText("Socket read timeout");

		netQuorumLabel.setFont(new Font("Segoe UI", 1, 14));
		netQuorumLabel.setForeground(new Color(255, 255, 255));
		netQuorumLabel.setText("Quorum");
		netQuorumLabel.setToolTipText("Number of peers for consensus");

		netQuorumSpinner.setFont(new Font("Consolas", 0, 12));
		// Quorum starts at 3 with a minimum of 0. Map max depth and timeout retries below follow
		// the same 0 minimum.
		netQuorumSpinner.setModel(new SpinnerNumberModel(3, 0, null, 1));

		netMapMaxDepthLabel.setFont(new Font("Segoe UI", 1, 14));
		netMapMaxDepthLabel.setForeground(new Color(255, 255, 255));
		netMapMaxDepthLabel.setText("Map max depth");
		netMapMaxDepthLabel.setToolTipText("Maximum number of jumps during network mapping");

		netMapMaxDepthSpinner.setFont(new Font("Consolas", 0, 12));
		netMapMaxDepthSpinner.setModel(new SpinnerNumberModel(3, 0, null, 1));

		netMapMaxSizeLabel.setFont(new Font("Segoe UI", 1, 14));
		netMapMaxSizeLabel.setForeground(new Color(255, 255, 255));
		netMapMaxSizeLabel.setText("Map max size");
		netMapMaxSizeLabel.setToolTipText("Maximum number of nodes in network map");

		netMapMaxSizeSpinner.setFont(new Font("Consolas", 0, 12));
		// Map max size, map timeout and map heartbeat all start at 3 with a minimum of 1. These
		// start values are only seen if loadSettings fails or finds no settings.
		netMapMaxSizeSpinner.setModel(new SpinnerNumberModel(3, 1, null, 1));

		netMapTimeoutLabel.setFont(new Font("Segoe UI", 1, 14));
		netMapTimeoutLabel.setForeground(new Color(255, 255, 255));
		netMapTimeoutLabel.setText("Map timeout (ms)");
		netMapTimeoutLabel.setToolTipText("Maximum time allowed to network mapping");

		netMapTimeoutSpinner.setFont(new Font("Consolas", 0, 12));
		netMapTimeoutSpinner.setModel(new SpinnerNumberModel(3, 1, null, 1));

		netMapHeartbeatLabel.setFont(new Font("Segoe UI", 1, 14));
		netMapHeartbeatLabel.setForeground(new Color(255, 255, 255));
		netMapHeartbeatLabel.setText("Map heartbeat (ms)");
		netMapHeartbeatLabel.setToolTipText("How often does the allet map the network");

		netMapHeartbeatSpinner.setFont(new Font("Consolas", 0, 12));
		netMapHeartbeatSpinner.setModel(new SpinnerNumberModel(3, 1, null, 1));

		netSocketTimeoutRetriesLabel.setFont(new Font("Segoe UI", 1, 14));
		netSocketTimeoutRetriesLabel.setForeground(new Color(255, 255, 255));
		netSocketTimeoutRetriesLabel.setText("Retries on timout ");
		netSocketTimeoutRetriesLabel.setToolTipText("How many try to be made after socket timeout");

		netSocketTimeoutRetriesSpinner.setFont(new Font("Consolas", 0, 12));
		// Retries may be 0 in the model, the lowest value the arrows will reach for this spinner.
		netSocketTimeoutRetriesSpinner.setModel(new SpinnerNumberModel(3, 0, null, 1));
		netSocketTimeoutRetriesSpinner.setToolTipText("Number of retry on timeout");

		GroupLayout networkPanelLayout = new GroupLayout(networkPanel);
		networkPanel.setLayout(networkPanelLayout);
		// The three text fields start after a fixed 215-pixel gap, roughly matching a 210-pixel
		// label plus a related gap. They then stretch to 12 pixels from the right edge. Label and
		// spinner rows use 210 and 200 pixel widths, and a trailing gap of 0 to 260 pixels takes
		// the remaining width.
		networkPanelLayout.setHorizontalGroup(
			networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, networkPanelLayout.createSequentialGroup()
				.addGap(215, 215, 215)
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
					.addComponent(netProvidersTextField)
					.addComponent(netCoreipFileTextField, GroupLayout.Alignment.LEADING)
					.addComponent(netNodesTextField))
				.addGap(12, 12, 12))
			.addGroup(networkPanelLayout.createSequentialGroup()
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(netNodesLabel, GroupLayout.PREFERRED_SIZE, 208, GroupLayout.PREFERRED_SIZE)
					.addComponent(netCoreipFileLabel, GroupLayout.PREFERRED_SIZE, 208, GroupLayout.PREFERRED_SIZE))
				.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			.addGroup(networkPanelLayout.createSequentialGroup()
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addGroup(networkPanelLayout.createSequentialGroup()
						.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(netSocketConnectTimeoutLabel, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
							.addComponent(netPortLabel, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(netSocketConnectTimeoutSpinner, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
							.addComponent(netPortSpinner, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)))
					.addComponent(netProvidersLabel, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
					.addGroup(networkPanelLayout.createSequentialGroup()
						.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(netMapHeartbeatLabel, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
							.addComponent(netMapTimeoutLabel, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
							.addComponent(netMapMaxSizeLabel, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
							.addComponent(netMapMaxDepthLabel, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
							.addComponent(netQuorumLabel, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addComponent(netQuorumSpinner, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
							.addComponent(netMapMaxDepthSpinner, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
							.addComponent(netMapMaxSizeSpinner, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
							.addComponent(netMapTimeoutSpinner, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
							.addComponent(netMapHeartbeatSpinner, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)))
					.addGroup(networkPanelLayout.createSequentialGroup()
						.addComponent(netSocketTimeoutRetriesLabel, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(netSocketTimeoutRetriesSpinner, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))
					.addGroup(networkPanelLayout.createSequentialGroup()
						.addComponent(netSocketReadTimeoutLabel, GroupLayout.PREFERRED_SIZE, 210, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(netSocketReadTimeoutSpinner, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)))
				.addGap(0, 260, Short.MAX_VALUE))
		);
		// The rows run top to bottom as nodes, coreip file, providers, port, connect timeout, read
		// timeout, retries, quorum, map depth, map size, map timeout and map heartbeat. Only the
		// nodes row aligns on the text baseline; the others align on their leading edge.
		networkPanelLayout.setVerticalGroup(
			networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(GroupLayout.Alignment.TRAILING, networkPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
					.addComponent(netNodesLabel)
					.addComponent(netNodesTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(9, 9, 9)
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(netCoreipFileLabel)
					.addComponent(netCoreipFileTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGap(10, 10, 10)
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(netProvidersLabel)
					.addComponent(netProvidersTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(netPortSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(netPortLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(netSocketConnectTimeoutLabel)
					.addComponent(netSocketConnectTimeoutSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(netSocketReadTimeoutLabel)
					.addComponent(netSocketReadTimeoutSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(netSocketTimeoutRetriesLabel)
					.addComponent(netSocketTimeoutRetriesSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(netQuorumLabel)
					.addComponent(netQuorumSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(netMapMaxDepthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(netMapMaxDepthLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(netMapMaxSizeSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
					.addComponent(netMapMaxSizeLabel))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(netMapTimeoutLabel)
					.addComponent(netMapTimeoutSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addGroup(networkPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(netMapHeartbeatLabel)
					.addComponent(netMapHeartbeatSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addContainerGap(23, Short.MAX_VALUE))
		);
		// Each label is tied to the height of its control, including the three text fields, so
		// every row of the network grid is as tall as its taller member.
		networkPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {netPortLabel, netPortSpinner});
		networkPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {netProvidersLabel, netProvidersTextField});
		networkPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {netNodesLabel, netNodesTextField});
		networkPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {netMapMaxDepthLabel, netMapMaxDepthSpinner});
		networkPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {netSocketConnectTimeoutLabel, netSocketConnectTimeoutSpinner});
		networkPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {netQuorumLabel, netQuorumSpinner});
		networkPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {netMapTimeoutLabel, netMapTimeoutSpinner});
		networkPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {netMapMaxSizeLabel, netMapMaxSizeSpinner});
		networkPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {netMapHeartbeatLabel, netMapHeartbeatSpinner});
		networkPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {netSocketTimeoutRetriesLabel, netSocketTimeoutRetriesSpinner});
		networkPanelLayout.linkSize(SwingConstants.VERTICAL, new Component[] {netSocketReadTimeoutLabel, netSocketReadTimeoutSpinner});

		// The label is opaque so that its background colour is actually painted, which is what
		// makes it look like a button. The constructor then applies the theme button style over
		// these fixed values.
		saveLabel.setBackground(new Color(55, 120, 106));
		saveLabel.setFont(new Font("Tahoma", 0, 18));
		saveLabel.setForeground(new Color(255, 255, 255));
		saveLabel.setHorizontalAlignment(SwingConstants.CENTER);
		saveLabel.setText("Save");
		// The 1-pixel empty border keeps the centred text off the label's edges without drawing a
		// line.
		saveLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		saveLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		saveLabel.setOpaque(true);

		restartNoteLabel.setFont(new Font("Segoe UI", 0, 12));
		restartNoteLabel.setForeground(new Color(255, 255, 255));
		restartNoteLabel.setText("Note: Restart the application for the new settings to take effect");

		// jLabel2 gets only a foreground colour and no text. The layout below reserves 71 by 25
		// pixels for it under the Save label.
		jLabel2.setForeground(new Color(255, 255, 255));

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// The wallet and network panels span the full width of jPanel1. The Save label is 216
		// pixels wide and is pushed to the right by a gap that can grow. The restart note is 405
		// pixels wide and sits on the left.
		jPanel1Layout.setHorizontalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
					.addComponent(walletPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addComponent(networkPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
					.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
							.addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
								.addGap(0, 0, Short.MAX_VALUE)
								.addComponent(saveLabel, GroupLayout.PREFERRED_SIZE, 216, GroupLayout.PREFERRED_SIZE))
							.addGroup(jPanel1Layout.createSequentialGroup()
								.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
									.addComponent(restartNoteLabel, GroupLayout.PREFERRED_SIZE, 405, GroupLayout.PREFERRED_SIZE)
									.addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE))
								.addGap(0, 0, Short.MAX_VALUE)))))
				.addContainerGap())
		);
		// Vertically, walletPanel may grow, while networkPanel keeps its preferred height. Below
		// them come the restart note, a 3-pixel gap, the 60-pixel-high Save label, a 36-pixel gap
		// and jLabel2.
		jPanel1Layout.setVerticalGroup(
			jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
			.addGroup(jPanel1Layout.createSequentialGroup()
				.addComponent(walletPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(networkPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
				.addComponent(restartNoteLabel)
				.addGap(3, 3, 3)
				.addComponent(saveLabel, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
				.addGap(36, 36, 36)
				.addComponent(jLabel2, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
				.addContainerGap())
		);

		// jPanel1 becomes the scroll pane's view. The scroll pane is then added at CENTER of this
		// BorderLayout, so it takes all of this panel's space.
		jScrollPane1.setViewportView(jPanel1);

		add(jScrollPane1, BorderLayout.CENTER);
	}
	
	/** Set settings panels enabled status */
	private void setSettingsEnabled(boolean enabled) {
		// Used when loading fails. A panel does not pass its state to its controls, so each
		// control is set too, and mouseClicked ignores the Save label while it is disabled.
		walletPanel.setEnabled(enabled);
		networkPanel.setEnabled(enabled);
		// Only the direct children of the two section panels are changed: labels, spinners, text
		// fields and the advanced mode checkbox. restartNoteLabel and jLabel2 sit in jPanel1 and
		// are not touched, and in this class the method is only ever called with false.
		for (Component c : walletPanel.getComponents())
			c.setEnabled(enabled);
		for (Component c : networkPanel.getComponents())
			c.setEnabled(enabled);
		saveLabel.setEnabled(enabled);
	}
	
	/** Load the settings from Settings class */
	private void loadSettings() {
		// Reads each key from the shared Settings and writes it into its control. It is called
		// from the constructor and again after a save without exception. If GUI.getSettings()
		// returns null, nothing changes and every control keeps its current value.
		Settings settings = GUI.getSettings();
		if (settings != null) {
			// wallet.update.heartbeat
			Integer update = settings.getInteger("wallet.update.heartbeat");
			// JSpinner.setValue hands the Integer to SpinnerNumberModel, which throws
			// IllegalArgumentException for null. The callers catch that exception and disable the
			// form, so a missing numeric key stops loading at that point.
			walletUpdateSpinner.setValue(update);
			// wallet.update.timeout
			Integer updateTimeout = settings.getInteger("wallet.update.timeout");
			walletUpdateTimeoutSpinner.setValue(updateTimeout);
			// wallet.update.threads
			Integer updateThreads = settings.getInteger("wallet.update.threads");
			walletUpdateThreadSpinner.setValue(updateThreads);
			// wallet.resolve.timeout
			Integer resolveTimeout = settings.getInteger("wallet.resolve.timeout");
			walletResolveTimeoutSpinner.setValue(resolveTimeout);
			// wallet.send.timeout
			Integer sendTimeout = settings.getInteger("wallet.send.timeout");
			walletSendTimeoutSpinner.setValue(sendTimeout);
			// wallet.mode.advanced
			settings.applyCheckboxStyle(advancedModeCheckbox);
			// The checkbox is set from isModeAdvanced() rather than from a raw property read.
			// mouseClicked writes its state back as the string "true" or "false". The style call
			// just above is repeated on every reload.
			advancedModeCheckbox.setSelected(settings.isModeAdvanced());
			// network.coreips.providers
			String providers = settings.getProperty("network.coreips.providers");
			// If getProperty returns null, JTextField.setText(null) leaves the field empty instead
			// of throwing. A missing text setting therefore does not stop loading, unlike a
			// missing numeric one.
			netProvidersTextField.setText(providers);
			// network.coreips.file
			String coreipFile = settings.getProperty("network.coreips.file");
			netCoreipFileTextField.setText(coreipFile);
			// network.coreips.nodes
			String nodes = settings.getProperty("network.coreips.nodes");
			netNodesTextField.setText(nodes);
			// network.port
			Integer port = settings.getInteger("network.port");
			netPortSpinner.setValue(port);
			// network.socket.connect.timeout
			Integer socketConnectTimeout = settings.getInteger("network.socket.connect.timeout");
			netSocketConnectTimeoutSpinner.setValue(socketConnectTimeout);
			// network.socket.read.timeout
			Integer socketReadTimeout = settings.getInteger("network.socket.read.timeout");
			netSocketReadTimeoutSpinner.setValue(socketReadTimeout);
			// network.socket.timeout.retries
			Integer socketTimeoutRetries = settings.getInteger("network.socket.timeout.retries");
			netSocketTimeoutRetriesSpinner.setValue(socketTimeoutRetries);
			// network.quorum.size
			Integer quorum = settings.getInteger("network.quorum.size");
			// The value is read from network.quorum.size, the same key that mouseClicked writes.
			netQuorumSpinner.setValue(quorum);
			// network.map.maxDepth
			Integer mapMaxDepth = settings.getInteger("network.map.maxDepth");
			netMapMaxDepthSpinner.setValue(mapMaxDepth);
			// network.map.maxSize
			Integer mapMaxSize = settings.getInteger("network.map.maxSize");
			netMapMaxSizeSpinner.setValue(mapMaxSize);
			// network.map.timeout
			Integer mapTimeout = settings.getInteger("network.map.timeout");
			netMapTimeoutSpinner.setValue(mapTimeout);
			// network.map.heartbeat
			Integer mapHeartbeat = settings.getInteger("network.map.heartbeat");
			// This is the last control filled. A failure anywhere earlier leaves this spinner and
			// every later one at its start value.
			netMapHeartbeatSpinner.setValue(mapHeartbeat);
		}
	}

	/** Handle save */
	@Override
	public void mouseClicked(MouseEvent e) {
		// Clicks from any other source are ignored; only a click on an enabled saveLabel triggers
		// a save, so the start values of a form that failed to load never overwrite the settings.
		if (e.getSource() == saveLabel && saveLabel.isEnabled()) {
			// Collects every setting as a string in a fresh map. The map reaches SaveSettingsTask
			// only if all numeric fields parse, because each failing check returns before anything
			// is saved. Nothing from a rejected attempt is kept between clicks.
			Map<String, String> newSettings = new HashMap<>();
			// wallet.update.heartbeat
			newSettings.put("wallet.update.heartbeat", Integer.toString(Integer.parseInt(walletUpdateSpinner.getValue().toString())));
			String intString;
			// The editor's text field holds what is on screen, which can include typing not yet
			// committed to the model. Reading it makes the save use what the user sees. The cast
			// holds because the constructor gave every spinner a NumberEditor, which is a
			// DefaultEditor.
			intString = ((JSpinner.DefaultEditor) walletUpdateSpinner.getEditor()).getTextField().getText();
			try {
				// parseInt checks only the format, not the spinner's minimum. "5" and "-3" pass,
				// while "", " 5", "5.0", "abc" or "3000000000" (beyond int range) throw
				// NumberFormatException. The text itself, not the parsed number, goes into the
				// map, so "007" is stored as typed.
				Integer.parseInt(intString);
				newSettings.put("wallet.update.heartbeat", intString);
			} catch (Exception ex) {
				// A bad value is wrapped with a message naming the field and its text, and is
				// shown through an ExceptionTask run in a ProgressFrame owned by the parent.
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid wallet update hertbeat " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				// Returning here drops the map. Fields are checked in this fixed order, so only
				// the first invalid one is reported per click, and later fields are not checked at
				// all.
				return;
			}
			// wallet.update.timeout
			intString = ((JSpinner.DefaultEditor) walletUpdateTimeoutSpinner.getEditor()).getTextField().getText();
			// The same check, report and return pattern follows for each remaining numeric field,
			// each under its own property key.
			try {
				Integer.parseInt(intString);
				newSettings.put("wallet.update.timeout", intString);
			} catch (Exception ex) {
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid wallet update timeout " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				return;
			}
			// wallet.update.threads
			intString = ((JSpinner.DefaultEditor) walletUpdateThreadSpinner.getEditor()).getTextField().getText();
			try {
				// A thread count typed as "0" still passes this check even though the arrows stop
				// at 1, because only the format is tested.
				Integer.parseInt(intString);
				newSettings.put("wallet.update.threads", intString);
			} catch (Exception ex) {
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid thread update size " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				return;
			}
			// wallet.resolve.timeout
			intString = ((JSpinner.DefaultEditor) walletResolveTimeoutSpinner.getEditor()).getTextField().getText();
			try {
				Integer.parseInt(intString);
				newSettings.put("wallet.resolve.timeout", intString);
			} catch (Exception ex) {
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid wallet resolve timeout " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				return;
			}
			// wallet.send.timeout
			intString = ((JSpinner.DefaultEditor) walletSendTimeoutSpinner.getEditor()).getTextField().getText();
			try {
				Integer.parseInt(intString);
				newSettings.put("wallet.send.timeout", intString);
			} catch (Exception ex) {
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid wallet send timeout " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				return;
			}
			// wallet.mode.advanced
			newSettings.put("wallet.mode.advanced", Boolean.toString(advancedModeCheckbox.isSelected()));
			// network.coreips.providers
			newSettings.put("network.coreips.providers", netProvidersTextField.getText());
			// network.coreips.file
			newSettings.put("network.coreips.file", netCoreipFileTextField.getText());
			// network.coreips.nodes
			newSettings.put("network.coreips.nodes", netNodesTextField.getText());
			// network.port
			intString = ((JSpinner.DefaultEditor) netPortSpinner.getEditor()).getTextField().getText();
			// The port text is checked for int format only. No port range is applied at this
			// point.
			try {
				Integer.parseInt(intString);
				newSettings.put("network.port", intString);
			} catch (Exception ex) {
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid network port " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				return;
			}
			// network.socket.connect.timeout
			intString = ((JSpinner.DefaultEditor) netSocketConnectTimeoutSpinner.getEditor()).getTextField().getText();
			try {
				Integer.parseInt(intString);
				newSettings.put("network.socket.connect.timeout", intString);
			} catch (Exception ex) {
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid socket connect timeout " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				return;
			}
			// network.socket.read.timeout
			intString = ((JSpinner.DefaultEditor) netSocketReadTimeoutSpinner.getEditor()).getTextField().getText();
			try {
				Integer.parseInt(intString);
				newSettings.put("network.socket.read.timeout", intString);
			} catch (Exception ex) {
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid socket read timeout " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				return;
			}
			// network.socket.timeout.retries
			intString = ((JSpinner.DefaultEditor) netSocketTimeoutRetriesSpinner.getEditor()).getTextField().getText();
			try {
				Integer.parseInt(intString);
				newSettings.put("network.socket.timeout.retries", intString);
			} catch (Exception ex) {
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid retries on timeout " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				return;
			}
			// network.quorum.size
			intString = ((JSpinner.DefaultEditor) netQuorumSpinner.getEditor()).getTextField().getText();
			try {
				// A quorum of "0" passes and matches the lowest value this spinner's model allows.
				Integer.parseInt(intString);
				newSettings.put("network.quorum.size", intString);
			} catch (Exception ex) {
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid network quorum " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				return;
			}
			// network.map.maxDepth
			intString = ((JSpinner.DefaultEditor) netMapMaxDepthSpinner.getEditor()).getTextField().getText();
			try {
				Integer.parseInt(intString);
				newSettings.put("network.map.maxDepth", intString);
			} catch (Exception ex) {
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid network map max depth " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				return;
			}
			// network.map.maxSize
			intString = ((JSpinner.DefaultEditor) netMapMaxSizeSpinner.getEditor()).getTextField().getText();
			try {
				Integer.parseInt(intString);
				newSettings.put("network.map.maxSize", intString);
			} catch (Exception ex) {
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid network map max size " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				return;
			}
			// network.map.timeout
			intString = ((JSpinner.DefaultEditor) netMapTimeoutSpinner.getEditor()).getTextField().getText();
			try {
				Integer.parseInt(intString);
				newSettings.put("network.map.timeout", intString);
			} catch (Exception ex) {
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid network map timeout " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				return;
			}	
			// network.map.heartbeat
			intString = ((JSpinner.DefaultEditor) netMapHeartbeatSpinner.getEditor()).getTextField().getText();
			try {
				// This is the last numeric check. Once it passes, the text fields and the checkbox
				// state are already in the map as well.
				Integer.parseInt(intString);
				newSettings.put("network.map.heartbeat", intString);
			} catch (Exception ex) {
				ExceptionTask exceptionTask = new ExceptionTask(new Exception("Invalid network map heartbeat " + intString, ex), GUI.getLogger());
				ProgressFrame progressFrame = new ProgressFrame(parent);
				progressFrame.execute(exceptionTask);
				return;
			}	
			// Apply changes
			SaveSettingsTask task = new SaveSettingsTask(newSettings, GUI.getLogger());
			// A new ProgressFrame is created for each run, the same kind of frame that reports the
			// validation errors above.
			ProgressFrame progressFrame = new ProgressFrame(parent);
			progressFrame.execute(task);
			// Check exceptions
			if (task.getException() == null) {
				// Reload settings
				try {
					// Reloading after a save without exception makes the form show the values as
					// read back from settings. When the task reports an exception, the user's
					// edits stay on screen and nothing further happens here.
					loadSettings();
				} catch (Exception ex) {
					// A failed reload is handled as in the constructor: the form is disabled and
					// the error is logged.
					setSettingsEnabled(false);
					GUI.getLogger().severe("Error while loading settings - " + Utils.formatException(ex));
				}
			}
		}
	}

	//// Unused event methods ////
	@Override
	public void mousePressed(MouseEvent e) {
	}
	
	@Override
	public void mouseReleased(MouseEvent e) {
	}

	/**
	 * Hover effect for the Save label: entering applies the mouse-over style and mouseExited
	 * restores the normal style. This runs whether or not the label is enabled.
	 */
	@Override
	public void mouseEntered(MouseEvent e) {
		if (e.getSource() == saveLabel) {
			GUI.getSettings().applyFirstButtonMouseOverStyle(saveLabel);
		}
	}

	/**
	 * Restores the normal button style, the same call the constructor makes when it first styles
	 * the label.
	 */
	@Override
	public void mouseExited(MouseEvent e) {
		if (e.getSource() == saveLabel) {
			GUI.getSettings().applyFirstButtonStyle(saveLabel);
		}
	}
	
	/**
	 * Its selected state is saved as the string "true" or "false" under wallet.mode.advanced.
	 */
	private JCheckBox advancedModeCheckbox;
	private JLabel restartNoteLabel;
	private JLabel jLabel2;
	private JPanel jPanel1;
	private JScrollPane jScrollPane1;
	private JLabel netCoreipFileLabel;
	private JTextField netCoreipFileTextField;
	private JLabel netMapHeartbeatLabel;
	private JSpinner netMapHeartbeatSpinner;
	private JLabel netMapMaxDepthLabel;
	private JSpinner netMapMaxDepthSpinner;
	private JLabel netMapMaxSizeLabel;
	private JSpinner netMapMaxSizeSpinner;
	private JLabel netMapTimeoutLabel;
	private JSpinner netMapTimeoutSpinner;
	private JLabel netNodesLabel;
	private JTextField netNodesTextField;
	private JLabel netPortLabel;
	/**
	 * The spinner for network.port, whose model has no upper bound.
	 */
	private JSpinner netPortSpinner;
	private JLabel netProvidersLabel;
	private JTextField netProvidersTextField;
	private JLabel netQuorumLabel;
	/**
	 * The spinner for network.quorum.size. Its model allows 0.
	 */
	private JSpinner netQuorumSpinner;
	private JLabel netSocketConnectTimeoutLabel;
	private JSpinner netSocketConnectTimeoutSpinner;
	private JLabel netSocketReadTimeoutLabel;
	private JSpinner netSocketReadTimeoutSpinner;
	private JLabel netSocketTimeoutRetriesLabel;
	private JSpinner netSocketTimeoutRetriesSpinner;
	private JPanel networkPanel;
	/**
	 * Acts as the Save button. Its enabled flag is the gate that mouseClicked checks, and
	 * setSettingsEnabled clears it together with the section controls.
	 */
	private JLabel saveLabel;
	private JPanel walletPanel;
	private JLabel walletResolveTimeoutLabel;
	private JSpinner walletResolveTimeoutSpinner;
	private JLabel walletSendTimeoutLabel;
	private JSpinner walletSendTimeoutSpinner;
	private JLabel walletUpdateLabel;
	/**
	 * Holds wallet.update.heartbeat. It is the only spinner whose model value is also read on
	 * save, before its editor text replaces that value.
	 */
	private JSpinner walletUpdateSpinner;
	private JLabel walletUpdateThreadLabel;
	private JSpinner walletUpdateThreadSpinner;
	private JLabel walletUpdateTimeoutLabel;
	private JSpinner walletUpdateTimeoutSpinner;
}
