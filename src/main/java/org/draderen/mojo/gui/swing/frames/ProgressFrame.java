package org.draderen.mojo.gui.swing.frames;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.tasks.GUITask;

/**
 * Modal window that runs a task off the event thread and shows its header, its log lines as they
 * come, then its result. {@link #execute(GUITask)} returns once the task has ended and the user has
 * closed the window with OK (at once on a success the task asks not to show).
 */
public class ProgressFrame extends JDialog {

	private static final SimpleFormatter FORMATTER = new SimpleFormatter();

	private final JLabel headerLabel = new JLabel();
	private final JTextArea logTextArea = new JTextArea(12, 50);
	private final JLabel resultLabel = new JLabel();
	private final JLabel okLabel = new JLabel("OK");
	private GUITask task;
	/** Set on the event thread once the task has ended; the window may then be closed. */
	private boolean ended;
	/** Set on the event thread when the window is closed, so that it is never shown after. */
	private boolean closed;

	/**
	 * @param owner The window the progress window is modal to
	 */
	public ProgressFrame(Window owner) {
		super(owner, ModalityType.APPLICATION_MODAL);
		final Settings settings = GUI.getSettings();
		final JPanel panel = Forms.dialogPanel();
		settings.applyMetaDataFieldLabelStyle(headerLabel);
		panel.add(headerLabel, BorderLayout.NORTH);
		logTextArea.setEditable(false);
		logTextArea.setLineWrap(true);
		logTextArea.setBackground(settings.getColorTheme().getLeftPanelBackgroundColor());
		logTextArea.setForeground(settings.getColorTheme().getTextLabelColor());
		logTextArea.setFont(settings.getFontTheme().getNumericalFieldFont());
		panel.add(new JScrollPane(logTextArea), BorderLayout.CENTER);
		final JPanel bottomPanel = new JPanel(new BorderLayout(10, 10));
		bottomPanel.setOpaque(false);
		settings.applyFieldLabelStyle(resultLabel);
		bottomPanel.add(resultLabel, BorderLayout.CENTER);
		settings.firstButton(okLabel, this::close);
		okLabel.setPreferredSize(new Dimension(120, 36));
		okLabel.setVisible(false);
		bottomPanel.add(okLabel, BorderLayout.EAST);
		panel.add(bottomPanel, BorderLayout.SOUTH);
		setContentPane(panel);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// A running task cannot be left behind.
				if (ended)
					close();
			}
		});
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Runs the task and blocks until it has ended and the window is closed. Works on the event
	 * thread (the modal window keeps events flowing) and on any other thread.
	 */
	public void execute(final GUITask task) {
		this.task = task;
		setTitle(task.getProcessingHeader());
		headerLabel.setText(task.getProcessingHeader());
		final Thread thread = new Thread(() -> {
			task.start(record -> SwingUtilities.invokeLater(() -> appendLog(record)));
			SwingUtilities.invokeLater(this::showResult);
		});
		thread.setName("gui task");
		thread.setDaemon(true);
		thread.start();
		if (SwingUtilities.isEventDispatchThread()) {
			showModal();
		} else {
			try {
				SwingUtilities.invokeAndWait(() -> showModal());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private void showModal() {
		// The task may have ended, and the window closed, before this runs.
		if (!closed)
			setVisible(true);
	}

	private void appendLog(LogRecord record) {
		logTextArea.append(FORMATTER.formatMessage(record) + "\n");
		logTextArea.setCaretPosition(logTextArea.getDocument().getLength());
	}

	private void showResult() {
		ended = true;
		final Settings settings = GUI.getSettings();
		final Exception exception = task.getException();
		if (exception == null) {
			if (task.skipResultOnSuccess()) {
				close();
				return;
			}
			headerLabel.setText(task.getSuccessHeader());
			resultLabel.setText(task.getSuccessMessage());
			resultLabel.setForeground(settings.getColorTheme().getOkColor());
		} else {
			headerLabel.setText("Error");
			final String message = exception.getMessage() == null ? exception.toString() : exception.getMessage();
			resultLabel.setText(Forms.html(message, 360));
			resultLabel.setForeground(settings.getColorTheme().getKoColor());
		}
		okLabel.setVisible(true);
		pack();
		okLabel.requestFocusInWindow();
	}

	private void close() {
		closed = true;
		dispose();
	}

}
