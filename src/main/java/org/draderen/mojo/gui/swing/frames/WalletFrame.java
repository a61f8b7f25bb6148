/*
 * Builds the main wallet window: a left column of clickable navigation labels, a header with the
 * wallet's total balance, a block-height footer and the wallet name, and a central area that shows
 * one cached panel at a time. The constructor lays out the widgets and recolours them from the
 * current theme. It then queues a task that shows a default balance and, while any wallet entry is
 * updateable, starts a background thread that animates a dotted footer until a real balance is
 * written. A wallet listener rebuilds the total and the height summary on the event thread at
 * every update, and that also ends the animation. Clicks on the navigation labels go to display,
 * which swaps the central panel and marks the chosen label with the theme background; the hover
 * handlers skip any label carrying that colour, so the marking survives mouse movement.
 */
package org.draderen.mojo.gui.swing.frames;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletModelListener;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.dashboard.DashboardCellRenderer;
import org.draderen.mojo.gui.swing.frames.dashboard.DashboardPanel;
import org.draderen.mojo.gui.swing.frames.dashboard.accounts.AccountDashboardTableModel;
import org.draderen.mojo.gui.swing.frames.dashboard.wots.WOTSDashboardTableModel;

/**
 * <b>WalletFrame<br>
 * <br>
 * </b> The main wallet dialog window.
 */
public class WalletFrame extends javax.swing.JFrame implements MouseListener, WindowListener {

    /**
     * Text the balance label holds until the first wallet update. The animation thread compares
     * the label against this exact string on every pass, so its loop ends as soon as any other
     * text is written there.
     */
    private static final String DEFAULT_BALANCE_LABEL = "  -- MCM";
    /**
     * Indent put in front of every footer text, both the animated mapping message and the computed
     * block summary, so the two line up.
     */
    private static final String BALANCE_FOOTER_LEAD = "   ";
    /**
     * Read once in the constructor and null when the wallet service is null. Uses outside the
     * listener check for null, and the listener is registered only when this is non-null, so its
     * reads cannot meet a null wallet.
     */
    private final WalletModel wallet;
    /**
     * One central panel per key class, built on first request and reused afterward. The accounts
     * dashboard is always stored under AccountDashboardTableModel, whichever of its two keys was
     * asked for. Reads and writes happen only while holding this map's own lock.
     */
    private final Map<Class<?>, JPanel> panels = new HashMap<>();
    private javax.swing.JLabel ImportLabel;
    private javax.swing.JTable accountTable;
    private javax.swing.JLabel accountsLabel;
    private javax.swing.JLabel balanceFooterLabel;
    private javax.swing.JLabel balanceLabel;
    private javax.swing.JLabel detailsLabel;
    private javax.swing.JLabel exitLabel;
    private javax.swing.JTextField filterTextField;
    private javax.swing.JPanel frame;
    private javax.swing.JPanel headerPanel;
    private javax.swing.JLabel helpLabel;
    private javax.swing.JLabel iconLabel;
    private javax.swing.JPanel leftPanel;
    private javax.swing.JLabel logLabel;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JLabel newLabel;
    private javax.swing.JLabel pushLabel;
    private javax.swing.JLabel restoreLabel;
    private javax.swing.JPanel rightPanel;
    private javax.swing.JLabel searchLabel;
    private javax.swing.JSeparator searchSeparator;
    private javax.swing.JLabel sendLabel;
    private javax.swing.JLabel settingsLabel;
    private javax.swing.JPanel tablePanel;
    private javax.swing.JScrollPane tableScrollPane;
    private javax.swing.JLabel walletNameLabel;

