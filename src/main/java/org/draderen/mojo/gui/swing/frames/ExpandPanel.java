package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.tasks.ExpandTask;

/**
 * Panel that adds a batch of unused addresses to the wallet address pool through ExpandTask. It has
 * no navigation label: NewAccountPanel opens it.
 */
public class ExpandPanel extends JPanel implements MouseListener {

	/** Owner of the progress dialogs. */
	private final WalletFrame parent;
	private final JTextField batchSizeTextField = new JTextField("10");
	private final JLabel expandLabel = new JLabel("Expand");

	public ExpandPanel(WalletFrame parent) {
		this.parent = parent;
		final Settings settings = GUI.getSettings();
		final Color background = settings.getColorTheme().getBackgroundColor();
		final JPanel form = new JPanel(new GridBagLayout());
		form.setBackground(background);
		form.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		final JLabel infoLabel = new JLabel("Adds unused addresses to the wallet address pool.");
		settings.applyRawTextLabelStyle(infoLabel);
		final GridBagConstraints infoCell = cell(0, 0);
		infoCell.gridwidth = 2;
		form.add(infoLabel, infoCell);
		final JLabel batchSizeMetaLabel = new JLabel("Batch size (1 - 1000)");
		settings.applyMetaDataFieldLabelStyle(batchSizeMetaLabel);
		form.add(batchSizeMetaLabel, cell(0, 1));
		batchSizeTextField.setFont(settings.getFontTheme().getFieldFont());
		form.add(batchSizeTextField, cell(1, 1));
		settings.applyFirstButtonStyle(expandLabel);
		expandLabel.setPreferredSize(new Dimension(216, 60));
		expandLabel.addMouseListener(this);
		final GridBagConstraints expandCell = cell(1, 2);
		expandCell.fill = GridBagConstraints.NONE;
		expandCell.anchor = GridBagConstraints.EAST;
		form.add(expandLabel, expandCell);

		final JPanel content = new JPanel(new BorderLayout());
		content.setBackground(background);
		content.add(form, BorderLayout.NORTH);
		final JScrollPane scrollPane = new JScrollPane(content);
		scrollPane.setBorder(null);
		scrollPane.getVerticalScrollBar().setUnitIncrement(6);
		setLayout(new BorderLayout());
		setBackground(background);
		add(scrollPane, BorderLayout.CENTER);
	}

	/** Grid cell at column x, row y; the field column (1) takes the spare width. */
	private static GridBagConstraints cell(int x, int y) {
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

	/** Runs ExpandTask with the typed batch size; the task checks the range. */
	@Override
	public void mouseClicked(MouseEvent e) {
		if (e.getSource() == expandLabel) {
			final ExpandTask task = new ExpandTask(batchSizeTextField.getText().trim(), GUI.getLogger());
			new ProgressFrame(parent).execute(task);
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
		if (e.getSource() == expandLabel) {
			GUI.getSettings().applyFirstButtonMouseOverStyle(expandLabel);
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		if (e.getSource() == expandLabel) {
			GUI.getSettings().applyFirstButtonStyle(expandLabel);
		}
	}
}
