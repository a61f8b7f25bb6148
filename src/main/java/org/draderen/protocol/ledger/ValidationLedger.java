/*
 * Wraps another ledger, passing every lookup and each transaction straight through to it while
 * refusing direct credits and trims. Only transact changes the wrapped ledger; credit and trim
 * either throw UnsupportedOperationException or, when the silence flag is set, do nothing, with
 * trim reporting zero removed.
 */
package org.draderen.protocol.ledger;

import java.math.BigInteger;
import java.util.function.BiFunction;

import org.draderen.protocol.transaction.Transaction;

public class ValidationLedger implements Ledger {

    private final Ledger backLedger;
    private final boolean silenceUnsupportedOperation;

    /**
     * The public constructor always leaves the flag false, so credit and trim throw.
     */
    public ValidationLedger(final Ledger ledger) {
        this(ledger, false);
    }

    private ValidationLedger(final Ledger ledger, boolean silenceUnsupportedOperation) {
        this.backLedger = ledger;
        this.silenceUnsupportedOperation = silenceUnsupportedOperation;
    }

    @Override
    public BigInteger getBalance(String address) throws Exception {
        return backLedger.getBalance(address);
    }

    @Override
    public LedgerEntry getEntryFromTag(String tag) throws Exception {
        return backLedger.getEntryFromTag(tag);
    }

    @Override
    public LedgerEntry getEntryFromAddress(String address) throws Exception {
        return backLedger.getEntryFromAddress(address);
    }

    @Override
    public LedgerEntry getEntryFromAddressHead(String addressHead) throws Exception {
        return backLedger.getEntryFromAddressHead(addressHead);
    }

    @Override
    public void transact(BigInteger height, Transaction transaction) throws Exception {
        // No checks happen here; any rejection of the transaction comes from the wrapped ledger.
        backLedger.transact(height, transaction);
    }

    @Override
    public void credit(BigInteger height, String address, BigInteger amount) throws Exception {
        if(!silenceUnsupportedOperation)
            throw new UnsupportedOperationException("Method credit not supported");
    }

    @Override
    public BigInteger trim(BiFunction<String, BigInteger, Boolean> trimFunction) throws Exception {
        if(!silenceUnsupportedOperation)
            throw new UnsupportedOperationException("Method trim not supported");
        // Reached only when silenced; zero means no entries were removed.
        return BigInteger.ZERO;
    }
}
