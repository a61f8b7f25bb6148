/*
 * Lets the user view and edit a list of tag and amount pairs as plain text in a modal dialog, one
 * pair per line, and turns that text into an MTXDestination. The constructor fills the text area
 * by serializing any given destination in the unit chosen by the checkbox. Clicking Ok passes the
 * text to a deserialize task run through a ProgressFrame, and that task calls back into
 * deserialize. On success the dialog stores the result and closes, while Escape closes it with a
 * null result. Callers read the outcome through getMtxDestination once the modal dialog returns.
 */
package org.draderen.mojo.gui.swing.frames.mtx;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigInteger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.api.wallet.mtx.MTXDestination;
import org.draderen.mojo.api.wallet.mtx.MTXDestinationEntry;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.ProgressFrame;
import org.draderen.mojo.gui.swing.tasks.MTXDestinationDeserializeTask;

public class MTXRawInputFrame extends javax.swing.JDialog implements MTXEntryInputFrame.MTXDestinationDeserializer, MouseListener, KeyListener {

    /**
     * Written between tag and amount by serialize; it is one of the separators REGEX_SEPARATOR
     * accepts, so each serialized line splits back into its tag and amount.
     */
    private static final String DEFAULT_SEPARATOR = ";";
    /**
     * Matches a tab, a run of spaces, a semicolon or a pipe; doubled separators such as "a;;5"
     * still yield empty pieces, which deserialize skips after trimming.
     */
    private static final String REGEX_SEPARATOR = "(\t)|( )+|(;)|(\\|)";

    private final Frame parent;

    /**
     * Result of the dialog: null until Ok succeeds, and set to null when Escape closes it.
     */
    private MTXDestination mtxDestination;

    // Variables declaration
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JScrollPane jScrollPane3;
    private javax.swing.JLabel okLabel;
    private javax.swing.JCheckBox satochiCheckBox;
    private javax.swing.JTextArea serialTextArea;
    // End of variables declaration

    public MTXRawInputFrame() {
        // Bare form used by main: no parent, no theme styling and no mouse or key listeners are
        // registered, so the Ok label and Escape have no effect here.
        parent = null;
        this.setModal(true);
        initComponents();
        this.pack();
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
    }

