package org.draderen.protocol.ledger;

import java.math.BigInteger;

import org.draderen.protocol.Tag;

/** 
 * An object that holds address, balance, tag and height
 */
public class LedgerEntry {
    private final String address;
    private final String tag;
    private BigInteger balance;
    private BigInteger height;
    private final Object lock = new Object();

    /**
     * Constructs a ledger entry based on an address and a height
     * @param address the address of the entry
     * @param height the height of the address
     * @param initialBalance the initial balance of the address, {@code null} is stored as zero
     */
    public LedgerEntry(final String address, final BigInteger height, final BigInteger initialBalance) {
        this.address = address;

        // The tag is computed once from the address; since the address is final, the tag never
        // changes for the entry's lifetime.
        String tag = Tag.getTag(this.address);
        if (Tag.isValid(tag)) this.tag = tag;
        else this.tag = null;

        this.height = height;
        // Null becomes zero so credit can always add to the balance.
        this.balance = initialBalance == null ? BigInteger.ZERO : initialBalance;
    }

    /**
     * Credit a new amount to the address. A negative value signifies a withdrawal
     * @param height the height of the last action
     * @param amount the amount of tokens to be deposited or withdrawed. A negative
     * value signifies a withdrawal
     */
    public void credit(final BigInteger height, final BigInteger amount) {
        synchronized (lock) {
            // Heights may stay the same or increase but never move back, so several credits in one
            // block are allowed.
            if (height.compareTo(this.height) < 0)
                throw new IllegalStateException("Credit height " + height + " is less than current height " + this.height);
            BigInteger newBalance = balance.add(amount);
            // The check happens before assignment, so a rejected credit leaves both balance and
            // height unchanged.
            if (newBalance.signum() < 0)
                throw new IllegalStateException("New balance is negative");
            balance = newBalance;
            // Height only advances after a successful credit.
            this.height = height;
        }
    }

    /**
     * Get the draderen address of the entry
     */
    public String getAddress() {
        return address;
    }

    /**
     * Get the tag for this ledger entry. It is possible there is no tag
     * for the entry. In this case this method will return {@code null}
     */
    public String getTag() {
        return tag;
    }

    /**
     * Get the height of the ledger entry
     */
    public BigInteger getHeight() {
        BigInteger height;
        synchronized (lock) {
            height = this.height;
        }
        return height;
    }

    /**
     * Get the balance of the ledger entry
     */
    public BigInteger getBalance() {
        BigInteger balance;
        synchronized (lock) {
            balance = this.balance;
        }
        return balance;
    }

    /**
     * An overriding hash code method
     */
    @Override
    public int hashCode() {
        return address.hashCode();
    }

    /**
     * An overriding equals method
     */
    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        // instances comparison, address
        if (o instanceof LedgerEntry) {
            LedgerEntry le = (LedgerEntry) o;
            // Equality is by address only, so two entries with different balances for the same
            // address count as equal.
            return address.equals(le.address);
        }
        return false;
    }
}
