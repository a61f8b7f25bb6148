/*
 * Converts a hex tag to bytes, asks the network service to resolve it within the configured
 * wallet.resolve.timeout, and keeps the returned address for the caller to read through
 * getResolvedAddress once task() has finished without throwing.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.time.Duration;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkResolve;
import org.draderen.mojo.gui.swing.GUI;

public class ResolveTagTask extends AbstractGUITask {

	private final String tagHex;
	
	private byte[] resolvedAddress;
	
	public ResolveTagTask(String tag, Logger log) {
		super("Resolving tag", "Success", "Tag successfully resolved !", log);
		this.tagHex = tag;
	}

	@Override
	public boolean skipResultOnSuccess() {
		return true; // No user presentation
	}

	@Override
	public void task() throws Exception {
		
		if (tagHex == null || tagHex.isEmpty()) throw new Exception("Tag not set");
		
		log.info("Converting tag to bytes");
		byte[] tag = Utils.hexToBytes(tagHex);
		
		log.info("Calling wallet service");
		
		log.info("Resolving tag");
		Duration timeout = GUI.getSettings().getMillisecAsDuration("wallet.resolve.timeout");
		NetworkResolve networkResolve = GUI.getMojo().getNetworkService().resolve(tag, timeout);
		// Stays null if task() throws before this point, for example on a null or empty tag or a
		// failed resolve.
		resolvedAddress = networkResolve.getAddress();
		
	}

	public byte[] getResolvedAddress() {
		return resolvedAddress;
	}

	public String getTagHex() {
		return tagHex;
	}
	
}
