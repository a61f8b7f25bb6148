/*
 * Layers an in-memory ledger over a back ledger. Reads try the in-memory ledger first and fall
 * back to the back ledger when it returns null. Writes only ever change the in-memory ledger: an
 * address it lacks is first copied in through create, using the back ledger's balance, and the
 * returned entry is then credited. The lock guards the in-memory level only, so back ledger reads
 * in the getters run outside it.
 */
package org.draderen.protocol.ledger;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.util.function.BiFunction;

import org.draderen.protocol.transaction.MultiDestinationEntry;
import org.draderen.protocol.transaction.Transaction;

public class InMemoryBackedLedger implements Ledger, Closeable {

    /**
     * First level ledger for a two-level ledger chain
     */
    private final InMemoryLedger ledger;

    /**
     * Back ledger for a two-level ledger chain, used when the first level has no entry.
     */
    private final Ledger backLedger;

    /**
     * Synchronization object to allow only one operation at a time on the first level ledger
     */
    private final Object lock = new Object();

    /**
     * Constructs a new in-memory ledger and backs it with another ledger
     * @param backLedger the back ledger
     */
    public InMemoryBackedLedger(Ledger backLedger) {
        this.ledger = new InMemoryLedger();
        this.backLedger = backLedger;
    }

    @Override
    public void close() throws IOException {
        ledger.close();
    }

    @Override
    public LedgerEntry getEntryFromTag(String tag) throws Exception {
        synchronized (lock) {
            LedgerEntry entry = ledger.getEntryFromTag(tag);
            if (entry != null) return entry;
        }
        return backLedger.getEntryFromTag(tag);
    }

    @Override
    public LedgerEntry getEntryFromAddress(String address) throws Exception {
        synchronized (lock) {
            LedgerEntry entry = ledger.getEntryFromAddress(address);
            if (entry != null) return entry;
        }
        return backLedger.getEntryFromAddress(address);
    }

    @Override
    public LedgerEntry getEntryFromAddressHead(String addressHead) throws Exception {
        synchronized (lock) {
            LedgerEntry entry = ledger.getEntryFromAddressHead(addressHead);
            if (entry != null) return entry;
        }
        return backLedger.getEntryFromAddressHead(addressHead);
    }

    @Override
    public BigInteger getBalance(String address) throws Exception {
        synchronized (lock) {
            BigInteger balance = ledger.getBalance(address);
            // Only a null in-memory result falls through to the back ledger.
            if (balance != null) return balance;
        }
        return backLedger.getBalance(address);
    }

    @Override
    public void credit(BigInteger height, String address, BigInteger amount) throws Exception {
        synchronized (lock) {
            // A missing in-memory entry starts from the back ledger's balance.
            BigInteger balance = ledger.getEntryFromAddress(address) == null ? backLedger.getBalance(address) : null;
            // With no balance in either ledger the credit starts from amount alone; otherwise a
            // back balance of 7 credited with 3 gives 10.
            ledger.credit(height, address, balance == null ? amount : balance.add(amount));
        }
    }

    @Override
    public void transact(BigInteger height, Transaction transaction) throws Exception {
        synchronized (lock) {
            // The source is looked up in memory, then in the back ledger; only when neither has it
            // does the transaction fail, before anything changes.
            LedgerEntry ledgerEntry = ledger.getEntryFromAddress(transaction.getSourceAddressHex());
            if (ledgerEntry == null) {
                ledgerEntry = backLedger.getEntryFromAddress(transaction.getSourceAddressHex());
                if (ledgerEntry == null) throw new IllegalArgumentException("Source address " + transaction.getSourceAddressHex() + " not found");
                // The debit below is applied to this copy, and the back ledger is never written.
                ledgerEntry = ledger.create(ledgerEntry.getAddress(), ledgerEntry.getHeight(), ledgerEntry.getBalance());
            }

            // Negated so credit subtracts it: send 5, fee 1 and change 2 credit -8.
            BigInteger debit = transaction.getTotalSend().add(transaction.getFee()).add(transaction.getTotalChange()).negate();
            ledgerEntry.credit(height, debit);

            BigInteger mtxMismatch = BigInteger.ZERO;
            if (transaction.isMTX()) {
                for (MultiDestinationEntry mde : transaction.getMultiDestinationEntries()) {
                    LedgerEntry entry = ledger.getEntryFromTag(mde.getTagHex());
                    if (entry == null) {
                        entry = backLedger.getEntryFromTag(mde.getTagHex());
                        // A tag found only in the back ledger is copied in through create at the
                        // current height, before the sign check below.
                        if (entry != null) entry = ledger.create(entry.getAddress(), height, entry.getBalance());
                    }
                    // Unplaced amounts accumulate for the change address: amounts 3 and 4 with
                    // only the second tag funded send 3 to change.
                    if (entry == null || entry.getBalance() == null || entry.getBalance().signum() <= 0) {
                        mtxMismatch = mtxMismatch.add(mde.getAmount());
                    } else {
                        entry.credit(height, mde.getAmount());
                    }
                }
            } else {
                LedgerEntry destinationEntry = ledger.getEntryFromAddress(transaction.getDestinationAddressHex());
                if (destinationEntry == null) {
                    // The back ledger's balance may be null when it lacks the address; it is
                    // passed to create as is.
                    destinationEntry = ledger.create(transaction.getDestinationAddressHex(), height, backLedger.getBalance(transaction.getDestinationAddressHex()));
                }
                destinationEntry.credit(height, transaction.getTotalSend());
            }

            LedgerEntry changeEntry = ledger.getEntryFromAddress(transaction.getChangeAddressHex());
            if (changeEntry == null) {
                changeEntry = backLedger.getEntryFromAddress(transaction.getChangeAddressHex());
                // A change address unknown to both ledgers is created with a null balance before
                // its credit.
                changeEntry = ledger.create(transaction.getChangeAddressHex(), height, changeEntry == null ? null : changeEntry.getBalance());
            }
            changeEntry.credit(height, transaction.getTotalChange().add(mtxMismatch));
        }
    }

    /**
     * Only the in-memory level is trimmed; back ledger entries are untouched.
     */
    @Override
    public BigInteger trim(BiFunction<String, BigInteger, Boolean> trimCondition) {
        synchronized (lock) {
            return ledger.trim(trimCondition);
        }
    }

    @Override
    public int hashCode() {
        return ledger.hashCode();
    }

    /**
     * Equality needs both an equal in-memory level and equal back ledgers, while hashCode uses the
     * in-memory level alone.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof InMemoryBackedLedger) {
            InMemoryBackedLedger other = (InMemoryBackedLedger) o;
            return this.ledger.equals(other.ledger) && backLedger.equals(other.backLedger);
        }
        return false;
    }

}
