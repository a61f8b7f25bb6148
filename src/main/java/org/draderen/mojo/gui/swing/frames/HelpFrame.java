package org.draderen.mojo.gui.swing.frames;

import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.draderen.mojo.gui.swing.GUI;

/**
 * Window that shows the help and licence text of the application.
 */
public class HelpFrame extends JDialog {

	/**
	 * @param parent The window that opens the help
	 */
	public HelpFrame(Window parent) {
		super(parent, "Help");
		final JEditorPane editorPane = new JEditorPane("text/html", GUI.getMojo().getHTMLLicense());
		editorPane.setEditable(false);
		editorPane.setCaretPosition(0);
		final JScrollPane scrollPane = new JScrollPane(editorPane);
		scrollPane.setPreferredSize(new Dimension(700, 550));
		add(scrollPane);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(parent);
	}

}
