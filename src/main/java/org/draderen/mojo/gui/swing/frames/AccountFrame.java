/*
 * Shows one wallet entry in its own window and lets the user copy its fields, rename it, export it
 * in several formats, and archive or restore it. The constructor styles the labels and registers
 * the frame as mouse, window and wallet-entry listener. It then triggers a first fill through
 * onUpdated. onUpdated is the only method that writes the entry's values into the labels, and it
 * runs on the Swing event thread; it picks a balance and status depending on whether the entry is
 * spent, tagged and matched on the network. Clicks on the action labels become tasks run through a
 * ProgressFrame, and closing the window removes the wallet-entry listener the constructor added.
 */
package org.draderen.mojo.gui.swing.frames;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletEntryModelListener;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.dashboard.DashboardTableModel;
import org.draderen.mojo.gui.swing.tasks.ArchiveAccountTask;
import org.draderen.mojo.gui.swing.tasks.EditNameTask;
import org.draderen.mojo.gui.swing.tasks.ExportAccountTask;
import org.draderen.mojo.gui.swing.tasks.RestoreAccountTask;

/**
 * The frame is its own mouse, window and wallet-entry listener. Every label shares one
 * mouseClicked, mouseEntered and mouseExited, and each handler identifies the label by comparing
 * the event source by reference.
 */
public class AccountFrame extends javax.swing.JFrame implements MouseListener, WindowListener, WalletEntryModelListener {

    /**
     * Formats the status update time as abbreviated weekday, day, abbreviated month, four-digit
     * year and 24-hour time, using the default locale.
     */
    private static final java.time.format.DateTimeFormatter DATETIME_FORMAT = java.time.format.DateTimeFormatter.ofPattern("EEE, d MMM yyyy HH:mm:ss");
    /**
     * HTML overlay text shown after a copy. The trailing line breaks add blank lines below the
     * words, so the rendered label is several lines tall rather than one.
     */
    private static final String OVERLAY_MESSAGE_COPIED_TO_CLIPBOARD = "<html>Copied to clipboard<br/><br/><br/><br/><br/></html>";
    /**
     * Amount subtracted from a tagged entry's consensus balance before it is displayed. It is zero
     * in advanced mode and otherwise the wallet service's minimum balance. It is fixed at
     * construction, so switching modes later does not change a frame that is already open.
     */
    private final BigInteger minBalance;

    /**
     * Entry shown by this frame. The constructor assigns it once; it is null only when the frame
     * is opened from main, and then every method that dereferences it must not be reached.
     */
    private WalletEntryModel walletEntryModel;

