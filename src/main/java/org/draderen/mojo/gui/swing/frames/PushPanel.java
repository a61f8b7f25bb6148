/*
 * Shows a transaction loaded from a file and lets the user push it to the network. The Import
 * button opens a file chooser and runs an ImportTransactionTask in a ProgressFrame. On success it
 * copies the transaction's source, destination and change tags and addresses, and its send, fee
 * and change totals, into labels. The Send button runs a PushTask on the held transaction and
 * clears the form when the task records no exception. A background loop started in the
 * constructor, and a one-time thread after each import, refresh the source balance from the
 * network service. The source address label is the shared key: a balance result is shown only
 * while that label still holds the address it was fetched for.
 */
package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.time.Duration;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.wallet.TransactionModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.tasks.ImportTransactionTask;
import org.draderen.mojo.gui.swing.tasks.PushTask;

/**
 * Panel to send a transaction.
 */
public class PushPanel extends JPanel implements MouseListener {

    /**
     * Owner window passed to each ProgressFrame that runs the import and push tasks.
     */
    private final WalletFrame parent;
    /**
     * Transaction currently on display. It is null until an import succeeds, and clearFields sets
     * it back to null, so it always matches what the labels show.
     */
    private TransactionModel transaction;

    /**
     * Construct a new instance.
     *
     * @param parent The hosting wallet frame
     */
    public PushPanel(WalletFrame parent) {
        // initComponents must run before any styling below, because every label and panel field is
        // still null until it has created them.
        this.parent = parent;
        initComponents();
        final Settings settings = GUI.getSettings();
        // The builder code hard-codes one background colour, so the theme colour is applied here
        // to the content panel and the three titled address panels.
        jPanel1.setBackground(settings.getColorTheme().getBackgroundColor());
        sourcePanel.setBackground(settings.getColorTheme().getBackgroundColor());
        destinationPanel.setBackground(settings.getColorTheme().getBackgroundColor());
        changePanel.setBackground(settings.getColorTheme().getBackgroundColor());
        // A unit increment of 6 pixels per scroll step, for scrolling the 650-pixel-high content
        // inside the smaller visible area.
        jScrollPane1.getVerticalScrollBar().setUnitIncrement(6);
        // Import, Send and Clear get this panel as their mouse listener, which lets mouseClicked
        // dispatch on the clicked component. Only Import and Send also get button styles, which
        // mouseEntered and mouseExited switch for hover.
        settings.applyThirdButtonStyle(importLabel);
        importLabel.addMouseListener(this);
        settings.applyMetaDataFieldLabelStyle(sourceMetaBalanceLabel);
        settings.applyNumericalFieldLabelStyle(sourceBalanceLabel);
        settings.applyMetaDataFieldLabelStyle(paymentMetaLabel);
        settings.applyNumericalFieldLabelStyle(paymentLabel);
        settings.applyMetaDataFieldLabelStyle(feeMetaLabel);
        settings.applyNumericalFieldLabelStyle(feeLabel);
        settings.applyMetaDataFieldLabelStyle(changeMetaLabel);
        settings.applyNumericalFieldLabelStyle(changeLabel);
        settings.applyFirstButtonStyle(sendLabel);
        sendLabel.addMouseListener(this);
        clearLabel.addMouseListener(this);
        // Replaces the placeholder texts set in initComponents with empty address fields and "--"
        // amounts, and starts with no transaction.
        clearFields();
        // Background refresh loop for the source balance. It runs for the life of the process, and
        // an exception in one pass is swallowed so the next pass still happens.
        final Thread thread = new Thread(() -> {
            // The heartbeat is read once when the thread starts, so a later change to the setting
            // does not affect an already running loop.
            final Duration heartbeat = GUI.getSettings().getMillisecAsDuration("wallet.update.heartbeat");
            while (true) {
                try {
                    updateSourceBalance();
                    // Sleeps for half the heartbeat, since shifting right by one halves the
                    // millisecond count: a 10000 ms heartbeat gives a 5000 ms pause between
                    // refreshes.
                    Thread.sleep(heartbeat.toMillis() >> 1);
                } catch (Exception e) {
                }
            }
        });
        // The thread name makes this loop easy to identify in thread dumps.
        thread.setName("tx balance updater");
        thread.start();
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Builds the widget tree: a scroll pane wraps jPanel1, which stacks the Clear and Import
        // row, three titled Tag/WOTS address panels, the balance and amount rows, and the Send
        // button.
        jScrollPane1 = new JScrollPane();
        jPanel1 = new JPanel();
        sourcePanel = new JPanel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        sourceAddressLabel = new JLabel();
        sourceTagLabel = new JLabel();
        destinationPanel = new JPanel();
        jLabel31 = new JLabel();
        jLabel32 = new JLabel();
        destinationAddressLabel = new JLabel();
        destinationTagLabel = new JLabel();
        changePanel = new JPanel();
        jLabel39 = new JLabel();
        jLabel40 = new JLabel();
        changeAddressLabel = new JLabel();
        changeTagLabel = new JLabel();
        sourceMetaBalanceLabel = new JLabel();
        sourceBalanceLabel = new JLabel();
        paymentMetaLabel = new JLabel();
        feeMetaLabel = new JLabel();
        feeLabel = new JLabel();
        changeMetaLabel = new JLabel();
        changeLabel = new JLabel();
        importLabel = new JLabel();
        paymentLabel = new JLabel();
        sendLabel = new JLabel();
        clearLabel = new JLabel();

        // Fixed colours here are defaults; the constructor then overrides the content panel and
        // address panels with the theme background.
        setBackground(new Color(45, 58, 79));
        // A preferred height of 519 is smaller than the content panel's 650, so the scroll pane
        // shows a vertical scroll bar at this size.
        setPreferredSize(new Dimension(719, 519));
        setLayout(new BorderLayout());

        jScrollPane1.setBackground(new Color(45, 58, 79));
        jScrollPane1.setBorder(null);
        jScrollPane1.setViewportBorder(null);

        jPanel1.setBackground(new Color(45, 58, 79));
        jPanel1.setAutoscrolls(true);
        jPanel1.setPreferredSize(new Dimension(700, 650));

        sourcePanel.setBackground(new Color(45, 58, 79));
        // The titled border supplies the "Source address" heading; the Tag and WOTS labels inside
        // it are row captions.
        sourcePanel.setBorder(BorderFactory.createTitledBorder(null, "Source address", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Segoe UI", 0, 14), new Color(255, 255, 255))); // NOI18N
        sourcePanel.setPreferredSize(new Dimension(710, 192));

        jLabel9.setFont(new Font("Segoe UI", 1, 14)); // NOI18N
        jLabel9.setForeground(new Color(255, 255, 255));
        jLabel9.setText("Tag");

        jLabel10.setFont(new Font("Segoe UI", 1, 14)); // NOI18N
        jLabel10.setForeground(new Color(255, 255, 255));
        jLabel10.setText("WOTS");

        sourceAddressLabel.setFont(new Font("Segoe UI", 0, 14)); // NOI18N
        sourceAddressLabel.setForeground(new Color(255, 255, 255));
        sourceAddressLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // This design-time text is set back to null by clearFields when the constructor runs.
        sourceAddressLabel.setText("6d4db168ebdf2eadcf71c9726fbb901b2adf443983b7956d91b9f305ef13f6ad7b6a688de7bc0ea66c97ae714dcfb646832037ffae135136e807a265054be4ea2db44b980b66a0a098a304878459e1a7e5bce7c1590ad8d9307e144a91da1de4af7d1b8eebe54fb55b7a950f833e7a8cdea407a39ab0dccb6c627822fbe4e8a55a1aff27b74aba1fb7d921b05fe20f82f066ca9219d33f19c105cf6bfb5cce7b4191bfe9a3ffee54782de92905214b4bf1c8454c155be93ee56ed23ee9a42b26d9b974d7d39f2980dc312d29a5c81f5d42d2e400ff038b15cb7f9feb7c1949f632c1fb9ed3d7311d0311a161d4aa83dc2ec73cfd1bc46ec32506a213b543b12105e00b3792e51163943babd");

        sourceTagLabel.setFont(new Font("Segoe UI", 0, 14)); // NOI18N
        sourceTagLabel.setForeground(new Color(255, 255, 255));
        sourceTagLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // This text is likewise reset by clearFields when the constructor runs.
        sourceTagLabel.setText("5fd2f2938f796f1460eebb4ad3308fd6c1b62c92668654825867c");

        GroupLayout sourcePanelLayout = new GroupLayout(sourcePanel);
        sourcePanel.setLayout(sourcePanelLayout);
        // The address label's sizes are (PREFERRED_SIZE, 1, MAX) with a preferred width of 1, so
        // the long hex text does not widen the panel. Instead the label stretches to whatever
        // width the column gets.
        sourcePanelLayout.setHorizontalGroup(
            sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(sourcePanelLayout.createSequentialGroup()
                .addGroup(sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel9, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel10, GroupLayout.DEFAULT_SIZE, 85, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(sourceTagLabel, GroupLayout.DEFAULT_SIZE, 606, Short.MAX_VALUE)
                    .addComponent(sourceAddressLabel, GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically, the Tag row and the WOTS row are each baseline-aligned with their caption,
        // with a fixed 22-pixel gap between the rows.
        sourcePanelLayout.setVerticalGroup(
            sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(sourcePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel9)
                    .addComponent(sourceTagLabel))
                .addGap(22, 22, 22)
                .addGroup(sourcePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel10)
                    .addComponent(sourceAddressLabel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Same structure as the source panel, with its own caption labels jLabel31 and jLabel32.
        destinationPanel.setBackground(new Color(45, 58, 79));
        destinationPanel.setBorder(BorderFactory.createTitledBorder(null, "Destination address", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Segoe UI", 0, 14), new Color(255, 255, 255))); // NOI18N
        destinationPanel.setPreferredSize(new Dimension(710, 192));

        jLabel31.setFont(new Font("Segoe UI", 1, 14)); // NOI18N
        jLabel31.setForeground(new Color(255, 255, 255));
        jLabel31.setText("Tag");

        jLabel32.setFont(new Font("Segoe UI", 1, 14)); // NOI18N
        jLabel32.setForeground(new Color(255, 255, 255));
        jLabel32.setText("WOTS");

        destinationAddressLabel.setFont(new Font("Segoe UI", 0, 14)); // NOI18N
        destinationAddressLabel.setForeground(new Color(255, 255, 255));
        destinationAddressLabel.setHorizontalAlignment(SwingConstants.CENTER);
        destinationAddressLabel.setText("6d4db168ebdf2eadcf71c9726fbb901b2adf443983b7956d91b9f305ef13f6ad7b6a688de7bc0ea66c97ae714dcfb646832037ffae135136e807a265054be4ea2db44b980b66a0a098a304878459e1a7e5bce7c1590ad8d9307e144a91da1de4af7d1b8eebe54fb55b7a950f833e7a8cdea407a39ab0dccb6c627822fbe4e8a55a1aff27b74aba1fb7d921b05fe20f82f066ca9219d33f19c105cf6bfb5cce7b4191bfe9a3ffee54782de92905214b4bf1c8454c155be93ee56ed23ee9a42b26d9b974d7d39f2980dc312d29a5c81f5d42d2e400ff038b15cb7f9feb7c1949f632c1fb9ed3d7311d0311a161d4aa83dc2ec73cfd1bc46ec32506a213b543b12105e00b3792e51163943babd");

        destinationTagLabel.setFont(new Font("Segoe UI", 0, 14)); // NOI18N
        destinationTagLabel.setForeground(new Color(255, 255, 255));
        destinationTagLabel.setHorizontalAlignment(SwingConstants.CENTER);
        destinationTagLabel.setText("5fd2f2938f796f1460eebb4ad3308fd6c1b62c92668654825867c");

        GroupLayout destinationPanelLayout = new GroupLayout(destinationPanel);
        destinationPanel.setLayout(destinationPanelLayout);
        // As in the source panel, the address label's preferred width is 1, so its hex text never
        // drives the panel width.
        destinationPanelLayout.setHorizontalGroup(
            destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(destinationPanelLayout.createSequentialGroup()
                .addGroup(destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel31, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel32, GroupLayout.DEFAULT_SIZE, 85, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(destinationAddressLabel, GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
                    .addComponent(destinationTagLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        destinationPanelLayout.setVerticalGroup(
            destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(destinationPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel31)
                    .addComponent(destinationTagLabel))
                .addGap(22, 22, 22)
                .addGroup(destinationPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel32)
                    .addComponent(destinationAddressLabel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Same structure again for the change address, with caption labels jLabel39 and jLabel40.
        changePanel.setBackground(new Color(45, 58, 79));
        changePanel.setBorder(BorderFactory.createTitledBorder(null, "Change address", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Segoe UI", 0, 14), new Color(255, 255, 255))); // NOI18N
        changePanel.setPreferredSize(new Dimension(710, 192));

        jLabel39.setFont(new Font("Segoe UI", 1, 14)); // NOI18N
        jLabel39.setForeground(new Color(255, 255, 255));
        jLabel39.setText("Tag");

        jLabel40.setFont(new Font("Segoe UI", 1, 14)); // NOI18N
        jLabel40.setForeground(new Color(255, 255, 255));
        jLabel40.setText("WOTS");

        changeAddressLabel.setFont(new Font("Segoe UI", 0, 14)); // NOI18N
        changeAddressLabel.setForeground(new Color(255, 255, 255));
        changeAddressLabel.setHorizontalAlignment(SwingConstants.CENTER);
        changeAddressLabel.setText("6d4db168ebdf2eadcf71c9726fbb901b2adf443983b7956d91b9f305ef13f6ad7b6a688de7bc0ea66c97ae714dcfb646832037ffae135136e807a265054be4ea2db44b980b66a0a098a304878459e1a7e5bce7c1590ad8d9307e144a91da1de4af7d1b8eebe54fb55b7a950f833e7a8cdea407a39ab0dccb6c627822fbe4e8a55a1aff27b74aba1fb7d921b05fe20f82f066ca9219d33f19c105cf6bfb5cce7b4191bfe9a3ffee54782de92905214b4bf1c8454c155be93ee56ed23ee9a42b26d9b974d7d39f2980dc312d29a5c81f5d42d2e400ff038b15cb7f9feb7c1949f632c1fb9ed3d7311d0311a161d4aa83dc2ec73cfd1bc46ec32506a213b543b12105e00b3792e51163943babd");

        changeTagLabel.setFont(new Font("Segoe UI", 0, 14)); // NOI18N
        changeTagLabel.setForeground(new Color(255, 255, 255));
        changeTagLabel.setHorizontalAlignment(SwingConstants.CENTER);
        changeTagLabel.setText("5fd2f2938f796f1460eebb4ad3308fd6c1b62c92668654825867c");

        GroupLayout changePanelLayout = new GroupLayout(changePanel);
        changePanel.setLayout(changePanelLayout);
        // The change address label also uses a preferred width of 1, so long text stretches the
        // label rather than the panel.
        changePanelLayout.setHorizontalGroup(
            changePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(changePanelLayout.createSequentialGroup()
                .addGroup(changePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jLabel39, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel40, GroupLayout.DEFAULT_SIZE, 85, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(changePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(changeTagLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(changeAddressLabel, GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE))
                .addContainerGap())
        );
        changePanelLayout.setVerticalGroup(
            changePanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(changePanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(changePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel39)
                    .addComponent(changeTagLabel))
                .addGap(22, 22, 22)
                .addGroup(changePanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel40)
                    .addComponent(changeAddressLabel))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        sourceMetaBalanceLabel.setFont(new Font("Segoe UI", 1, 14)); // NOI18N
        sourceMetaBalanceLabel.setForeground(new Color(255, 255, 255));
        sourceMetaBalanceLabel.setText("Source balance");
        // Both balance labels start disabled and nothing in this class enables them, so they keep
        // the disabled look while their text is updated.
        sourceMetaBalanceLabel.setEnabled(false);

        sourceBalanceLabel.setFont(new Font("Consolas", 0, 14)); // NOI18N
        sourceBalanceLabel.setForeground(new Color(255, 255, 255));
        // clearFields replaces this text with "--" before the first network result arrives.
        sourceBalanceLabel.setText("4.7896 MCM");
        sourceBalanceLabel.setEnabled(false);

        paymentMetaLabel.setFont(new Font("Segoe UI", 1, 14)); // NOI18N
        paymentMetaLabel.setForeground(new Color(255, 255, 255));
        paymentMetaLabel.setText("Send TX");
        // Equal minimum, preferred and maximum sizes pin this caption at 91x20 pixels.
        paymentMetaLabel.setMaximumSize(new Dimension(91, 20));
        paymentMetaLabel.setMinimumSize(new Dimension(91, 20));
        paymentMetaLabel.setPreferredSize(new Dimension(91, 20));

        feeMetaLabel.setFont(new Font("Segoe UI", 1, 14)); // NOI18N
        feeMetaLabel.setForeground(new Color(255, 255, 255));
        feeMetaLabel.setText("Fee TX");

        feeLabel.setFont(new Font("Consolas", 0, 14)); // NOI18N
        feeLabel.setForeground(new Color(255, 255, 255));
        feeLabel.setText("0.000000500 MCM");

        changeMetaLabel.setFont(new Font("Segoe UI", 1, 14)); // NOI18N
        changeMetaLabel.setForeground(new Color(255, 255, 255));
        changeMetaLabel.setText("Change TX");

        changeLabel.setFont(new Font("Consolas", 0, 14)); // NOI18N
        changeLabel.setForeground(new Color(255, 255, 255));
        changeLabel.setText("0.000000500 MCM");

        // Import is a label made to look like a button. It must be opaque for its background
        // colour to paint, and the empty 1-pixel border reserves space for the button style
        // applied in the constructor.
        importLabel.setBackground(new Color(99, 105, 112));
        importLabel.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        importLabel.setForeground(new Color(255, 255, 255));
        importLabel.setHorizontalAlignment(SwingConstants.CENTER);
        importLabel.setText("Import TX");
        importLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        importLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        importLabel.setOpaque(true);

        paymentLabel.setFont(new Font("Consolas", 0, 14)); // NOI18N
        paymentLabel.setForeground(new Color(255, 255, 255));
        paymentLabel.setText("0.000000500 MCM");

        // Send is styled the same way as Import, with its own background colour; the first-button
        // style from Settings is applied over it in the constructor.
        sendLabel.setBackground(new Color(55, 120, 106));
        sendLabel.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        sendLabel.setForeground(new Color(255, 255, 255));
        sendLabel.setHorizontalAlignment(SwingConstants.CENTER);
        sendLabel.setText("Send");
        sendLabel.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        sendLabel.setHorizontalTextPosition(SwingConstants.CENTER);
        sendLabel.setOpaque(true);

        // Clear has only an icon loaded from the classpath. It gets no button style and no hover
        // handling, only the click listener.
        clearLabel.setIcon(new ImageIcon(getClass().getResource("/img/clear.png"))); // NOI18N

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Horizontally, the three address panels span the full width. Below them, Clear is left
        // and Import right on one row, Send is pushed to the right edge by a stretchable gap, and
        // the caption and value labels form two columns.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(sourcePanel, GroupLayout.DEFAULT_SIZE, 721, Short.MAX_VALUE)
            .addComponent(destinationPanel, GroupLayout.DEFAULT_SIZE, 721, Short.MAX_VALUE)
            .addComponent(changePanel, GroupLayout.DEFAULT_SIZE, 721, Short.MAX_VALUE)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addComponent(clearLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(importLabel, GroupLayout.PREFERRED_SIZE, 145, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(sendLabel, GroupLayout.PREFERRED_SIZE, 216, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                            .addComponent(sourceMetaBalanceLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 135, Short.MAX_VALUE)
                            .addComponent(changeMetaLabel, GroupLayout.Alignment.LEADING, GroupLayout.PREFERRED_SIZE, 114, GroupLayout.PREFERRED_SIZE)
                            .addComponent(paymentMetaLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(feeMetaLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(changeLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(feeLabel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(sourceBalanceLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(paymentLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        // Vertically: the Clear and Import row, then the three address panels each fixed at 111
        // pixels, then the balance, send, fee and change rows. A gap of at least 53 pixels that
        // can grow keeps the 60-pixel Send button at the bottom.
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(importLabel, GroupLayout.PREFERRED_SIZE, 32, GroupLayout.PREFERRED_SIZE)
                    .addComponent(clearLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(sourcePanel, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(destinationPanel, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(changePanel, GroupLayout.PREFERRED_SIZE, 111, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(sourceMetaBalanceLabel, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE)
                    .addComponent(sourceBalanceLabel, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE))
                .addGap(26, 26, 26)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(paymentMetaLabel, GroupLayout.DEFAULT_SIZE, 29, Short.MAX_VALUE)
                    .addComponent(paymentLabel, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(feeLabel, GroupLayout.DEFAULT_SIZE, 29, Short.MAX_VALUE)
                    .addComponent(feeMetaLabel, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE))
                .addGap(4, 4, 4)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(changeLabel, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE)
                    .addComponent(changeMetaLabel, GroupLayout.PREFERRED_SIZE, 33, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 53, Short.MAX_VALUE)
                .addComponent(sendLabel, GroupLayout.PREFERRED_SIZE, 60, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // Forces these four labels to one shared height, so the balance, send and fee rows line up
        // even though their individual size hints differ.
        jPanel1Layout.linkSize(SwingConstants.VERTICAL, new Component[] {feeLabel, paymentMetaLabel, sourceBalanceLabel, sourceMetaBalanceLabel});

        // The change value and its caption likewise share one height.
        jPanel1Layout.linkSize(SwingConstants.VERTICAL, new Component[] {changeLabel, changeMetaLabel});

        jScrollPane1.setViewportView(jPanel1);

        add(jScrollPane1, BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Resets the form. The address and tag labels get null text, which matters:
     * updateSourceBalance skips a null address, and showSourceBalance drops any late result
     * because its hex no longer equals the label. The amount labels show "--". Dropping the
     * transaction means a later Send pushes nothing that was loaded before the reset.
     */
    private void clearFields() {
        sourceTagLabel.setText(null);
        sourceAddressLabel.setText(null);
        destinationTagLabel.setText(null);
        destinationAddressLabel.setText(null);
        changeTagLabel.setText(null);
        changeAddressLabel.setText(null);
        sourceBalanceLabel.setText("--");
        paymentLabel.setText("--");
        feeLabel.setText("--");
        changeLabel.setText("--");
        transaction = null;
    }

    /**
     * Fetches the balance of the address shown in the source label and posts the formatted result
     * to the event thread. It does nothing while the label is null, which is the state after
     * clearFields. It is called from both the heartbeat loop and the one-time thread after an
     * import.
     */
    private void updateSourceBalance() {
        final String hex = sourceAddressLabel.getText();
        if (hex != null) {
            final Settings settings = GUI.getSettings();
            // The address is decoded from the label's hex text, so the label is the only record of
            // which address is queried.
            final byte[] address = Utils.hexToBytes(hex);
            try {
                final NetworkService networkService = GUI.getMojo().getNetworkService();
                // Passes a 60-second duration to the network service's balance query.
                final NetworkBalance balance = networkService.balance(address, Duration.ofSeconds(60L));
                // A missing result or missing amount leaves the label as it is rather than
                // blanking it.
                if (balance != null && balance.getBalance() != null) {
                    showSourceBalance(hex, settings.formatAmount(balance.getBalance(), true));
                }
            } catch (Exception e) {
                // updating the balance is automatic in background
                showSourceBalance(hex, settings.formatAmount(null, true));
            }
        }
    }

    /**
     * Writes the balance text on the event thread, and only while the source field still shows
     * the queried address, so a panel cleared or loaded meanwhile keeps its own value.
     */
    private void showSourceBalance(final String hex, final String text) {
        // Label text is changed only on the event thread. The hex comparison happens there too, so
        // it sees the label's state at the moment the update is applied.
        SwingUtilities.invokeLater(() -> {
            if (hex.equals(sourceAddressLabel.getText()))
                sourceBalanceLabel.setText(text);
        });
    }

    /**
     * Dispatches on the clicked component: Send pushes the held transaction, Clear resets the
     * form, and Import loads a transaction file. The task outcome is read through getException
     * right after progressFrame.execute returns.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        final Component component = e.getComponent();
        // A null component cannot match any of the three labels, so the handler returns early.
        if (component == null) {
            return;
        }
        if (component == sendLabel) {
            // The task receives the transaction field as it is now. After a Clear or a failed
            // import this is null.
            final PushTask task = new PushTask(transaction, GUI.getLogger());
            final ProgressFrame progressFrame = new ProgressFrame(parent);
            progressFrame.execute(task);
            // clear transaction only if the push succeeded
            if (task.getException() == null) {
                // A failed push keeps the transaction and labels, so the user can press Send again
                // without reimporting.
                clearFields();
            }
        } else if (component == clearLabel) {
            clearFields();
        } else if (component == importLabel) {
            // The chooser is filtered to the wallet service's transaction file extension. For an
            // extension "x", the filter is described as "x file".
            final JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
            final WalletService walletService = GUI.getMojo().getWalletService();
            fileChooser.setFileFilter(new FileNameExtensionFilter(walletService.getTransactionFileExtension() + " file",
                    walletService.getTransactionFileExtension()));
            // The dialog opens at the directory remembered in Settings, and the chosen path is
            // stored back at 485 for the next dialog.
            fileChooser.setCurrentDirectory(Settings.getDefaultDirectory());
            final int ret = fileChooser.showOpenDialog(this);
            if (ret == JFileChooser.APPROVE_OPTION) {
                final String filename = fileChooser.getSelectedFile().toString();
                Settings.setDefaultDirectory(filename);
                // The import runs as a task in a ProgressFrame owned by the wallet frame. Its
                // result is read only when getException reports no failure.
                final ImportTransactionTask task = new ImportTransactionTask(filename, GUI.getLogger());
                final ProgressFrame progressFrame = new ProgressFrame(parent);
                progressFrame.execute(task);
                if (task.getException() == null) {
                    // clearFields must come before the assignment below, because it sets
                    // transaction to null and would otherwise discard the newly imported one.
                    clearFields();
                    transaction = task.getTransaction();
                    // The address labels must be filled before the balance thread starts, because
                    // updateSourceBalance reads the address from the source label and
                    // showSourceBalance compares against it.
                    sourceAddressLabel.setText(transaction.getSourceAddressHex());
                    sourceTagLabel.setText(transaction.getSourceTagHex());
                    destinationAddressLabel.setText(transaction.getDestinationAddressHex());
                    destinationTagLabel.setText(transaction.getDestinationTagHex());
                    changeAddressLabel.setText(transaction.getChangeAddressHex());
                    changeTagLabel.setText(transaction.getChangeTagHex());
                    // A one-time fetch gives the new source address a balance right away instead
                    // of at the next heartbeat pass. It runs on its own thread so the click
                    // handler, which runs on the event thread, does not wait on the network.
                    final Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateSourceBalance();
                        }
                    });
                    thread.setName("tx balance onetime updater");
                    thread.start();
                    final Settings settings = GUI.getSettings();
                    // The three totals come straight from the transaction and use the same
                    // formatAmount call with the same flag as the balance label.
                    paymentLabel.setText(settings.formatAmount(transaction.getTotalSend(), true));
                    feeLabel.setText(settings.formatAmount(transaction.getTotalFee(), true));
                    changeLabel.setText(settings.formatAmount(transaction.getTotalChange(), true));
                }
            }
        }
    }

    /**
     * Press events are not used; activation happens in mouseClicked.
     */
    @Override
    public void mousePressed(MouseEvent e) {
        // no code
    }

    /**
     * Release events are not used either.
     */
    @Override
    public void mouseReleased(MouseEvent e) {
        // no code
    }

    /**
     * Swaps Import or Send to its hover style. Other sources, including Clear, are ignored.
     */
    @Override
    public void mouseEntered(MouseEvent e) {
        if (e.getSource() == importLabel) {
            GUI.getSettings().applyThirdButtonMouseOverStyle(importLabel);
        } else if (e.getSource() == sendLabel) {
            GUI.getSettings().applyFirstButtonMouseOverStyle(sendLabel);
        }
    }

    /**
     * Restores the normal style that the constructor applied, mirroring mouseEntered for the same
     * two labels.
     */
    @Override
    public void mouseExited(MouseEvent e) {
        if (e.getSource() == importLabel) {
            GUI.getSettings().applyThirdButtonStyle(importLabel);
        } else if (e.getSource() == sendLabel) {
            GUI.getSettings().applyFirstButtonStyle(sendLabel);
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel changeAddressLabel;
    /**
     * Amount labels that clearFields resets to "--" and that an import fills with the
     * transaction's formatted totals.
     */
    private JLabel changeLabel;
    private JLabel changeMetaLabel;
    /**
     * The three titled panels receive the theme background in the constructor.
     */
    private JPanel changePanel;
    private JLabel changeTagLabel;
    /**
     * The icon-only label whose click resets the form.
     */
    private JLabel clearLabel;
    /**
     * The address and tag labels hold the imported hex values, or null after clearFields.
     */
    private JLabel destinationAddressLabel;
    private JPanel destinationPanel;
    private JLabel destinationTagLabel;
    private JLabel feeLabel;
    private JLabel feeMetaLabel;
    /**
     * The Import and Send labels act as buttons through this class's mouse listener.
     */
    private JLabel importLabel;
    /**
     * The Tag and WOTS row captions inside the three address panels.
     */
    private JLabel jLabel10;
    private JLabel jLabel31;
    private JLabel jLabel32;
    private JLabel jLabel39;
    private JLabel jLabel40;
    private JLabel jLabel9;
    /**
     * Content panel inside the scroll pane. Its preferred height of 650 is what makes the view
     * scroll.
     */
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JLabel paymentLabel;
    private JLabel paymentMetaLabel;
    private JLabel sendLabel;
    /**
     * The source address label holds the hex that the balance updater queries and that
     * showSourceBalance checks against before writing a result.
     */
    private JLabel sourceAddressLabel;
    /**
     * Shows the last balance posted by showSourceBalance, or "--" after clearFields.
     */
    private JLabel sourceBalanceLabel;
    private JLabel sourceMetaBalanceLabel;
    private JPanel sourcePanel;
    private JLabel sourceTagLabel;
    // End of variables declaration//GEN-END:variables
}
