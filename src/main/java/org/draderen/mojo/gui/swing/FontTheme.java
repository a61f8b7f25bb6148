package org.draderen.mojo.gui.swing;

import java.awt.Font;

/**
 * Fonts of the Swing client (one plain theme). A font missing on the system falls back to the
 * logical Dialog font.
 */
public class FontTheme {

	/**
	 * Font is immutable, so every caller shares the same instances.
	 */
	private static final Font BIG_NUMERICAL_FIELD = new Font("Consolas", Font.PLAIN, 24);
	private static final Font NUMERICAL_FIELD = new Font("Consolas", Font.PLAIN, 14);
	private static final Font META_DATA_FIELD = new Font("Segoe UI", Font.BOLD, 14);
	private static final Font FIELD = new Font("Segoe UI", Font.PLAIN, 14);
	private static final Font BUTTON = new Font("Tahoma", Font.PLAIN, 18);

	public Font getBigNumericalFieldFont() {
		return BIG_NUMERICAL_FIELD;
	}

	public Font getNumericalFieldFont() {
		return NUMERICAL_FIELD;
	}

	public Font getMetaDataFieldFont() {
		return META_DATA_FIELD;
	}

	public Font getFieldFont() {
		return FIELD;
	}

	/** Font of the labels styled as buttons. */
	public Font getButtonFont() {
		return BUTTON;
	}

}