    /**
     * GUI.getMojo() and GUI.getSettings() are dereferenced here without checks, so both must be
     * ready before a frame is built. The order of steps below matters because each setting made
     * after initComponents overwrites a value it set.
     */
    public WalletFrame() {
        final WalletService walletService = GUI.getMojo().getWalletService();
        this.wallet = walletService == null ? null : walletService.getWallet();
        this.setTitle("Mojo 2.4-0 beta");
        // Must run before anything that touches a widget field, since it creates every one of them
        // and packs the frame.
        initComponents();
        final Settings settings = GUI.getSettings();
        // When the constructor itself runs on the event thread, as main arranges, this task runs
        // only after the constructor returns. Its default texts therefore land after the
        // constructor clears both header labels, instead of being wiped by those calls.
        SwingUtilities.invokeLater(() -> {
            balanceLabel.setText(DEFAULT_BALANCE_LABEL);
            balanceFooterLabel.setText(BALANCE_FOOTER_LEAD + "Mapping Draderen network...");
            // Set by the scan below as soon as one entry reports isUpdateable; the scan stops at
            // that first entry.
            boolean updatableWallet = false;
            // Progress is animated only if at least one entry is updateable, since the listener
            // totals only updateable entries. With none, or no wallet, the footer is simply
            // cleared.
            for (final WalletEntryModel wem : wallet == null ? new ArrayList<WalletEntryModel>()
                    : wallet.getWalletEntries(new ArrayList<>())) {
                if (wem.isUpdateable()) {
                    updatableWallet = true;
                    break;
                }
            }
            if (updatableWallet) {
                // The thread stops when it is interrupted or when the balance label shows anything
                // other than the default text, which the wallet listener causes on its first
                // update.
                final Thread thread = new Thread(() -> {
                    try {
                        // Number of dots for the next frame, cycling through 0, 1, 2 and 3.
                        int count = 0;
                        // Both conditions are checked again before each frame, so the loop notices
                        // a written balance within one 700 ms sleep.
                        while (!Thread.interrupted()
                        && balanceLabel.getText().equals(DEFAULT_BALANCE_LABEL)) {
                            // Builds the mapping message followed by count dots; for example count
                            // 2 gives the indent, the message and two dots.
                            StringBuilder sb = new StringBuilder(
                                    BALANCE_FOOTER_LEAD + "Mapping Draderen network");
                            for (int i = 0; i < count; i++) {
                                sb.append(".");
                            }
                            // Written on the event thread, and only while the placeholder still
                            // shows, so a footer the listener has just written stays.
                            final String footer = sb.toString();
                            // The label is changed on the event thread rather than directly here,
                            // because this loop runs on its own thread.
                            SwingUtilities.invokeLater(() -> {
                                if (balanceLabel.getText().equals(DEFAULT_BALANCE_LABEL))
                                    balanceFooterLabel.setText(footer);
                            });
                            // Trace: after a frame with three dots count becomes 4, which is above
                            // 3 and resets to 0, so the footer cycles through four frames, from no
                            // dots to three, each shown for 700 ms.
                            if (++count > 3) {
                                count = 0;
                            }
                            // An interrupt during the sleep throws InterruptedException, which the
                            // catch below absorbs, so the thread simply ends.
                            Thread.sleep(700);
                        }
                    } catch (final Exception e) {
                    }
                });
                // The name identifies this thread in thread dumps and debuggers.
                thread.setName("maping network label update");
                thread.start();
            } else {
                // Clears the mapping message written at the start of this same task.
                balanceFooterLabel.setText(null);
            }
        });
        // Without a wallet there is nothing to watch, and the header keeps its placeholder.
        if (wallet != null) wallet.addListener(new WalletModelListener() {
            // The listener keeps its own settings reference. Field initializers run in the order
            // written, so this one is set before minBalance reads it on the next line.
            final Settings settings = GUI.getSettings();
            // Amount taken off each tagged entry's balance when totalling. In advanced mode it is
            // zero, so tagged balances count in full. It is read once when the listener is
            // created, so a later change of mode does not alter it for this listener.
            final BigInteger minBalance = this.settings.isModeAdvanced()
                    ? BigInteger.ZERO
                    : GUI.getMojo().getWalletService().getMinBalance();

            // Called by the wallet model when an entry is updated. The totals are always rebuilt
            // from the model's whole entry list rather than from the single entry passed in, so
            // repeated or out-of-order calls leave the same result.
            @Override
            public void onUpdated(final WalletModel model, final WalletEntryModel entry) {
                // The scan and both label writes run together on the event thread, so they never
                // interleave with display or with the animation's own queued footer writes.
                SwingUtilities.invokeLater(() -> {
                    // Address hex strings already added to the total. An address found in several
                    // entries counts once, through the first entry with that address that passes
                    // every filter.
                    final List<String> checked = new ArrayList<>();
                    // Set when an updateable entry has no block number yet; it forces the syncing
                    // wording even if every other entry sits at the same height.
                    boolean init = false;
                    // Starts at zero, so with no qualifying entry the header shows a formatted
                    // zero amount.
                    BigInteger total = BigInteger.ZERO;
                    // Lowest and highest block numbers among updateable entries that have one;
                    // both stay null when no such entry exists.
                    BigInteger minHeight = null;
                    BigInteger maxHeight = null;
                    // Number of entries at each block number, used to find the height most entries
                    // agree on.
                    final Map<BigInteger, AtomicInteger> counters = new HashMap<>();
                    // The whole list is scanned on every update; its length sets the cost of each
                    // call.
                    for (final WalletEntryModel wem : wallet.getWalletEntries(new ArrayList<>())) {
                        // Entries that are not updateable affect neither the total nor the height
                        // summary.
                        if (!wem.isUpdateable()) {
                            continue;
                        }
                        final BigInteger height = wem.getBlockNumber();
                        // An entry without a block number contributes to neither the heights nor
                        // the total; it only marks the wallet as still syncing.
                        if (height == null) {
                            init = true;
                            continue;
                        }
                        // Heights are counted before the balance checks, so entries with no
                        // balance, invalid ones and ones without a secret still shape the height
                        // summary even though they add nothing to the total.
                        final AtomicInteger counter = counters.computeIfAbsent(height, k -> new AtomicInteger(0));
                        counter.incrementAndGet();
                        if (minHeight == null || minHeight.compareTo(height) > 0) {
                            minHeight = height;
                        }
                        if (maxHeight == null || maxHeight.compareTo(height) < 0) {
                            maxHeight = height;
                        }
                        // From here on only the total is affected; an entry skipped here has
                        // already been counted for its height.
                        if (wem.getBalance() == null || wem.getBalance().getBalance() == null) {
                            continue;
                        }
                        // Invalid entries and entries lacking a secret are left out of the total.
                        if (!wem.isValid()) {
                            continue;
                        }
                        if (!wem.hasSecret()) {
                            continue;
                        }
                        // The duplicate check comes after every filter, so an entry skipped
                        // earlier never blocks a later qualifying entry with the same address.
                        if (!checked.contains(wem.getAddressHex())) {
                            checked.add(wem.getAddressHex());
                            // Untagged entries add their full balance, tagged ones add balance
                            // minus minBalance. Example: with minBalance 10, an untagged balance
                            // of 50 and a tagged balance of 30 at different addresses give 50 +
                            // (30 - 10) = 70.
                            if (wem.getTagHex() == null) {
                                total = total.add(wem.getBalance().getBalance());
                                continue;
                            }
                            total = total.add(wem.getBalance().getBalance().subtract(minBalance));
                        }
                    }
                    // Writing any text other than the default here also ends the animation loop at
                    // its next check.
                    balanceLabel.setText("  " + settings.formatAmountUnit(total));
                    // Picks the most common height. Only a strictly larger count replaces the
                    // current choice, so on a tie the entry met first in HashMap iteration order
                    // is kept.
                    Map.Entry<BigInteger, AtomicInteger> h = null;
                    for (final Map.Entry<BigInteger, AtomicInteger> counter : counters.entrySet()) {
                        if (h == null || counter.getValue().get() > h.getValue().get()) {
                            h = counter;
                        }
                    }
                    // Null only when no updateable entry had a block number, in which case
                    // minHeight and maxHeight are null too.
                    final BigInteger mainHeight = h == null ? null : h.getKey();
                    final StringBuilder sb = new StringBuilder();
                    // With no height known the footer becomes just the indent.
                    if (mainHeight == null) {
                        sb.append("");
                    } else if (init || !minHeight.equals(maxHeight)) {
                        sb.append("syncing block ");
                        sb.append(mainHeight + " (0x" + mainHeight.toString(16) + ")");
                    } else {
                        sb.append("as of block ");
                        sb.append(mainHeight + " (0x" + mainHeight.toString(16) + ")");
                    }
                    balanceFooterLabel.setText(BALANCE_FOOTER_LEAD + sb.toString());
                });
            }
        });
        // Theme colours replace the fixed colours initComponents gave these four panels.
        this.frame.setBackground(settings.getColorTheme().getBackgroundColor());
        this.headerPanel.setBackground(settings.getColorTheme().getTopPanelBackgroundColor());
        this.leftPanel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
        this.rightPanel.setBackground(settings.getColorTheme().getBackgroundColor());
        // The header row is made 50 pixels tall and body rows 40 pixels.
        this.accountTable.getTableHeader().setPreferredSize(new Dimension(100, 50));
        // One renderer instance serves the header and the String, Integer and Object column
        // classes, which covers every class the table model's getColumnClass can return.
        DashboardCellRenderer dashboardCellRenderer = new DashboardCellRenderer(settings.getColorTheme().getBackgroundColor(), settings.getColorTheme().getClickableColor(), null);
        this.accountTable.getTableHeader().setDefaultRenderer(dashboardCellRenderer);
        this.accountTable.getTableHeader().setFont(new Font("Segoe UI", 0, 18));
        this.accountTable.setRowHeight(40);
        this.accountTable.setRowSelectionAllowed(true);
        this.accountTable.setDefaultRenderer(String.class, dashboardCellRenderer);
        this.accountTable.setDefaultRenderer(Integer.class, dashboardCellRenderer);
        this.accountTable.setDefaultRenderer(Object.class, dashboardCellRenderer);
        // An empty border takes no space and draws nothing around the scroll pane.
        this.tableScrollPane.setBorder(BorderFactory.createEmptyBorder());
        // Empties the central area, including the table panel laid out in initComponents, so
        // nothing shows there until display is called.
        this.mainPanel.removeAll();
        // The Settings styling methods replace the fixed fonts initComponents set on both header
        // labels.
        settings.applyBigNumericalFieldLabelStyle(this.balanceLabel);
        // Clears the sample text from initComponents; the task queued above later fills in the
        // default balance text.
        this.balanceLabel.setText(null);
        settings.applyNumericalFieldLabelStyle(this.balanceFooterLabel);
        this.balanceFooterLabel.setText(null);
        // Without a wallet the name label keeps the text initComponents gave it.
        if (this.wallet != null) {
            this.walletNameLabel.setText(this.wallet.getName());
        }
        // The frame handles clicks and hovers for every navigation label itself, and its mouse
        // handlers tell the labels apart by identity.
        this.accountsLabel.addMouseListener(this);
        this.detailsLabel.addMouseListener(this);
        // Removes the empty tooltip text initComponents set, so no tooltip is registered for this
        // label.
        this.sendLabel.setToolTipText(null);
        this.sendLabel.addMouseListener(this);
        this.pushLabel.addMouseListener(this);
        this.newLabel.addMouseListener(this);
        this.ImportLabel.addMouseListener(this);
        this.restoreLabel.addMouseListener(this);
        this.logLabel.addMouseListener(this);
        this.settingsLabel.addMouseListener(this);
        this.helpLabel.addMouseListener(this);
        this.exitLabel.addMouseListener(this);
        // The image must be present on the classpath at that path; getResource returns null
        // otherwise and the ImageIcon cannot be built.
        this.iconLabel.setIcon(new ImageIcon(getClass().getResource("/img/logo.png")));
        // Outside advanced mode the push label is hidden; mouseClicked also checks its visibility
        // before acting on a click.
        if (!settings.isModeAdvanced()) {
            this.pushLabel.setVisible(false);
        }
        // Window icons come from the settings, replacing the platform default.
        this.setIconImages(settings.getBlueIcons());
        // Registered so that closing the window goes through windowClosing and GUI.exit.
        this.addWindowListener(this);
        // Replaces the EXIT_ON_CLOSE set in initComponents, so the frame is disposed on close
        // while windowClosing makes the exit call.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        // Centers the frame on screen; it relies on the packing done at the end of initComponents
        // to know the frame's size.
        this.setLocationRelativeTo(null);
    }

