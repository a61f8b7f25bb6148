package org.draderen.protocol.ledger;

import java.math.BigInteger;

/**
 * An object that gets created in order to take a snapshot of a ledger entry
 */
public class LedgerAddressSnapshot {
    private final String address;
    private final BigInteger height;
    private final BigInteger balance;

    /**
     * Create a ledger snapshot
     * @param ledgerEntry the ledger entry to be transformed into a snapshot
     */
    public LedgerAddressSnapshot(LedgerEntry ledgerEntry) {
        // Height and balance are read under separate lock acquisitions, so a concurrent credit
        // between them can yield a pair that never existed together.
        this(ledgerEntry.getAddress(), ledgerEntry.getHeight(), ledgerEntry.getBalance());
    }

    /**
     * Create a ledger snapshot
     * @param address the address
     * @param height the height of the address
     * @param balance the balance of the address
     */
    public LedgerAddressSnapshot(final String address, final BigInteger height, final BigInteger balance) {
        this.address = address;
        this.height = height;
        this.balance = balance;
    }

    /** 
     * Get the address of the snapshot
     */
    public String getAddress() {
        return address;
    }

    /**
     * Get the balance of the snapshot
     */
    public BigInteger getBalance() {
        return balance;
    }

    /**
     * Get the height of the address snapshot
     */
    public BigInteger getHeight() {
        return height;
    }

    /**
     * An overriding hash code method
     */
    @Override
    public int hashCode() {
        // Only the address is hashed, which stays consistent with equals because equal snapshots
        // always share an address.
        return address.hashCode();
    }

    /**
     * An overriding equals method. Instances equality is determined by the address, height and balance.
     */
    @Override
    public boolean equals(Object o) {
        // reference comparison
        if (o == this)
            return true;
        // instances comparison, address + height + balance
        if (o instanceof LedgerAddressSnapshot) {
            LedgerAddressSnapshot las = (LedgerAddressSnapshot) o;
            // The hash comparison is a quick reject before the full string comparison; a null
            // height or balance here throws NullPointerException.
            return address.hashCode() == las.address.hashCode() && 
                    address.equals(las.address) &&
                    height.equals(las.height) &&
                    balance.equals(las.balance);
        }
        return false;
    }

    /**
     * Get a descriptive string of the ledger snapshot
     */
    @Override
    public String toString() {
        return "addr=" + address + ", height=" + height + ", balance=" + balance;
    }
}
