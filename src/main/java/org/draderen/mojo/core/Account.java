/*
 * Holds a WOTS address split into its parts together with their hex forms, an optional tag and an
 * optional 32-byte secret. The constructor copies the 2208-byte address and lets WOTS.splitAddress
 * fill the public key, public seed, rnd2 and tag buffers. It keeps the tag only when Tag.isTagged
 * reports the address as tagged. A supplied secret must be 32 bytes and pass WOTS.isValid against
 * the address, otherwise construction fails. The create factories draw or take a secret, generate
 * the address from it, build the account and then zero the secret array they were given.
 */
package org.draderen.mojo.core;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Consumer;

import org.draderen.protocol.Tag;
import org.draderen.protocol.wots.WOTS;

public class Account {

    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final String name;
    /**
     * Fixed at 2208 bytes; the constructor rejects any other length before splitting.
     */
    private final byte[] address = new byte[2208];
    private final String addressHex;

    private final byte[] pk = new byte[2144];
    private final String pkHex;

    private final byte[] pubSeed = new byte[32];
    private final String pubSeedHex;

    private final byte[] rnd2 = new byte[32];
    private final String rnd2Hex;

    private final byte[] tag;
    private final String tagHex;

    private final byte[] secret;
    private final boolean hasSecret;

    public String getName() {
        return name;
    }

    /**
     * The byte-array getters return copies, so callers cannot alter the account's internal arrays.
     */
    public byte[] getAddress() {
        return Arrays.copyOf(address, address.length);
    }

    public String getAddressHex() {
        return addressHex;
    }

    public byte[] getPk() {
        return Arrays.copyOf(pk, pk.length);
    }

    public String getPkHex() {
        return pkHex;
    }

    /**
     * Returns null for an untagged address, matching the null tagHex.
     */
    public byte[] getTag() {
        if (tag == null)
            return tag;
        return Arrays.copyOf(tag, tag.length);
    }

    public String getTagHex() {
        return tagHex;
    }

    public byte[] getRnd2() {
        return Arrays.copyOf(rnd2, rnd2.length);
    }

    public String getRnd2Hex() {
        return rnd2Hex;
    }

    public byte[] getPubSeed() {
        return Arrays.copyOf(pubSeed, pubSeed.length);
    }

    public String getPubSeedHex() {
        return pubSeedHex;
    }

    public boolean hasSecret() {
        return hasSecret;
    }

    public byte[] getSecret() {
        if (secret == null)
            return null;
        return Arrays.copyOf(secret, secret.length);
    }

    /**
     * Zeroes the stored copy in place without changing hasSecret, so later getSecret calls return
     * 32 zero bytes rather than null.
     */
    public void clearSecret() {
        Arrays.fill(this.secret, (byte) 0);
    }

    public Account(String name, byte[] address, byte[] secret) {
        this.name = name;
        if (address.length != this.address.length)
            throw new IllegalArgumentException("Invalid address length");
        System.arraycopy(address, 0, this.address, 0, this.address.length);
        byte[] bTag = new byte[Tag.LENGTH];
        WOTS.splitAddress(this.address, this.pk, this.pubSeed, this.rnd2, bTag);
        addressHex = Utils.bytesToHex(this.address);
        pkHex = Utils.bytesToHex(this.pk);
        pubSeedHex = Utils.bytesToHex(this.pubSeed);
        rnd2Hex = Utils.bytesToHex(this.rnd2);
        // Tested on the caller's array, whose contents were just copied into this.address.
        if (Tag.isTagged(address)) {
            this.tag = bTag;
            this.tagHex = Utils.bytesToHex(this.tag);
        } else {
            this.tag = null;
            this.tagHex = null;
        }
        if (secret == null) {
            this.secret = null;
            this.hasSecret = false;
        } else {
            // A null secret is allowed and yields an account without a secret; any non-null secret
            // must be exactly 32 bytes.
            this.secret = new byte[32];
            if (secret.length != this.secret.length) {
                throw new IllegalArgumentException("Invalid secret length");
            }
            System.arraycopy(secret, 0, this.secret, 0, this.secret.length);
            // The secret is only accepted if WOTS.isValid confirms it belongs to this address; a
            // mismatch aborts construction.
            if (WOTS.isValid(secret, address, SECURE_RANDOM)) {
                this.hasSecret = true;
            } else {
                throw new IllegalArgumentException("Invalid WOTS");
            }
        }
    }

    @Override
    public int hashCode() {
        // Uses only the hex address; accounts that are equal share the same address bytes, so this
        // stays consistent with equals.
        return this.addressHex.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o instanceof Account) {
            Account account = (Account) o;
            // Equality also requires the same name and the same secret bytes, with two missing
            // secrets counting as equal.
            return Objects.equals(name, account.name)
                    && Arrays.equals(address, account.address)
                    && (secret == null ? account.secret == null : Arrays.equals(secret, account.secret));
        }
        return false;
    }

    @Override
    public String toString() {
        // Shows only the first 32 characters of the hex address, followed by the tag when there is
        // one.
        return "name=" + name + ", addr=" + addressHex.substring(0, 32) + "..." + (tagHex == null ? "" : tagHex) + ", secret=" + (secret != null);
    }

    public static Account create(String name, byte[] tag, Consumer<byte[]> randomGenerator) {
        byte[] secret = new byte[32];
        // The generator fills the 32-byte secret here and is passed on for address generation as
        // well.
        randomGenerator.accept(secret);
        return create(name, tag, secret, randomGenerator);
    }

    public static Account create(String name, byte[] tag, byte[] secret, Consumer<byte[]> randomGenerator) {
        try {
            byte[] address = WOTS.generateAddress(tag, secret, randomGenerator);
            return new Account(name, address, secret);
        } finally {
            // Runs on success and on failure. The account keeps the copy made in its constructor,
            // so only this array is wiped, including one the caller passed to the four-argument
            // create.
            SecurityUtils.clear(secret);
        }
    }
}
