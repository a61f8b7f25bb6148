package org.draderen.mojo.wallet.updater;

import java.util.ArrayList;
import java.util.List;

import org.draderen.mojo.api.wallet.WalletEntryModel;

/**
 * A group of {@link WalletEntryModel}s which refers to the same addresses or the same account tag.
 *
 */
class WalletEntryModelGroup {
    
    /**
     * The first entry added is the leader; hashing and equality look only at it, never at the
     * other entries.
     */
    private final WalletEntryModel wem;
    private final List<WalletEntryModel> walletEntries = new ArrayList<>();
    private boolean updatable;

    /**
     * Creates the {@link WalletEntryModelGroup}.
     * 
     * @param wem
     */
    public WalletEntryModelGroup(WalletEntryModel wem) {
        this.wem = wem;
        walletEntries.add(wem);
        // The flag only ever goes from false to true, so the group stays updatable once any member
        // is.
        this.updatable = wem.isUpdateable();
    }

    /**
     * Adds a new model to the group.
     * 
     * @param walletEntryModel
     */
    public void add(WalletEntryModel walletEntryModel) {
        walletEntries.add(walletEntryModel);
        if (!updatable && walletEntryModel.isUpdateable())
            updatable = true;
    }

    /**
     * Returns the group leader.
     * 
     * @return
     */
    public WalletEntryModel getWalletEntryModel() {
        return wem;
    }

    /**
     * Returns all entries in the group.
     * 
     * @return
     */
    public List<WalletEntryModel> getWalletEntries() {
        return walletEntries;
    }

    /**
     * Returns true if at least one entry in the group is updatable.
     * 
     * @return
     */
    public boolean isUpdatable() {
        return updatable;
    }

    @Override
    public int hashCode() {
        // Hashes by tag when the leader has one, else by address: a tagged address ends with its
        // tag, so groups equal through either the address or the tag get the same hash.
        return wem.getTagHex() == null ? wem.getAddressHex().hashCode() : wem.getTagHex().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        else if (o instanceof WalletEntryModelGroup) {
            final WalletEntryModelGroup other = (WalletEntryModelGroup) o;
            // groups are equal if the leaders share the address or the tag
            return wem.getAddressHex().equals(other.wem.getAddressHex())
                    || (wem.getTagHex() != null && wem.getTagHex().equals(other.wem.getTagHex()));
        }
        return false;
    }
    
}
