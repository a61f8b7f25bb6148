/*
 * Checks a transaction, sends it to the network, then updates the local wallet. The wallet service
 * validates it first, and the source and destination tags are resolved on the network. A balance
 * check then requires the source to be spent exactly into fee, payment and change. The transaction
 * is sent only after all checks pass. Only after at least one node received it are unrelated
 * archivable entries flagged and every wallet entry at the source address marked spent. Any failed
 * check throws before anything is sent.
 */
package org.draderen.mojo.gui.swing.tasks;

import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.network.NetworkResolve;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.wallet.TransactionModel;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.gui.swing.GUI;

public class PushTask extends AbstractGUITask {

    private final TransactionModel transaction;

    private boolean aborted = false;

    /**
     * @param transaction The transaction
     * @param log The logger
     */
    public PushTask(final TransactionModel transaction, Logger log) {
        super("Pushing transaction", "Success", "Transaction has been sent !", log);
        this.transaction = transaction;
    }

    @Override
    public boolean skipResultOnSuccess() {
        return aborted;
    }

    @Override
    public void task() throws Exception {
        // A null transaction fails immediately, before any service call.
        if (transaction == null)
            throw new Exception("Transaction not set");

        log.info("Validating transaction");
        // A non-null result is treated as an error message and becomes the exception text; null
        // means valid.
        final String error = GUI.getMojo().getWalletService().validateTransaction(transaction);
        if (error != null) {
            throw new Exception(error);
        }

        log.info("Calling network service");
        final NetworkService networkService = GUI.getMojo().getNetworkService();

        // One timeout from wallet.resolve.timeout, in milliseconds, bounds each of the two tag
        // lookups.
        final Duration resolveTimeout = 
                GUI.getSettings().getMillisecAsDuration("wallet.resolve.timeout");

        // Check tags
        log.info("Checking tags");
        // When present, the source tag must resolve to exactly the source address, and any change
        // tag must equal the source tag byte for byte.
        if (transaction.getSourceTagHex() != null) {
            log.info("Checking source tag");
            final NetworkResolve networkResolve =
                    networkService.resolve(transaction.getSourceTag(), resolveTimeout);
            if (networkResolve.getAddress() == null)
                throw new Exception("Source tag not found");
            if (!Arrays.equals(networkResolve.getAddress(), transaction.getSourceAddress())) {
                throw new Exception("Source address tag mismatch");
            }
            if (transaction.getChangeTagHex() != null) {
                if (!Arrays.equals(transaction.getSourceTag(), transaction.getChangeTag())) {
                    throw new Exception("Source and change tag are not the same");
                }
            }
        }
        // A destination tag that does not resolve is accepted; only a tag that resolves to a
        // different address is rejected.
        if (transaction.getDestinationTagHex() != null) {
            log.info("Checking destination tag");
            final NetworkResolve networkResolve =
                    networkService.resolve(transaction.getDestinationTag(), resolveTimeout);
            if (networkResolve.getAddress() != null) {
                if (!Arrays.equals(networkResolve.getAddress(), transaction.getDestinationAddress())) {
                    throw new Exception("Destination tag mismatch");
                }
            }
        }

        // Check source balance
        log.info("Checking source balance");
        final Duration updateTimeout = 
                GUI.getSettings().getMillisecAsDuration("wallet.update.timeout");
        // The balance query uses its own timeout from wallet.update.timeout.
        final NetworkBalance balance = networkService.balance(transaction.getSourceAddress(), updateTimeout);

        final BigInteger sourceBalance = balance.getBalance();
        // A zero or negative balance fails before any fee arithmetic.
        if (sourceBalance.signum() <= 0) {
            throw new Exception("Balance must be positive");
        }
        
        // Check available balance
        final BigInteger balanceAfterFee = sourceBalance.subtract(transaction.getTotalFee());
        // The fee must leave a strictly positive remainder: a balance of 1000 with a fee of 1000
        // leaves 0 and fails with "Not enough fund for fee".
        if (balanceAfterFee.signum() <= 0) {
            throw new Exception("Not enough fund for fee");
        }
        // For example, a balance of 1000, a fee of 10 and a total send of 900 leave 90, which must
        // equal the total change exactly; a change of 80 fails with "Invalid change (expected 80
        // but was 90)".
        final BigInteger balanceAfterFeeAndPayment = balanceAfterFee.subtract(transaction.getTotalSend());
        if (balanceAfterFeeAndPayment.signum() < 0) {
            throw new Exception("Not enough fund for fee and payment");
        }
        if (!balanceAfterFeeAndPayment.equals(transaction.getTotalChange())) {
            throw new Exception("Invalid change (expected " + transaction.getTotalChange() +
                    " but was " + balanceAfterFeeAndPayment + ")");
        }
        final BigInteger remaining = balanceAfterFeeAndPayment.subtract(transaction.getTotalChange());
        if (remaining.signum() != 0) {
            throw new Exception("Source address not fully spent (" + remaining + " nMCM remaining)");
        }

        log.info("Sending transaction");
        final Duration sendTimeout = 
                GUI.getSettings().getMillisecAsDuration("wallet.send.timeout");
        // The return value is read as the number of nodes reached; zero or less throws, and the
        // wallet is then left untouched.
        final int sent = networkService.send(transaction.serialize(), sendTimeout);
        if (sent <= 0){
            throw new RuntimeException("Transaction not sent");
        }
        log.info("Transaction sent to " + sent + " node(s)");

        log.info("Updating source address");
        final WalletModel wallet = GUI.getMojo().getWalletService().getWallet();
        // Collects the wallet entries at the source address; these are marked spent further down.
        final List<WalletEntryModel> sources = GUI.getMojo().getWalletService().getWallet()
                .getWalletEntries(transaction.getSourceAddress(), true, new ArrayList<>());

        // flag archivables if any
        final List<WalletEntryModel> archivables = GUI.getArchivables(new ArrayList<>());
        // Only entries other than source, destination and change are flagged: this transaction
        // funds the destination and the change.
        final List<WalletEntryModel> flagged = new ArrayList<>();
        // Flagging is done in a single lightFlagArchived call after filtering, which can receive
        // an empty list when every archivable entry matched an excluded address.
        if ( ! archivables.isEmpty()) {
            for (WalletEntryModel wem : archivables) {
                if ( ! wem.getAddressHex().equals(transaction.getSourceAddressHex())) {
                    if ( ! wem.getAddressHex().equals(transaction.getDestinationAddressHex())) {
                        if ( ! wem.getAddressHex().equals(transaction.getChangeAddressHex())) {
                            log.info("Lazy flagging archivable entry [" + wem + "]");
                            flagged.add(wem);
                        }
                    }
                }
            }
            wallet.lightFlagArchived(flagged);
        }

        // Every entry at the source address is marked spent, since the balance check required the
        // source to be emptied completely.
        for (WalletEntryModel wem : sources) {
            log.info("Marking [" + wem + "] as spent");
            wallet.flagSpent(wem);

        }

        // short pause before finishing
        Thread.sleep(3_000);
    }

}