    /**
     * Creates new form AccountFrame
     */
    public AccountFrame(WalletEntryModel walletEntryModel) {
        // Stored before initComponents, although only the fill and listener steps at the end of
        // the constructor and the click handlers read it.
        this.walletEntryModel = walletEntryModel;

        // Creates every component field; all the styling and listener registration below would
        // throw if it ran before this call.
        initComponents();

        final Settings settings = GUI.getSettings();
        // Must be assigned before the onUpdated call at the end of the constructor, because the
        // update that call queues subtracts minBalance from the balance.
        minBalance = settings.isModeAdvanced() ? BigInteger.ZERO : GUI.getMojo().getWalletService().getMinBalance();

        // The theme colour replaces the fixed colour given to the scrollable content panel; the
        // outer jPanel1 keeps the fixed colour set in initComponents.
        setBackground(settings.getColorTheme().getBackgroundColor());
        jPanel2.setBackground(settings.getColorTheme().getBackgroundColor());

        // Each clickable label gets its resting style here, and mouseExited reapplies the same
        // style. A label given the first-button style here must also get it back in mouseExited,
        // or hovering changes its look permanently.
        settings.applyFirstButtonStyle(exportLabel);
        exportLabel.addMouseListener(this);
        settings.applyFirstButtonStyle(qrExportLabel);
        qrExportLabel.addMouseListener(this);
        settings.applyFirstButtonStyle(qrTagExportLabel);
        qrTagExportLabel.addMouseListener(this);
        settings.applySecondButtonStyle(legacyExportLabel);
        legacyExportLabel.addMouseListener(this);

        settings.applyMetaDataFieldLabelStyle(nameMetaLabel);
        settings.applyFieldLabelStyle(nameLabel);
        nameLabel.addMouseListener(this);
        // The sample text from initComponents is cleared, so the field stays empty until the
        // queued onUpdated fills it.
        nameLabel.setText(null);
        // The pencil label has no text, so this tooltip is the only hint of what clicking it does.
        editNameLabel.setToolTipText("Edit name");
        editNameLabel.addMouseListener(this);

        settings.applyMetaDataFieldLabelStyle(tagMetaLabel);
        settings.applyFieldLabelStyle(tagLabel);
        tagLabel.addMouseListener(this);
        tagLabel.setText(null);

        settings.applyMetaDataFieldLabelStyle(addressMetaLabel);
        settings.applyFieldLabelStyle(addressLabel);
        addressLabel.addMouseListener(this);
        addressLabel.setText(null);

        settings.applyMetaDataFieldLabelStyle(txIdMetaLabel);
        settings.applyFieldLabelStyle(txIdLabel);
        txIdLabel.addMouseListener(this);
        txIdLabel.setText(null);

        // Outside advanced mode the tx id row is hidden and disabled. The isEnabled checks in
        // mouseClicked, mouseEntered and mouseExited use the disabled state to ignore this label.
        if (!settings.isModeAdvanced()) {
            txIdMetaLabel.setVisible(false);
            txIdMetaLabel.setEnabled(false);
            txIdLabel.setVisible(false);
            txIdLabel.setEnabled(false);
        }

        settings.applyMetaDataFieldLabelStyle(secretMetaLabel);
        settings.applyFieldLabelStyle(secretLabel);
        // The secret label gets no mouse listener, so it cannot be copied or hovered like the
        // other fields.
        secretLabel.setText(null);

        settings.applyMetaDataFieldLabelStyle(statusMetaLabel);
        settings.applyFieldLabelStyle(statusLabel);
        statusLabel.setText(null);

        settings.applyMetaDataFieldLabelStyle(updateTimeMetaLabel);
        settings.applyFieldLabelStyle(updateTimeLabel);
        updateTimeLabel.setText(null);

        settings.applyMetaDataFieldLabelStyle(balanceMetaLabel);
        settings.applyFieldLabelStyle(balanceLabel);
        balanceLabel.setFont(settings.getFontTheme().getBigNumericalFieldFont());
        // Shown until onUpdated finds a positive balance to display; onUpdated writes the same
        // text with two leading spaces when there is none.
        balanceLabel.setText("-- MCM");

        settings.applyFieldLabelStyle(balanceFooterLabel);
        // The footer uses the smaller numerical font; onUpdated fills it with the block number, or
        // leaves it empty.
        balanceFooterLabel.setFont(settings.getFontTheme().getNumericalFieldFont());
        balanceFooterLabel.setText(null);

        settings.applySecondButtonStyle(archiveLabel);
        // The archive label acts as the Archive or Restore button, depending on the text onUpdated
        // gives it.
        archiveLabel.addMouseListener(this);

        // Registered so that windowClosed can detach this frame from the model.
        addWindowListener(this);

        setIconImages(settings.getIcons());
        setResizable(false);
        // DISPOSE_ON_CLOSE makes closing fire windowClosed, which is also reached by the dispose
        // calls after a successful archive or restore.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        // The first update is requested directly, before addListener, so the initial fill does not
        // wait for the model to fire an event. With a null model neither step happens and the
        // labels stay cleared.
        if (this.walletEntryModel != null) {
            onUpdated(walletEntryModel);
            this.walletEntryModel.addListener(this);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Creates every component, gives it design-time fonts, colours and sample texts, and lays
        // it out. The constructor later overrides much of this styling with theme values.
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jPanel2 = new javax.swing.JPanel();
        nameMetaLabel = new javax.swing.JLabel();
        nameLabel = new javax.swing.JLabel();
        tagMetaLabel = new javax.swing.JLabel();
        tagLabel = new javax.swing.JLabel();
        addressMetaLabel = new javax.swing.JLabel();
        addressLabel = new javax.swing.JLabel();
        balanceMetaLabel = new javax.swing.JLabel();
        balanceLabel = new javax.swing.JLabel();
        statusMetaLabel = new javax.swing.JLabel();
        statusLabel = new javax.swing.JLabel();
        secretMetaLabel = new javax.swing.JLabel();
        secretLabel = new javax.swing.JLabel();
        balanceFooterLabel = new javax.swing.JLabel();
        exportLabel = new javax.swing.JLabel();
        updateTimeMetaLabel = new javax.swing.JLabel();
        updateTimeLabel = new javax.swing.JLabel();
        archiveLabel = new javax.swing.JLabel();
        legacyExportLabel = new javax.swing.JLabel();
        qrExportLabel = new javax.swing.JLabel();
        qrTagExportLabel = new javax.swing.JLabel();
        txIdMetaLabel = new javax.swing.JLabel();
        txIdLabel = new javax.swing.JLabel();
        editNameLabel = new javax.swing.JLabel();

        // The constructor sets the same close operation again after styling.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // setSize(0, 0) has no lasting effect, because pack at the end sizes the frame from the
        // preferred sizes given here and on the panels.
        setPreferredSize(new java.awt.Dimension(750, 610));
        setSize(new java.awt.Dimension(0, 0));

        // Fixed background for the outer panel; unlike jPanel2, the constructor does not replace
        // it with the theme colour.
        jPanel1.setBackground(new java.awt.Color(45, 58, 79));
        jPanel1.setPreferredSize(new java.awt.Dimension(710, 565));
        jPanel1.setLayout(new java.awt.BorderLayout());

        // The content panel sits in this scroll pane, so a layout taller than the window can still
        // be reached.
        jScrollPane1.setPreferredSize(new java.awt.Dimension(700, 550));

        jPanel2.setBackground(new java.awt.Color(45, 58, 79));
        jPanel2.setPreferredSize(new java.awt.Dimension(700, 545));

        // Bold meta labels name each field in the left column; the plain labels beside them hold
        // the values.
        nameMetaLabel.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        nameMetaLabel.setForeground(new java.awt.Color(255, 255, 255));
        nameMetaLabel.setText("Name");

        nameLabel.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        nameLabel.setForeground(new java.awt.Color(255, 255, 255));
        // Sample value for the layout only; the constructor clears it before the frame is shown.
        nameLabel.setText("Test account");
        nameLabel.setToolTipText("Double click to copy to clipboard");

        tagMetaLabel.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        tagMetaLabel.setForeground(new java.awt.Color(255, 255, 255));
        tagMetaLabel.setText("Tag");

        tagLabel.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        tagLabel.setForeground(new java.awt.Color(255, 255, 255));
        tagLabel.setText("22fbe4e8a55a1aff27b74aba1fb548631");
        tagLabel.setToolTipText("Double click to copy to clipboard");

        addressMetaLabel.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        addressMetaLabel.setForeground(new java.awt.Color(255, 255, 255));
        addressMetaLabel.setText("WOTS");

        addressLabel.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        addressLabel.setForeground(new java.awt.Color(255, 255, 255));
        addressLabel.setText("ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff");
        addressLabel.setToolTipText("Double click to copy to clipboard");

        balanceMetaLabel.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        balanceMetaLabel.setForeground(new java.awt.Color(255, 255, 255));
        balanceMetaLabel.setText("Balance");

        balanceLabel.setFont(new java.awt.Font("Consolas", 0, 24)); // NOI18N
        balanceLabel.setForeground(new java.awt.Color(255, 255, 255));
        balanceLabel.setText("4.7896 MCM");

        statusMetaLabel.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        statusMetaLabel.setForeground(new java.awt.Color(255, 255, 255));
        statusMetaLabel.setText("Status");

        statusLabel.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        statusLabel.setForeground(new java.awt.Color(255, 255, 255));
        statusLabel.setText("Owned");

        secretMetaLabel.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        secretMetaLabel.setForeground(new java.awt.Color(255, 255, 255));
        secretMetaLabel.setText("Secret");

        secretLabel.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        // Red is the design default; onUpdated replaces it with the theme's ok or ko colour
        // depending on whether a secret exists.
        secretLabel.setForeground(new java.awt.Color(255, 0, 0));
        secretLabel.setText("Not available");

        balanceFooterLabel.setFont(new java.awt.Font("Consolas", 0, 12)); // NOI18N
        balanceFooterLabel.setForeground(new java.awt.Color(255, 255, 255));
        balanceFooterLabel.setText("At block 13941 (0x3675)");

        // Export buttons are opaque labels with an empty one-pixel border; the constructor's
        // button styles and the hover handlers change their appearance.
        exportLabel.setBackground(new java.awt.Color(55, 120, 106));
        exportLabel.setFont(new java.awt.Font("Tahoma", 0, 18)); // NOI18N
        exportLabel.setForeground(new java.awt.Color(255, 255, 255));
        exportLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        exportLabel.setText("Export JSON");
        exportLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        exportLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        exportLabel.setOpaque(true);

        updateTimeMetaLabel.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        updateTimeMetaLabel.setForeground(new java.awt.Color(255, 255, 255));
        updateTimeMetaLabel.setText("Update time");

        updateTimeLabel.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        updateTimeLabel.setForeground(new java.awt.Color(255, 255, 255));
        updateTimeLabel.setText("update time");

        archiveLabel.setBackground(new java.awt.Color(113, 119, 128));
        archiveLabel.setFont(new java.awt.Font("Tahoma", 0, 18)); // NOI18N
        archiveLabel.setForeground(new java.awt.Color(255, 255, 255));
        archiveLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        archiveLabel.setText("Archive");
        archiveLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        archiveLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        archiveLabel.setOpaque(true);

        legacyExportLabel.setBackground(new java.awt.Color(113, 119, 128));
        legacyExportLabel.setFont(new java.awt.Font("Tahoma", 0, 18)); // NOI18N
        legacyExportLabel.setForeground(new java.awt.Color(255, 255, 255));
        legacyExportLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        legacyExportLabel.setText("Legacy Export");
        // Only the legacy export button carries a design-time tooltip; the constructor does not
        // replace it.
        legacyExportLabel.setToolTipText("Use this to export a mining address");
        legacyExportLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        legacyExportLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        legacyExportLabel.setOpaque(true);

        qrExportLabel.setBackground(new java.awt.Color(55, 120, 106));
        qrExportLabel.setFont(new java.awt.Font("Tahoma", 0, 18)); // NOI18N
        qrExportLabel.setForeground(new java.awt.Color(255, 255, 255));
        qrExportLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        qrExportLabel.setText("Export QR");
        qrExportLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        qrExportLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        qrExportLabel.setOpaque(true);

        qrTagExportLabel.setBackground(new java.awt.Color(55, 120, 106));
        qrTagExportLabel.setFont(new java.awt.Font("Tahoma", 0, 18)); // NOI18N
        qrTagExportLabel.setForeground(new java.awt.Color(255, 255, 255));
        qrTagExportLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        qrTagExportLabel.setText("Export QR Tag");
        qrTagExportLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        qrTagExportLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        qrTagExportLabel.setOpaque(true);

        txIdMetaLabel.setFont(new java.awt.Font("Segoe UI", 1, 14)); // NOI18N
        txIdMetaLabel.setForeground(new java.awt.Color(255, 255, 255));
        txIdMetaLabel.setText("Tx Id");
        // The tooltip is on the meta label, so it stays in place even while onUpdated replaces the
        // value text.
        txIdMetaLabel.setToolTipText("Transaction ID when this address is spent");

        txIdLabel.setFont(new java.awt.Font("Segoe UI", 0, 14)); // NOI18N
        txIdLabel.setForeground(new java.awt.Color(255, 255, 255));
        txIdLabel.setText("ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff");
        txIdLabel.setToolTipText("Double click to copy to clipboard");

        // Loaded from the classpath root at construction; the label shows only this icon.
        editNameLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/img/pencil.png"))); // NOI18N

        // The content panel uses GroupLayout, which needs each component placed in both a
        // horizontal and a vertical group.
        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        // Horizontally, each row pairs a meta label, mostly 83 pixels wide, with a value column.
        // The address and tx id values have a preferred width of zero and may grow, so long hex
        // text is clipped instead of widening the panel. The archive button sits at the left of a
        // row whose right column holds QR Tag and Legacy Export. The Export JSON and Export QR
        // buttons are pushed right by a growing gap.
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING, false)
                                .addComponent(secretMetaLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addComponent(statusMetaLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 83, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(updateTimeMetaLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(updateTimeLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(jPanel2Layout.createSequentialGroup()
                                .addComponent(secretLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 109, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addGap(0, 0, Short.MAX_VALUE))
                            .addComponent(statusLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(addressMetaLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 83, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(tagMetaLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 83, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(tagLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(addressLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addComponent(nameMetaLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 83, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(nameLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 555, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(editNameLabel))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(balanceMetaLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 96, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(balanceFooterLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(balanceLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addComponent(archiveLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 145, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(qrTagExportLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 145, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(legacyExportLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 145, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(qrExportLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 145, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(exportLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 145, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(txIdMetaLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 83, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txIdLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        // Vertically, rows run in this order: name with pencil, tag, address, tx id, secret,
        // status, update time, balance with its footer, then Export JSON and Export QR. Last comes
        // a 44-pixel archive button placed beside the stacked QR Tag and Legacy Export buttons.
        // The name meta label sits in a separate parallel branch offset by 10 pixels.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(nameLabel, javax.swing.GroupLayout.DEFAULT_SIZE, 36, Short.MAX_VALUE)
                            .addComponent(editNameLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(22, 22, 22)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(tagMetaLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(tagLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(addressMetaLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(addressLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(7, 7, 7)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(txIdMetaLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(txIdLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(secretMetaLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(secretLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 28, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addGap(10, 10, 10)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(statusMetaLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(statusLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                            .addComponent(updateTimeMetaLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)
                            .addComponent(updateTimeLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
                            .addComponent(balanceMetaLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(balanceLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 52, javax.swing.GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(balanceFooterLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 23, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(exportLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 32, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(qrExportLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 32, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                                .addComponent(qrTagExportLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 32, javax.swing.GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(legacyExportLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 32, javax.swing.GroupLayout.PREFERRED_SIZE))
                            .addComponent(archiveLabel, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.PREFERRED_SIZE, 44, javax.swing.GroupLayout.PREFERRED_SIZE)))
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addGap(10, 10, 10)
                        .addComponent(nameMetaLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 36, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap())
        );

        // The content panel becomes the scroll pane's view, so it scrolls rather than shrinking.
        jScrollPane1.setViewportView(jPanel2);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        // The outer panel fills the frame's content pane through BorderLayout.CENTER.
        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        // Sizes the frame from the preferred sizes above, replacing the 0 by 0 size set earlier.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Builds the suggested base name for export files and the window title. It is the optional
     * name plus a dash, then either the tag hex or the first 32 address hex characters. For
     * example, name "Savings" and tag "1a2b" give "Savings-1a2b". A null or empty name adds
     * neither the name nor the dash. The result has no extension; each export branch appends its
     * own.
     */
    private String getFileName() {
        StringBuilder name = new StringBuilder();
        // getName is called repeatedly rather than cached, so each call reads the model's current
        // value.
        if ((walletEntryModel.getName() != null) && !walletEntryModel.getName().isEmpty()) {
            name.append(walletEntryModel.getName());
            name.append("-");
        }
        // A null tag, or a tag starting with either of these two prefixes, is not used in the
        // name; the address prefix is used instead.
        if ((walletEntryModel.getTagHex() != null)
                && !walletEntryModel.getTagHex().startsWith("42")
                && !walletEntryModel.getTagHex().startsWith("00")) {
            name.append(walletEntryModel.getTagHex());
        } else {
            // Needs an address hex of at least 32 characters, since substring(0, 32) throws on
            // anything shorter.
            name.append(walletEntryModel.getAddressHex().substring(0, 32));
        }
        return name.toString();
    }

    /**
     * Runs the action for whichever label was clicked. Copy actions need a double click, while
     * every button and the pencil icon act on any click. Export, rename, archive and restore are
     * each passed to a new ProgressFrame as a task.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        // The cast assumes the only sources are the labels registered in the constructor, all of
        // which are Components.
        Component component = (Component) e.getSource();
        if (component == null) {
            return;
        }
        // Copies only when the name is non-empty, so an unnamed entry puts nothing on the
        // clipboard and shows no overlay.
        if (component == nameLabel && (e.getClickCount() == 2)) {
            String text = nameLabel.getText();
            if ((text != null) && !text.isEmpty()) {
                GUI.putInClipboard(nameLabel.getText());
                // The overlay is attached to the content panel; the repaint asks Swing to draw the
                // panel with it.
                FadingLabel splash = new FadingLabel(OVERLAY_MESSAGE_COPIED_TO_CLIPBOARD, jPanel2);
                splash.fade();
                jPanel2.repaint();
            }
        } else if (component == editNameLabel) {
            // Reacts to single clicks and opens a plain input dialog prefilled with the current
            // name. The result is null when the dialog is cancelled or closed.
            String name = (String) JOptionPane.showInputDialog(this,
                    "Enter the name of the account:",
                    "Account Name",
                    JOptionPane.PLAIN_MESSAGE,
                    null,
                    null,
                    nameLabel.getText());
            // An empty string is a confirmed input rather than a cancel, so it is passed to the
            // task like any other name. This branch never changes nameLabel; the label changes
            // only when onUpdated runs.
            if (name != null) {
                EditNameTask task = new EditNameTask(walletEntryModel, name, GUI.getLogger());
                ProgressFrame progressFrame = new ProgressFrame(this);
                progressFrame.execute(task);
            }
        } else if (component == tagLabel && (e.getClickCount() == 2)) {
            // Same rule as for the name: a null or empty tag is not copied.
            String text = tagLabel.getText();
            if ((text != null) && !text.isEmpty()) {
                GUI.putInClipboard(tagLabel.getText());
                FadingLabel splash = new FadingLabel(OVERLAY_MESSAGE_COPIED_TO_CLIPBOARD, jPanel2);
                splash.fade();
            }
        } else if (component == addressLabel && (e.getClickCount() == 2)) {
            // The address is copied without an emptiness check.
            GUI.putInClipboard(addressLabel.getText());
            FadingLabel splash = new FadingLabel(OVERLAY_MESSAGE_COPIED_TO_CLIPBOARD, jPanel2);
            splash.fade();
            jPanel2.repaint();
        } else if (component == txIdLabel && (e.getClickCount() == 2) && txIdLabel.isEnabled()) {
            GUI.putInClipboard(txIdLabel.getText());
            FadingLabel splash = new FadingLabel(OVERLAY_MESSAGE_COPIED_TO_CLIPBOARD, jPanel2);
            splash.fade();
            jPanel2.repaint();
        } else if (component == exportLabel) {
            // Three-state choice. TRUE includes the secret, FALSE exports without it, and null
            // cancels the export.
            Boolean exportSecret;
            // The warning is shown only when there is a secret to leak; otherwise the export goes
            // ahead without the secret and without asking.
            if (walletEntryModel.hasSecret()) {
                // Ask if the user wants to export the secret
                WarningOptionFrame optionFrame = new WarningOptionFrame(this,
                        "Export Account Secret ?",
                        "Exporting a secret can be dangerous. Anyone having access to the export file control the fund stored on the account.",
                        "Do you want to include the secret in the export file ?");
                optionFrame.setVisible(true);
                exportSecret = optionFrame.getChoice();
            } else {
                exportSecret = Boolean.FALSE;
            }
            // A null choice ends the click here, before any file dialog opens.
            if (exportSecret == null) {
                // Cancel
                return;
            }

            // The same save-dialog setup is repeated in each export branch; only the extension and
            // the export type differ.
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);

            WalletService walletService = GUI.getMojo().getWalletService();

            // The dialog is prefilled with getFileName plus the wallet service's account file
            // extension. With name "Savings", tag "1a2b" and extension "x", that is
            // "Savings-1a2b.x".
            fileChooser.setSelectedFile(new File(getFileName() +
                    "." + walletService.getAccountFileExtension()));
            fileChooser.setFileFilter(new FileNameExtensionFilter(
                    walletService.getAccountFileExtension() +
                            " file",
                    walletService.getAccountFileExtension()));
            // Opens in the directory remembered from the last save, which each export updates
            // below.
            fileChooser.setCurrentDirectory(Settings.getDefaultDirectory());
            if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                String filename = fileChooser.getSelectedFile().toString();
                // Adds the extension when the user typed a name without it. For example, "backup"
                // becomes "backup.x" when the extension is "x", while "backup.x" is left
                // unchanged.
                if (!filename.endsWith("." + walletService.getAccountFileExtension())) {
                    filename += "." + walletService.getAccountFileExtension();
                }
                // Receives the full path of the chosen file, not just its folder.
                Settings.setDefaultDirectory(filename);

                // The task receives the possibly extended file name, the secret choice and the
                // Json export type.
                ExportAccountTask task = new ExportAccountTask(walletEntryModel,
                        filename,
                        exportSecret,
                        ExportAccountTask.ExportType.Json,
                        GUI.getLogger());
                ProgressFrame progressFrame = new ProgressFrame(this);
                progressFrame.execute(task);
            }
        } else if (component == qrExportLabel) {
            // The QR export uses the same three-state secret choice as the JSON export.
            Boolean exportSecret;
            if (walletEntryModel.hasSecret()) {
                // Ask if the user wants to export the secret
                WarningOptionFrame optionFrame = new WarningOptionFrame(this,
                        "Export Account Secret ?",
                        "Exporting a secret can be dangerous. Anyone having access to the export file control the fund stored on the account.",
                        "Do you want to include the secret in the export file ?");
                optionFrame.setVisible(true);
                exportSecret = optionFrame.getChoice();
            } else {
                exportSecret = Boolean.FALSE;
            }
            if (exportSecret == null) {
                // Cancel
                return;
            }

            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
            // QR images are always saved as png, whatever the wallet service's extensions are.
            fileChooser.setSelectedFile(new File(getFileName() + ".png"));
            fileChooser.setFileFilter(new FileNameExtensionFilter("png file", "png"));
            fileChooser.setCurrentDirectory(Settings.getDefaultDirectory());
            if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                String filename = fileChooser.getSelectedFile().toString();
                if (!filename.endsWith(".png")) {
                    filename += ".png";
                }
                Settings.setDefaultDirectory(filename);

                ExportAccountTask task = new ExportAccountTask(walletEntryModel,
                        filename,
                        exportSecret,
                        ExportAccountTask.ExportType.QRCode,
                        GUI.getLogger());
                ProgressFrame progressFrame = new ProgressFrame(this);
                progressFrame.execute(task);
            }
        } else if (component == qrTagExportLabel) {
            // Exporting the tag QR never asks about the secret; the task below is always given
            // false for it.
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
            // The suggestion comes from the tag label's current text rather than from getFileName,
            // so it is "tag-" plus whatever onUpdated last put there.
            fileChooser.setSelectedFile(new File("tag-" + tagLabel.getText() + ".png"));
            fileChooser.setFileFilter(new FileNameExtensionFilter("png file", "png"));
            fileChooser.setCurrentDirectory(Settings.getDefaultDirectory());
            if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                String filename = fileChooser.getSelectedFile().toString();
                if (!filename.endsWith(".png")) {
                    filename += ".png";
                }
                Settings.setDefaultDirectory(filename);

                // Built with false for the secret, so a tag QR export never includes it.
                ExportAccountTask task = new ExportAccountTask(walletEntryModel,
                        filename,
                        false,
                        ExportAccountTask.ExportType.TagQRCode,
                        GUI.getLogger());
                ProgressFrame progressFrame = new ProgressFrame(this);
                progressFrame.execute(task);
            }
        } else if (component == legacyExportLabel) {
            Boolean exportSecret;
            if (walletEntryModel.hasSecret()) {
                // Ask if the user wants to export the secret
                WarningOptionFrame optionFrame = new WarningOptionFrame(this,
                        "Export Account Secret ?",
                        "Exporting a secret can be dangerous. Anyone having access to the export file control the fund stored on the account.",
                        "Do you want to include the secret in the export file ?");
                optionFrame.setVisible(true);
                exportSecret = optionFrame.getChoice();
            } else {
                exportSecret = Boolean.FALSE;
            }
            if (exportSecret == null) {
                // Cancel
                return;
            }

            // The legacy export follows the JSON flow but uses the wallet service's legacy
            // extension for the suggestion and the filter.
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);

            WalletService walletService = GUI.getMojo().getWalletService();

            fileChooser.setSelectedFile(new File(getFileName() +
                    "." + walletService.getLegacyAccountFileExtension()));
            fileChooser.setFileFilter(new FileNameExtensionFilter(
                    walletService.getLegacyAccountFileExtension() +
                            " file",
                    walletService.getLegacyAccountFileExtension()));
            fileChooser.setCurrentDirectory(Settings.getDefaultDirectory());
            if (fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                // Unlike the other exports, the chosen name is used as typed, with no extension
                // appended when it is missing.
                String filename = fileChooser.getSelectedFile().toString();
                Settings.setDefaultDirectory(filename);
                ExportAccountTask task = new ExportAccountTask(walletEntryModel,
                        filename,
                        exportSecret,
                        ExportAccountTask.ExportType.Legacy,
                        GUI.getLogger());
                ProgressFrame progressFrame = new ProgressFrame(this);
                progressFrame.execute(task);
            }
        } else if (component == archiveLabel) {
            // The button's text is the only state that says whether it archives or restores;
            // onUpdated sets it to "Restore" when the entry is not updateable.
            if (archiveLabel.getText().equals("Restore")) {
                RestoreAccountTask task = new RestoreAccountTask(walletEntryModel,
                        GUI.getLogger());
                ProgressFrame progressFrame = new ProgressFrame(this);
                progressFrame.execute(task);
                // The frame closes only when task.getException() returns null right after execute;
                // otherwise it stays open on the entry.
                if (task.getException() == null) {
                    // Successfully restored
                    dispose();
                }
            } else {
                // Both branches require an explicit yes. A null choice or FALSE returns before any
                // task is created.
                Boolean archive;
                // An entry with a secret gets a longer warning that archived accounts are no
                // longer updated and are left out of the wallet total. An entry without one gets a
                // shorter prompt with no detail text.
                if (walletEntryModel.hasSecret()) {
                    // Ask if the user wants to archive the account
                    WarningOptionFrame optionFrame = new WarningOptionFrame(this,
                            "Archive Account ?",
                            "Archived account are not updated and their balance not included in the total wallet balance",
                            "Do you want to archive this account anyway ?");
                    optionFrame.setVisible(true);
                    archive = optionFrame.getChoice();
                    if ((archive == null) || (archive == Boolean.FALSE)) {
                        // Cancel
                        return;
                    }
                } else {
                    // Ask if the user wants to archive the account
                    WarningOptionFrame optionFrame = new WarningOptionFrame(this,
                            "Archive Account ?",
                            null,
                            "Do you want to archive this account ?");
                    optionFrame.setVisible(true);
                    archive = optionFrame.getChoice();
                    if ((archive == null) || (archive == Boolean.FALSE)) {
                        // Cancel
                        return;
                    }
                }
                // Reached only after a confirmed choice. The frame disposes itself when
                // task.getException() is null after execute, which also fires windowClosed.
                ArchiveAccountTask task = new ArchiveAccountTask(walletEntryModel,
                        GUI.getLogger());
                ProgressFrame progressFrame = new ProgressFrame(this);
                progressFrame.execute(task);
                if (task.getException() == null) {
                    // Successfully archived
                    dispose();
                }
            }
        }
    }

    /**
     * Required by MouseListener and left empty; actions run on mouseClicked.
     */
    @Override
    public void mousePressed(MouseEvent e) {
    }

    /**
     * Required by MouseListener and left empty.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Switches the hovered label to its hover style. Each button gets the hover variant of the
     * style family the constructor gave it, and copyable fields get the clickable-field hover
     * style.
     */
    @Override
    public void mouseEntered(MouseEvent e) {
        if (e.getSource() == exportLabel) {
            GUI.getSettings().applyFirstButtonMouseOverStyle(exportLabel);
        } else if (e.getSource() == qrExportLabel) {
            GUI.getSettings().applyFirstButtonMouseOverStyle(qrExportLabel);
        } else if (e.getSource() == qrTagExportLabel) {
            GUI.getSettings().applyFirstButtonMouseOverStyle(qrTagExportLabel);
        } else if (e.getSource() == legacyExportLabel) {
            GUI.getSettings().applySecondButtonMouseOverStyle(legacyExportLabel);
        } else if (e.getSource() == archiveLabel) {
            GUI.getSettings().applySecondButtonMouseOverStyle(archiveLabel);
        } else if (e.getSource() == nameLabel) {
            GUI.getSettings().applyFieldLabelClickableMouseOverStyle(nameLabel);
        } else if (e.getSource() == tagLabel) {
            GUI.getSettings().applyFieldLabelClickableMouseOverStyle(tagLabel);
        } else if (e.getSource() == addressLabel) {
            GUI.getSettings().applyFieldLabelClickableMouseOverStyle(addressLabel);
        } else if (e.getSource() == txIdLabel && txIdLabel.isEnabled()) {
            GUI.getSettings().applyFieldLabelClickableMouseOverStyle(txIdLabel);
        }
    }

    /**
     * Restores the resting style for the label the pointer left. Each style here mirrors what the
     * constructor applied, so the two places must change together.
     */
    @Override
    public void mouseExited(MouseEvent e) {
        if (e.getSource() == exportLabel) {
            GUI.getSettings().applyFirstButtonStyle(exportLabel);
        } else if (e.getSource() == qrExportLabel) {
            GUI.getSettings().applyFirstButtonStyle(qrExportLabel);
        } else if (e.getSource() == qrTagExportLabel) {
            GUI.getSettings().applyFirstButtonStyle(qrTagExportLabel);
        } else if (e.getSource() == legacyExportLabel) {
            GUI.getSettings().applySecondButtonStyle(legacyExportLabel);
        } else if (e.getSource() == archiveLabel) {
            GUI.getSettings().applySecondButtonStyle(archiveLabel);
        } else if (e.getSource() == nameLabel) {
            GUI.getSettings().applyFieldLabelStyle(nameLabel);
        } else if (e.getSource() == tagLabel) {
            GUI.getSettings().applyFieldLabelStyle(tagLabel);
        } else if (e.getSource() == addressLabel) {
            GUI.getSettings().applyFieldLabelStyle(addressLabel);
        } else if (e.getSource() == txIdLabel && txIdLabel.isEnabled()) {
            GUI.getSettings().applyFieldLabelStyle(txIdLabel);
        }
    }

    /**
     * Listener callback and initial fill. It ignores entries other than this frame's, then queues
     * all label updates on the event thread, so it can be called from any thread. Within the
     * queued block, the balance and status come from the network tag entry when the entry is
     * unspent and tagged, and from the entry itself otherwise. The status is then adjusted against
     * the consensus balance, and minBalance is subtracted before display.
     */
    @Override
    public void onUpdated(WalletEntryModel walletEntry) {
        // Reference comparison: a model that is equal but not the same object is ignored.
        if (walletEntryModel != walletEntry) {
            return;
        }

        // Every read of the entry happens inside the queued block, so the labels show the model's
        // state at the time the block runs, not at the time of the call.
        SwingUtilities.invokeLater(() -> {
            Settings settings = GUI.getSettings();

            // The title repeats getFileName, so with id 7, name "Savings" and tag "1a2b" it reads
            // "Account Id 7  Savings-1a2b".
            this.setTitle("Account Id " + walletEntry.getId() + "  " + getFileName());
            nameLabel.setText(walletEntry.getName());
            // Without a name there is nothing to copy, so the copy tooltip is removed; it comes
            // back once a name appears.
            if ((walletEntry.getName() == null) || walletEntry.getName().isEmpty()) {
                nameLabel.setToolTipText(null);
            } else {
                nameLabel.setToolTipText("Double click to copy to clipboard");
            }
            if (walletEntry.hasSecret()) {
                // The suffix in parentheses marks deterministic entries with D and all others with
                // R; the tooltip gives the restore route for each.
                if (walletEntry.isDeterministic()) {
                    secretLabel.setText("Available (D)");
                    secretLabel.setToolTipText("Account can be restored from seed phrase or backup file");
                } else {
                    secretLabel.setText("Available (R)");
                    secretLabel.setToolTipText("Account can only be restored from backup file");
                }
                secretLabel.setForeground(settings.getColorTheme().getOkColor());
            } else {
                secretLabel.setText("Not available");
                secretLabel.setForeground(settings.getColorTheme().getKoColor());
            }

            // The tag is kept in a local variable because its null state later decides both the
            // tag tooltip and whether minBalance is subtracted.
            String tag = walletEntry.getTagHex();
            String address;
            String txid;
            NetworkBalance balance;
            String status;
            LocalDateTime statusUpdateTime;

            address = walletEntry.getAddressHex();
            txid = walletEntry.getTxId();
            // The network tag entry is consulted only for unspent tagged entries; spent or
            // untagged entries use their own balance in the else branch.
            if (!walletEntry.isSpent() && (walletEntry.getTagHex() != null)) {
                // A missing network tag entry means no network answer yet, shown as "..." with no
                // balance or time.
                if (walletEntry.getNetworkTagEntry() == null) {
                    // Not updated
                    balance = null;
                    status = "...";
                    statusUpdateTime = null;
                } else if (walletEntry.getNetworkTagEntry().getAddressHex() == null) {
                    // Tag not found
                    balance = null;
                    status = "Tag not found";
                    statusUpdateTime = null;
                } else if (walletEntry.getNetworkTagEntry().getAddressHex().equals(walletEntry.getAddressHex())) {
                    // The tag points to this address
                    NetworkBalance networkBalance = walletEntry.getNetworkTagEntry().getBalance();
                    balance = (!walletEntry.isUpdateable() || (networkBalance == null))
                            ? null
                            : networkBalance;
                    status = walletEntry.getStatus();
                    statusUpdateTime = walletEntry.getStatusUpdateTime();
                } else {
                    // The tag points to another address (WOTS mismatch)
                    balance = null;
                    WalletEntryModel valid = null;
                    // Looks up wallet entries holding the address the tag points to and keeps only
                    // the first one returned. The loop breaks after one element, so with no match
                    // valid stays null.
                    for (WalletEntryModel wem : GUI.getMojo().getWalletService().getWallet().getWalletEntries(walletEntry.getNetworkTagEntry().getAddressHex(), true, new ArrayList<>())) {
                        valid = wem;
                        break;
                    }

                    // Produces "WOTS mismatch" alone, or with the first matching id appended, for
                    // example "WOTS mismatch (ID 12)" when entry 12 holds that address.
                    status = "WOTS mismatch" + ((valid == null) ? "" : " (ID " + valid.getId() + ")");
                    statusUpdateTime = null;
                }
            } else {
                // Spent or untagged entries show their own stored balance, again only when the
                // entry is updateable.
                NetworkBalance networkBalance = walletEntry.getBalance();
                balance = (!walletEntry.isUpdateable() || (networkBalance == null))
                        ? null
                        : networkBalance;
                status = walletEntry.getStatus();
                statusUpdateTime = walletEntry.getStatusUpdateTime();
            }
            // A null address, tx id or tag leaves the corresponding label empty.
            addressLabel.setText(address);
            txIdLabel.setText(txid);
            tagLabel.setText(tag);
            // Only removes the copy tooltip; it is never set back in this method, so it stays off
            // once an update has had no tag.
            if ((tag == null) || tag.isEmpty()) {
                tagLabel.setToolTipText(null);
            }
            // Without a status time the label is cleared rather than keeping an older value.
            updateTimeLabel.setText((statusUpdateTime == null)
                    ? null
                    : DATETIME_FORMAT.format(statusUpdateTime));


            // The button switches to Restore here and is never switched back within this frame;
            // mouseClicked reads this text to choose the action.
            if (!walletEntry.isUpdateable()) {
                archiveLabel.setText("Restore");
            }

            // A missing balance gives a null consensus, which the display treats like a
            // non-positive amount.
            BigInteger consensus = (balance == null) ? null : balance.getBalance();

            // Update the status according to the consensus balance, DashboardTableModel will manage this
            String adjustedStatus = DashboardTableModel.adjustStatus(walletEntry,
                    status,
                    consensus);

            // The status shown is the adjusted one, not the raw status chosen above.
            statusLabel.setText(adjustedStatus);
            // minBalance is subtracted only for tagged entries. For example, a consensus of 1500
            // with minBalance 500 shows 1000, while 500 with minBalance 500 gives zero and falls
            // to the "--" text. In advanced mode minBalance is zero, so the full consensus is
            // shown.
            BigInteger adjustedConsensus = ((consensus != null) && (tag != null))
                    ? consensus.subtract(minBalance)
                    : consensus;
            // Zero and negative results are shown as "--", so a balance at or below minBalance
            // never appears as a number.
            if ((adjustedConsensus != null) && (adjustedConsensus.signum() > 0)) {
                balanceLabel.setText("  " + settings.formatAmountUnit(adjustedConsensus));
            } else {
                balanceLabel.setText("  -- MCM");
            }
            StringBuilder sb = new StringBuilder();
            // The footer is filled only when both a balance and its block number exist. Block
            // 13941 gives "    as of block 13941 (0x3675)", in decimal and then hexadecimal.
            if ((balance != null) && (balance.getBlockNumber() != null)) {
                sb.append("    as of block ");
                sb.append(balance.getBlockNumber() + " (0x" + balance.getBlockNumber().toString(16) + ")");
            }
            // An empty builder clears the footer, so a missing block number removes the previous
            // text.
            balanceFooterLabel.setText(sb.toString());
        });
    }

    /**
     * Required by WindowListener and left empty.
     */
    @Override
    public void windowOpened(WindowEvent e) {
    }

    /**
     * Required by WindowListener and left empty; the default close operation disposes the frame.
     */
    @Override
    public void windowClosing(WindowEvent e) {
    }

    /**
     * Runs after dispose, whether from the close button or from a successful archive or restore.
     * It is the counterpart of the addListener call in the constructor.
     */
    @Override
    public void windowClosed(WindowEvent e) {
        // Same null guard as in the constructor, for the frame opened from main.
        if (walletEntryModel != null) {
            walletEntryModel.removeListener(this);
        }
    }

    /**
     * Required by WindowListener and left empty.
     */
    @Override
    public void windowIconified(WindowEvent e) {
    }

    /**
     * Required by WindowListener and left empty.
     */
    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    /**
     * Required by WindowListener and left empty.
     */
    @Override
    public void windowActivated(WindowEvent e) {
    }

    /**
     * Required by WindowListener and left empty.
     */
    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Uses Nimbus only if it is installed; otherwise the default look and feel stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            // A failure to set the look and feel is logged and the frame is still shown with the
            // default look.
            java.util.logging.Logger.getLogger(AccountFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(AccountFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(AccountFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(AccountFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the form */
        java.awt.EventQueue.invokeLater(new Runnable() {
            // Builds the frame on the event dispatch thread, as Swing components must be created
            // there.
            public void run() {
                // Passing null skips both the fill and the listener, so the window shows only the
                // cleared, styled labels. Clicking an action label would then dereference the null
                // model.
                new AccountFrame(null).setVisible(true);
            }
        });
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel addressLabel;
    private javax.swing.JLabel addressMetaLabel;
    private javax.swing.JLabel balanceFooterLabel;
    private javax.swing.JLabel balanceLabel;
    private javax.swing.JLabel balanceMetaLabel;
    /**
     * Its text is the only record of whether the button archives or restores.
     */
    private javax.swing.JLabel archiveLabel;
    /**
     * Icon-only label; any click on it opens the rename dialog.
     */
    private javax.swing.JLabel editNameLabel;
    private javax.swing.JLabel exportLabel;
    private javax.swing.JPanel jPanel1;
    /**
     * Scrollable content panel; copy overlays are attached to it and the constructor gives it the
     * theme background.
     */
    private javax.swing.JPanel jPanel2;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JLabel legacyExportLabel;
    private javax.swing.JLabel nameLabel;
    private javax.swing.JLabel nameMetaLabel;
    private javax.swing.JLabel qrExportLabel;
    private javax.swing.JLabel qrTagExportLabel;
    private javax.swing.JLabel secretLabel;
    private javax.swing.JLabel secretMetaLabel;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JLabel statusMetaLabel;
    private javax.swing.JLabel tagLabel;
    private javax.swing.JLabel tagMetaLabel;
    /**
     * Value label that is hidden and disabled outside advanced mode; the mouse handlers check its
     * enabled state.
     */
    private javax.swing.JLabel txIdLabel;
    private javax.swing.JLabel txIdMetaLabel;
    private javax.swing.JLabel updateTimeLabel;
    private javax.swing.JLabel updateTimeMetaLabel;
    // End of variables declaration//GEN-END:variables
}
