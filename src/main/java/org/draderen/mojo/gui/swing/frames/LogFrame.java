/*
 * Streams the application's log records into a read-only text area while the window is open. The
 * constructor registers the frame with the log service, and a window listener unregisters it once
 * the window is disposed, so a closed window stops receiving records. onLog formats each record on
 * the calling thread and hands only the text to the event thread.
 */
package org.draderen.mojo.gui.swing.frames;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.LogRecord;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.draderen.mojo.api.log.LogListener;
import org.draderen.mojo.api.log.LogService;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;

/**
 * Window that shows the log records of the application from the moment it opens.
 */
public class LogFrame extends JFrame implements LogListener {

	private final LogService logService;
	private final JTextArea logTextArea = new JTextArea(30, 100);

	public LogFrame() {
		setTitle("Log");
		final Settings settings = GUI.getSettings();
		logTextArea.setEditable(false);
		logTextArea.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
		logTextArea.setForeground(settings.getColorTheme().getTextLabelColor());
		logTextArea.setCaretColor(settings.getColorTheme().getTextLabelColor());
		logTextArea.setFont(settings.getFontTheme().getNumericalFieldFont());
		add(new JScrollPane(logTextArea));
		setIconImages(settings.getBlueIcons());
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		logService = GUI.getMojo().getLogService();
		logService.addListener(this);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Runs after dispose, which closing the window triggers through DISPOSE_ON_CLOSE.
				logService.removeListener(LogFrame.this);
			}
		});
		pack();
		setLocationRelativeTo(null);
	}

	@Override
	public void onLog(LogRecord record) {
		final String line = logService.format(record);
		SwingUtilities.invokeLater(() -> {
			// A newline is added only when the formatted line lacks one, so each record starts its
			// own line.
			logTextArea.append(line.endsWith("\n") ? line : line + "\n");
			// Moving the caret to the end scrolls the view to the newest record.
			logTextArea.setCaretPosition(logTextArea.getDocument().getLength());
		});
	}

}
