package org.draderen.protocol.ledger;

import java.math.BigInteger;
import java.util.function.BiFunction;

import org.draderen.protocol.transaction.Transaction;

public class ReadOnlyLedger implements Ledger {
    private final Ledger backLedger;
    /**
     * This is always true for instances built through the public constructor, because the
     * constructor that could set it false is private.
     */
    private final boolean silenceUnsupportedOperation;

    /**
     * A read-only ledger; modifying operations are silently ignored
     * @param ledger the backing ledger used for reads
     */
    public ReadOnlyLedger(final Ledger ledger) {
        // Writes are silently dropped by default, so callers that transact, credit or trim through
        // this wrapper get no error and see no change.
        this(ledger, true);
    }

    private ReadOnlyLedger(final Ledger ledger, final boolean silenceUnsupportedOperation) {
        this.backLedger = ledger;
        this.silenceUnsupportedOperation = silenceUnsupportedOperation;
    }

    /**
     * Get the balance for an address from the backing ledger
     * @param address the address
     */
    @Override
    public BigInteger getBalance(final String address) throws Exception {
        // Reads are passed straight through, so any change made to the backing ledger is visible
        // here.
        return backLedger.getBalance(address);
    }

    /**
     * Get the ledger entry from a tag
     * @param tag the tag
     */
    @Override
    public LedgerEntry getEntryFromTag(final String tag) throws Exception {
        return backLedger.getEntryFromTag(tag);
    }

    /**
     * Get the ledger entry from an address
     * @param address the address
     */
    @Override
    public LedgerEntry getEntryFromAddress(final String address) throws Exception {
        return backLedger.getEntryFromAddress(address);
    }

    /**
     * Get the ledger entry from address head. An address head is the beginning part of an address. Whenever 
     * multiple addresses match the address head, the first one will to be returned
     * @param addressHead the beginning part of an address
     */
    @Override
    public LedgerEntry getEntryFromAddressHead(final String addressHead) throws Exception {
        return backLedger.getEntryFromAddressHead(addressHead);
    }

    /**
     * Not supported; ignored unless unsupported operations are reported
     * @param transaction a draderen transaction (mtx | tx)
     */
    @Override
    public void transact(BigInteger height, Transaction transaction) throws Exception {
        if (!silenceUnsupportedOperation)
            throw new UnsupportedOperationException("Method transact not supported");
    }

    /**
     * Not supported; ignored unless unsupported operations are reported
     * @param height the height for the credit
     * @param address the address hex to be credited
     * @param amount the amount of credit for the address
     */
    @Override
    public void credit(BigInteger height, String address, BigInteger amount) throws Exception {
        if (!silenceUnsupportedOperation)
            throw new UnsupportedOperationException("Method credit not supported");
    }

    /**
     * Not supported; ignored unless unsupported operations are reported
     * @param trimFunction the trimming function
     * @return zero, as nothing is trimmed
     */
    @Override
    public BigInteger trim(final BiFunction<String, BigInteger, Boolean> trimFunction) throws Exception {
        if (!silenceUnsupportedOperation)
            throw new UnsupportedOperationException("Method trim not supported");
        // Returning zero shows a trim as having removed nothing, consistent with the ledger being
        // left unchanged.
        return BigInteger.ZERO;
    }
}
