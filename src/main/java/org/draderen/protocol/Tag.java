/*
 * Reads, writes and checks a 12-byte tag stored inside 2208-byte binary addresses, at offset 2196,
 * which makes it the last 12 bytes. Most operations have a byte-array form and a hex-string form,
 * and the string forms convert with Utils and then call the byte forms. Methods that write a tag
 * return a modified copy and leave the input untouched. validate combines these checks with ledger
 * lookups to accept or reject a transaction's destination and change tags, returning an error
 * message or null.
 */
package org.draderen.protocol;

import java.math.BigInteger;
import java.util.Arrays;

import org.draderen.protocol.ledger.Ledger;
import org.draderen.protocol.ledger.LedgerEntry;
import org.draderen.protocol.transaction.Transaction;

/**
 * This class helps to handle Tag.
 */
public abstract class Tag {

    public static final int LENGTH = 12;
    public static final int OFFSET = 2196;
    public static final int STRING_LENGTH = 24;
    /**
     * Hex length of a whole address: (2196 + 12) * 2 = 4416 characters.
     */
    private static final int STRING_ADDR_LENGTH = (OFFSET + LENGTH) << 1;
    /**
     * Written by unTag; its first byte 0x42 makes isValid return false, so an untagged address
     * never reads as tagged.
     */
    private static final byte[] DEFAULT_TAG = { 0x42, 0, 0, 0, 0x0E, 0, 0, 0, 0x01, 0, 0, 0 };
    private static final byte[] ZERO_TAG = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    public static byte[] tag(byte[] address, byte[] tag) {
        if (address.length != 2208)
            throw new IllegalArgumentException("Invalid address length");

        if (tag.length != LENGTH)
            throw new IllegalArgumentException("Invalid tag length");

        // Only a tag whose first byte is neither 0x00 nor 0x42 can be written, so tag() cannot be
        // used to reset an address; unTag and tagZero do that.
        if (!isValid(tag))
            throw new IllegalArgumentException("Invalid tag");

        byte[] tagged = Arrays.copyOf(address, address.length);
        System.arraycopy(tag, 0, tagged, OFFSET, tag.length);

        return tagged;
    }

    public static String tag(String address, String tag) {
        byte[] tagged = tag(Utils.hexToBytes(address), Utils.hexToBytes(tag));
        return Utils.bytesToHex(tagged);
    }

    public static boolean isTagged(String address) {
        return isTagged(Utils.hexToBytes(address));
    }

    public static boolean isTagged(byte[] address) {
        return isTagged(address, 0);
    }

    /**
     * The offset lets callers test an address inside a larger buffer; at least 2208 bytes must
     * follow it, even though only the tag bytes are read.
     */
    public static boolean isTagged(byte[] address, int offset) {
        if (address.length - offset < 2208)
            throw new IllegalArgumentException("Invalid address length");

        return isValid(address, offset + OFFSET);
    }

    public static boolean isValid(byte[] tag) {
        if (tag == null)
            return false;

        return isValid(tag, 0);
    }

    /**
     * Only the first byte decides validity: the 0x00 of ZERO_TAG and the 0x42 of DEFAULT_TAG both
     * mean untagged, and any other value means tagged. A buffer too short to hold a tag yields
     * false rather than an exception.
     */
    public static boolean isValid(byte[] data, int offset) {
        if (data.length - offset < LENGTH)
            return false;

        return (data[offset] != 0x42) && (data[offset] != 0x00);
    }

    public static boolean isValid(String tag) {
        // Unlike the byte forms, a wrong length here throws instead of returning false.
        if (tag.length() != STRING_LENGTH)
            throw new IllegalArgumentException("Invalid tag length");

        return isValid(Utils.fit(Utils.hexToBytes(tag), LENGTH));
    }

    public static String getTag(String address) {
        if (address.length() != STRING_ADDR_LENGTH)
            throw new IllegalArgumentException("Invalid address length");

        byte[] tag = getTag(Utils.hexToBytes(address));
        return Utils.bytesToHex(tag);
    }

