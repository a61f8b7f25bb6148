package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;

/**
 * Modal window that shows the seed words of a new wallet and asks the user to confirm that they
 * are written down. {@link #isAcknowledged()} tells the answer.
 */
public class MnemonicFrame extends ChoiceDialog {

	/**
	 * @param parent         The window the dialog is modal to
	 * @param mnemonic       The words, space separated
	 * @param withPassphrase True when a passphrase goes with the words
	 */
	public MnemonicFrame(Window parent, String mnemonic, boolean withPassphrase) {
		super(parent, "Mnemonic");
		final Settings settings = GUI.getSettings();
		final JPanel panel = Forms.dialogPanel();
		panel.add(Forms.message("Write these words down, in this order, and keep them "
				+ "safe: they restore the wallet's addresses. Anyone who has them controls the funds."
				+ (withPassphrase ? "\nThe passphrase is needed too: keep it apart from the words." : ""), 420),
				BorderLayout.NORTH);
		final JPanel wordsPanel = new JPanel(new GridLayout(0, 4, 10, 6));
		wordsPanel.setOpaque(false);
		final String[] words = mnemonic.trim().split("\\s+");
		for (int i = 0; i < words.length; i++) {
			final JLabel wordLabel = new JLabel((i + 1) + ". " + words[i]);
			settings.applyNumericalFieldLabelStyle(wordLabel);
			wordsPanel.add(wordLabel);
		}
		panel.add(wordsPanel, BorderLayout.CENTER);
		setContent(panel, "I have written it down", "Cancel");
	}

	/**
	 * @return True only when the user confirmed that the words are written down
	 */
	public boolean isAcknowledged() {
		return Boolean.TRUE.equals(getChoice());
	}

}
