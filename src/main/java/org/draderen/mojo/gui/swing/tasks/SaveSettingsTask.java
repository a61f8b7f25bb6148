/*
 * Validates a map of setting keys to string values and, only if every check passes, copies them
 * into the application's live settings and saves them. Validation runs on a fresh Settings object
 * filled from the map alone, so each checked key must be present in the map itself; values already
 * in the live settings do not count. The first failing check throws, leaving the live settings
 * unchanged and nothing saved.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.util.Map;
import java.util.logging.Logger;

import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;

public class SaveSettingsTask extends AbstractGUITask {

	private final Map<String, String> newSettings;
	
	public SaveSettingsTask(Map<String, String> newSettings, Logger log) {
		super("Saving settings", "Success", "<html>Settings saved !<br>Restart the application<html>", log);
		this.newSettings = newSettings;
	}

	@Override
	public boolean skipResultOnSuccess() {
		return false;
	}
	
	@Override
	public void task() throws Exception {
		
		// Scratch settings used only for validation; nothing written here reaches the live
		// settings.
		Settings updatedSettings = new Settings(null);
		for (Map.Entry<String, String> e : newSettings.entrySet()) {
			log.info("Loading setting [" + e + "]");
			updatedSettings.setProperty(e.getKey(), e.getValue());
		}
		
		log.info("Checking wallet.update.heartbeat");
		// A null result fails with 'not set', which covers a key absent from the map; the numeric
		// checks that follow reject zero and negative values.
		Integer update = updatedSettings.getInteger("wallet.update.heartbeat");
		if (update == null) throw new RuntimeException("Property 'wallet.update.heartbeat' not set");
		// Example: a heartbeat of 0 or -5 throws 'Invalid', while a missing key throws 'not set';
		// both are RuntimeExceptions thrown out of task().
		if (update <= 0) throw new RuntimeException("Invalid 'wallet.update.heartbeat'");
		log.info("Checking wallet.update.timeout");
		Integer updateTimeout = updatedSettings.getInteger("wallet.update.timeout");
		if (updateTimeout == null) throw new RuntimeException("Property 'wallet.update.timeout' not set");
		if (updateTimeout <= 0) throw new RuntimeException("Invalid 'wallet.update.timeout'");
		log.info("Checking wallet.update.threads");
		Integer updateThreads = updatedSettings.getInteger("wallet.update.threads");
		if (updateThreads == null) throw new RuntimeException("Property 'wallet.update.threads' not set");
		if (updateThreads <= 0) throw new RuntimeException("Invalid 'wallet.update.threads'");
		log.info("Checking wallet.resolve.timeout");
		Integer resolveTimeout = updatedSettings.getInteger("wallet.resolve.timeout");
		if (resolveTimeout == null) throw new RuntimeException("Property 'wallet.resolve.timeout' not set");
		if (resolveTimeout <= 0) throw new RuntimeException("Invalid 'wallet.resolve.timeout'");
		log.info("Checking wallet.send.timeout");
		Integer sendTimeout = updatedSettings.getInteger("wallet.send.timeout");
		if (sendTimeout == null) throw new RuntimeException("Property 'wallet.send.timeout' not set");
		if (sendTimeout <= 0) throw new RuntimeException("Invalid 'wallet.send.timeout'");
		
		log.info("Checking wallet.mode.advanced");
		Boolean modeAdvanced = updatedSettings.getBoolean("wallet.mode.advanced");
		// Only presence is checked for the mode flag.
		if (modeAdvanced == null) throw new RuntimeException("Property 'wallet.mode.advanced' not set");
		
		log.info("Checking network.coreips.providers");
		String providers = updatedSettings.getProperty("network.coreips.providers");
		// Only null is rejected for the three coreips values, so any string value passes.
		if (providers == null) throw new RuntimeException("Property 'network.coreips.providers' not set");
		log.info("Checking network.coreips.file");
		String coreipFile = updatedSettings.getProperty("network.coreips.file");
		if (coreipFile == null) throw new RuntimeException("Property 'network.coreips.file' not set");
		log.info("Checking network.coreips.nodes");
		String nodes = updatedSettings.getProperty("network.coreips.nodes");
		if (nodes == null) throw new RuntimeException("Property 'network.coreips.nodes' not set");
		log.info("Checking network.port");
		// Only values of zero or below are rejected for the port.
		Integer port = updatedSettings.getInteger("network.port");
		if (port == null) throw new RuntimeException("Property 'network.port' not set");
		if (port <= 0) throw new RuntimeException("Invalid 'network.port'");
		log.info("Checking network.socket.connect.timeout");
		Integer socketTimeout = updatedSettings.getInteger("network.socket.connect.timeout");
		if (socketTimeout == null) throw new RuntimeException("Property 'network.socket.connect.timeout' not set");
		if (socketTimeout <= 0) throw new RuntimeException("Invalid 'network.socket.connect.timeout'");
		log.info("Checking network.socket.read.timeout");
		Integer readTimeout = updatedSettings.getInteger("network.socket.read.timeout");
		if (readTimeout == null) throw new RuntimeException("Property 'network.socket.read.timeout' not set");
		if (readTimeout <= 0) throw new RuntimeException("Invalid 'network.socket.read.timeout'");
		log.info("Checking network.socket.timeout.retries");
		Integer socketTimeoutRetries = updatedSettings.getInteger("network.socket.timeout.retries");
		if (socketTimeoutRetries == null) throw new RuntimeException("Property 'network.socket.timeout.retries' not set");
		// Retries may be zero, unlike the timeouts above; only a negative count is rejected.
		if (socketTimeoutRetries < 0) throw new RuntimeException("Invalid 'network.socket.timeout.retries'");
		log.info("Checking network.quorum.size");
		Integer peerSize = updatedSettings.getInteger("network.quorum.size");
		if (peerSize == null) throw new RuntimeException("Property 'network.quorum.size' not set");
		if (peerSize <= 0) throw new RuntimeException("Invalid 'network.quorum.size'");
		
		log.info("Checking network.map.maxDepth");
		Integer mapMaxDepth = updatedSettings.getInteger("network.map.maxDepth");
		if (mapMaxDepth == null) throw new RuntimeException("Property 'network.map.maxDepth' not set");
		// Map depth may be zero; map size, timeout and heartbeat must be positive.
		if (mapMaxDepth < 0) throw new RuntimeException("Invalid 'network.map.maxDepth'");
		log.info("Checking network.map.maxSize");
		Integer mapMaxSize = updatedSettings.getInteger("network.map.maxSize");
		if (mapMaxSize == null) throw new RuntimeException("Property 'network.map.maxSize' not set");
		if (mapMaxSize <= 0) throw new RuntimeException("Invalid 'network.map.maxSize'");
		log.info("Checking network.map.timeout");
		Integer mapTimeout = updatedSettings.getInteger("network.map.timeout");
		if (mapTimeout == null) throw new RuntimeException("Property 'network.map.timeout' not set");
		if (mapTimeout <= 0) throw new RuntimeException("Invalid 'network.map.timeout'");
		log.info("Checking network.map.heartbeat");
		Integer mapHeartbeat = updatedSettings.getInteger("network.map.heartbeat");
		if (mapHeartbeat == null) throw new RuntimeException("Property 'network.map.heartbeat' not set");
		if (mapHeartbeat <= 0) throw new RuntimeException("Invalid 'network.map.heartbeat'");

		log.info("Calling settings service");
		// Reached only after every check has passed; the same map entries are now written to the
		// live settings.
		Settings settings = GUI.getSettings();
		
		for (Map.Entry<String, String> e : newSettings.entrySet()) {
			log.info("Updating setting [" + e + "]");
			settings.setProperty(e.getKey(), e.getValue());
		}
		
		log.info("Saving file");
		// If save throws, the in-memory changes made above stay in place.
		settings.save();
		
	}

}
