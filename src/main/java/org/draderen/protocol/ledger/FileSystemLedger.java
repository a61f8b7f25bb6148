/*
 * Keeps a ledger as fixed-size rows in a random access file, each row holding a 2208-byte address,
 * an 8-byte signed balance and an 8-byte height, 2224 bytes in all. Every lookup scans rows from
 * the start of the file through shared scratch buffers. Public methods therefore hold the lock
 * while a search and the reads or writes at its returned offset run together. Credits and
 * transactions search an address, read its balance, then either overwrite that row's balance and
 * height in place or append a new row. The first search or trim opens and truncates the file.
 */
package org.draderen.protocol.ledger;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BiFunction;

import org.draderen.protocol.Tag;
import org.draderen.protocol.Utils;
import org.draderen.protocol.transaction.MultiDestinationEntry;
import org.draderen.protocol.transaction.Transaction;

/**
 * Ledger stored in a file. The only data of the ledger kept in memory are the
 * address buffer and the balance/height byte arrays.
 */
public class FileSystemLedger implements Ledger, Closeable {

    /**
     * File buffer
     */
    private final byte[] addrBuffer = new byte[2208];
    /**
     * Together with the address buffer, these are scratch buffers shared by every scan, which is
     * why each public reader and writer holds the lock.
     */
    private final byte[] balanceBuffer = new byte[8];
    private final byte[] heightBuffer = new byte[8];

    /**
     * Eight zero bytes that trim writes over a row's balance.
     */
    private static final byte[] ZEROS = new byte[8];

    /**
     * Synchronization mechanism to prevent statements from overlapping
     */
    private final Object lock = new Object();

    /**
     * The path of the file containing the ledger
     */
    private final Path path;

    /**
     * Ledger IO file
     */
    private RandomAccessFile ledgerFile;

    /**
     * Number of entries appended to the ledger file
     */
    private long entryCount;

    /**
     * Constructs the ledger
     * @param path the path that will be used
     */
    public FileSystemLedger(Path path) {
        this.path = path;
    }

    /**
     * Opens the RandomAccessFile on first use and empties it
     * @throws IOException if anything goes wrong with the file
     */
    private void init() throws IOException {
        // Only the first call opens the file; later calls keep the handle and its contents.
        if (ledgerFile == null) {
            ledgerFile = new RandomAccessFile(path.toFile().getAbsolutePath(), "rw");
            // Truncating on first open discards whatever the file held, so each instance starts
            // from an empty ledger.
            ledgerFile.setLength(0);
            ledgerFile.seek(0);
        }
    }

    /**
     * Fills the whole buffer, looping over short reads. Reaching end of file before it is full
     * throws, so a truncated last row fails the scan.
     */
    private void read(byte[] buffer) throws IOException {
        for (int i = 0; i < buffer.length; ) {
            int count = ledgerFile.read(buffer, i, buffer.length - i);
            if (count < 0) {
                throw new IOException("End of file");
            }
            i += count;
        }
    }

    /**
     * <p>Searches the ledger file for the provided {@code address}.</p>
     * <p>The {@code read(byte[])} method waits until all bytes are read.</p>
     *
     * @param address a byte array of the address to lookup
     * @return offset of the address in the ledger file, or -1 if not found
     * @throws IOException if anything goes wrong with the file
     */
    protected long searchAddress(byte[] address) throws IOException {
        init();
        ledgerFile.seek(0);
        // Walks the file row by row; an empty file returns -1 at once.
        while (ledgerFile.getFilePointer() < ledgerFile.length()) {
            read(addrBuffer);
            // Arrays.equals also compares lengths, so only an address array of exactly 2208 bytes
            // can match a row.
            if (Arrays.equals(addrBuffer, address)) {
                return ledgerFile.getFilePointer() - addrBuffer.length;
            }
            // skipBytes may skip fewer bytes than asked, so this loops until the 16 balance and
            // height bytes are passed or the file ends.
            for (int i = 0; i < (balanceBuffer.length + heightBuffer.length) && ledgerFile.getFilePointer() < ledgerFile.length();) // skipping balance and height
            {
                int count = ledgerFile.skipBytes(balanceBuffer.length + heightBuffer.length - i);
                i += count;
            }
        }
        return -1;
    }

