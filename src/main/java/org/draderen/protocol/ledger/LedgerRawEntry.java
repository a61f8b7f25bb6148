package org.draderen.protocol.ledger;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;

import org.draderen.protocol.Utils;

/**
 * An object that has an address and a balance
 */
public class LedgerRawEntry {
    /** 
     * A index based comparator, determining which address comes before in the index ordering
     */
    public static final Comparator<LedgerRawEntry> INDEX_COMPARATOR = new Comparator<LedgerRawEntry>() {
        @Override
        public int compare(LedgerRawEntry le1, LedgerRawEntry le2) {
            // Ordering is by the address read as an unsigned integer, which is computed once in
            // the constructor and reused for every compare.
            return le1.getIndex().compareTo(le2.getIndex());
        }
    };

    /** Each ledger entry contains address and balance*/
    public static final int LENGTH = 2208 + Long.BYTES;

    private final byte[] address = new byte[2208];
    private final String addressHex;
    private final BigInteger balance;
    private final BigInteger index;

    public LedgerRawEntry(final byte[] address, final BigInteger balance) {
        if (address.length != 2208)
            throw new IllegalArgumentException("Address must be 2208 bytes long");

        // The address is copied so later changes to the caller's array cannot alter this entry,
        // its hex form or its index.
        System.arraycopy(address, 0, this.address, 0, this.address.length);
        this.addressHex = Utils.bytesToHex(this.address);
        this.balance = balance;
        this.index = Utils.parseUnsignedBytes(this.address);
    }

    /** 
     * Get the ledger address as raw hex 
     */
    public String getAddressHex() {
        return addressHex;
    }

    /** 
     * Return the entry address
     */
    public byte[] getAddress() {
        // A copy is returned so callers cannot change the stored address.
        return Arrays.copyOf(address, address.length);
    }

    /** 
     * Get the entry balance
     */
    public BigInteger getBalance() {
        return balance;
    }

    /**
     * Return the index of the ledger entry. The index is determined by address
     */
    public BigInteger getIndex() {
        return index;
    }
    
    /**
     * A raw address representation in a short version after the truncate operation.
     */
    @Override
    public String toString() {
        return Utils.trimAddress(addressHex) + " -> " + balance;
    }

    /**
     * Create an entry based on the data provided
     * @param data {@code LENGTH} bytes of data
     * @return a new instance of {@code LedgerRawEntry}
     */
    public static LedgerRawEntry from(final byte[] data) {
        final byte[] address = new byte[2208];
        // data must be at least LENGTH bytes; a shorter array throws inside arraycopy or the
        // balance read.
        System.arraycopy(data, 0, address, 0, address.length);
        // The balance is the 8 bytes after the address, read as unsigned little-endian, so it is
        // never negative and can exceed Long.MAX_VALUE.
        final BigInteger balance = Utils.readLittleEndianUnsigned(data, address.length, Long.BYTES);
        return new LedgerRawEntry(address, balance);
    }
}
