/*
 * Holds the fixed colours of the Swing client as shared constants behind getters, and builds the
 * first window on request. Settings makes one ColorTheme per store, and its label styles read the
 * text and clickable colours from it.
 */
package org.draderen.mojo.gui.swing;

import java.awt.Color;

import javax.swing.JFrame;

import org.draderen.mojo.gui.swing.frames.StartFrame;

/**
 * Colours of the Swing client (one dark theme), and the first window it opens.
 */
public class ColorTheme {

	/**
	 * Color is immutable, so each getter hands every caller the same shared instance.
	 */
	private static final Color BACKGROUND = new Color(45, 58, 79);
	private static final Color TOP_PANEL_BACKGROUND = new Color(32, 41, 56);
	private static final Color LEFT_PANEL_BACKGROUND = new Color(22, 28, 38);
	private static final Color LEFT_PANEL_BACKGROUND_MOUSE_OVER = new Color(43, 56, 77);
	/**
	 * Used by Settings as the foreground of a clickable field label under the mouse.
	 */
	private static final Color CLICKABLE = new Color(102, 255, 255);
	private static final Color OK = new Color(97, 220, 130);
	private static final Color KO = new Color(240, 97, 97);
	private static final Color TEXT_LABEL = Color.WHITE;

	/**
	 * @return A new start window, where a wallet is opened or created
	 */
	public JFrame getStartFrame() {
		// Each call builds a new window rather than reusing one.
		return new StartFrame();
	}

	public Color getBackgroundColor() {
		return BACKGROUND;
	}

	public Color getTopPanelBackgroundColor() {
		return TOP_PANEL_BACKGROUND;
	}

	public Color getLeftPanelBackgroundColor() {
		return LEFT_PANEL_BACKGROUND;
	}

	public Color getLeftPanelBackgroundMouseOverColor() {
		return LEFT_PANEL_BACKGROUND_MOUSE_OVER;
	}

	public Color getClickableColor() {
		return CLICKABLE;
	}

	public Color getOkColor() {
		return OK;
	}

	public Color getKoColor() {
		return KO;
	}

	public Color getTextLabelColor() {
		return TEXT_LABEL;
	}

}