    public MTXRawInputFrame(java.awt.Frame parent, MTXDestination mtxDestination, boolean satochis) {
        super(parent);
        this.parent = parent;
        initComponents();
        Settings settings = GUI.getSettings();
        jPanel3.setBackground(settings.getColorTheme().getBackgroundColor());

        // Scrollbar
        jScrollPane1.getVerticalScrollBar().setUnitIncrement(6);

        // The box must be set before serialize runs below, because serialize reads its state to
        // choose satochis or MCM formatting.
        satochiCheckBox.setSelected(satochis);
        settings.applyCheckboxStyle(satochiCheckBox);
        // Outside advanced mode the box is hidden but keeps the value passed in, so the caller
        // alone fixes the unit.
        if (settings.isModeAdvanced())
            satochiCheckBox.setVisible(true);
        else
            satochiCheckBox.setVisible(false);

        if (mtxDestination != null)
            serialTextArea.setText(serialize(mtxDestination));
        
        // okLabel
        settings.applyFirstButtonStyle(okLabel);
        // Ok is a styled JLabel rather than a button, so clicks arrive through mouseClicked and
        // hover styling through mouseEntered and mouseExited.
        okLabel.addMouseListener(this);
        
        Settings.addKeyListener(this, this);

        // Being modal, a caller's setVisible(true) blocks until dispose, after which
        // getMtxDestination holds the outcome.
        setModal(true);
        setLocationRelativeTo(this.parent);
        this.setResizable(false);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {
        jPanel1 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        jPanel3 = new javax.swing.JPanel();
        okLabel = new javax.swing.JLabel();
        satochiCheckBox = new javax.swing.JCheckBox();
        jScrollPane3 = new javax.swing.JScrollPane();
        serialTextArea = new javax.swing.JTextArea();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setPreferredSize(new java.awt.Dimension(460, 600));

        jPanel1.setBackground(new java.awt.Color(45, 58, 79));
        jPanel1.setBorder(null);
        jPanel1.setPreferredSize(new java.awt.Dimension(400, 300));
        jPanel1.setLayout(new java.awt.BorderLayout());

        jScrollPane1.setBorder(null);
        jScrollPane1.setPreferredSize(new java.awt.Dimension(380, 542));

        jPanel3.setBackground(new java.awt.Color(45, 58, 79));
        jPanel3.setBorder(null);
        jPanel3.setPreferredSize(new java.awt.Dimension(350, 540));

        okLabel.setBackground(new java.awt.Color(55, 120, 106));
        okLabel.setFont(new java.awt.Font("Tahoma", 0, 18)); // NOI18N
        okLabel.setForeground(new java.awt.Color(255, 255, 255));
        okLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        okLabel.setText("Ok");
        okLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(1, 1, 1, 1));
        okLabel.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
        okLabel.setOpaque(true);

        satochiCheckBox.setFont(new java.awt.Font("Segoe UI", 0, 12)); // NOI18N
        satochiCheckBox.setForeground(new java.awt.Color(255, 255, 255));
        satochiCheckBox.setText("SatoChi");

        serialTextArea.setColumns(20);
        serialTextArea.setRows(5);
        jScrollPane3.setViewportView(serialTextArea);

        // Vertically: the checkbox, a 15 px gap, the text area's scroll pane taking the spare
        // height, an 18 px gap, then the Ok label fixed at 45 px; horizontally the pane and label
        // stretch to full width.
        javax.swing.GroupLayout jPanel3Layout = new javax.swing.GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(satochiCheckBox)
                        .addGap(0, 368, Short.MAX_VALUE))
                    .addComponent(jScrollPane3)
                    .addComponent(okLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(satochiCheckBox)
                .addGap(15, 15, 15)
                .addComponent(jScrollPane3, javax.swing.GroupLayout.DEFAULT_SIZE, 421, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addComponent(okLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 45, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        // jPanel3 sits inside an outer scroll pane whose scroll step the themed constructor sets
        // to 6 px.
        jScrollPane1.setViewportView(jPanel3);

        jPanel1.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void tagTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_tagTextFieldActionPerformed
    }//GEN-LAST:event_tagTextFieldActionPerformed

    private void wotsTextFieldActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_wotsTextFieldActionPerformed
    }//GEN-LAST:event_wotsTextFieldActionPerformed

    /**
     * Writes one line per entry as tag;amount; with the box ticked the amount is formatted as
     * satochis, otherwise it is converted to MCM first, so deserialize must run with the same box
     * state or the amounts are read in the other unit.
     */
    private String serialize(MTXDestination mtxDestination) {
        StringBuilder sb = new StringBuilder();
        boolean satochis = satochiCheckBox.isSelected();
        for (MTXDestinationEntry mde : mtxDestination.getEntries())
            sb.append(mde.getTag())
                    .append(DEFAULT_SEPARATOR)
                    .append(satochis ?
                            Utils.formatSatochis(mde.getAmount())
                            : Utils.formatMCM(Utils.parseSatochisToMCM(mde.getAmount())))
                    .append("\n");
        return sb.toString();
    }

    @Override
    public MTXDestination deserialize(String serial) throws Exception {
        MTXDestination mtxDestination = new MTXDestination();
        WalletService walletService = GUI.getMojo().getWalletService();
        boolean satochis = satochiCheckBox.isSelected();

        int line = 1;
        // Each line is one entry, and lines are numbered from 1 for error messages; a blank line
        // is skipped, and the entries after it are still read.
        String[] entries = serial.split("\n");
        for (String entry : entries) {
            String[] buffer = entry.split(REGEX_SEPARATOR);
            String tag = null;
            BigInteger amount = null;
            for (String buff : buffer) {
                // trim also drops a trailing carriage return, so text with Windows line endings
                // parses the same way.
                buff = buff.trim();
                if (!buff.isEmpty()) {
                    if (tag != null) {
                        // Amount Item
                        try {
                            amount = satochis ? Utils.parseSatochis(buff)
                                    : Utils.parseMCMToSatochis(buff);
                            // Leaving at the amount means any further pieces on the line are
                            // ignored.
                            break;
                        } catch (Exception e) {
                            // Any parse failure is rethrown with the offending piece and line
                            // number, replacing the original exception.
                            throw new IllegalArgumentException("Invalid amount '" + buff + "' at line " + line);
                        }
                    } else {
                        // Tag Item
                        tag = buff;
                        if (!walletService.isValidTag(tag))
                            throw new IllegalArgumentException("Invalid tag '" + tag + "' at line " + line);
                    }
                }   
            }
            // An amount is only set after a tag, so this branch means the line had no non-empty
            // piece.
            if (tag == null && amount == null) {
                line++;
                continue; // empty entry is skipped, the entries after it are still read.
            } else if (tag != null && amount == null)
                throw new IllegalArgumentException("Amount is missing at line " + line);
            else
                mtxDestination.add(tag, amount);

            line++;
        }

        return mtxDestination;
    }

    /*
     * Event Handlers
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        // A click with no component is ignored.
        Component component = e.getComponent();
        if (component == null)
            return;
        
        if (component == okLabel) {
            // The task gets this dialog as its deserializer, so parsing runs in deserialize above
            // with the current checkbox state.
            MTXDestinationDeserializeTask task = new MTXDestinationDeserializeTask(
                    serialTextArea.getText(), this, GUI.getLogger());
            ProgressFrame progressFrame = new ProgressFrame(this);
            progressFrame.execute(task);
            // The exception and result are read as soon as execute returns; on failure the dialog
            // stays open with its text intact for correction, and the result field is left
            // unchanged.
            if (task.getException() == null) {
                mtxDestination = task.getMtxDestination();
                this.dispose();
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
        // Switches to the hover style on entry and back to the plain style on exit.
        if (e.getSource() == okLabel)
            GUI.getSettings().applyFirstButtonMouseOverStyle(okLabel);
    }

    @Override
    public void mouseExited(MouseEvent e) {
        if (e.getSource() == okLabel)
            GUI.getSettings().applyFirstButtonStyle(okLabel);
    }

    @Override
    public void keyTyped(KeyEvent keyEvent) {
    }

    @Override
    public void keyPressed(KeyEvent keyEvent) {
        // An event already consumed by another listener is left alone.
        if (keyEvent.isConsumed())
            return;

        if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
            // Escape acts as cancel, so the caller sees a null result; consuming the event makes
            // listeners that check isConsumed skip it.
            mtxDestination = null;
            keyEvent.consume();
            this.dispose();
        }
    }

    @Override
    public void keyReleased(KeyEvent keyEvent) {
    }

    /**
     * Null when the dialog was cancelled or closed without a successful Ok.
     */
    public MTXDestination getMtxDestination() {
        return mtxDestination;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        /* Set the Nimbus look and feel */
        //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
        /* If Nimbus is not available, stay with the default look and feel. */
        try {
            // Picks Nimbus if installed; any failure is logged and the default look and feel
            // stays.
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(MTXRawInputFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(MTXRawInputFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(MTXRawInputFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(MTXRawInputFrame.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        //</editor-fold>

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Built on the event thread; closing the window ends the JVM.
                MTXRawInputFrame dialog = new MTXRawInputFrame();
                dialog.addWindowListener(new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent e) {
                        System.exit(0);
                    }
                });
                dialog.setVisible(true);
            }
        });
    }

}
