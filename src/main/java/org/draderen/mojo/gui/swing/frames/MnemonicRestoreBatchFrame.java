package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;

/**
 * Modal window of the mnemonic restore: shows the last batch's result and asks whether to restore
 * one more batch, and of what size.
 */
public class MnemonicRestoreBatchFrame extends JDialog implements MouseListener {

	private final JLabel continueLabel = new JLabel("Continue");
	private final JLabel stopLabel = new JLabel("Stop");
	private final JTextField batchSizeTextField = new JTextField("100", 8);
	private Boolean choice;

	/**
	 * @param parent  The window the dialog is modal to
	 * @param title   The title
	 * @param message The result so far, which may hold line breaks, or "" for none
	 */
	public MnemonicRestoreBatchFrame(Window parent, String title, String message) {
		super(parent, ModalityType.APPLICATION_MODAL);
		setTitle(title);
		final Settings settings = GUI.getSettings();
		final JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.setBackground(settings.getColorTheme().getBackgroundColor());
		final JLabel messageLabel = new JLabel(WarningOptionFrame.html(message, 380));
		settings.applyFieldLabelStyle(messageLabel);
		panel.add(messageLabel, BorderLayout.NORTH);
		final JPanel batchPanel = new JPanel(new BorderLayout(10, 0));
		batchPanel.setOpaque(false);
		final JLabel batchSizeLabel = new JLabel("Batch size (addresses)");
		settings.applyMetaDataFieldLabelStyle(batchSizeLabel);
		batchPanel.add(batchSizeLabel, BorderLayout.WEST);
		batchSizeTextField.setFont(settings.getFontTheme().getNumericalFieldFont());
		batchPanel.add(batchSizeTextField, BorderLayout.CENTER);
		panel.add(batchPanel, BorderLayout.CENTER);
		panel.add(WarningOptionFrame.buttons(settings, continueLabel, stopLabel, this), BorderLayout.SOUTH);
		setContentPane(panel);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * @return TRUE to continue, FALSE to stop, null when the window was closed without an answer
	 */
	public Boolean getChoice() {
		return choice;
	}

	/**
	 * @return The batch size typed, or 0 when it is not a number
	 */
	public int parseBatchSize() {
		try {
			return Integer.parseInt(batchSizeTextField.getText().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == continueLabel) {
			choice = Boolean.TRUE;
			dispose();
		} else if (e.getSource() == stopLabel) {
			choice = Boolean.FALSE;
			dispose();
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
		if (e.getSource() == continueLabel)
			GUI.getSettings().applyFirstButtonMouseOverStyle(continueLabel);
		else if (e.getSource() == stopLabel)
			GUI.getSettings().applySecondButtonMouseOverStyle(stopLabel);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (e.getSource() == continueLabel)
			GUI.getSettings().applyFirstButtonStyle(continueLabel);
		else if (e.getSource() == stopLabel)
			GUI.getSettings().applySecondButtonStyle(stopLabel);
	}

}