    /**
     * Creates every widget, sets fixed fonts, colours and sample texts, and arranges the widgets
     * with GroupLayout. The constructor overwrites many of these values afterward, so colours,
     * header texts or table contents changed here may not show in the running window.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="                          Generated Code                           ">//GEN-BEGIN:initComponents
    private void initComponents() {

        frame = new javax.swing.JPanel();
        leftPanel = new javax.swing.JPanel();
        iconLabel = new javax.swing.JLabel();
        settingsLabel = new javax.swing.JLabel();
        exitLabel = new javax.swing.JLabel();
        detailsLabel = new javax.swing.JLabel();
        newLabel = new javax.swing.JLabel();
        sendLabel = new javax.swing.JLabel();
        logLabel = new javax.swing.JLabel();
        pushLabel = new javax.swing.JLabel();
        ImportLabel = new javax.swing.JLabel();
        restoreLabel = new javax.swing.JLabel();
        helpLabel = new javax.swing.JLabel();
        accountsLabel = new javax.swing.JLabel();
        rightPanel = new javax.swing.JPanel();
        headerPanel = new javax.swing.JPanel();
        balanceLabel = new javax.swing.JLabel();
        balanceFooterLabel = new javax.swing.JLabel();
        walletNameLabel = new javax.swing.JLabel();
        mainPanel = new javax.swing.JPanel();
        tablePanel = new javax.swing.JPanel();
        tableScrollPane = new javax.swing.JScrollPane();
        accountTable = new javax.swing.JTable();
        filterTextField = new javax.swing.JTextField();
        searchSeparator = new javax.swing.JSeparator();
        searchLabel = new javax.swing.JLabel();

        // The constructor replaces this with DISPOSE_ON_CLOSE once this method returns.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setBackground(new java.awt.Color(32, 41, 56));
        getContentPane().setLayout(new java.awt.BorderLayout());

        frame.setBackground(new java.awt.Color(22, 28, 38));

        leftPanel.setBackground(new java.awt.Color(153, 153, 255));

        iconLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/logo.png"))); // NOI18N

        settingsLabel.setFont(new java.awt.Font("Segoe UI", 0, 18)); // NOI18N
        settingsLabel.setForeground(new java.awt.Color(255, 255, 255));
        settingsLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        settingsLabel.setText("Settings");

        exitLabel.setFont(new java.awt.Font("Segoe UI", 0, 18)); // NOI18N
        exitLabel.setForeground(new java.awt.Color(255, 255, 255));
        exitLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        exitLabel.setText("Exit");

        detailsLabel.setFont(new java.awt.Font("Segoe UI", 0, 18)); // NOI18N
        detailsLabel.setForeground(new java.awt.Color(255, 255, 255));
        detailsLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        detailsLabel.setText("Details");

        newLabel.setFont(new java.awt.Font("Segoe UI", 0, 18)); // NOI18N
        newLabel.setForeground(new java.awt.Color(255, 255, 255));
        newLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        newLabel.setText("New");

        sendLabel.setFont(new java.awt.Font("Segoe UI", 0, 18)); // NOI18N
        sendLabel.setForeground(new java.awt.Color(255, 255, 255));
        sendLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        sendLabel.setText("Send");
        sendLabel.setToolTipText("");

        logLabel.setFont(new java.awt.Font("Segoe UI", 0, 18)); // NOI18N
        logLabel.setForeground(new java.awt.Color(255, 255, 255));
        logLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        logLabel.setText("Log");

        pushLabel.setFont(new java.awt.Font("Segoe UI", 0, 18)); // NOI18N
        pushLabel.setForeground(new java.awt.Color(255, 255, 255));
        pushLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        pushLabel.setText("Push");

        ImportLabel.setFont(new java.awt.Font("Segoe UI", 0, 18)); // NOI18N
        ImportLabel.setForeground(new java.awt.Color(255, 255, 255));
        ImportLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        ImportLabel.setText("Import");

        restoreLabel.setFont(new java.awt.Font("Segoe UI", 0, 18)); // NOI18N
        restoreLabel.setForeground(new java.awt.Color(255, 255, 255));
        restoreLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        restoreLabel.setText("Restore");

        helpLabel.setFont(new java.awt.Font("Segoe UI", 0, 18)); // NOI18N
        helpLabel.setForeground(new java.awt.Color(255, 255, 255));
        helpLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        helpLabel.setText("Help");

        accountsLabel.setFont(new java.awt.Font("Segoe UI", 0, 18)); // NOI18N
        accountsLabel.setForeground(new java.awt.Color(255, 255, 255));
        accountsLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        accountsLabel.setText("Accounts");

        // Every navigation label stretches to the full width of the left column, while the logo
        // keeps its preferred width of 64 pixels.
        javax.swing.GroupLayout leftPanelLayout = new javax.swing.GroupLayout(leftPanel);
        leftPanel.setLayout(leftPanelLayout);
        leftPanelLayout.setHorizontalGroup(
            leftPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(detailsLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(newLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(sendLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(settingsLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(exitLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(logLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(pushLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(ImportLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(restoreLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(helpLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(leftPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(iconLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 64, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(21, Short.MAX_VALUE))
            .addComponent(accountsLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        // Top to bottom: logo, accounts, details, new, import, send, push and restore, then a gap
        // of at least 97 pixels that can grow and pushes log, settings, help and exit to the
        // bottom; each label is 34 pixels tall.
        leftPanelLayout.setVerticalGroup(
            leftPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(leftPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(iconLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 70, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(32, 32, 32)
                .addComponent(accountsLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(detailsLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(newLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(ImportLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sendLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(pushLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(restoreLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 97, Short.MAX_VALUE)
                .addComponent(logLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(settingsLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(helpLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(exitLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 34, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        rightPanel.setBackground(new java.awt.Color(51, 153, 255));

        headerPanel.setBackground(new java.awt.Color(102, 102, 102));

        // These fixed fonts are replaced in the constructor by the Settings styling methods.
        balanceLabel.setFont(new java.awt.Font("Consolas", 0, 24)); // NOI18N
        balanceLabel.setForeground(new java.awt.Color(255, 255, 255));
        balanceLabel.setText("404.4562 MCM");

        balanceFooterLabel.setFont(new java.awt.Font("Consolas", 0, 14)); // NOI18N
        balanceFooterLabel.setForeground(new java.awt.Color(255, 255, 255));
        balanceFooterLabel.setText("block 13827 (0x3603)");

        walletNameLabel.setFont(new java.awt.Font("Segoe UI", 2, 14)); // NOI18N
        walletNameLabel.setForeground(new java.awt.Color(255, 255, 255));
        walletNameLabel.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
        walletNameLabel.setText("My Wallet");

        // The balance label takes all spare width beside a 144-pixel wallet name label, and the
        // footer spans the full width beneath them.
        javax.swing.GroupLayout headerPanelLayout = new javax.swing.GroupLayout(headerPanel);
        headerPanel.setLayout(headerPanelLayout);
        headerPanelLayout.setHorizontalGroup(
            headerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(headerPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(headerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(headerPanelLayout.createSequentialGroup()
                        .addComponent(balanceLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(walletNameLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 144, javax.swing.GroupLayout.PREFERRED_SIZE))
                    .addComponent(balanceFooterLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // A gap that can grow sits between the balance row and the footer, and the footer keeps 31
        // pixels below it.
        headerPanelLayout.setVerticalGroup(
            headerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(headerPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(headerPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(balanceLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 38, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(walletNameLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 29, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(balanceFooterLabel)
                .addGap(31, 31, 31))
        );

        mainPanel.setBackground(new java.awt.Color(45, 58, 79));
        mainPanel.setLayout(new java.awt.BorderLayout());

        tablePanel.setBackground(new java.awt.Color(255, 51, 204));

        tableScrollPane.setBackground(new java.awt.Color(22, 28, 38));
        tableScrollPane.setBorder(null);
        tableScrollPane.setViewportBorder(null);

        accountTable.setBackground(new java.awt.Color(22, 28, 38));
        accountTable.setFont(new java.awt.Font("Tahoma", 0, 14)); // NOI18N
        accountTable.setForeground(new java.awt.Color(255, 255, 255));
        // Four sample rows in six columns: Index, Name, Balance, Status, Tag and Address. The
        // anonymous subclass reports a class per column so renderers are chosen by column type.
        accountTable.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {new Integer(0), null, "0 SMMS", "UNregistred", null, "0xsdsad"},
                {new Integer(1), "name1", "10 MCM", "Status", "01xsdsd", "0x85rer"},
                {new Integer(2), "name2", "1110", "Spent", "0xsder", "0xerer"},
                {new Integer(3), null, null, "Deleted", "nul", "00xmjhg52"}
            },
            new String [] {
                "Index", "Name", "Balance", "Status", "Tag", "Address"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.Integer.class, java.lang.String.class, java.lang.Object.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
            };

            // Valid for column indexes 0 to 5; any other index throws
            // ArrayIndexOutOfBoundsException.
            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }
        });
        accountTable.setGridColor(new java.awt.Color(22, 28, 38));
        accountTable.setSelectionBackground(new java.awt.Color(43, 56, 77));
        accountTable.setSelectionForeground(new java.awt.Color(102, 255, 255));
        // At most one row can be selected at a time.
        accountTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        tableScrollPane.setViewportView(accountTable);

        filterTextField.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        filterTextField.setForeground(new java.awt.Color(255, 255, 255));
        filterTextField.setText("jTextField1");
        filterTextField.setBorder(null);
        filterTextField.setCaretColor(new java.awt.Color(255, 255, 255));
        filterTextField.setOpaque(false);

        searchLabel.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        searchLabel.setText("Filter");
        searchLabel.setPreferredSize(new java.awt.Dimension(10, 5));

        // A filter label and text field in one row, a separator below them indented by 67 pixels,
        // and the scroll pane filling the rest of the panel.
        javax.swing.GroupLayout tablePanelLayout = new javax.swing.GroupLayout(tablePanel);
        tablePanel.setLayout(tablePanelLayout);
        tablePanelLayout.setHorizontalGroup(
            tablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tablePanelLayout.createSequentialGroup()
                .addGroup(tablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addGroup(tablePanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(searchLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 37, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(18, 18, 18)
                        .addComponent(filterTextField))
                    .addGroup(tablePanelLayout.createSequentialGroup()
                        .addGap(67, 67, 67)
                        .addComponent(searchSeparator)))
                .addContainerGap())
            .addComponent(tableScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 719, Short.MAX_VALUE)
        );
        tablePanelLayout.setVerticalGroup(
            tablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tablePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tablePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                    .addComponent(searchLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(filterTextField, javax.swing.GroupLayout.DEFAULT_SIZE, 30, Short.MAX_VALUE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(searchSeparator, javax.swing.GroupLayout.PREFERRED_SIZE, 10, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(tableScrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 479, Short.MAX_VALUE)
                .addContainerGap())
        );

        // This is the panel the constructor removes again when it empties mainPanel.
        mainPanel.add(tablePanel, java.awt.BorderLayout.CENTER);

        // The header is fixed at 94 pixels tall and the main panel takes all remaining height.
        javax.swing.GroupLayout rightPanelLayout = new javax.swing.GroupLayout(rightPanel);
        rightPanel.setLayout(rightPanelLayout);
        rightPanelLayout.setHorizontalGroup(
            rightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(headerPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, 720, Short.MAX_VALUE)
        );
        rightPanelLayout.setVerticalGroup(
            rightPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(rightPanelLayout.createSequentialGroup()
                .addComponent(headerPanel, javax.swing.GroupLayout.PREFERRED_SIZE, 94, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(mainPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // The left column keeps its preferred width and the right side fills the rest of the
        // frame.
        javax.swing.GroupLayout frameLayout = new javax.swing.GroupLayout(frame);
        frame.setLayout(frameLayout);
        frameLayout.setHorizontalGroup(
            frameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(frameLayout.createSequentialGroup()
                .addComponent(leftPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(rightPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        frameLayout.setVerticalGroup(
            frameLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(rightPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(leftPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        getContentPane().add(frame, java.awt.BorderLayout.CENTER);

        // Sizes the frame from the preferred sizes of its contents, which the centering done in
        // the constructor depends on.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Shows a panel, reusing any cached instance; same as calling display with forceRefresh false.
     */
    public void display(final Class<?> panelClass) {
        display(panelClass, false);
    }

