package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.Dimension;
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
 * Modal warning that asks a yes or no question. {@link #getChoice()} tells the answer once the
 * window is closed.
 */
public class WarningOptionFrame extends JDialog implements MouseListener {

	private final JLabel yesLabel = new JLabel("Yes");
	private final JLabel noLabel = new JLabel("No");
	private Boolean choice;

	/**
	 * @param parent   The window the warning is modal to
	 * @param title    The title
	 * @param message  The warning, which may hold line breaks, or null for none
	 * @param question The question answered by yes or no
	 */
	public WarningOptionFrame(Window parent, String title, String message, String question) {
		super(parent, ModalityType.APPLICATION_MODAL);
		setTitle(title);
		final Settings settings = GUI.getSettings();
		final JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.setBackground(settings.getColorTheme().getBackgroundColor());
		final JLabel titleLabel = new JLabel(title);
		settings.applyMetaDataFieldLabelStyle(titleLabel);
		titleLabel.setForeground(settings.getColorTheme().getKoColor());
		panel.add(titleLabel, BorderLayout.NORTH);
		final JLabel messageLabel = new JLabel(html(message == null ? question : message + "\n\n" + question, 380));
		settings.applyFieldLabelStyle(messageLabel);
		panel.add(messageLabel, BorderLayout.CENTER);
		panel.add(buttons(settings, yesLabel, noLabel, this), BorderLayout.SOUTH);
		setContentPane(panel);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * @return TRUE for yes, FALSE for no, null when the window was closed without an answer
	 */
	public Boolean getChoice() {
		return choice;
	}

	/**
	 * @return The text as HTML that wraps at the given width, line breaks kept
	 */
	static String html(String text, int width) {
		return "<html><div style='width:" + width + "px'>"
				+ text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</div></html>";
	}

	/**
	 * @return A row of two buttons, first and second style, that report clicks to the listener
	 */
	static JPanel buttons(Settings settings, JLabel first, JLabel second, MouseListener listener) {
		final JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));
		panel.setOpaque(false);
		settings.applyFirstButtonStyle(first);
		first.setPreferredSize(new Dimension(180, 36));
		first.addMouseListener(listener);
		settings.applySecondButtonStyle(second);
		second.addMouseListener(listener);
		panel.add(first);
		panel.add(second);
		return panel;
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == yesLabel) {
			choice = Boolean.TRUE;
			dispose();
		} else if (e.getSource() == noLabel) {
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
		if (e.getSource() == yesLabel)
			GUI.getSettings().applyFirstButtonMouseOverStyle(yesLabel);
		else if (e.getSource() == noLabel)
			GUI.getSettings().applySecondButtonMouseOverStyle(noLabel);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (e.getSource() == yesLabel)
			GUI.getSettings().applyFirstButtonStyle(yesLabel);
		else if (e.getSource() == noLabel)
			GUI.getSettings().applySecondButtonStyle(noLabel);
	}

}
