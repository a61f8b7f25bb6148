package org.draderen.mojo.gui.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingConstants;

/**
 * Settings of the Swing client, kept in a properties file, with the theme, icons, amount formats
 * and label styles that the frames share. A store made with a null path starts empty and is never
 * saved.
 */
public class Settings {

	/** Amounts are held in nMCM: one MCM is 10^9 nMCM. */
	private static final int DECIMALS = 9;
	/**
	 * Added after a space by formatAmountUnit.
	 */
	private static final String UNIT = "MCM";
	/** Same separators as the command line's node list: tab, spaces, ';', ',' and '|'. */
	private static final String NODES_SEPARATOR = "(\t)|( )+|(;)|(,)|(\\|)";

	/**
	 * Each button kind pairs a normal colour with a mouse-over colour.
	 */
	private static final Color FIRST_BUTTON = new Color(55, 120, 106);
	private static final Color FIRST_BUTTON_OVER = new Color(72, 150, 133);
	private static final Color SECOND_BUTTON = new Color(113, 119, 128);
	private static final Color SECOND_BUTTON_OVER = new Color(138, 145, 155);
	private static final Color THIRD_BUTTON = new Color(99, 105, 112);
	private static final Color THIRD_BUTTON_OVER = new Color(124, 131, 139);

	/** Directory the file choosers open in; null lets them use their own default. */
	private static volatile File defaultDirectory;

	private final Path path;
	private final Properties properties = new Properties();
	private final ColorTheme colorTheme = new ColorTheme();
	private final FontTheme fontTheme = new FontTheme();

	/**
	 * @param path The properties file to load and save, or null for an empty store
	 */
	public Settings(Path path) throws IOException {
		this.path = path;
		// A missing file makes the constructor throw; it is not created here.
		if (path != null) {
			try (InputStream is = Files.newInputStream(path)) {
				properties.load(is);
			}
		}
	}

	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	/**
	 * @return The value parsed as an Integer, or null when the key is absent
	 */
	public Integer getInteger(String key) {
		final String value = getProperty(key);
		// Surrounding spaces are allowed (" 42 " gives 42); a non-numeric value throws
		// NumberFormatException.
		return value == null ? null : Integer.valueOf(value.trim());
	}

	/**
	 * @return The value parsed as a Boolean, or null when the key is absent
	 */
	public Boolean getBoolean(String key) {
		final String value = getProperty(key);
		// Any value other than "true", in any case, gives FALSE and never throws.
		return value == null ? null : Boolean.valueOf(value.trim());
	}

	/**
	 * @return The value, a number of milliseconds, as a Duration, or null when the key is absent
	 */
	public Duration getMillisecAsDuration(String key) {
		final String value = getProperty(key);
		// For example "1500" gives 1.5 seconds; a non-numeric value throws NumberFormatException.
		return value == null ? null : Duration.ofMillis(Long.parseLong(value.trim()));
	}

	public boolean isModeAdvanced() {
		// An absent value or any value other than "true" means the basic mode.
		return Boolean.TRUE.equals(getBoolean("wallet.mode.advanced"));
	}

	public List<String> getCoreips() {
		// For example "a; b,c|d" gives [a, b, c, d], since the empty piece between ';' and the
		// space is dropped.
		return split(getProperty("network.coreips.nodes"), NODES_SEPARATOR);
	}

	public String getCoreipFile() {
		return getProperty("network.coreips.file");
	}

	public Iterable<String> getCoreipProviders() {
		// Split on ';' only, so a provider may contain spaces or commas.
		return split(getProperty("network.coreips.providers"), ";");
	}

	/**
	 * Null or blank input gives an empty list, never null.
	 */
	private static List<String> split(String value, String regex) {
		final List<String> list = new ArrayList<>();
		if (value != null) {
			for (String v : value.split(regex)) {
				v = v.trim();
				if (!v.isEmpty())
					list.add(v);
			}
		}
		return list;
	}

