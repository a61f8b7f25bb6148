/*
 * Wraps a stored WalletEntry together with the network state the wallet learns about it: a
 * resolved tag entry, a balance, and a txid hashed from the account address. Model state is
 * guarded by a lock object supplied by the caller, so several models can share one lock. The
 * listener list uses its own monitor, and each change made through set, setNetworkEntry or
 * setBalance is announced to each listener after the model lock is released. When the account
 * carries a valid tag but holds no secret, address and txid come from the resolved network entry.
 * Otherwise the stored account is used, and an untagged entry takes a directly set balance.
 */
package org.draderen.mojo.wallet;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.draderen.mojo.WalletEntryStatus;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.network.NetworkResolve;
import org.draderen.mojo.api.network.NetworkTagEntry;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletEntryModelListener;
import org.draderen.mojo.core.wallet.Wallet;
import org.draderen.mojo.core.wallet.WalletEntry;
import org.draderen.mojo.core.wallet.WalletEntryType;
import org.draderen.protocol.Draderen;
import org.draderen.protocol.Tag;
import org.draderen.protocol.transaction.Transaction;

public class WalletEntryModelImpl implements WalletEntryModel {

    /**
     * Registered listeners. addListener rejects duplicates, and the list itself is the monitor for
     * every change and iteration.
     */
    private final List<WalletEntryModelListener> listeners = new ArrayList<>();
    /**
     * Monitor passed in by the owner; the mutable fields below are read and written under it.
     */
    private final Object lock;

    private WalletEntry walletEntry;
    /**
     * True when the account's tag passes Tag.isValid, so false for a missing or invalid tag;
     * recomputed on each set.
     */
    private boolean tagged;
    /**
     * Last resolved tag entry, cleared by set. While present it blocks setBalance and decides
     * validity, update time and block number.
     */
    private NetworkTagEntry networkEntry;
    private NetworkBalance balance;
    /**
     * Hex of the hash of the stored account address, computed in set and returned by getTxId
     * unless a resolved tagged address replaces it.
     */
    private String txid;

    public WalletEntryModelImpl(WalletEntry walletEntry, Object lock) {
        this.lock = lock;
        set(walletEntry);
    }

    /**
     * Replaces the wrapped entry, which must have the current entry's id; on the first call any id
     * is accepted. Network entry and balance are reset because they were learnt for the old entry.
     * For example, updating a model of entry 7 with entry 8 throws IllegalArgumentException before
     * any field changes.
     */
    protected void set(WalletEntry walletEntry) {
        synchronized (lock) {
            if (this.walletEntry != null) {
                if (this.walletEntry.getId() != walletEntry.getId()) {
                    throw new IllegalArgumentException("Wallet id mismatch (expected=" + this.walletEntry.getId() + ", received=" + walletEntry.getId() + ")");
                }
            }
            this.walletEntry = walletEntry;
            tagged = Tag.isValid(this.walletEntry.getAccount().getTag());
            networkEntry = null;
            balance = null;
            txid = Utils.bytesToHex(Draderen.hash(this.walletEntry.getAccount().getAddress()));
        }
        // Like the other notifying methods, this loop holds the listener lock; during construction
        // the list is still empty.
        synchronized (listeners) {
            for (WalletEntryModelListener weml : listeners) {
                weml.onUpdated(this);
            }
        }
    }

    /**
     * Uses the explicit balance when one is given, else the last network balance, and fails with
     * neither. For a tagged change entry, a tagged source must carry the same tag, and an untagged
     * source may not use a change tag that already resolves to an address. The transaction is
     * signed from this account, sends to the destination with change to the change entry's
     * address, and is returned as a serialized datagram.
     */
    @Override
    public byte[] sign(BigInteger payment, BigInteger fee, byte[] destination, WalletEntryModel change, BigInteger balance) throws Exception {
        BigInteger localBalance;
        if (balance == null) {
            synchronized (lock) {
                // The amount is copied out under the lock so that signing below runs without
                // holding it.
                localBalance = this.balance == null ? null : this.balance.getBalance();
            }
            if (localBalance == null) {
                throw new IllegalStateException("Cannot sign without balance");
            }
        } else {
            localBalance = balance;
        }
        // check change parameters
        if (change.getTagHex() != null) {
            if (tagged) {
                if (!Arrays.equals(change.getTag(), getTag())) {
                    throw new Exception("Source tag and change tag cannot be different");
                }
            } else {
                if (change.getNetworkTagEntry() != null) {
                    if (change.getNetworkTagEntry().getAddressHex() != null) {
                        throw new Exception("Change tag already exists");
                    }
                }
            }
        }

        Transaction transaction = Wallet.sign(localBalance, payment, fee, walletEntry.getAccount(), destination, change.getAddress());

        return transaction.toDatagram().serialize();
    }

