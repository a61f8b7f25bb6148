package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * Modal dialog closed by one of two buttons at its bottom: the first one chooses TRUE, the second
 * one FALSE, and closing the window leaves the choice null.
 */
abstract class ChoiceDialog extends JDialog {

	private Boolean choice;

	ChoiceDialog(Window parent, String title) {
		// Application-modal, so setVisible(true) blocks until a button or the close box disposes
		// the dialog, and getChoice can be read right after.
		super(parent, ModalityType.APPLICATION_MODAL);
		setTitle(title);
	}

	/**
	 * Adds the two buttons below the panel's content, makes the panel the dialog's content and
	 * places the dialog over its parent.
	 */
	void setContent(JPanel panel, String first, String second) {
		// SOUTH puts the buttons at the bottom only when the panel uses a BorderLayout.
		panel.add(Forms.buttons(new JLabel(first), () -> choose(Boolean.TRUE), new JLabel(second),
				() -> choose(Boolean.FALSE)), BorderLayout.SOUTH);
		setContentPane(panel);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		// Packed after the content is set, so the size takes in the buttons.
		pack();
		setLocationRelativeTo(getOwner());
	}

	private void choose(Boolean choice) {
		// Set before dispose so the choice is in place when the blocked caller resumes.
		this.choice = choice;
		dispose();
	}

	/**
	 * @return TRUE for the first button, FALSE for the second one, null when the window was closed
	 *         without an answer
	 */
	public Boolean getChoice() {
		return choice;
	}

}
