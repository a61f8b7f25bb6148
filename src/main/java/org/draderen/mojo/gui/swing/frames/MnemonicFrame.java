package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;

/**
 * Modal window that shows the seed words of a new wallet and asks the user to confirm that they
 * are written down. {@link #isAcknowledged()} tells the answer.
 */
public class MnemonicFrame extends JDialog implements MouseListener {

	private final JLabel okLabel = new JLabel("I have written it down");
	private final JLabel cancelLabel = new JLabel("Cancel");
	private boolean acknowledged;

	/**
	 * @param parent         The window the dialog is modal to
	 * @param mnemonic       The words, space separated
	 * @param withPassphrase True when a passphrase goes with the words
	 */
	public MnemonicFrame(Window parent, String mnemonic, boolean withPassphrase) {
		super(parent, ModalityType.APPLICATION_MODAL);
		setTitle("Mnemonic");
		final Settings settings = GUI.getSettings();
		final JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.setBackground(settings.getColorTheme().getBackgroundColor());
		final JLabel messageLabel = new JLabel(WarningOptionFrame.html("Write these words down, in this order, and keep them "
				+ "safe: they restore the wallet's addresses. Anyone who has them controls the funds."
				+ (withPassphrase ? "\nThe passphrase is needed too: keep it apart from the words." : ""), 420));
		settings.applyFieldLabelStyle(messageLabel);
		panel.add(messageLabel, BorderLayout.NORTH);
		final JPanel wordsPanel = new JPanel(new GridLayout(0, 4, 10, 6));
		wordsPanel.setOpaque(false);
		final String[] words = mnemonic.trim().split("\\s+");
		for (int i = 0; i < words.length; i++) {
			final JLabel wordLabel = new JLabel((i + 1) + ". " + words[i]);
			settings.applyNumericalFieldLabelStyle(wordLabel);
			wordsPanel.add(wordLabel);
		}
		panel.add(wordsPanel, BorderLayout.CENTER);
		panel.add(WarningOptionFrame.buttons(settings, okLabel, cancelLabel, this), BorderLayout.SOUTH);
		setContentPane(panel);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * @return True only when the user confirmed that the words are written down
	 */
	public boolean isAcknowledged() {
		return acknowledged;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == okLabel) {
			acknowledged = true;
			dispose();
		} else if (e.getSource() == cancelLabel) {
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
		if (e.getSource() == okLabel)
			GUI.getSettings().applyFirstButtonMouseOverStyle(okLabel);
		else if (e.getSource() == cancelLabel)
			GUI.getSettings().applySecondButtonMouseOverStyle(cancelLabel);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (e.getSource() == okLabel)
			GUI.getSettings().applyFirstButtonStyle(okLabel);
		else if (e.getSource() == cancelLabel)
			GUI.getSettings().applySecondButtonStyle(cancelLabel);
	}

}