    @Override
    public int getId() {
        synchronized (lock) {
            return walletEntry.getId();
        }
    }

    @Override
    public String getName() {
        synchronized (lock) {
            return walletEntry.getAccount().getName();
        }
    }

    /**
     * Maps stored Deleted to Archived and Restored to Active. Any other status string passes
     * through unchanged and is parsed as given by the status checks below.
     */
    @Override
    public String getStatus() {
        synchronized (lock) {
            String status = walletEntry.getStatus();
            if (status.equals("Deleted")) {
                return WalletEntryStatus.Archived.name();
            } else if (status.equals("Restored")) {
                return WalletEntryStatus.Active.name();
            } else {
                return status;
            }
        }
    }

    @Override
    public boolean isDeterministic() {
        synchronized (lock) {
            return walletEntry.getType() == WalletEntryType.Deterministic;
        }
    }

    /**
     * Archived and Spent count as spent, which through getStatus includes stored Deleted entries.
     */
    @Override
    public boolean isSpent() {
        synchronized (lock) {
            WalletEntryStatus status = WalletEntryStatus.parse(getStatus());
            switch (status) {
                case Archived:
                case Spent:
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * An entry with no network entry yet counts as valid. Once resolved, it is valid only if the
     * resolved address hex equals this entry's address hex, so a tag resolving to no address makes
     * it invalid. For a secretless tagged entry, getAddressHex returns that resolved hex itself.
     */
    @Override
    public boolean isValid() {
        synchronized (lock) {
            if (networkEntry != null) {
                if (networkEntry.getAddressHex() != null) {
                    return getAddressHex().equals(networkEntry.getAddressHex());
                }
                return false;
            }
            return true;
        }
    }

    @Override
    public boolean isUsed() {
        synchronized (lock) {
            WalletEntryStatus status = WalletEntryStatus.parse(getStatus());
            return status != WalletEntryStatus.Unused;
        }
    }

    /**
     * Archived and Unused entries are excluded; every other status, Spent included, is updateable.
     */
    @Override
    public boolean isUpdateable() {
        synchronized (lock) {
            WalletEntryStatus status = WalletEntryStatus.parse(getStatus());
            switch (status) {
                case Archived:
                case Unused:
                    return false;
                default:
                    return true;
            }
        }
    }

    @Override
    public LocalDateTime getStatusUpdateTime() {
        synchronized (lock) {
            return walletEntry.getStatusUpdateTime();
        }
    }

    /**
     * A tagged entry without a secret reports the address its tag resolved to, when there is one;
     * otherwise the stored account address is returned.
     */
    @Override
    public byte[] getAddress() {
        synchronized (lock) {
            if (tagged) {
                if (!hasSecret()) {
                    if (networkEntry != null) {
                        byte[] taggedAddress = networkEntry.getAddress();
                        if (taggedAddress != null) {
                            return taggedAddress;
                        }
                    }
                }
            }
            return walletEntry.getAccount().getAddress();
        }
    }

    @Override
    public String getAddressHex() {
        synchronized (lock) {
            if (tagged) {
                if (!hasSecret()) {
                    if (networkEntry != null) {
                        String taggedAddress = networkEntry.getAddressHex();
                        if (taggedAddress != null) {
                            return taggedAddress;
                        }
                    }
                }
            }
            return walletEntry.getAccount().getAddressHex();
        }
    }

    @Override
    public String getTxId() {
        synchronized (lock) {
            // A tagged entry without a secret hashes the resolved address, falling back to the
            // stored txid like getAddress falls back to the stored address.
            if (tagged) {
                if (!hasSecret()) {
                    if (networkEntry != null) {
                        byte[] taggedAddress = networkEntry.getAddress();
                        if (taggedAddress != null) {
                            return Utils.bytesToHex(Draderen.hash(taggedAddress));
                        }
                    }
                }
            }
            return txid;
        }
    }

    @Override
    public byte[] getTag() {
        synchronized (lock) {
            if (tagged) {
                return walletEntry.getAccount().getTag();
            }
            return null;
        }
    }

    @Override
    public String getTagHex() {
        synchronized (lock) {
            if (tagged) {
                return walletEntry.getAccount().getTagHex();
            }
            return null;
        }
    }

    @Override
    public boolean hasSecret() {
        synchronized (lock) {
            return walletEntry.getAccount().hasSecret();
        }
    }

    @Override
    public byte[] getSecret() {
        synchronized (lock) {
            return walletEntry.getAccount().getSecret();
        }
    }

    /**
     * Returns the later of the balance time and the resolve time, using whichever exist. When the
     * two are equal the resolve time is returned, and with neither present the result is null.
     */
    @Override
    public LocalDateTime getUpdateTime() {
        synchronized (lock) {
            if (networkEntry == null) {
                if (balance == null) {
                    return null;
                }
                return balance.getTime();
            }
            if (balance == null) {
                return networkEntry.getNetworkResolve().getTime();
            }
            if (balance.getTime().isAfter(networkEntry.getNetworkResolve().getTime())) {
                return balance.getTime();
            }
            return networkEntry.getNetworkResolve().getTime();
        }
    }

    /**
     * Stores the resolved entry and keeps its balance only when the resolved address equals this
     * account's own address; otherwise the balance is cleared. The argument must not be null,
     * since its address is read at once.
     */
    @Override
    public void setNetworkEntry(NetworkTagEntry networkEntry) {
        // update model and make callbacks
        synchronized (lock) {
            this.networkEntry = networkEntry;
            // assign balance if address bearer
            byte[] taggedAddress = this.networkEntry.getAddress();
            if (taggedAddress != null) {
                if (Draderen.areEquals(taggedAddress, walletEntry.getAccount().getAddress(), true)) {
                    balance = this.networkEntry.getBalance();
                } else {
                    balance = null;
                }
            } else {
                balance = null;
            }
        }
        synchronized (listeners) {
            for (WalletEntryModelListener weml : listeners) {
                weml.onUpdated(this);
            }
        }
    }

    @Override
    public NetworkTagEntry getNetworkTagEntry() {
        synchronized (lock) {
            return networkEntry;
        }
    }

    @Override
    public NetworkBalance getBalance() {
        synchronized (lock) {
            return balance;
        }
    }

    /**
     * Allowed only while no network entry is set; after that, the balance comes from
     * setNetworkEntry and this throws IllegalStateException.
     */
    @Override
    public void setBalance(NetworkBalance balance) {
        // update model and make callbacks
        synchronized (lock) {
            if (networkEntry != null) {
                throw new IllegalStateException("Cannot set balance when network tag entry is present");
            }
            this.balance = balance;
        }
        synchronized (listeners) {
            for (WalletEntryModelListener listener : listeners) {
                listener.onUpdated(this);
            }
        }
    }

    /**
     * A tagged entry takes the amount from the resolve result only when the resolved address
     * matches this entry's address, so a tag borne by another address yields null. Untagged
     * entries use the stored balance.
     */
    @Override
    public BigInteger getBalanceAmount() {
        synchronized (lock) {
            if (tagged) {
                if (networkEntry == null) {
                    return null;
                }
                // must check tag address bearer balance
                NetworkResolve networkResolve = networkEntry.getNetworkResolve();
                if (networkResolve != null) {
                    if (networkResolve.getAddressHex() != null) {
                        // For a secretless tagged entry, getAddressHex returns this same resolved
                        // hex; with a secret, the comparison is against the stored account
                        // address.
                        if (networkEntry.getAddressHex().equals(getAddressHex())) {
                            return networkResolve.getBalance();
                        } else {
                            // Address bearer has not been identified in user's wallet
                            return null;
                        }
                    } else {
                        return null;
                    }
                } else {
                    return null;
                }
            } else {
                if (balance == null) {
                    return null;
                }
                return balance.getBalance();
            }
        }
    }

    /**
     * A network entry takes priority over the balance as the source of the block number.
     */
    @Override
    public BigInteger getBlockNumber() {
        synchronized (lock) {
            if (networkEntry != null) {
                return networkEntry.getNetworkResolve().getBlockNumber();
            }
            if (balance != null) {
                return balance.getBlockNumber();
            }
            return null;
        }
    }

    /**
     * Uses the same address and tag the getters report, so a secretless tagged entry uses its
     * resolved address; the secret is included only on request.
     */
    @Override
    public WOTS toWOTS(boolean withSecret) {
        synchronized (lock) {
            return new WOTS(getAddress(), getTag(), withSecret ? walletEntry.getAccount().getSecret() : null);
        }
    }

    public WalletEntry getWalletEntry() {
        synchronized (lock) {
            return walletEntry;
        }
    }

    /**
     * Returns false without adding when the listener is already registered, so each listener is
     * called once per update.
     */
    @Override
    public boolean addListener(WalletEntryModelListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                return false;
            }
            return listeners.add(listener);
        }
    }

    @Override
    public boolean removeListener(WalletEntryModelListener listener) {
        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }

    /**
     * The hash comes from the wrapped entry, while equals compares only entry ids.
     */
    @Override
    public int hashCode() {
        synchronized (lock) {
            return walletEntry.hashCode();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Two models are equal when their entries share an id, whatever their network state.
        if (o instanceof WalletEntryModelImpl) {
            WalletEntryModelImpl walletEntryModel = (WalletEntryModelImpl)o;
            synchronized (lock) {
                return walletEntry.getId() == walletEntryModel.walletEntry.getId();
            }
        }
        return false;
    }

    @Override
    public String toString() {
        synchronized (lock) {
            return walletEntry.toString();
        }
    }
}
