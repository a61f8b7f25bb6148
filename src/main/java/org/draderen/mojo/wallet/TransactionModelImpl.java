/*
 * Adapts a protocol Transaction to the wallet's TransactionModel view. The constructor reads the
 * source, destination and change addresses once. For each address that is tagged, it keeps the tag
 * as bytes and as hex; for an untagged address both stay null. Address, hex, total and
 * serialization getters delegate to the transaction on every call. Tag getters return copies of
 * the stored bytes. Multi-destination transactions are exposed as an MTXDestination built fresh
 * from the entries' tag hex and amounts.
 */
package org.draderen.mojo.wallet;

import java.math.BigInteger;
import java.util.Arrays;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.TransactionModel;
import org.draderen.mojo.api.wallet.mtx.MTXDestination;
import org.draderen.protocol.Tag;
import org.draderen.protocol.transaction.MultiDestinationEntry;
import org.draderen.protocol.transaction.Transaction;

public class TransactionModelImpl implements TransactionModel {
    /**
     * Wrapped transaction, read on every call by the delegating getters.
     */
    private final Transaction transaction;
    private final String txId;
    /**
     * Tag of the source address, or null when that address is untagged; the paired hex field is
     * null in the same case, and the destination and change pairs follow the same rule.
     */
    private final byte[] sourceTag;
    private final String sourceTagHex;
    private final byte[] destinationTag;
    private final String destinationTagHex;
    private final byte[] changeTag;
    private final String changeTagHex;

    public TransactionModelImpl(Transaction transaction) {
        this.transaction = transaction;
        // The id is read once here and cached as hex.
        this.txId = this.transaction.getIdHex();
        if (Tag.isTagged(this.transaction.getSourceAddress())) {
            sourceTag = Tag.getTag(this.transaction.getSourceAddress());
            sourceTagHex = Utils.bytesToHex(sourceTag);
        } else {
            sourceTag = null;
            sourceTagHex = null;
        }
        if (Tag.isTagged(this.transaction.getDestinationAddress())) {
            destinationTag = Tag.getTag(this.transaction.getDestinationAddress());
            destinationTagHex = Utils.bytesToHex(destinationTag);
        } else {
            destinationTag = null;
            destinationTagHex = null;
        }
        if (Tag.isTagged(this.transaction.getChangeAddress())) {
            changeTag = Tag.getTag(this.transaction.getChangeAddress());
            changeTagHex = Utils.bytesToHex(changeTag);
        } else {
            changeTag = null;
            changeTagHex = null;
        }
    }

    @Override
    public String getTxId() {
        return txId;
    }

    @Override
    public byte[] getSourceAddress() {
        return transaction.getSourceAddress();
    }

    @Override
    public String getSourceAddressHex() {
        return transaction.getSourceAddressHex();
    }

    @Override
    public byte[] getSourceTag() {
        if (sourceTag == null) {
            return null;
        }
        // Returns a copy, so changes made by a caller cannot reach the stored tag or break its
        // match with the cached hex.
        return Arrays.copyOf(sourceTag, sourceTag.length);
    }

    @Override
    public String getSourceTagHex() {
        return sourceTagHex;
    }

    @Override
    public byte[] getDestinationAddress() {
        return transaction.getDestinationAddress();
    }

    @Override
    public String getDestinationTagHex() {
        return destinationTagHex;
    }

    @Override
    public String getDestinationAddressHex() {
        return transaction.getDestinationAddressHex();
    }

    @Override
    public byte[] getDestinationTag() {
        if (destinationTag == null) {
            return null;
        }
        return Arrays.copyOf(destinationTag, destinationTag.length);
    }

    @Override
    public boolean isMTX() {
        return transaction.isMTX();
    }

    @Override
    public MTXDestination getMTXDestination() {
        // A transaction that is not multi-destination gets null here rather than an empty
        // MTXDestination.
        if (!isMTX()) {
            return null;
        }
        MTXDestination mtxDestination = new MTXDestination();
        for (MultiDestinationEntry mde : transaction.getMultiDestinationEntries()) {
            // Entries are added in the order the transaction lists them, each with its tag hex and
            // amount.
            mtxDestination.add(mde.getTagHex(), mde.getAmount());
        }
        return mtxDestination;
    }

    @Override
    public byte[] getChangeAddress() {
        return transaction.getChangeAddress();
    }

    @Override
    public String getChangeAddressHex() {
        return transaction.getChangeAddressHex();
    }

    @Override
    public String getChangeTagHex() {
        return changeTagHex;
    }

    @Override
    public byte[] getChangeTag() {
        if (changeTag == null) {
            return null;
        }
        return Arrays.copyOf(changeTag, changeTag.length);
    }

    @Override
    public BigInteger getTotalSend() {
        return transaction.getTotalSend();
    }

    @Override
    public BigInteger getTotalFee() {
        // Named total fee in the model, but read from the transaction's fee getter.
        return transaction.getFee();
    }

    @Override
    public BigInteger getTotalChange() {
        return transaction.getTotalChange();
    }

    @Override
    public byte[] serialize() {
        return transaction.serialize();
    }
}
