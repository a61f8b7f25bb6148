package org.draderen.mojo.api.wallet;

import java.time.Duration;
import java.util.Collection;

/**
 * A loaded wallet: its entries, the changes written to its file, and listeners told of each
 * entry update.
 */
public interface WalletModel {

	public String getName();

	/**
	 * Adds a snapshot of the entries, ordered by id, to destination.
	 */
	public <D extends Collection<WalletEntryModel>> D getWalletEntries(D destination);

	/**
	 * The entry with this id, or null.
	 */
	public WalletEntryModel getWalletEntry(int id);

	public <D extends Collection<WalletEntryModel>> D getWalletEntries(String address, boolean discardTag, D destination);

	public <D extends Collection<WalletEntryModel>> D getWalletEntries(byte[] address, boolean discardTag, D destination);

	public WalletEntryModel getUnusedWalletEntry();

	public WalletEntryModel importAddress(String name, byte[] address, byte[] secret, boolean skipTagResolve, Duration resolveTimeout) throws Exception;

	/**
	 * Turns the lowest unused entry into an active one, tagged when a tag is given.
	 */
	public WalletEntryModel activate(String name, byte[] tag, boolean skipTagResolve, Duration resolveTimeout) throws Exception;

	public <D extends Collection<WalletEntryModel>> D expand(int size, D destination) throws Exception;

	public WalletEntryModel deterministicRecover(int id, byte[] tag, boolean archive) throws Exception;

	public void updateName(WalletEntryModel walletEntryModel, String name) throws Exception;

	public void flagSpent(WalletEntryModel walletEntryModel) throws Exception;

	public void flagArchived(WalletEntryModel walletEntryModel) throws Exception;

	/**
	 * Flags the entries archived in memory only; the wallet file is not written.
	 */
	public <W extends Collection<WalletEntryModel>> void lightFlagArchived(W walletEntryModels) throws Exception;

	public void flagActive(WalletEntryModel walletEntryModel) throws Exception;

	public boolean addListener(WalletModelListener listener);

	public boolean removeListener(WalletModelListener listener);

	public Object getGlobalLock();
}
