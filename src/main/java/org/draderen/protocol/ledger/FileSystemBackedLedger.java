package org.draderen.protocol.ledger;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.function.BiFunction;

import org.draderen.protocol.Utils;
import org.draderen.protocol.transaction.MultiDestinationEntry;
import org.draderen.protocol.transaction.Transaction;

/**
 * Two-level ledger whose first level is a ledger stored in a file.
 * <p>
 * Lookups are done first in the file ledger, and if the entry is not found there,
 * then the back ledger is used. Writes only go to the file ledger.
 * </p>
 */
public class FileSystemBackedLedger implements Ledger, Closeable {

    /**
     * First level ledger for a two-level ledger chain
     */
    private final FileSystemLedger ledger;

    /**
     * Back ledger for a two-level ledger chain, used when the first level has no entry.
     */
    private final Ledger backLedger;

    /**
     * Synchronization object to allow only one operation at a time on the first level ledger
     */
    private final Object lock = new Object();

    /**
     * Constructs a new ledger stored in a file and backs it with another ledger
     * @param path the path of the ledger
     * @param backLedger the back ledger
     */
    public FileSystemBackedLedger(Path path, Ledger backLedger) {
        // The file ledger does not touch the file here; the file is opened and truncated to empty
        // on its first lookup or write.
        this.ledger = new FileSystemLedger(path);
        this.backLedger = backLedger;
    }

    @Override
    public void close() throws IOException {
        ledger.close();
    }

    @Override
    public LedgerEntry getEntryFromTag(String tag) throws Exception {
        // Only the file-level lookup is locked; the back ledger is queried outside the lock, so a
        // concurrent write may land between the two lookups.
        synchronized (lock) {
            LedgerEntry entry = ledger.getEntryFromTag(tag);
            if (entry != null) return entry;
        }
        // A miss in the file ledger includes an entry whose stored balance is zero, so a trimmed
        // or emptied entry falls through to the back ledger, whose entry is stale once the file
        // holds a row for its address.
        LedgerEntry entry = backLedger.getEntryFromTag(tag);
        if (entry == null) return null;
        synchronized (lock) {
            LedgerEntry current = ledger.getEntryFromAddress(entry.getAddress());
            return current != null ? current : entry;
        }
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
            // The file ledger returns null for a zero or negative stored balance; only an address
            // with no file row is read from the back ledger.
            if (balance != null || ledger.searchAddress(Utils.hexToBytes(address)) >= 0) return balance;
        }
        return backLedger.getBalance(address);
    }

    @Override
    public void credit(BigInteger height, String address, BigInteger amount) throws Exception {
        synchronized (lock) {
            // Credits never reach the back ledger; a missing file entry is appended with the back
            // ledger's balance plus the amount.
            BigInteger balance = ledger.searchAddress(Utils.hexToBytes(address)) < 0 ? backLedger.getBalance(address) : null;
            ledger.credit(height, address, balance == null ? amount : balance.add(amount));
        }
    }

    @Override
    public void transact(BigInteger height, Transaction transaction) throws Exception {
        synchronized (lock) {
            byte[] sourceAddress = transaction.getSourceAddress();
            // An offset of -1 makes the later write append a new row, so an account first seen in
            // the back ledger is copied into the file with its updated balance.
            long offset = ledger.searchAddress(sourceAddress);
            BigInteger balance = ledger.getBalance(offset);
            // Falls back only for a missing row; a row whose balance is not positive stays empty.
            if (balance == null && offset < 0) balance = backLedger.getBalance(transaction.getSourceAddressHex());
            if (balance == null) throw new IllegalArgumentException("Source address " + transaction.getSourceAddressHex() + " not found");
            // The source is charged send, fee and change together; change is paid back through the
            // change address below, so only send plus fee leaves the sender.
            BigInteger debit = transaction.getTotalSend().add(transaction.getFee()).add(transaction.getTotalChange());
            BigInteger newBalance = balance.subtract(debit);
            // This write happens before destinations are read, so a destination or change address
            // equal to the source sees the reduced balance.
            ledger.write(offset, sourceAddress, newBalance, height);

            BigInteger mtxMismatch = BigInteger.ZERO;
            if (transaction.isMTX()) {
                for (MultiDestinationEntry mde : transaction.getMultiDestinationEntries()) {
                    // Tag lookup in the file ledger skips zero-balance rows, so it can find a
                    // different row than the back ledger would.
                    LedgerEntry entry = ledger.getEntryFromTag(mde.getTagHex());
                    byte[] destAddress;
                    long destOffset;
                    if (entry == null) {
                        // This ledger's lookup gives an emptied file row rather than its stale
                        // back-ledger entry, so such a destination counts as empty below.
                        entry = getEntryFromTag(mde.getTagHex());
                        destAddress = entry == null ? null : Utils.hexToBytes(entry.getAddress());
                        // Offset -1 appends a new file row for a destination found only in the
                        // back ledger.
                        destOffset = -1;
                    } else {
                        destAddress = Utils.hexToBytes(entry.getAddress());
                        destOffset = ledger.searchAddress(destAddress);
                    }
                    // Amounts for unknown or empty tags are not lost; they add up in mtxMismatch
                    // and go to the change address.
                    if (entry == null || entry.getBalance() == null || entry.getBalance().signum() <= 0) {
                        mtxMismatch = mtxMismatch.add(mde.getAmount());
                    } else {
                        BigInteger destBalance = entry.getBalance();
                        if (destBalance == null) destBalance = BigInteger.ZERO;
                        destBalance = destBalance.add(mde.getAmount());
                        ledger.write(destOffset, destAddress, destBalance, height);
                    }
                }
            } else {
                byte[] destAddress = transaction.getDestinationAddress();
                long destOffset = ledger.searchAddress(destAddress);
                BigInteger destBalance = ledger.getBalance(destOffset);
                if (destBalance == null && destOffset < 0) destBalance = backLedger.getBalance(transaction.getDestinationAddressHex());
                if (destBalance == null) destBalance = BigInteger.ZERO;
                destBalance = destBalance.add(transaction.getTotalSend());
                ledger.write(destOffset, destAddress, destBalance, height);
            }

            byte[] changeAddress = transaction.getChangeAddress();
            long changeOffset = ledger.searchAddress(changeAddress);
            BigInteger changeBalance = ledger.getBalance(changeOffset);
            if (changeBalance == null && changeOffset < 0) changeBalance = backLedger.getBalance(transaction.getChangeAddressHex());
            if (changeBalance == null) changeBalance = BigInteger.ZERO;
            // Change gets its own amount plus any MTX amounts that had no valid destination, so
            // the total debited equals the total credited minus the fee.
            changeBalance = changeBalance.add(transaction.getTotalChange()).add(mtxMismatch);
            ledger.write(changeOffset, changeAddress, changeBalance, height);
        }
    }

    @Override
    public BigInteger trim(BiFunction<String, BigInteger, Boolean> trimCondition) throws Exception {
        synchronized (lock) {
            return ledger.trim(trimCondition);
        }
    }

    @Override
    public int hashCode() {
        return ledger.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof FileSystemBackedLedger) {
            FileSystemBackedLedger other = (FileSystemBackedLedger) o;
            return this.ledger.equals(other.ledger) && backLedger.equals(other.backLedger);
        }
        return false;
    }

}
