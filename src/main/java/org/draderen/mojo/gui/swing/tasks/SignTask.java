/*
 * Builds and signs a transaction from form input and saves it to a new file instead of sending it.
 * task() turns the payment and fee text into satochi amounts and checks the output path, the
 * source, and either the single destination or the MTX destination. If no change entry was
 * supplied, it activates one with AddAccountTask. It then asks the user to confirm, signs with
 * source.sign and writes the bytes. If the user declines a dialog, the aborted flag is set, so the
 * success message is skipped.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.mtx.MTXDestination;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.frames.WalletFrame;
import org.draderen.mojo.gui.swing.frames.WarningOptionFrame;

public class SignTask extends AbstractGUITask {
	
	private final String payment;
	private final String fee;
	/**
	 * True when the payment, fee and offline balance strings are already in satochis; false sends
	 * payment and fee through parseMCMToSatochis.
	 */
	private final boolean satochi;
	private final WalletEntryModel source;
	private final WalletEntryModel destination;
	private final MTXDestination mtxDestination;
	private final String fileName;
	/**
	 * When true, signing uses the user-entered offlineBalance instead of the balance the wallet
	 * knows, and the change entry's isValid check is skipped.
	 */
	private final boolean offline;
	private final String offlineBalance;
	private final WalletFrame parent;
	/**
	 * Not final because task() fills it with a newly activated entry when the caller passes null.
	 */
	private WalletEntryModel change;
	/**
	 * Set when the user declines a dialog; the task then returns normally, but skipResultOnSuccess
	 * hides the success message.
	 */
	private boolean aborted = false;
	
	public SignTask(String payment, String fee, boolean satochi,
			WalletEntryModel source, WalletEntryModel destination, MTXDestination mtxDestination, 
			WalletEntryModel change,
			String fileName, boolean offline, String offlineBalance, 
			WalletFrame parent, Logger log) {
		super("Signing transaction", 
				"Success", "Transaction successfully signed !"
				, log);
		this.payment = payment;
		this.fee = fee;
		this.satochi = satochi;
		this.source = source;
		this.destination = destination;
		this.mtxDestination = mtxDestination;
		this.change = change;
		this.fileName = fileName;
		this.offline = offline;
		this.offlineBalance = offlineBalance;
		this.parent = parent;
	}
	
	@Override
	public boolean skipResultOnSuccess() {
		// Returning true after an abort stops a declined signing from being reported as
		// "Transaction successfully signed !".
		return aborted;
	}

	@Override
	public void task() throws Exception {
		// check fields
		log.info("Parsing amounts");
		BigInteger payment;
		BigInteger fee;
		// Both amounts use the same unit, so a form in satochi mode parses "1500" as 1500 satochis
		// for the payment and the fee alike.
		if(satochi) {
			payment = Utils.parseSatochis(this.payment);
			fee = Utils.parseSatochis(this.fee);
		}else {
			payment = Utils.parseMCMToSatochis(this.payment);
			fee = Utils.parseMCMToSatochis(this.fee);
		}
		
		if(payment.signum() < 0)
			throw new IllegalArgumentException("Payment cannot be negative");

		log.info("Checking file path");
		Path path = Paths.get(fileName);
		// Checked before any wallet work or dialog, so an existing file is never overwritten and
		// the user is not asked to confirm a signing that could not be saved.
		if(Files.exists(path)) {
			throw new RuntimeException("File '" + path + "' already exists");
		}
		
		if(source == null)
			throw new Exception("Source not set");
		
		if(!source.isValid())
			throw new Exception("Source is not valid");
		
		if(!source.hasSecret())
			throw new RuntimeException("Source address must have a secret");	
		
		byte[] destinationAddress;
		// A single destination entry contributes its raw address; otherwise the MTX entries are
		// serialized by the wallet service into the bytes passed to sign.
		if(destination == null) {
			if(mtxDestination == null)
				throw new Exception("Destination not set");
			if(mtxDestination.getEntries().isEmpty())
				throw new Exception("MTX destination is empty");
			destinationAddress = GUI.getMojo().getWalletService().serializeMTXDestination(mtxDestination);
		}else {
			if(!destination.isValid())
				throw new Exception("Destination is not valid");
			destinationAddress = destination.getAddress();
		}
		
		// change activation / check
		if(change == null) {
			String tag = source.getTagHex();
			if(tag == null)
				throw new Exception("Cannot roll an empty tag");
			log.info("Activating new change address");
			AddAccountTask addAccountTask = new AddAccountTask(source.getName(), tag, null, true, true, parent, log);
			addAccountTask.task();
			change = addAccountTask.getNewEntry();
		}
	
		if(!offline && !change.isValid())
			throw new Exception("Change is not valid");
		// A change entry without a secret needs an explicit yes from the user; closing the dialog
		// returns null, and that counts as no.
		if(!change.hasSecret()) {
			WarningOptionFrame optionFrame = new WarningOptionFrame(parent, "Change address without secret",
					"You do not hold the secret of the change address. \n\n"
					+ "You will lost control of the change amount when the transaction is pushed ! ", 
					"Do you want to continue ?");
			optionFrame.setVisible(true);
			Boolean choice = optionFrame.getChoice();
			if(choice == null || !choice) {
				log.info("Abort");
				aborted = true;
				return;
			}
		}
		
		// signing
		
		String amount = GUI.getSettings().formatAmountUnit(payment);
		
		WarningOptionFrame optionFrame = new WarningOptionFrame(parent, "Sign transaction",
				"You are about to generate a transaction of " + amount + "\n\n"
				+ "NOTE: Anyone with access to the transaction file will be able to trigger the payment", 
				"Do you want to sign this transaction ?");
		optionFrame.setVisible(true);
		Boolean choice = optionFrame.getChoice();
		// Only an explicit TRUE leads to signing; null or false falls through to the abort branch.
		if(choice != null && choice) {
			
			log.info("Signing transaction");
			
			BigInteger balance;
			
			if(offline) {
				// In satochi mode the balance must be a plain long after trimming, so "1000 "
				// parses as 1000 and "1.5" throws NumberFormatException.
				if(satochi)
					balance = BigInteger.valueOf(Long.parseLong(offlineBalance.trim()));
				else
					balance = Utils.parseMCMToSatochis(offlineBalance.trim());
				if(balance.signum() < 0)
					throw new IllegalArgumentException("Balance cannot be negative");
			}else {
				// A null balance tells sign to work without a user-supplied balance, as in the
				// online case.
				balance = null;
			}
			
			byte[] transaction = source.sign(
					payment, 
					fee, 
					destinationAddress, 
					change,
					balance);
			
			log.info("Writing transaction to " + path);
			// Files.write with no options creates the file or truncates it; the earlier existence
			// check is what keeps it new.
			Files.write(path, transaction);
			
		}else {
			log.info("Abort");
			aborted = true;
		}
		
	}

}
