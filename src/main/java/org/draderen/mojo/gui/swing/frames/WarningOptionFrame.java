package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.draderen.mojo.gui.swing.GUI;

/**
 * Modal warning that asks a yes or no question. {@link #getChoice()} tells the answer once the
 * window is closed: TRUE for yes, FALSE for no.
 */
public class WarningOptionFrame extends ChoiceDialog {

	/**
	 * @param parent   The window the warning is modal to
	 * @param title    The title
	 * @param message  The warning, which may hold line breaks, or null for none
	 * @param question The question answered by yes or no
	 */
	public WarningOptionFrame(Window parent, String title, String message, String question) {
		super(parent, title);
		final JPanel panel = Forms.dialogPanel();
		final JLabel titleLabel = Forms.caption(title);
		titleLabel.setForeground(GUI.getSettings().getColorTheme().getKoColor());
		panel.add(titleLabel, BorderLayout.NORTH);
		// With a null message only the question is shown; otherwise a blank line separates message
		// and question.
		panel.add(Forms.message(message == null ? question : message + "\n\n" + question, 380), BorderLayout.CENTER);
		// "Yes" maps to TRUE and "No" to FALSE in getChoice.
		setContent(panel, "Yes", "No");
	}

}
