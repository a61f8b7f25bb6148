package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;

/**
 * Layout pieces that the wallet panels and the small dialogs share: grid forms of captioned rows,
 * titled sections, the scrolling page of a panel, and the message and button row of a dialog.
 */
final class Forms {

	private Forms() {
	}

	private static Color background() {
		return GUI.getSettings().getColorTheme().getBackgroundColor();
	}

	/** A themed grid panel with an empty border of the given width. */
	static JPanel form(int border) {
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(background());
		panel.setBorder(BorderFactory.createEmptyBorder(border, border, border, border));
		return panel;
	}

	/** A themed grid panel with a titled border. */
	static JPanel section(String title) {
		final Settings settings = GUI.getSettings();
		final JPanel panel = new JPanel(new GridBagLayout());
		panel.setBackground(background());
		panel.setBorder(BorderFactory.createTitledBorder(null, title, TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, settings.getFontTheme().getFieldFont(),
				settings.getColorTheme().getTextLabelColor()));
		return panel;
	}

	/** A label in the caption style of the forms. */
	static JLabel caption(String text) {
		final JLabel label = new JLabel(text);
		GUI.getSettings().applyMetaDataFieldLabelStyle(label);
		return label;
	}

	/** Adds a caption and its component on one row; a text field gets the field font. */
	static void addRow(JPanel form, int row, String caption, JComponent field) {
		form.add(caption(caption), cell(0, row));
		if (field instanceof JTextField) {
			field.setFont(GUI.getSettings().getFontTheme().getFieldFont());
		}
		form.add(field, cell(1, row));
	}

	/** Grid cell at column x, row y; the field column (1) takes the spare width. */
	static GridBagConstraints cell(int x, int y) {
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.insets = new Insets(6, 6, 6, 6);
		c.anchor = GridBagConstraints.WEST;
		if (x == 1) {
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
		}
		return c;
	}

	/** Right-aligned cell of a form's action button. */
	static GridBagConstraints buttonCell(int row) {
		final GridBagConstraints c = cell(1, row);
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		c.gridwidth = 2;
		return c;
	}

	/** A themed row of components, 12 pixels apart. */
	static JPanel flow(int align, JComponent... components) {
		final JPanel panel = new JPanel(new FlowLayout(align, 0, 0));
		panel.setBackground(background());
		for (int i = 0; i < components.length; i++) {
			if (i > 0) {
				panel.add(Box.createHorizontalStrut(12));
			}
			panel.add(components[i]);
		}
		return panel;
	}

	/** Lays the form out at the top of the page, in a scroll pane that fills the page. */
	static void setPage(JPanel page, JPanel form) {
		final JPanel content = new JPanel(new BorderLayout());
		content.setBackground(background());
		content.add(form, BorderLayout.NORTH);
		setScrollPage(page, content);
	}

	/** Lays the content out in a borderless scroll pane that fills the page. */
	static void setScrollPage(JPanel page, JComponent content) {
		final JScrollPane scrollPane = new JScrollPane(content);
		scrollPane.setBorder(null);
		scrollPane.getVerticalScrollBar().setUnitIncrement(6);
		page.setLayout(new BorderLayout());
		page.setBackground(background());
		page.add(scrollPane, BorderLayout.CENTER);
	}

	/** The themed content panel of a dialog. */
	static JPanel dialogPanel() {
		final JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.setBackground(background());
		return panel;
	}

	/** A dialog message in the field style, wrapped at the given width. */
	static JLabel message(String text, int width) {
		final JLabel label = new JLabel(html(text, width));
		GUI.getSettings().applyFieldLabelStyle(label);
		return label;
	}

	/**
	 * @return The text as HTML that wraps at the given width, line breaks kept
	 */
	static String html(String text, int width) {
		return "<html><div style='width:" + width + "px'>"
				+ text.replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</div></html>";
	}

	/**
	 * @return A row of two buttons, first and second style, that run the given actions
	 */
	static JPanel buttons(JLabel first, Runnable firstAction, JLabel second, Runnable secondAction) {
		final Settings settings = GUI.getSettings();
		final JPanel panel = new JPanel(new GridLayout(1, 2, 10, 0));
		panel.setOpaque(false);
		settings.firstButton(first, firstAction).setPreferredSize(new Dimension(180, 36));
		settings.secondButton(second, secondAction);
		panel.add(first);
		panel.add(second);
		return panel;
	}

}
