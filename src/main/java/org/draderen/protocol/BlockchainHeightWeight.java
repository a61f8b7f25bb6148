package org.draderen.protocol;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.Objects;

/**
 * The {@link BlockchainHeightWeight} defines the height, weight, previous block hash and current block hash for a blockchain.
 *
 */
public class BlockchainHeightWeight {
    
    public static final String ANTE_GENESIS_HASH_HEX = "0000000000000000000000000000000000000000000000000000000000000000";
    public static final String GENESIS_HASH_HEX = "00170c6711b9dc3ca746c46cc281bc69e303dfad2f333ba397ba061eccefde03";

    /**
     * Starting point with zero height and weight, the all-zero previous hash and the genesis hash.
     */
    public static final BlockchainHeightWeight DEFAULT = new BlockchainHeightWeight(BigInteger.ZERO, BigInteger.ZERO, ANTE_GENESIS_HASH_HEX, GENESIS_HASH_HEX);

    /**
     * Weight decides first and height only breaks ties, so a lower chain with more weight sorts
     * higher, e.g. height 5 weight 9 ranks above height 7 weight 8.
     */
    public static final Comparator<BlockchainHeightWeight> COMPARATOR = (b1, b2) -> {
        // weight is compared first, height only breaks ties
        int diff = b1.getWeight().compareTo(b2.getWeight());
        if (diff == 0) {
            return b1.getHeight().compareTo(b2.getHeight());
        }
        return diff;
    };

    private final BigInteger height;
    private final String heightHex;
    private final BigInteger weight;
    private final String previousBlockHashHex;
    private final String currentBlockHashHex;
    
    /**
     * Creates the {@link BlockchainHeightWeight}.
     * 
     * @param height
     * @param weight
     * @param previousBlockHashHex
     * @param currentBlockHashHex
     */
    public BlockchainHeightWeight(BigInteger height, BigInteger weight, String previousBlockHashHex, String currentBlockHashHex) {
        this.height = height;
        // Cached once in lowercase hexadecimal without leading zeros, e.g. height 255 gives "ff";
        // height must not be null.
        this.heightHex = this.height.toString(16);
        this.weight = weight;
        this.previousBlockHashHex = previousBlockHashHex;
        this.currentBlockHashHex = currentBlockHashHex;
    }

    /**
     * Returns the height.
     * 
     * @return
     */
    public BigInteger getHeight() {
        return height;
    }

    /**
     * Returns the height in hexadecimal.
     * 
     * @return
     */
    public String getHeightHex() {
        return heightHex;
    }

    /**
     * Returns the weight.
     * 
     * @return
     */
    public BigInteger getWeight() {
        return weight;
    }

    /**
     * Returns the previous block hash in hexadecimal.
     * 
     * @return
     */
    public String getPreviousBlockHashHex() {
        return previousBlockHashHex;
    }

    /**
     * Returns the current block hash in hexadecimal.
     * 
     * @return
     */
    public String getCurrentBlockHashHex() {
        return currentBlockHashHex;
    }

    @Override
    public int hashCode() {
        // based on weight only
        return weight.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof BlockchainHeightWeight) {
            final BlockchainHeightWeight other = (BlockchainHeightWeight) o;
            // Equality compares all four fields, with null hashes allowed, while the comparator
            // looks only at weight and height, so two unequal instances can compare as zero.
            return weight.equals(other.weight)
                    && height.equals(other.height)
                    && Objects.equals(previousBlockHashHex, other.previousBlockHashHex)
                    && Objects.equals(currentBlockHashHex, other.currentBlockHashHex);
        }
        return false;
    }

    @Override
    public String toString() {
        return "height=" + height + ", hex=" + heightHex + ", weight=" + weight + ", phash=" + Utils.trimHash(previousBlockHashHex) + ", chash=" + Utils.trimHash(currentBlockHashHex);
    }
        
}
