/*
 * Activates a wallet account with an optional tag as a background GUI task. It first warns if the
 * tag is already used by an updateable entry and stops if the user does not confirm. Entries
 * returned by GUI.getArchivables are lightly flagged archived before activation. If the network
 * already knows the tag, the new entry's address must match it; otherwise, if a fountain is given,
 * the address is registered by an HTTP GET. A failed fountain call archives the new entry, and a
 * successful one marks it pending.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.awt.Window;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkTagEntry;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.frames.WarningOptionFrame;

public class AddAccountTask extends AbstractGUITask {

	private final String name;
	private final String tagHex;
	private final String fountain;
	private final boolean offline;
	private final boolean skipDuplicateCheck;
	private final Window parent;
	/**
	 * Set when the user declines the duplicate warning; skipResultOnSuccess returns it to suppress
	 * the success message.
	 */
	private boolean aborted = false;
	/**
	 * Stays null if the task aborts or activation throws.
	 */
	private WalletEntryModel newEntry;

	public AddAccountTask(String name, String tag, String fountain, boolean offline, boolean skipDuplicateCheck,
			Window parent, Logger log) {
		super("Activating account", "Success", "Account successfully activated !", log);
		this.name = name;
		this.tagHex = tag;
		this.fountain = fountain;
		this.offline = offline;
		this.skipDuplicateCheck = skipDuplicateCheck;
		this.parent = parent;
	}

	@Override
	public boolean skipResultOnSuccess() {
		return aborted;
	}

	@Override
	public void task() throws Exception {
		// A null or empty hex string means an untagged account.
		byte[] tag = tagHex == null || tagHex.isEmpty() ? null : Utils.hexToBytes(tagHex);
		WalletModel wallet = GUI.getMojo().getWalletService().getWallet();
		List<WalletEntryModel> duplicateTags = new ArrayList<>();
		if (!skipDuplicateCheck) {
			for (WalletEntryModel wem : wallet.getWalletEntries(new ArrayList<WalletEntryModel>())) {
				// The loop breaks on the first match, so the list holds at most one entry; a null
				// tag never matches, so untagged accounts skip the warning.
				if (wem.isUpdateable() && tag != null && wem.getTag() != null && Arrays.equals(wem.getTag(), tag)) {
					duplicateTags.add(wem);
					break;
				}
			}
		}
		if (duplicateTags.size() > 0) {
			WarningOptionFrame optionFrame = new WarningOptionFrame(parent, "Duplicate tag",
					duplicateTags.size() + " account(s) with the same tag already exist in the wallet:\n\n "
							+ duplicateTags,
					"Do you want to continue anyway ?");
			optionFrame.setVisible(true);
			Boolean choice = optionFrame.getChoice();
			// A null choice counts as a refusal, just like an explicit no.
			if (!Boolean.TRUE.equals(choice)) {
				log.info("Operation aborted");
				aborted = true;
				return;
			}
		}
		List<WalletEntryModel> archivables = GUI.getArchivables(new ArrayList<>());
		if (!archivables.isEmpty()) {
			for (WalletEntryModel wem : archivables) {
				log.info("Lazy flagging archivable entry [" + wem + "]");
			}
			wallet.lightFlagArchived(archivables);
		}
		// The setting is in milliseconds and becomes the timeout for resolving the tag during
		// activation.
		Duration resolveTimeout = GUI.getSettings().getMillisecAsDuration("wallet.resolve.timeout");
		newEntry = wallet.activate(name, tag, offline, resolveTimeout);
		NetworkTagEntry networkTagEntry = newEntry.getNetworkTagEntry();
		// A network tag entry means the tag is already known, so no registration happens; only an
		// address mismatch is an error.
		if (networkTagEntry != null) {
			if (!newEntry.getAddressHex().equals(networkTagEntry.getAddressHex())) {
				throw new Exception("Existing entry [" + newEntry + "] does not match resolve address ["
						+ networkTagEntry.getAddressHex() + "]");
			}
		} else if (fountain != null && !fountain.isEmpty()) {
			// registration is needed
			if (newEntry.getTagHex() == null) {
				throw new Exception("Cannot register a non tagged address");
			}
			// The request URL is the trimmed, lowercased fountain followed by a slash and the new
			// address hex.
			String fountainAddress = fountain.trim().toLowerCase(Locale.ENGLISH);
			log.info("Connecting to fountain " + fountainAddress);
			URL fountainUrl = new URL(fountainAddress + "/" + newEntry.getAddressHex());
			HttpURLConnection con = (HttpURLConnection) fountainUrl.openConnection();
			// Only the connect timeout is set, at 60 seconds; reads use the connection default.
			con.setConnectTimeout(60000);
			con.setRequestMethod("GET");
			int responseCode = con.getResponseCode();
			InputStream is;
			// Any status other than 200 reads the error stream so the fountain's message can go
			// into the exception text.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				is = con.getErrorStream();
			} else {
				is = con.getInputStream();
			}
			StringBuilder response = new StringBuilder();
			// the error stream is null when the server sent no body
			if (is != null) {
				BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
			}
			// Statuses outside 200 to 299 archive the just-activated entry before failing, so it
			// is not left active unregistered.
			if (responseCode < 200 || responseCode > 299) {
				// registration failed - forget the address
				wallet.flagArchived(newEntry);
				throw new Exception("Fountain error (" + responseCode + ") - " + response.toString());
			}
			GUI.addActivationPending(newEntry);
			log.info("Fountain response (" + responseCode + "):" + response);
			// Waits three seconds after a successful registration before the task ends.
			Thread.sleep(3000);
		}
	}

	public WalletEntryModel getNewEntry() {
		return newEntry;
	}
}