    /**
     * The work is queued on the event thread, so this returns before the panel appears.
     * forceRefresh makes a new instance for every panel except the two dashboards, which are
     * always reused and refreshed instead. panelClass must be one of the handled classes.
     */
    public void display(final Class<?> panelClass, final boolean forceRefresh) {
        SwingUtilities.invokeLater(() -> {
            // Clearing first keeps at most one panel in the central area.
            this.mainPanel.removeAll();
            final Settings settings = GUI.getSettings();
            // Resets nine navigation labels to the unselected look before one of them is marked;
            // log and help are not touched here, since clicks on them open separate windows and
            // never select a panel.
            this.accountsLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.accountsLabel.setOpaque(false);
            this.detailsLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.detailsLabel.setOpaque(false);
            this.sendLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.sendLabel.setOpaque(false);
            this.pushLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.pushLabel.setOpaque(false);
            this.newLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.newLabel.setOpaque(false);
            this.ImportLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.ImportLabel.setOpaque(false);
            this.restoreLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.restoreLabel.setOpaque(false);
            this.settingsLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.settingsLabel.setOpaque(false);
            this.exitLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.exitLabel.setOpaque(false);
            // AccountDashboardTableModel and DashboardPanel both show the accounts dashboard, and
            // both keys share the one cached DashboardPanel stored under AccountDashboardTableModel.
            if (panelClass.equals(AccountDashboardTableModel.class) || panelClass.equals(DashboardPanel.class)) {
                // The cache is read and filled while holding the map's lock, and the same panel is
                // then added to the central area.
                synchronized (panels) {
                    JPanel panel = panels.get(AccountDashboardTableModel.class);
                    // Built only on the first request for this dashboard; later requests reuse it.
                    if (panel == null) {
                        panel = new DashboardPanel(this, AccountDashboardTableModel.class);
                        panels.put(AccountDashboardTableModel.class, panel);
                    }
                    ((DashboardPanel) panel).refresh();
                    this.mainPanel.add(panel);
                }
                // The theme background marks the selected label, and the hover handlers compare
                // against this colour to leave a marked label alone.
                this.accountsLabel.setBackground(settings.getColorTheme().getBackgroundColor());
                this.accountsLabel.setOpaque(true);
            } else if (panelClass.equals(WOTSDashboardTableModel.class)) {
                synchronized (panels) {
                    JPanel panel = panels.get(panelClass);
                    if (panel == null) {
                        panel = new DashboardPanel(this, WOTSDashboardTableModel.class);
                        panels.put(panelClass, panel);
                    }
                    ((DashboardPanel) panel).refresh();
                    this.mainPanel.add(panel);
                }
                this.detailsLabel.setBackground(settings.getColorTheme().getBackgroundColor());
                this.detailsLabel.setOpaque(true);
            } else if (panelClass.equals(SendPanel.class)) {
                synchronized (panels) {
                    // With forceRefresh the cached instance is ignored; a new panel is built and
                    // replaces it in the map.
                    JPanel panel = forceRefresh ? null : panels.get(panelClass);
                    if (panel == null) {
                        panel = new SendPanel(this);
                        panels.put(panelClass, panel);
                    }
                    this.mainPanel.add(panel);
                }
                this.sendLabel.setBackground(settings.getColorTheme().getBackgroundColor());
                this.sendLabel.setOpaque(true);
            } else if (panelClass.equals(PushPanel.class)) {
                synchronized (panels) {
                    JPanel panel = forceRefresh ? null : panels.get(panelClass);
                    if (panel == null) {
                        panel = new PushPanel(this);
                        panels.put(panelClass, panel);
                    }
                    this.mainPanel.add(panel);
                }
                this.pushLabel.setBackground(settings.getColorTheme().getBackgroundColor());
                this.pushLabel.setOpaque(true);
            } else if (panelClass.equals(NewAccountPanel.class)) {
                synchronized (panels) {
                    JPanel panel = forceRefresh ? null : panels.get(panelClass);
                    if (panel == null) {
                        panel = new NewAccountPanel(this);
                        panels.put(panelClass, panel);
                    }
                    this.mainPanel.add(panel);
                }
                this.newLabel.setBackground(settings.getColorTheme().getBackgroundColor());
                this.newLabel.setOpaque(true);
            } else if (panelClass.equals(ImportPanel.class)) {
                synchronized (panels) {
                    JPanel panel = forceRefresh ? null : panels.get(panelClass);
                    if (panel == null) {
                        panel = new ImportPanel(this);
                        panels.put(panelClass, panel);
                    }
                    this.mainPanel.add(panel);
                }
                this.ImportLabel.setBackground(settings.getColorTheme().getBackgroundColor());
                this.ImportLabel.setOpaque(true);
            } else if (panelClass.equals(RestorePanel.class)) {
                synchronized (panels) {
                    JPanel panel = forceRefresh ? null : panels.get(panelClass);
                    if (panel == null) {
                        panel = new RestorePanel(this);
                        panels.put(panelClass, panel);
                    }
                    this.mainPanel.add(panel);
                }
                this.restoreLabel.setBackground(settings.getColorTheme().getBackgroundColor());
                this.restoreLabel.setOpaque(true);
            } else if (panelClass.equals(ExpandPanel.class)) {
                // The expand panel has no navigation label, so nothing is marked, and no branch of
                // mouseClicked asks for it.
                synchronized (panels) {
                    JPanel panel = forceRefresh ? null : panels.get(panelClass);
                    if (panel == null) {
                        panel = new ExpandPanel(this);
                        panels.put(panelClass, panel);
                    }
                    this.mainPanel.add(panel);
                }
            } else if (panelClass.equals(SettingsPanel.class)) {
                synchronized (panels) {
                    JPanel panel = forceRefresh ? null : panels.get(panelClass);
                    if (panel == null) {
                        panel = new SettingsPanel(this);
                        panels.put(panelClass, panel);
                    }
                    this.mainPanel.add(panel);
                }
                this.settingsLabel.setBackground(settings.getColorTheme().getBackgroundColor());
                this.settingsLabel.setOpaque(true);
            } else {
                // Thrown inside the queued task on the event thread, so the caller of display
                // never sees it, and the central area has already been cleared by then.
                throw new IllegalArgumentException("Unhandled panel");
            }
            // Repaints the frame and then lays out the central area again so the newly added panel
            // gets a size.
            this.repaint();
            this.validate();
        });
    }

