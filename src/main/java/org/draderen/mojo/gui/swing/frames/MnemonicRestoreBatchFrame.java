package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.draderen.mojo.gui.swing.GUI;

/**
 * Modal window of the mnemonic restore: shows the last batch's result and asks whether to restore
 * one more batch, and of what size. {@link #getChoice()} is TRUE to continue, FALSE to stop.
 */
public class MnemonicRestoreBatchFrame extends ChoiceDialog {

	private final JTextField batchSizeTextField = new JTextField("100", 8);

	/**
	 * @param parent  The window the dialog is modal to
	 * @param title   The title
	 * @param message The result so far, which may hold line breaks, or "" for none
	 */
	public MnemonicRestoreBatchFrame(Window parent, String title, String message) {
		super(parent, title);
		final JPanel panel = Forms.dialogPanel();
		panel.add(Forms.message(message, 380), BorderLayout.NORTH);
		final JPanel batchPanel = new JPanel(new BorderLayout(10, 0));
		batchPanel.setOpaque(false);
		batchPanel.add(Forms.caption("Batch size (addresses)"), BorderLayout.WEST);
		batchSizeTextField.setFont(GUI.getSettings().getFontTheme().getNumericalFieldFont());
		batchPanel.add(batchSizeTextField, BorderLayout.CENTER);
		panel.add(batchPanel, BorderLayout.CENTER);
		setContent(panel, "Continue", "Stop");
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

}