	/**
	 * Writes the properties back to the file they were loaded from. Does nothing without a file.
	 */
	public void save() throws Exception {
		if (path == null)
			return;
		// The whole file is rewritten: its comments are lost and Properties.store picks the key
		// order.
		try (OutputStream os = Files.newOutputStream(path)) {
			properties.store(os, "GUI settings (durations in milliseconds)");
		}
	}

	public ColorTheme getColorTheme() {
		return colorTheme;
	}

	public FontTheme getFontTheme() {
		return fontTheme;
	}

	/** Window icons of the account windows. */
	public List<Image> getIcons() {
		return loadImages("/img/icon-16.png", "/img/icon-32.png");
	}

	/** Window icons of the main windows. */
	public List<Image> getBlueIcons() {
		return loadImages("/img/icon-blue-16.png", "/img/icon-blue-32.png");
	}

	private static List<Image> loadImages(String... names) {
		final List<Image> images = new ArrayList<>();
		for (String name : names) {
			try {
				// Read again on each call; a missing resource makes getResource return null and
				// ImageIO.read throw IllegalArgumentException.
				images.add(ImageIO.read(Settings.class.getResource(name)));
			} catch (IOException e) {
				// Wrapped so that getIcons and getBlueIcons declare no checked exception.
				throw new UncheckedIOException(e);
			}
		}
		return images;
	}

	/**
	 * Formats an nMCM amount in MCM, without unit. For example 1500000000 gives "1.500000000" with
	 * full precision and "1.5" without.
	 *
	 * @param amount The amount in nMCM, or null for "--"
	 * @param full   True to always show the 9 decimals, false to drop trailing zeros
	 */
	public String formatAmount(BigInteger amount, boolean full) {
		if (amount == null)
			return "--";
		// Scale 9 puts the decimal point nine digits from the right: 1 nMCM gives 0.000000001.
		BigDecimal mcm = new BigDecimal(amount, DECIMALS);
		if (!full) {
			mcm = mcm.stripTrailingZeros();
			// Stripping can leave a negative scale; setScale(0) keeps a whole amount plain, as
			// 10000000000 nMCM gives 10.
			if (mcm.scale() < 0)
				mcm = mcm.setScale(0);
		}
		// toPlainString never uses exponent notation, and a negative amount keeps its minus sign.
		return mcm.toPlainString();
	}

	public String formatAmountUnit(BigInteger amount) {
		return formatAmountUnit(amount, false);
	}

	public String formatAmountUnit(BigInteger amount, boolean full) {
		return formatAmount(amount, full) + " " + UNIT;
	}

	/**
	 * @return The tag when there is one, otherwise the address
	 */
	public static String formatAddress(String tag, String address) {
		return tag != null ? tag : address;
	}

	public static File getDefaultDirectory() {
		return defaultDirectory;
	}

	/**
	 * @param fileName A file path: its directory becomes the default directory
	 */
	public static void setDefaultDirectory(String fileName) {
		// A relative name resolves against the working directory, so a bare file name makes that
		// directory the default.
		defaultDirectory = new File(fileName).getAbsoluteFile().getParentFile();
	}

