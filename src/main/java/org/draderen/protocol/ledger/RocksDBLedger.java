package org.draderen.protocol.ledger;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.function.BiFunction;

import org.draderen.protocol.Tag;
import org.draderen.protocol.Utils;
import org.draderen.protocol.transaction.MultiDestinationEntry;
import org.draderen.protocol.transaction.Transaction;
import org.rocksdb.CompactionStyle;
import org.rocksdb.CompressionType;
import org.rocksdb.Options;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;

/**
 * Ledger implementation utilizing a RocksDB backend.
 */
public class RocksDBLedger implements Ledger, Closeable {

    /**
     * Every public method that touches the database takes lock, because the three byte buffers
     * below are shared scratch space that concurrent callers would overwrite.
     */
    private final RocksDB db;
    private final byte[] balanceBuffer = new byte[Long.BYTES];
    private final byte[] heightBuffer = new byte[Long.BYTES];
    /**
     * Stored value layout is 16 bytes: an 8-byte big-endian two's-complement balance followed by
     * an 8-byte height.
     */
    private final byte[] balanceHeightBuffer = new byte[balanceBuffer.length+heightBuffer.length];
    private final Object lock = new Object();

    /**
     * Create a new RocksDBLedger using the provided RocksDB backend.
     *
     * @param db the wrapped database instance.
     */
    public RocksDBLedger(RocksDB db) {
        this.db = db;
    }

    /**
     * Gets the balance for the specified address.
     *
     * @param address the binary address
     * @return the balance or null if not found
     * @throws RocksDBException any database error
     */
    private BigInteger getBalance(byte[] address) throws RocksDBException {
        byte[] balanceHeight = db.get(address);
        if(balanceHeight == null) return null;
        // Only the first 8 bytes are decoded; the height half of the value is ignored here.
        System.arraycopy(balanceHeight, 0, balanceBuffer, 0, balanceBuffer.length);
        // BigInteger reads the buffer as signed, so a stored balance with the high bit set comes
        // back negative.
        return new BigInteger(balanceBuffer);
    }

    /**
     * Finds the LedgerEntry that has the specified address, returns null if not found.
     *
     * @param addressHex the address to be found
     * @param addressBytes the binary address to be found
     * @return the LedgerEntry if found, null otherwise
     * @throws Exception if an error occurs while reading the entry
     */
    private LedgerEntry getEntryFromAddress(final String addressHex, final byte[] addressBytes) throws Exception {
        // Callers must hold lock, since this fills the shared balance and height buffers.
        byte[] balanceHeight = db.get(addressBytes);
        if(balanceHeight == null) return null;
        System.arraycopy(balanceHeight, 0, balanceBuffer, 0, balanceBuffer.length);
        BigInteger balance = new BigInteger(balanceBuffer);
        System.arraycopy(balanceHeight, balanceBuffer.length, heightBuffer, 0, heightBuffer.length);
        BigInteger height = new BigInteger(heightBuffer);
        return new LedgerEntry(addressHex, height, balance);
    }

