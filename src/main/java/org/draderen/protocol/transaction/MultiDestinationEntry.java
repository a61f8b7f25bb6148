/*
 * Holds one destination of a multi-destination transaction, a 12-byte tag and an amount, and
 * converts it to and from a fixed 20-byte record. serialize writes the tag followed by the amount
 * as 8 little-endian bytes, and of reads the same layout back through
 * Utils.readLittleEndianUnsigned.
 */
package org.draderen.protocol.transaction;

import java.math.BigInteger;
import java.util.Arrays;

import org.draderen.protocol.Utils;

public class MultiDestinationEntry {
    public static final int MAX_COUNT = 100;
    public static final int LENGTH = 20; // 12 + 8
    /**
     * Byte limit for a full list of entries: 100 * 20 = 2000.
     */
    public static final int MAX_LENGTH = MAX_COUNT * LENGTH;

    protected final byte[] tag;
    private final String tagHex;
    private final BigInteger amount;

    public MultiDestinationEntry(byte[] tag, BigInteger amount) {
        this.tag = tag;
        this.tagHex = this.tag == null
                ? null
                : Utils.bytesToHex(this.tag);
        this.amount = amount;
    }

    public String getTagHex() {
        return tagHex;
    }

    public byte[] getTag() {
        if (tag == null)
            return null;
        // Returns a copy, so changing the result cannot alter the stored tag.
        return Arrays.copyOf(tag, tag.length);
    }

    public BigInteger getAmount() {
        return amount;
    }

    /**
     * Writes 20 bytes starting at offset, e.g. offset 40 fills destination[40..51] with the tag
     * and destination[52..59] with the amount, so the tag must hold at least 12 bytes.
     */
    public byte[] serialize(byte[] destination, int offset) {
        System.arraycopy(
                this.tag,
                0,
                destination,
                offset,
                12);
        byte[] amount = Utils.toLittleEndian(
                Utils.fit(this.amount.toByteArray(), 8));
        System.arraycopy(
                amount,
                0,
                destination,
                offset + 12,
                8);

        return destination;
    }

    @Override
    public String toString() {
        return "tag=" + tagHex + ", amount=" + amount;
    }

    /**
     * Reads 20 bytes starting at offset, so in must hold at least offset + 20 bytes.
     */
    public static MultiDestinationEntry of(byte[] in, int offset) {
        byte[] tag = new byte[12];
        System.arraycopy(in, offset, tag, 0, tag.length);
        BigInteger amount = Utils.readLittleEndianUnsigned(
                in,
                offset + tag.length,
                8);
        return new MultiDestinationEntry(tag, amount);
    }
}