	/**
	 * Adds the listener to the root and to every component below it, so that a key works wherever
	 * the focus is.
	 */
	public static void addKeyListener(Component root, KeyListener listener) {
		// Components added later do not get the listener, and calling this twice adds it twice.
		root.addKeyListener(listener);
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents())
				addKeyListener(child, listener);
		}
	}

	private void applyButtonStyle(JLabel label, Color background) {
		// A JLabel paints its background only when opaque.
		label.setOpaque(true);
		label.setBackground(background);
		label.setForeground(Color.WHITE);
		label.setFont(fontTheme.getButtonFont());
		label.setHorizontalAlignment(SwingConstants.CENTER);
		label.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public void applyFirstButtonStyle(JLabel label) {
		applyButtonStyle(label, FIRST_BUTTON);
	}

	public void applyFirstButtonMouseOverStyle(JLabel label) {
		applyButtonStyle(label, FIRST_BUTTON_OVER);
	}

	public void applySecondButtonStyle(JLabel label) {
		applyButtonStyle(label, SECOND_BUTTON);
	}

	public void applySecondButtonMouseOverStyle(JLabel label) {
		applyButtonStyle(label, SECOND_BUTTON_OVER);
	}

	public void applyThirdButtonStyle(JLabel label) {
		applyButtonStyle(label, THIRD_BUTTON);
	}

	public void applyThirdButtonMouseOverStyle(JLabel label) {
		applyButtonStyle(label, THIRD_BUTTON_OVER);
	}

	/**
	 * Styles the label as a button of the first kind that takes its mouse-over style under the
	 * mouse and runs the action when clicked.
	 *
	 * @return The label
	 */
	public JLabel firstButton(JLabel label, Runnable action) {
		return button(label, FIRST_BUTTON, FIRST_BUTTON_OVER, action);
	}

	/** Same as {@link #firstButton(JLabel, Runnable)} for a button of the second kind. */
	public JLabel secondButton(JLabel label, Runnable action) {
		return button(label, SECOND_BUTTON, SECOND_BUTTON_OVER, action);
	}

	/** Same as {@link #firstButton(JLabel, Runnable)} for a button of the third kind. */
	public JLabel thirdButton(JLabel label, Runnable action) {
		return button(label, THIRD_BUTTON, THIRD_BUTTON_OVER, action);
	}

	private JLabel button(JLabel label, Color background, Color mouseOverBackground, Runnable action) {
		applyButtonStyle(label, background);
		// Each call adds another listener, so styling the same label twice runs the action twice
		// per click.
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Runs on the event dispatch thread, so a long action freezes the window until it
				// returns.
				action.run();
			}

			@Override
			public void mouseEntered(MouseEvent e) {
				applyButtonStyle(label, mouseOverBackground);
			}

			@Override
			public void mouseExited(MouseEvent e) {
				applyButtonStyle(label, background);
			}
		});
		return label;
	}

	private void applyTextStyle(JComponent component, Font font, Color color) {
		component.setFont(font);
		component.setForeground(color);
	}

	public void applyMetaDataFieldLabelStyle(JLabel label) {
		applyTextStyle(label, fontTheme.getMetaDataFieldFont(), colorTheme.getTextLabelColor());
	}

	public void applyFieldLabelStyle(JLabel label) {
		applyTextStyle(label, fontTheme.getFieldFont(), colorTheme.getTextLabelColor());
	}

	public void applyFieldLabelClickableMouseOverStyle(JLabel label) {
		applyTextStyle(label, fontTheme.getFieldFont(), colorTheme.getClickableColor());
	}

	public void applyNumericalFieldLabelStyle(JLabel label) {
		applyTextStyle(label, fontTheme.getNumericalFieldFont(), colorTheme.getTextLabelColor());
	}

	public void applyBigNumericalFieldLabelStyle(JLabel label) {
		applyTextStyle(label, fontTheme.getBigNumericalFieldFont(), colorTheme.getTextLabelColor());
	}

	public void applyRawTextLabelStyle(JLabel label) {
		// The same look as applyFieldLabelStyle.
		applyTextStyle(label, fontTheme.getFieldFont(), colorTheme.getTextLabelColor());
	}

	public void applyCheckboxStyle(JCheckBox checkBox) {
		// Not opaque, so the panel's background shows behind the box.
		checkBox.setOpaque(false);
		applyTextStyle(checkBox, fontTheme.getMetaDataFieldFont(), colorTheme.getTextLabelColor());
	}

	public void applySpinnerStyle(JSpinner spinner) {
		spinner.setFont(fontTheme.getNumericalFieldFont());
		// Only the default editors expose a text field; a custom editor keeps its own font.
		if (spinner.getEditor() instanceof JSpinner.DefaultEditor)
			((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setFont(fontTheme.getNumericalFieldFont());
	}

}