    /**
     * Returns the offset of the first row whose address starts with head. An empty head matches
     * the first row. A head longer than 2208 bytes would index past the buffer, which
     * getEntryFromAddressHead guards against.
     */
    protected long searchAddressHead(byte[] head) throws IOException {
        init();
        ledgerFile.seek(0);
        while (ledgerFile.getFilePointer() < ledgerFile.length()) {
            read(addrBuffer);
            boolean match = true;
            for (int i = 0; i < head.length; i++) {
                if (head[i] != addrBuffer[i]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return ledgerFile.getFilePointer() - addrBuffer.length;
            }
            for (int i = 0; i < (balanceBuffer.length + heightBuffer.length) && ledgerFile.getFilePointer() < ledgerFile.length();) // skipping balance and height
            {
                int count = ledgerFile.skipBytes(balanceBuffer.length + heightBuffer.length - i);
                i += count;
            }
        }
        return -1;
    }

    /**
     * Searches for an entry with a non-zero balance based on its tag
     *
     * @param tag the tag to search for
     * @return the offset of the entry in the ledger file, or -1 if not found
     * @throws IOException if anything goes wrong
     */
    protected long searchTag(byte[] tag) throws IOException {
        init();
        ledgerFile.seek(0);
        while (ledgerFile.getFilePointer() < ledgerFile.length()) {
            read(addrBuffer);
            read(balanceBuffer);
            // BigInteger reads the 8 bytes as two's complement, so the stored sign is kept.
            BigInteger balance = new BigInteger(balanceBuffer);

            // Rows with a zero balance, including those zeroed by trim, are skipped, so a tag
            // resolves only to a row with a non-zero balance; negative balances still match.
            if (balance.signum() != 0) {
                boolean match = true;
                for (int i = 0; i < tag.length; i++) {
                    // the tag sits at byte 2196 of the address
                    if (tag[i] != addrBuffer[Tag.OFFSET + i]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    // The pointer sits just after the balance here, so both lengths are subtracted
                    // to get the row start.
                    return ledgerFile.getFilePointer() - addrBuffer.length - balanceBuffer.length;
                }
            }
            // skipping to next row
            for (int i = 0; i < heightBuffer.length && ledgerFile.getFilePointer() < ledgerFile.length();) {
                int count = ledgerFile.skipBytes(heightBuffer.length - i);
                i += count;
            }
        }
        return -1;
    }

    /**
     * Writes at offset, or appends a full row when offset is negative. The file must already be
     * open, which callers ensure by searching first.
     */
    protected void write(long offset, byte[] address, BigInteger balance, BigInteger height) throws IOException {
        if (offset < 0) {
            ledgerFile.seek(ledgerFile.length());
            ledgerFile.write(address);
            ledgerFile.write(Utils.fit(balance.toByteArray(), 8));
            ledgerFile.write(Utils.fit(height.toByteArray(), heightBuffer.length));
            entryCount += 1;
        } else {
            // An in-place update skips the address and rewrites only balance and height.
            ledgerFile.seek(offset + addrBuffer.length);
            ledgerFile.write(Utils.fit(balance.toByteArray(), 8));
            ledgerFile.write(Utils.fit(height.toByteArray(), heightBuffer.length));
        }
    }

    @Override
    public void close() throws IOException {
        // ledgerFile is still null if the ledger was never searched or trimmed.
        synchronized (lock) {
            if (ledgerFile != null) {
                this.ledgerFile.close();
            }
        }
    }

    /**
     * Returns null for a missing row and also for a zero or negative stored balance, so this
     * result alone cannot tell those cases apart.
     */
    protected BigInteger getBalance(long offset) throws IOException {
        synchronized (lock) {
            if (offset < 0) {
                return null;
            }
            ledgerFile.seek(offset + addrBuffer.length);
            read(balanceBuffer);
            BigInteger balance = new BigInteger(balanceBuffer);
            return balance.signum() > 0 ? balance : null;
        }
    }

    @Override
    public BigInteger getBalance(String address) throws Exception {
        synchronized (lock) {
            return getBalance(searchAddress(Utils.hexToBytes(address)));
        }
    }

    @Override
    public LedgerEntry getEntryFromAddress(String address) throws Exception {
        synchronized (lock) {
            long offset = searchAddress(Utils.hexToBytes(address));
            if (offset < 0) {
                return null;
            }
            // Unlike the tag lookup, this returns the row whatever its balance, including zero
            // after a trim.
            ledgerFile.seek(offset + addrBuffer.length);
            read(balanceBuffer);
            read(heightBuffer);

            BigInteger balance = new BigInteger(balanceBuffer);
            BigInteger height = new BigInteger(heightBuffer);
            return new LedgerEntry(address, height, balance);
        }
    }

    @Override
    public LedgerEntry getEntryFromAddressHead(String addressHead) throws Exception {
        // Each address byte takes two hex characters, so a head of up to 4416 characters fits the
        // 2208-byte address.
        if (addressHead.length() > 2 * 2208) {
            throw new IllegalArgumentException("Address head is too long");
        }
        synchronized (lock) {
            long offset = searchAddressHead(Utils.hexToBytes(addressHead));
            if (offset < 0) {
                return null;
            }
            ledgerFile.seek(offset);
            read(addrBuffer);
            read(balanceBuffer);
            read(heightBuffer);
            BigInteger balance = new BigInteger(balanceBuffer);
            BigInteger height = new BigInteger(heightBuffer);
            return new LedgerEntry(Utils.bytesToHex(addrBuffer), height, balance);
        }
    }

    @Override
    public LedgerEntry getEntryFromTag(String tag) throws Exception {
        if (tag.length() != Tag.STRING_LENGTH) {
            throw new IllegalArgumentException("Invalid tag length");
        }
        synchronized (lock) {
            long offset = searchTag(Utils.hexToBytes(tag));
            if (offset < 0) {
                return null;
            }
            ledgerFile.seek(offset);
            read(addrBuffer);
            read(balanceBuffer);
            read(heightBuffer);
            BigInteger balance = new BigInteger(balanceBuffer);
            BigInteger height = new BigInteger(heightBuffer);
            return new LedgerEntry(Utils.bytesToHex(addrBuffer), height, balance);
        }
    }

    /**
     * Adds amount to an address, appending a row when none exists. Because getBalance gives null
     * for a non-positive balance, such a row restarts from zero: a stored -3 credited with 10
     * becomes 10.
     */
    @Override
    public void credit(BigInteger height, String address, BigInteger amount) throws Exception {
        byte[] addressBytes = Utils.hexToBytes(address);
        synchronized (lock) {
            long offset = searchAddress(addressBytes);
            BigInteger balance = getBalance(offset);
            if (balance == null) balance = BigInteger.ZERO;
            balance = balance.add(amount);
            write(offset, addressBytes, balance, height);
        }
    }

    /**
     * Debits the source, credits the destination or each multi-destination entry, then credits the
     * change address. Each step searches afresh, so it sees earlier writes, for example when the
     * change address equals the source.
     */
    @Override
    public void transact(BigInteger height, Transaction transaction) throws Exception {
        synchronized (lock) {
            byte[] sourceAddress = transaction.getSourceAddress();
            long offset = searchAddress(sourceAddress);
            BigInteger balance = getBalance(offset);
            // This check precedes any write, so a missing or non-positive source leaves the file
            // untouched.
            if (balance == null) throw new IllegalArgumentException("Source address " + transaction.getSourceAddressHex() + " not found");
            // The source pays send, fee and change together: a balance of 10 with send 5, fee 1
            // and change 2 becomes 2, and no check stops it going negative.
            BigInteger debit = transaction.getTotalSend().add(transaction.getFee()).add(transaction.getTotalChange());
            BigInteger newBalance = balance.subtract(debit);
            write(offset, sourceAddress, newBalance, height);

            // Sum of multi-destination amounts whose tag found no funded row; they go to the
            // change address.
            BigInteger mtxMismatch = BigInteger.ZERO;
            if (transaction.isMTX()) {
                for (MultiDestinationEntry mde : transaction.getMultiDestinationEntries()) {
                    // The tag lookup finds only non-zero rows. For amounts 3 and 4 where only the
                    // second tag is found, the mismatch is 3.
                    LedgerEntry entry = getEntryFromTag(mde.getTagHex());
                    if (entry == null || entry.getBalance() == null || entry.getBalance().signum() <= 0) {
                        mtxMismatch = mtxMismatch.add(mde.getAmount());
                    } else {
                        byte[] destAddress = Utils.hexToBytes(entry.getAddress());
                        long destOffset = searchAddress(destAddress);
                        BigInteger destBalance = entry.getBalance();
                        if (destBalance == null) destBalance = BigInteger.ZERO;
                        destBalance = destBalance.add(mde.getAmount());
                        write(destOffset, destAddress, destBalance, height);
                    }
                }
            } else {
                byte[] destAddress = transaction.getDestinationAddress();
                long destOffset = searchAddress(destAddress);
                BigInteger destBalance = getBalance(destOffset);
                if (destBalance == null) destBalance = BigInteger.ZERO;
                destBalance = destBalance.add(transaction.getTotalSend());
                write(destOffset, destAddress, destBalance, height);
            }

            // The change address gets its declared change plus every unplaced multi-destination
            // amount.
            byte[] changeAddress = transaction.getChangeAddress();
            long changeOffset = searchAddress(changeAddress);
            BigInteger changeBalance = getBalance(changeOffset);
            if (changeBalance == null) changeBalance = BigInteger.ZERO;
            changeBalance = changeBalance.add(transaction.getTotalChange()).add(mtxMismatch);
            write(changeOffset, changeAddress, changeBalance, height);
        }
    }

    /**
     * Zeroes the balance of each row that trimCondition accepts for its hex address and balance,
     * and returns how many it zeroed. The rows stay in the file, so address lookups still find
     * them. A null condition returns zero without opening the file.
     */
    @Override
    public BigInteger trim(BiFunction<String, BigInteger, Boolean> trimCondition) throws Exception {
        BigInteger trimmed = BigInteger.ZERO;
        if (trimCondition != null) {
            synchronized (lock) {
                init();
                ledgerFile.seek(0);
                while (ledgerFile.getFilePointer() < ledgerFile.length()) {
                    read(addrBuffer);
                    String hex = Utils.bytesToHex(addrBuffer);
                    read(balanceBuffer);
                    BigInteger balance = new BigInteger(balanceBuffer);
                    if (trimCondition.apply(hex, balance)) {
                        // Steps back over the balance just read so ZEROS overwrites it; the write
                        // leaves the pointer at the height.
                        ledgerFile.seek(ledgerFile.getFilePointer() - balanceBuffer.length);
                        ledgerFile.write(ZEROS);
                        trimmed = trimmed.add(BigInteger.ONE);
                    }
                    // Reading the height moves the pointer to the next row, whether or not this
                    // row was trimmed.
                    read(heightBuffer);
                }
            }
        }
        return trimmed;
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof FileSystemLedger) {
            FileSystemLedger other = (FileSystemLedger) o;
            return path.equals(other.path);
        }
        return false;
    }
}