    public static byte[] getTag(byte[] address) {
        if (address.length != 2208)
            throw new IllegalArgumentException("Invalid address length");

        byte[] tag = new byte[LENGTH];
        System.arraycopy(address, OFFSET, tag, 0, tag.length);
        return tag;
    }

    public static byte[] unTag(byte[] address) {
        if (address.length != 2208)
            throw new IllegalArgumentException("Invalid address length");

        byte[] copy = Arrays.copyOf(address, address.length);
        System.arraycopy(DEFAULT_TAG, 0, copy, OFFSET, LENGTH);
        return copy;
    }

    public static String unTag(String address) {
        byte[] bytes = Utils.hexToBytes(address);
        byte[] untaggedBytes = unTag(bytes);
        return Utils.bytesToHex(untaggedBytes);
    }

    public static byte[] tagZero(byte[] address) {
        if (address.length != 2208)
            throw new IllegalArgumentException("Invalid address length");

        byte[] copy = Arrays.copyOf(address, address.length);
        System.arraycopy(ZERO_TAG, 0, copy, OFFSET, LENGTH);
        return copy;
    }

    public static String tagZero(String address) {
        byte[] bytes = Utils.hexToBytes(address);
        byte[] zeroedBytes = tagZero(bytes);
        return Utils.bytesToHex(zeroedBytes);
    }

    public static boolean isZero(byte[] tag) {
        if (tag.length != LENGTH)
            throw new IllegalArgumentException("Invalid tag length");

        for (int i = 0; i < tag.length; i++) {
            if (tag[i] != 0x00)
                return false;
        }

        return true;
    }

    public static boolean isTagMatch(byte[] tag, byte[] address) {
        if (address.length != 2208)
            throw new IllegalArgumentException("Invalid address length");

        if (tag.length != LENGTH)
            throw new IllegalArgumentException("Invalid tag length");

        return Arrays.equals(getTag(address), tag);
    }

    public static boolean isTagMatch(String tag, String address) {
        if (address.length() != STRING_ADDR_LENGTH)
            throw new IllegalArgumentException("Invalid address length");

        if (tag.length() != STRING_LENGTH)
            throw new IllegalArgumentException("Invalid tag length");

        // The tag is the last 24 hex characters of the address string. The comparison is
        // case-sensitive, so both strings must use the same letter case; bytesToHex produces
        // lowercase.
        return address.substring(STRING_ADDR_LENGTH - STRING_LENGTH).equals(tag);
    }

    /**
     * Returns null when the transaction passes, otherwise the message of the first rule that
     * fails, checked in the order below.
     */
    public static String validate(Transaction transaction, Ledger ledger) throws Exception {
        String destination = transaction.getDestinationAddressHex();
        // MTX transactions skip this check. A tagged destination must hold a balance strictly
        // above the minimum fee, so a balance equal to the fee also fails.
        if (!transaction.isMTX() && isTagged(destination)) {
            BigInteger balance = ledger.getBalance(destination);
            if ((balance == null || balance.compareTo(Draderen.MINIMUM_TRANSACTION_FEE) <= 0)) {
                return "Tagged destination address does not exists in the ledger";
            }
        }

        String change = transaction.getChangeAddressHex();
        if (!isTagged(change)) {
            return null;
        }

        String source = transaction.getSourceAddressHex();
        String sourceTag = getTag(source);
        String changeTag = getTag(change);

        if (sourceTag.equals(changeTag)) {
            return null;
        }

        // The tags differ: a tagged source may only send change to its own tag, while an untagged
        // source may give its change address a new tag.
        if (isValid(sourceTag)) {
            return "Source tag and change tag are different";
        }

        // A new tag must not already belong to a ledger entry, which keeps each tag tied to at
        // most one entry.
        LedgerEntry entry = ledger.getEntryFromTag(changeTag);
        if (entry != null) {
            return "Change tag already exist in the ledger";
        }

        return null;
    }
}