    /**
     * Writes the entry specified.
     *
     * @param address the address of the entry.
     * @param balance the balance of the entry.
     * @param height the height of the entry.
     * @throws RocksDBException any database exception
     */
    private void write(byte[] address, BigInteger balance, BigInteger height) throws RocksDBException {
        // Utils.fit sizes each toByteArray result to exactly 8 bytes so both halves land at fixed
        // offsets; the buffer is reused, so db.put must run before the next write.
        System.arraycopy(Utils.fit(balance.toByteArray(), balanceBuffer.length), 0, balanceHeightBuffer, 0, balanceBuffer.length);
        System.arraycopy(Utils.fit(height.toByteArray(), heightBuffer.length), 0, balanceHeightBuffer, balanceBuffer.length, heightBuffer.length);
        db.put(address, balanceHeightBuffer);
        // Tagged addresses also get a reverse key from tag to address, which getEntryFromTag
        // relies on; trim removes both keys together.
        if(Tag.isTagged(address))
            db.put(Tag.getTag(address), address);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void close() throws IOException {
        // Taking lock makes close wait for any running read, write or iteration before the
        // database is shut.
        synchronized(lock) {
            db.close();
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public BigInteger getBalance(String address) throws Exception {
        byte[] baddr = Utils.hexToBytes(address);
        synchronized(lock) {
            return getBalance(baddr);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public LedgerEntry getEntryFromAddress(String address) throws Exception {
        byte[] baddr = Utils.hexToBytes(address);
        synchronized(lock) {
            return getEntryFromAddress(address, baddr);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public LedgerEntry getEntryFromAddressHead(String addressHead) throws Exception {
        // 4416 hex characters = 2208 address bytes
        if(addressHead.length() > 4416)
            throw new IllegalArgumentException("Address head is too long");
        // Only the first baddr.length bytes of each key are compared, so an empty head matches the
        // first full address key in iteration order.
        byte[] baddr = Utils.hexToBytes(addressHead);
        synchronized(lock) {
            // This is a full scan in key order, so cost grows with the number of keys and the
            // first match in that order is returned.
            try(RocksIterator iterator = db.newIterator()) {
                iterator.seekToFirst();
                while(iterator.isValid()) {
                    byte[] key = iterator.key();
                    // only full address keys, tag keys are skipped
                    if(key.length == 2208) {
                        boolean mismatch = false;
                        for(int i = 0; i < baddr.length; ++i) {
                            if(baddr[i] != key[i]) {
                                mismatch = true;
                                break;
                            }
                        }
                        if(!mismatch) {
                            // found
                            byte[] balanceHeight = iterator.value();
                            System.arraycopy(balanceHeight, 0, balanceBuffer, 0, balanceBuffer.length);
                            BigInteger balance = new BigInteger(balanceBuffer);
                            System.arraycopy(balanceHeight, balanceBuffer.length, heightBuffer, 0, heightBuffer.length);
                            BigInteger height = new BigInteger(heightBuffer);
                            return new LedgerEntry(Utils.bytesToHex(key), height, balance);
                        }
                    }
                    iterator.next();
                }
            }
        }
        return null; // not found
    }

    /**
     * @inheritDoc
     */
    @Override
    public LedgerEntry getEntryFromTag(String tag) throws Exception {
        // 24 hex characters decode to a 12-byte tag key.
        if(tag.length() != Tag.STRING_LENGTH)
            throw new IllegalArgumentException("Invalid tag length");
        byte[] btag = Utils.hexToBytes(tag);
        synchronized(lock) {
            byte[] address = db.get(btag);
            if(address == null) return null;
            // The tag key stores the full address, which is then looked up as an ordinary entry; a
            // tag whose address key is gone returns null.
            return getEntryFromAddress(Utils.bytesToHex(address), address);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void credit(BigInteger height, String address, BigInteger amount) throws Exception {
        // 4416 hex characters decode to the 2208-byte address key length used by the scans.
        if(address.length() != 4416)
            throw new IllegalArgumentException("Invalid address length");
        byte[] baddress = Utils.hexToBytes(address);
        synchronized(lock) {
            byte[] balanceHeight = db.get(baddress);
            final BigInteger totalBalance;
            if(balanceHeight == null) {
                totalBalance = amount;
            } else {
                System.arraycopy(balanceHeight, 0, balanceBuffer, 0, balanceBuffer.length);
                // New balance is the stored balance plus amount, for example 100 plus 25 gives
                // 125; the stored height is replaced by height.
                totalBalance = new BigInteger(balanceBuffer).add(amount);
            }
            write(baddress, totalBalance, height);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public void transact(BigInteger height, Transaction transaction) throws Exception {
        synchronized(lock) {
            // get and check for source address
            byte[] baddress = transaction.getSourceAddress();
            // All reads and writes of one transaction run under one lock hold, so no other ledger
            // call sees it half applied.
            BigInteger balance = getBalance(baddress);
            if(balance == null)
                throw new IllegalArgumentException("Source address " + transaction.getSourceAddressHex() + " not found");
            // The debit covers send, fee and change, for example 50 + 1 + 9 = 60; change is
            // credited back to the change address below.
            BigInteger debit = transaction.getTotalSend().add(transaction.getFee()).add(transaction.getTotalChange());
            // The result is written even when it is negative; nothing here checks the balance
            // covers the debit.
            BigInteger newBalance = balance.subtract(debit);
            // update source balance
            write(baddress, newBalance, height);
            // update destination balances ..
            BigInteger mtxMismatch = BigInteger.ZERO;
            if(transaction.isMTX()) { // is a MTX
                for(MultiDestinationEntry mde : transaction.getMultiDestinationEntries()) {
                    // get the corresponding tag entry
                    LedgerEntry le = getEntryFromTag(mde.getTagHex());
                    // Amounts for destinations whose tag is unknown or whose address balance is
                    // zero or less are not credited; they are summed into mtxMismatch and go to
                    // the change address.
                    if(le == null || le.getBalance() == null || le.getBalance().signum() <= 0) { // error
                        // no address associated with tag OR, destination balance is nil
                        // this is a tag mismatch, so total the differences to handle later
                        mtxMismatch = mtxMismatch.add(mde.getAmount());
                        continue;
                    }
                    // get / format the balance of the address
                    byte[] destinationAddress = Utils.hexToBytes(le.getAddress());
                    BigInteger destinationBalance = le.getBalance();
                    if(destinationBalance == null) destinationBalance = BigInteger.ZERO;
                    destinationBalance = destinationBalance.add(mde.getAmount());
                    // update destination balance
                    write(destinationAddress, destinationBalance, height);
                }
            } else { // not a MTX
                // get / format the balance of the destination address
                byte[] destinationAddress = transaction.getDestinationAddress();
                BigInteger destinationBalance = getBalance(destinationAddress);
                if(destinationBalance == null) destinationBalance = BigInteger.ZERO;
                destinationBalance = destinationBalance.add(transaction.getTotalSend());
                // update destination balance
                write(destinationAddress, destinationBalance, height);
            }
            // update the balance of the change address, including any MTX mismatches
            byte[] changeAddress = transaction.getChangeAddress();
            BigInteger changeBalance = getBalance(changeAddress);
            if(changeBalance == null) changeBalance = BigInteger.ZERO;
            // Change plus unmatched MTX amounts, for example 9 + 5 = 14, is added to any existing
            // change balance.
            changeBalance = changeBalance.add(transaction.getTotalChange()).add(mtxMismatch);
            // update change address
            write(changeAddress, changeBalance, height);
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public BigInteger trim(BiFunction<String, BigInteger, Boolean> trimCondition) throws Exception {
        BigInteger trimmed = BigInteger.ZERO;
        // A null condition trims nothing and returns zero.
        if(trimCondition != null) {
            synchronized(lock) {
                try(RocksIterator iterator = db.newIterator()) {
                    iterator.seekToFirst();
                    while(iterator.isValid()) {
                        byte[] baddr = iterator.key();
                        // Only full 2208-byte address keys are offered to the condition; a tag key
                        // is removed with its address only while it still points at that address.
                        if(baddr.length == 2208) {
                            String addr = Utils.bytesToHex(iterator.key());

                            byte[] balanceHeight = iterator.value();
                            System.arraycopy(balanceHeight, 0, balanceBuffer, 0, balanceBuffer.length);
                            BigInteger balance = new BigInteger(balanceBuffer);
                            System.arraycopy(balanceHeight, balanceBuffer.length, heightBuffer, 0, heightBuffer.length);
                            BigInteger height = new BigInteger(heightBuffer);
                            if(trimCondition.apply(addr, balance)) {
                                // Deleting while iterating is allowed because a RocksDB iterator
                                // reads from a fixed view of the data taken when it was created.
                                db.delete(baddr);
                                if(Tag.isTagged(baddr) && java.util.Arrays.equals(db.get(Tag.getTag(baddr)), baddr))
                                    db.delete(Tag.getTag(baddr));
                                trimmed = trimmed.add(BigInteger.ONE);
                            }
                        }
                        iterator.next();
                    }
                }
            }
        }
        return trimmed;
    }

    /**
     * Returns a hash code value for the object.
     * @return the hash code
     */
    @Override
    public int hashCode() {
        // Hash and equality follow the wrapped database, so two ledgers over the same RocksDB
        // instance are equal.
        return db.hashCode();
    }

    /**
     * Determines if this RocksDBLedger is equal to the specified
     * object. Will attempt to cast the object to a RocksDBLedger.
     * @param o the object to test
     * @return <tt>true</tt> if both ledgers wrap equal databases;
     * <tt>false</tt> otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        if(o instanceof RocksDBLedger) {
            RocksDBLedger ledger = (RocksDBLedger)o;
            return db.equals(ledger.db);
        }
        return false;
    }

    /**
     * Build a RocksDBLedger using a file directory, RocksDB backend.
     *
     * @param directory the file directory
     * @return the RocksDBLedger
     */
    public static RocksDBLedger build(Path directory) throws RocksDBException {
        // The Options are closed once open returns; the RocksDB handle is owned by the returned
        // ledger and released by close.
        try(Options options = new Options()) {
            // A missing directory is created as an empty database.
            options.setCreateIfMissing(true)
                .setWriteBufferSize(32768)
                .setMaxWriteBufferNumber(3)
                .setMaxBackgroundCompactions(10)
                .setCompressionType(CompressionType.SNAPPY_COMPRESSION)
                .setCompactionStyle(CompactionStyle.UNIVERSAL);
            RocksDB db = RocksDB.open(options, directory.toString());
            return new RocksDBLedger(db);
        }
    }
}