    /**
     * **************************************************************************
     * EVENT HANDLERS MANAGEMENT INFO
     * @param e
     * ***************************************************************************
     */
    @Override
    public void mouseClicked(final MouseEvent e) {
        // Each branch compares the source by identity with a navigation label field; clicks from
        // any other component fall through and do nothing.
        final Component component = e.getComponent();
        if (component == null) {
            return;
        }
        if (component == accountsLabel) {
            this.display(AccountDashboardTableModel.class);
        } else if (component == detailsLabel) {
            this.display(WOTSDashboardTableModel.class);
        } else if (component == sendLabel) {
            this.display(SendPanel.class);
        } else if (component == pushLabel && pushLabel.isVisible()) {
            this.display(PushPanel.class);
        } else if (component == newLabel) {
            this.display(NewAccountPanel.class);
        } else if (component == ImportLabel) {
            this.display(ImportPanel.class);
        } else if (component == restoreLabel) {
            this.display(RestorePanel.class);
        } else if (component == logLabel) {
            // Log and help each open a new window on every click instead of swapping the central
            // panel, and leave the label marking as it was.
            final LogFrame logFrame = new LogFrame();
            logFrame.setVisible(true);
        } else if (component == settingsLabel) {
            this.display(SettingsPanel.class);
        } else if (component == helpLabel) {
            final HelpFrame helpFrame = new HelpFrame(this);
            helpFrame.setVisible(true);
        } else if (component == exitLabel) {
            // The exit label is marked before GUI.exit(0) is called.
            final Settings settings = GUI.getSettings();
            this.exitLabel.setBackground(settings.getColorTheme().getBackgroundColor());
            this.exitLabel.setOpaque(true);
            GUI.exit(0);
        }
    }

