/*
 * Builds, signs and pushes a transaction in one step. task() parses the amounts and checks the
 * source, the destination and the source's known balance. It then works out what is left for
 * change and checks that amount against the wallet's minimum balance. In advanced mode, a warning
 * dialog can override the minimum-balance and tag-roll checks, while otherwise these cases throw.
 * A supplied change entry is checked; a missing one is activated with AddAccountTask. After a
 * final confirmation, the signed bytes are parsed and handed to PushTask. Declines and failures
 * both end with GUI.removeTransactionPending on the change entry, when there is one.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.math.BigInteger;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.api.wallet.mtx.MTXDestination;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.Settings;
import org.draderen.mojo.gui.swing.frames.WalletFrame;
import org.draderen.mojo.gui.swing.frames.WarningOptionFrame;

public class SpendTask extends AbstractGUITask {

	private final String payment;
	private final String fee;
	private final boolean satochi;
	private final WalletEntryModel source;
	private final WalletEntryModel destination;
	private final MTXDestination mtxDestination;
	private final WalletFrame parent;
	/**
	 * Either supplied by the caller or created during task(); getChange exposes whichever entry
	 * was used.
	 */
	private WalletEntryModel change;
	
	/**
	 * Read by skipResultOnSuccess and by the finally block, which cleans up only when the user
	 * declined.
	 */
	private boolean aborted = false;
	
	public SpendTask(String payment, String fee, boolean satochi,
			WalletEntryModel source, WalletEntryModel destination, MTXDestination mtxDestination, 
			WalletEntryModel change,
			WalletFrame parent, Logger log) {
		super("Sending transaction", 
				"Success", "Transaction has been sent !"
				, log);
		this.payment = payment;
		this.fee = fee;
		this.satochi = satochi;
		this.source = source;
		this.destination = destination;
		this.mtxDestination = mtxDestination;
		this.change = change;
		this.parent = parent;
	}
	
	@Override
	public boolean skipResultOnSuccess() {
		return aborted;
	}

	@Override
	public void task() throws Exception {
		
		// Every check and dialog runs inside this try, so any failure or decline after a change
		// entry exists still reaches the cleanup below.
		try {
			log.info("Parsing payment amount");
			BigInteger payment;
			BigInteger fee;
			
			if(satochi) {
				payment = Utils.parseSatochis(this.payment);
				fee = Utils.parseSatochis(this.fee);
			}else {
				payment = Utils.parseMCMToSatochis(this.payment);
				fee = Utils.parseMCMToSatochis(this.fee);
			}
			
			
			if(payment.signum() < 0)
				throw new IllegalArgumentException("Payment cannot be negative");
	
			if(source == null)
				throw new Exception("Source not set");
			
			if(!source.isValid())
				throw new Exception("Source is not valid");
	
			if(!source.hasSecret())
				throw new RuntimeException("Source address must have a secret");
			
			byte[] destinationAddress;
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
			
			Settings settings = GUI.getSettings();
			WalletService walletService = GUI.getMojo().getWalletService();
			
			// The wallet's recorded balance is required; without it, the change amount cannot be
			// computed and the task stops.
			BigInteger sourceBalance = source.getBalance() != null && 
					source.getBalance().getBalance() != null ?
							source.getBalance().getBalance() : null;
					
			if(sourceBalance == null)
				throw new Exception("Could not get source balance");
					
			BigInteger minBalance = GUI.getMojo().getWalletService().getMinBalance();
	
			// In advanced mode, the source must hold strictly more than the minimum: with a
			// minimum of 500, a balance of 500 is rejected, and the message asks for 501.
			if(settings.isModeAdvanced() && sourceBalance.compareTo(minBalance) <= 0)
				throw new Exception("Cannot spend a source tag with less than " + 
						settings.formatAmountUnit(walletService.getMinBalance().add(BigInteger.ONE), false));
	
			// Whatever is not paid out goes to change: a balance of 1000, a payment of 600 and a
			// fee of 50 leave 350.
			BigInteger changeAmount = sourceBalance.subtract(payment).subtract(fee);
			
			if(change == null) {
				
				// For a tagged source, change below the minimum is an error in normal mode.
				// Advanced mode asks the user to accept that the tag will be unregistered. With a
				// minimum of 500, the 350 above triggers this.
				if(source.getTagHex() != null && changeAmount.compareTo(minBalance) < 0) {
						if(!settings.isModeAdvanced()) {
							throw new Exception(
									"Balance of change tag after transaction must be at least " + 
											settings.formatAmountUnit(walletService.getMinBalance(), false));
						}else {
							WarningOptionFrame optionFrame = new WarningOptionFrame(parent, "Tag unregisteration",
									"Change tag will hold less than minimum amount. "
									+ "The tag will be unregistered and free to be claimed again",
									"Do you want to continue ?");
							optionFrame.setVisible(true);
							Boolean choice = optionFrame.getChoice();
							if(choice == null || !choice) {
								log.info("Abort");
								aborted = true;
								return;
							}
						}
					
				}
				
				// generate a change address
				log.info("Activating new change address");
				// The new change entry carries the source's tag. It is created before the final
				// confirmation, which is why a later decline still has a change entry to clean up.
				AddAccountTask addAccountTask = new AddAccountTask(source.getName(), source.getTagHex(), 
						null, true, true, parent, log);
				addAccountTask.task();
				change = addAccountTask.getNewEntry();
				
			}else if(source.getTagHex() != null) {
				// roll check
				if(change.getTagHex() == null || !change.getTagHex().equals(source.getTagHex())) {
					if(!settings.isModeAdvanced()) {
						throw new Exception("Source tag must be rolled to change address");
					}else {
						WarningOptionFrame optionFrame = new WarningOptionFrame(parent, "Tag unregistration",
								"Source tag is not rolled to change address. "
								+ "The tag will be unregistred and free to be claimed again",
								"Do you want to continue ?");
						optionFrame.setVisible(true);
						Boolean choice = optionFrame.getChoice();
						if(choice == null || !choice) {
							log.info("Abort");
							aborted = true;
							return;
						}
					}
				}
				// balance check
				if(change.getTagHex() != null) {
					BigInteger changeBalanceAfterTransaction;
					// The change tag's existing balance counts toward the minimum. A change entry
					// holding 200 that receives 350 ends at 550 and passes a minimum of 500. With
					// no known balance, only the 350 counts.
					if(change.getBalance() != null && change.getBalance().getBalance() != null)
						changeBalanceAfterTransaction = change.getBalance().getBalance().add(changeAmount);
					else
						changeBalanceAfterTransaction = changeAmount;
					
					if(changeBalanceAfterTransaction.compareTo(minBalance) < 0) {
						if(!settings.isModeAdvanced()) {
							throw new Exception(
									"Balance of change tag after transaction must be at least " + 
											settings.formatAmountUnit(walletService.getMinBalance(), false));
						}else {
							WarningOptionFrame optionFrame = new WarningOptionFrame(parent, "Tag unregistration",
									"Change tag will hold less than minimum amount. "
									+ "The tag will be unregistred and free to be claimed again",
									"Do you want to continue ?");
							optionFrame.setVisible(true);
							Boolean choice = optionFrame.getChoice();
							if(choice == null || !choice) {
								log.info("Abort");
								aborted = true;
								return;
							}
						}
					}
				}
			}
			
			// Applies to supplied and newly activated change alike: unlike SignTask, sending needs
			// a valid change entry whose secret is held.
			if(!change.isValid())
				throw new Exception("Change is not valid");
			
			if(!change.hasSecret()) {
				throw new RuntimeException("Change address must have a secret");
			}
			
			String amount = GUI.getSettings().formatAmountUnit(payment);
			WarningOptionFrame optionFrame = new WarningOptionFrame(parent, "Send transaction",
					"You are about to send " + amount, 
					"Do you want to send this transaction ?");
			
			optionFrame.setVisible(true);
			Boolean choice = optionFrame.getChoice();
			if(choice == null || !choice) {
				log.info("Abort");
				aborted = true;
				return;
			}
	
			log.info("Signing transaction");
			// A null balance leaves sign to use the wallet's own view of the source, since this
			// path never takes an offline balance.
			byte[] transaction = source.sign(
					payment, 
					fee, 
					destinationAddress, 
					change,
					null);
	
			log.info("Calling push task");
			// The signed bytes are parsed back into a transaction object before PushTask runs
			// synchronously in this same thread.
			PushTask pushTask = new PushTask(walletService.parseTransaction(transaction), log);
			pushTask.task();
		}catch(Exception e) {
			// On failure, the change entry is passed to removeTransactionPending before the
			// exception is rethrown unchanged to the caller.
			if(change != null)
				GUI.removeTransactionPending(change);
			throw e;
		}finally {
			// Declines return normally and skip the catch, so this handles them; an exception path
			// leaves aborted false and does not call it twice.
			if(aborted && change != null)
				GUI.removeTransactionPending(change);
		}

	}
	
	/**
	 * After task(), returns the change entry that was used, including one that task() activated
	 * itself; it can be null if the task stopped before that point.
	 */
	public WalletEntryModel getChange() {
		return change;
	}

}
