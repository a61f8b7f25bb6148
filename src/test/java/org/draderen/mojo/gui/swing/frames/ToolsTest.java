/*
 * Drives the wallet window's Settings, Log and Help actions through the GuiDriver helpers, and
 * each test starts from wallet(). The first test saves a changed spinner value and checks it in
 * three places: a Settings read fresh from the properties file in the working directory, the live
 * GUI settings and the spinner itself. It also waits for the Log window to echo the save. The
 * second test blanks a stored property before the panel is built and restores it right afterwards.
 * It then expects every spinner to be disabled, no progress window after Save, and the property
 * left unchanged.
 */
package org.draderen.mojo.gui.swing.frames;

import static org.draderen.mojo.gui.swing.frames.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;

import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.junit.jupiter.api.Test;

/**
 * The wallet window's tools: Settings saved and read back, with the Log window showing the save's
 * records, and not saved from a form that failed to load; Help.
 */
class ToolsTest {

	@Test
	void settingsSavedAndReadBackWhileLogShowsThem() throws Exception {
		WalletFrame frame = wallet();
		click(label(frame, "Log"));
		LogFrame log = window(LogFrame.class);

		click(label(frame, "Settings"));
		// A panel can exist before it is shown, so only showing panels are counted, and exactly
		// one must be visible.
		waitFor(() -> all(frame, SettingsPanel.class, java.awt.Component::isShowing).size() == 1, "settings");
		// the map size is the only setting at 10
		JSpinner mapSize = all(frame, JSpinner.class, s -> "10".equals(s.getValue().toString())).get(0);
		set(((JSpinner.DefaultEditor) mapSize.getEditor()).getTextField(), "12");
		click(label(frame, "Save"));
		assertTrue(result().startsWith("Settings saved !"));

		// A new Settings read from the file, so this checks what reached disk, not only the
		// in-memory copy checked on the next line.
		assertEquals(12, new Settings(Path.of("mojo.gui.settings.properties")).getInteger("network.map.maxSize"));
		assertEquals(12, GUI.getSettings().getInteger("network.map.maxSize"));
		assertEquals("12", call(() -> mapSize.getValue().toString()));
		JTextArea logText = all(log, JTextArea.class, t -> true).get(0);
		// The log can be written after the save returns, hence the wait instead of an immediate
		// check.
		waitFor(() -> call(logText::getText).contains("Checking network.map.maxSize"), "log line");
		call(() -> {
			log.dispose();
			return null;
		});
	}

	@Test
	void settingsThatFailedToLoadAreNotSaved() throws Exception {
		WalletFrame frame = wallet();
		// a stored value the form cannot show, as at a start with a missing key
		String heartbeat = GUI.getSettings().getProperty("network.map.heartbeat");
		// The blank value must be in place before display builds the panel, so that the form fails
		// to load it.
		GUI.getSettings().setProperty("network.map.heartbeat", "");
		// Panels already present are remembered, so the wait below accepts only a newly built
		// panel.
		List<SettingsPanel> before = all(frame, SettingsPanel.class, p -> true);
		call(() -> {
			frame.display(SettingsPanel.class, true);
			return null;
		});
		waitFor(() -> call(() -> !all(frame, SettingsPanel.class, p -> p.isShowing() && !before.contains(p)).isEmpty()),
				"settings");
		SettingsPanel panel = call(() -> all(frame, SettingsPanel.class, java.awt.Component::isShowing).get(0));
		// Restored at once, so the final assertion shows that Save wrote nothing over the original
		// value.
		GUI.getSettings().setProperty("network.map.heartbeat", heartbeat);

		// A form that failed to load has none of its spinners enabled.
		assertTrue(call(() -> all(panel, JSpinner.class, JSpinner::isEnabled).isEmpty()));
		click(label(panel, "Save"));
		// A fixed pause instead of a wait: the test checks that something does not happen, so it
		// gives any progress window a second to appear.
		sleep(1000);
		assertTrue(call(() -> all(null, ProgressFrame.class, java.awt.Window::isShowing).isEmpty()));
		assertEquals(heartbeat, GUI.getSettings().getProperty("network.map.heartbeat"));
		call(() -> {
			frame.display(SettingsPanel.class, true);
			return null;
		});
	}

	@Test
	void helpShowsTheLicence() throws Exception {
		click(label(wallet(), "Help"));
		HelpFrame help = window(HelpFrame.class);
		String text = call(() -> all(help, JEditorPane.class, p -> true).get(0).getText());
		assertTrue(text.contains("Mojo licence"), text);
		call(() -> {
			help.dispose();
			return null;
		});
	}

}