    /**
     * Only clicks trigger actions; press and release need no handling.
     */
    @Override
    public void mousePressed(final MouseEvent e) {
    }

    @Override
    public void mouseReleased(final MouseEvent e) {
    }

    /**
     * Gives a hovered navigation label the mouse-over colour and makes it opaque so the colour is
     * drawn.
     */
    @Override
    public void mouseEntered(final MouseEvent e) {
        final Settings settings = GUI.getSettings();
        final Component component = (Component) e.getSource();
        // The label of the selected panel carries the theme background colour set in display, so
        // hovering over it leaves that marking unchanged.
        if (component.getBackground().equals(settings.getColorTheme().getBackgroundColor())) {
            return;
        }
        // Matched by identity with the label fields; a source that matches none is left unchanged.
        if (component == accountsLabel) {
            this.accountsLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundMouseOverColor());
            this.accountsLabel.setOpaque(true);
        } else if (component == detailsLabel) {
            this.detailsLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundMouseOverColor());
            this.detailsLabel.setOpaque(true);
        } else if (component == sendLabel) {
            this.sendLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundMouseOverColor());
            this.sendLabel.setOpaque(true);
        } else if (component == pushLabel) {
            this.pushLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundMouseOverColor());
            this.pushLabel.setOpaque(true);
        } else if (component == newLabel) {
            this.newLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundMouseOverColor());
            this.newLabel.setOpaque(true);
        } else if (component == ImportLabel) {
            this.ImportLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundMouseOverColor());
            this.ImportLabel.setOpaque(true);
        } else if (component == restoreLabel) {
            this.restoreLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundMouseOverColor());
            this.restoreLabel.setOpaque(true);
        } else if (component == logLabel) {
            this.logLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundMouseOverColor());
            this.logLabel.setOpaque(true);
        } else if (component == settingsLabel) {
            this.settingsLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundMouseOverColor());
            this.settingsLabel.setOpaque(true);
        } else if (component == helpLabel) {
            this.helpLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundMouseOverColor());
            this.helpLabel.setOpaque(true);
        } else if (component == exitLabel) {
            this.exitLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundMouseOverColor());
            this.exitLabel.setOpaque(true);
        }
    }

    /**
     * Undoes the hover colour when the pointer leaves, returning the label to the left panel
     * colour and making it transparent.
     */
    @Override
    public void mouseExited(final MouseEvent e) {
        final Settings settings = GUI.getSettings();
        final Component component = (Component) e.getSource();
        // The same guard as in mouseEntered, so leaving the selected label does not clear its
        // marking.
        if (component.getBackground().equals(settings.getColorTheme().getBackgroundColor())) {
            return;
        }
        if (component == accountsLabel) {
            this.accountsLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.accountsLabel.setOpaque(false);
        } else if (component == detailsLabel) {
            this.detailsLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.detailsLabel.setOpaque(false);
        } else if (component == sendLabel) {
            this.sendLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.sendLabel.setOpaque(false);
        } else if (component == pushLabel) {
            this.pushLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.pushLabel.setOpaque(false);
        } else if (component == newLabel) {
            this.newLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.newLabel.setOpaque(false);
        } else if (component == ImportLabel) {
            this.ImportLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.ImportLabel.setOpaque(false);
        } else if (component == restoreLabel) {
            this.restoreLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.restoreLabel.setOpaque(false);
        } else if (component == logLabel) {
            this.logLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.logLabel.setOpaque(false);
        } else if (component == settingsLabel) {
            this.settingsLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.settingsLabel.setOpaque(false);
        } else if (component == helpLabel) {
            this.helpLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.helpLabel.setOpaque(false);
        } else if (component == exitLabel) {
            this.exitLabel.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
            this.exitLabel.setOpaque(false);
        }
    }

    @Override
    public void windowOpened(WindowEvent we) {
    }

    /**
     * Pressing the window's close button exits the program by calling GUI.exit(0), the same call
     * the exit label makes.
     */
    @Override
    public void windowClosing(WindowEvent we) {
        GUI.exit(0);
    }

    @Override
    public void windowClosed(WindowEvent we) {
    }

    @Override
    public void windowIconified(WindowEvent we) {
    }

    @Override
    public void windowDeiconified(WindowEvent we) {
    }

    @Override
    public void windowActivated(WindowEvent we) {
    }

    @Override
    public void windowDeactivated(WindowEvent we) {
    }

    /**
     * Stand-alone start: sets the system look and feel, then builds and shows the frame on the
     * event thread. GUI must already be able to return its mojo and settings, since the
     * constructor reads both.
     */
    public static void main(String args[]) {
        // Any failure to apply the system look and feel is logged at SEVERE level and startup goes
        // on with the default look and feel.
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (final ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(WalletFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (final InstantiationException ex) {
            java.util.logging.Logger.getLogger(WalletFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (final IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(WalletFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (final javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(WalletFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        /*
         * Create and display the form
         */
        java.awt.EventQueue.invokeLater(() -> {
            // No panel is chosen here, so the central area stays empty until a navigation label is
            // clicked or display is called.
            new WalletFrame().setVisible(true);
        });
    }
}
