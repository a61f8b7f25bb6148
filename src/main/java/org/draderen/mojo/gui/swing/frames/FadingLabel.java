package org.draderen.mojo.gui.swing.frames;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.draderen.mojo.gui.swing.GUI;

/**
 * A message laid over a panel that fades out, such as "Copied to clipboard".
 */
public class FadingLabel extends JLabel {

	/** Time between two steps of the fade, in milliseconds. */
	private static final int STEP_DELAY = 40;
	/** Opacity lost at each step: the fade lasts about 1.2 s. */
	private static final float STEP = 0.035f;

	private final JPanel host;
	private float opacity = 1f;

	/**
	 * @param html The message
	 * @param host The panel the message is laid over
	 */
	public FadingLabel(String html, JPanel host) {
		super(html, SwingConstants.CENTER);
		this.host = host;
		GUI.getSettings().applyBigNumericalFieldLabelStyle(this);
		setForeground(GUI.getSettings().getColorTheme().getClickableColor());
	}

	/**
	 * Shows the message over the host panel and fades it out. Does nothing when the host is not in
	 * a window.
	 */
	public void fade() {
		final JRootPane rootPane = SwingUtilities.getRootPane(host);
		if (rootPane == null)
			return;
		final JLayeredPane layeredPane = rootPane.getLayeredPane();
		final Rectangle bounds = SwingUtilities.convertRectangle(host, new Rectangle(host.getSize()), layeredPane);
		setBounds(bounds);
		layeredPane.add(this, JLayeredPane.POPUP_LAYER);
		final Timer timer = new Timer(STEP_DELAY, null);
		timer.addActionListener(e -> {
			opacity -= STEP;
			if (opacity <= 0f) {
				timer.stop();
				layeredPane.remove(this);
				layeredPane.repaint(bounds);
			} else {
				repaint();
			}
		});
		timer.start();
	}

	@Override
	protected void paintComponent(Graphics g) {
		final Graphics2D g2 = (Graphics2D) g.create();
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(opacity, 0f)));
		super.paintComponent(g2);
		g2.dispose();
	}

}
