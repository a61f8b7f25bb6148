/*
 * Wraps a Wallet as an observable model by keeping one WalletEntryModelImpl per stored entry, with
 * all of them sharing a single lock object. Each mutating method (import, activate, expand,
 * recover, rename, status change) writes to the wallet first. Only then does it refresh the
 * affected entry model, and it notifies the WalletModelListeners after leaving the lock. Reads
 * take a snapshot sorted by id while holding the lock. The model registers itself as a listener on
 * every entry model it creates, so changes at the entry level are forwarded to its own listeners
 * through onUpdated.
 */
package org.draderen.mojo.wallet;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.draderen.mojo.WalletEntryStatus;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkResolve;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.network.NetworkTagEntry;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletEntryModelListener;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletModelListener;
import org.draderen.mojo.core.Account;
import org.draderen.mojo.core.wallet.Wallet;
import org.draderen.mojo.core.wallet.WalletEntry;
import org.draderen.mojo.core.wallet.WalletEntryParam;
import org.draderen.mojo.core.wallet.WalletEntryType;
import org.draderen.protocol.Draderen;
import org.draderen.protocol.Tag;

public class WalletModelImpl implements WalletModel, WalletEntryModelListener {
	
	/**
	 * Orders entries by ascending id. The shared list is sorted in place with it before every
	 * snapshot, so all lookups scan entries in id order.
	 */
	private final Comparator<WalletEntryModel> WALLET_ENTRY_COMPARATOR = (wem1, wem2) -> Integer.compare(wem1.getId(), wem2.getId());
	
	private final Wallet wallet;
	
	private final NetworkService networkService;
	
	private final Supplier<LocalDateTime> clock;
	
	private final Logger log;
	
	/**
	 * Holds one model per wallet entry, and is read or changed only while holding lock. Entries
	 * are only ever appended, never removed.
	 */
	private final List<WalletEntryModel> walletEntryModels;
	
	/**
	 * Guarded by synchronizing on the list itself rather than on lock, so registering a listener
	 * never waits on wallet I/O.
	 */
	private final List<WalletModelListener> listeners;
	
	/**
	 * Passed to every WalletEntryModelImpl and returned by getGlobalLock, so entry models and
	 * callers can serialize against this model's mutations.
	 */
	private final Object lock;
	
	public WalletModelImpl(Wallet wallet, NetworkService networkService, Supplier<LocalDateTime> clock, Logger log) {
		walletEntryModels = new ArrayList<>();
		listeners = new ArrayList<>();
		lock = new Object();
		this.wallet = wallet;
		this.networkService = networkService;
		this.clock = clock;
		this.log = log;
		// getEntries fills the supplied list. Each entry gets a model, and this instance
		// subscribes to it so entry-level updates reach listeners of the wallet model.
		List<WalletEntry> entries = this.wallet.getEntries(new ArrayList<>());
		for (WalletEntry we: entries) {
			WalletEntryModel wem = new WalletEntryModelImpl(we, lock);
			walletEntryModels.add(wem);
			wem.addListener(this);
		}
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public String getName() {
		return wallet.getPrivateHeader().getName();
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public <D extends Collection<WalletEntryModel>> D getWalletEntries(D destination) {
		// Sorting mutates the shared list, which is why it has to run under the lock and not only
		// the copy.
		synchronized (lock) {
			walletEntryModels.sort(WALLET_ENTRY_COMPARATOR);
			destination.addAll(walletEntryModels);
		}
		return destination;
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public WalletEntryModel getWalletEntry(int id) {
		// Linear scan over the sorted snapshot; it returns the first model whose id matches, or
		// null when none does.
		List<WalletEntryModel> buffer = getWalletEntries(new ArrayList<>());
		for (WalletEntryModel wem: buffer) {
			if (wem.getId() == id)
				return wem;
		}
		return null;
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public <D extends Collection<WalletEntryModel>> D getWalletEntries(String address, boolean discardTag, D destination) {
		// The hex text is decoded to bytes, and matching is left to the byte-array overload.
		byte[] addr = Utils.hexToBytes(address);
		return getWalletEntries(addr, discardTag, destination);
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public <D extends Collection<WalletEntryModel>> D getWalletEntries(byte[] address, boolean discardTag, D destination) {
		List<WalletEntryModel> buffer = getWalletEntries(new ArrayList<>());
		for (WalletEntryModel wem: buffer) {
			// Draderen.areEquals decides the match, and discardTag is forwarded to it unchanged.
			// activate passes true when it looks up the entry behind a resolved tag.
			if (Draderen.areEquals(address, wem.getAddress(), discardTag))
				destination.add(wem);
		}
		return destination;
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public WalletEntryModel getUnusedWalletEntry() {
		List<WalletEntryModel> buffer = getWalletEntries(new ArrayList<>());
		for (WalletEntryModel wem: buffer) {
			// Because the snapshot is in id order, this returns the lowest-id Unused entry; for
			// example, with entries 1 Active, 2 Unused and 3 Unused it returns entry 2. Enum
			// valueOf throws if a stored status is not an exact constant name.
			if (WalletEntryStatus.valueOf(wem.getStatus()) == WalletEntryStatus.Unused)
				return wem;
		}
		return null;
	}
	
	@SuppressWarnings("javadoc")
	public void close() throws Exception {
		synchronized (lock) {
			// Closing under the lock keeps it from interleaving with a mutation that is holding
			// the same lock.
			wallet.close();
		}
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public WalletEntryModel importAddress(String name, byte[] address, byte[] secret, boolean skipTagResolve, Duration resolveTimeout) throws Exception {
		WalletEntryModel wem;
		synchronized (lock) {
			// A tagged address must carry a valid tag. Unless resolution is skipped, the tag must
			// also resolve on the network to exactly this address (the false argument means the
			// tag is not discarded in the comparison); otherwise nothing is stored.
			if (Tag.isTagged(address)) {
				byte[] tag = Tag.getTag(address);
				log.info("Checking tag");
				if (!Tag.isValid(tag))
					throw new Exception("Invalid tag");
				if (skipTagResolve)
					log.info("Skipping tag resolution");
				else {
					NetworkResolve resolvedAddress = networkService.resolve(tag, resolveTimeout);
					byte[] bearer = resolvedAddress.getAddress();
					if (bearer == null)
						throw new Exception("Tag not does not exist on the blockchain");
					if (!Draderen.areEquals(address, bearer, false))
						throw new Exception("Tag is binded to a different address on the blockchain");
				}
			}
			log.info("Creating new account");
			Account account = new Account(name, address, secret);
			// Imported entries are always of type Random, start as Active and have a null iv. The
			// id is passed as 0, and the model wraps the entry that wallet.add returns.
			WalletEntry we = new WalletEntry(0, WalletEntryType.Random, account, WalletEntryStatus.Active.name(), clock.get(), null);

			WalletEntry walletEntry = wallet.add(we, log);

			wem = new WalletEntryModelImpl(walletEntry, lock);
			walletEntryModels.add(wem);
			wem.addListener(this);
		}

		// Listeners run after the lock is released, and each one is told about the new model.
		synchronized (listeners) {
			for (WalletModelListener listener: listeners) {
				listener.onUpdated(this, wem);
			}
		}
		return wem;
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public synchronized WalletEntryModel activate(String name, byte[] tag, boolean skipTagResolve, Duration resolveTimeout) throws Exception {
		NetworkTagEntry networkTagEntry = null;
		WalletEntryModelImpl model;
		WalletEntry active;
		synchronized (lock) {
			WalletEntryModel walletTagMatch = null;
			
			if (tag != null) {
				log.info("Checking tag");
				if (!Tag.isValid(tag))
					throw new Exception("Invalid tag");
				if (skipTagResolve)
					log.info("Skipping tag resolution");
				else {
					NetworkResolve resolvedAddress = networkService.resolve(tag, resolveTimeout);
					if (resolvedAddress.getAddress() != null) {
						log.info("Tag already exists - Searching for matching wallet entries");
						WalletEntryModel existing = null;
						// Matching discards tags, so the entry is found by its base address, and
						// the lowest id wins when several entries match.
						Iterator<WalletEntryModel> iterator = getWalletEntries(resolvedAddress.getAddressHex(), true, new ArrayList<>()).iterator();
						if (iterator.hasNext())
							existing = iterator.next();
						if (existing == null)
							throw new Exception("Tag already exists");
						log.info("Matching wallet entry [" + existing + "] found");
						walletTagMatch = existing;
						networkTagEntry = new NetworkTagEntry(tag, resolvedAddress);
					}
				}
			}

			if (walletTagMatch == null) {
				log.info("Searching for unused address");
				WalletEntryModel unused = getUnusedWalletEntry();
				if (unused == null)
					throw new Exception("Could not find unused address (try to expand the pool of addresses)");
				// This guards against a model whose status string reads Unused while isUsed
				// reports it as used.
				if (unused.isUsed())
					throw new IllegalStateException("Wallet entry [" + unused + "] is not 'unused'");
				// The cast relies on every model in the list having been created by this class as
				// WalletEntryModelImpl.
				model = (WalletEntryModelImpl) unused;
				WalletEntry we = model.getWalletEntry();
				byte[] activeAddress;
				if (tag == null)
					activeAddress = we.getAccount().getAddress();
				else
					activeAddress = Tag.tag(we.getAccount().getAddress(), tag);
				// Only the name and the address (tagged or not) change. The secret, id, type and
				// iv carry over from the unused entry, and the timestamp comes from the clock.
				Account activeAccount = new Account(name, activeAddress, we.getAccount().getSecret());
				active = new WalletEntry(we.getId(), we.getType(), activeAccount, WalletEntryStatus.Active.name(), clock.get(), we.getIv());
				wallet.update(active, log);
			} else {
				model = (WalletEntryModelImpl) walletTagMatch;
				WalletEntry existingWalletEntry = model.getWalletEntry();
				WalletEntryStatus status = WalletEntryStatus.parse(model.getStatus());
				// Fall-through maps both Unused and Archived to Active, and any other status is
				// kept. For example, a matched Spent entry stays Spent but gets the new name, the
				// tagged address and a fresh timestamp.
				switch (status) {
				case Unused:
				case Archived:
					status = WalletEntryStatus.Active;
				default:
					break;
				}
				byte[] address = Tag.tag(existingWalletEntry.getAccount().getAddress(), tag);
				Account account = new Account(name, address, existingWalletEntry.getAccount().getSecret());
				active = new WalletEntry(existingWalletEntry.getId(), existingWalletEntry.getType(), account, status.name(), clock.get(), existingWalletEntry.getIv());
				wallet.update(active, log);
			}
		}

		// The model is refreshed only after wallet.update returns, so a failed write leaves it
		// unchanged. It notifies its listeners outside the lock, and activate is synchronized, so
		// a concurrent activate no longer sees the entry as Unused.
		model.set(active);
		model.addListener(this);
		// A network entry is recorded only on the path where the tag was resolved and matched an
		// existing wallet entry.
		if (networkTagEntry != null)
			model.setNetworkEntry(networkTagEntry);
		synchronized (listeners) {
			for (WalletModelListener listener: listeners) {
				listener.onUpdated(this, model);
			}
		}
		return model;
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public <D extends Collection<WalletEntryModel>> D expand(int size, D destination) throws Exception {
		// Zero or negative sizes add nothing and return the destination untouched.
		if (size < 1)
			return destination;
		List<WalletEntry> walletEntries = new ArrayList<>();
		// This local list shadows the field and collects only the models created by this call,
		// which is why the field is reached through this at the append below.
		List<WalletEntryModel> walletEntryModels = new ArrayList<>();
		synchronized (lock) {

			// Deterministic generation is chosen whenever the wallet supports it; otherwise the
			// entries are Random.
			final WalletEntryType type = 
					wallet.isSupported(WalletEntryType.Deterministic) 
						? WalletEntryType.Deterministic : WalletEntryType.Random;
					
			final String status = WalletEntryStatus.Unused.name();
			final LocalDateTime updateTime = clock.get();
					
			List<WalletEntryParam> weps = new ArrayList<>();

			// Each parameter starts with two null values, the Unused status and one shared
			// timestamp. For example, size 3 yields three identical parameters and so three new
			// Unused entries.
			for (int i = 0; i < size; i++)
				weps.add(new WalletEntryParam(null, null, status, updateTime));

			switch (type) {
			case Deterministic:
				log.info("Expand type '" + type + "' ");
				wallet.newDeterministicWalletEntries(weps, walletEntries, log);
				break;
			case Random:
				log.info("Expand type '" + type + "' ");
				wallet.newRandomWalletEntries(weps, walletEntries, log);
				break;
			default:
				throw new Exception("Unhandled wallet entry type " + type);
			}
			// Each generated entry becomes a model that is subscribed, appended to the shared list
			// and remembered for notification.
			for (WalletEntry we: walletEntries) {
				WalletEntryModel wem = new WalletEntryModelImpl(we, lock);
				wem.addListener(this);
				this.walletEntryModels.add(wem);
				walletEntryModels.add(wem);
			}
		}
		// Listeners are told about each new model in generation order, and the destination
		// receives them in that same order.
		for (WalletEntryModel wem: walletEntryModels) {
			synchronized (listeners) {
				for (WalletModelListener listener: listeners) 
					listener.onUpdated(this, wem);
			}
			destination.add(wem);
		}
		return destination;
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public WalletEntryModel deterministicRecover(int id, byte[] tag, boolean archive) throws Exception {
		if (id < 0)
			throw new IllegalArgumentException("Invalid id");
		WalletEntryModel wem;
		synchronized (lock) {
			if (!wallet.isSupported(WalletEntryType.Deterministic))
				throw new IllegalStateException("Deterministic account not supported");
			// Recovery must extend the id sequence by exactly one. For example, with maxIndex 4
			// only id 5 is accepted, and both gaps and already existing ids are rejected.
			int maxIndex = wallet.maxIndex();
			if (maxIndex != id - 1)
				throw new IllegalStateException("Next wallet id mismatch (max id=" + maxIndex + ", recover id=" + id + ")");
			if (wallet.getWalletEntry(id) != null)
				throw new IllegalArgumentException("Wallet entry id " + id + " already exists");

			// A recovered entry is Archived or Active depending on the flag, and it is named from
			// its id, for example "Recovered 5".
			String status = archive ? WalletEntryStatus.Archived.name() : WalletEntryStatus.Active.name();
			LocalDateTime updateTime = clock.get();
			WalletEntry we = wallet.newWalletEntry(WalletEntryType.Deterministic, "Recovered " + id, tag, status, updateTime, log);

			wem = new WalletEntryModelImpl(we, lock);
			walletEntryModels.add(wem);
			wem.addListener(this);
		}
		synchronized (listeners) {
			for (WalletModelListener listener: listeners) {
				listener.onUpdated(this, wem);
			}
		}
		return wem;
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public void updateName(WalletEntryModel walletEntryModel, String name) throws Exception {
		WalletEntryModelImpl model = (WalletEntryModelImpl) walletEntryModel;
		synchronized (lock) {
			// This works as an optimistic check: the stored entry must equal the one the model
			// holds, so a model that has gone stale fails with a mismatch instead of overwriting
			// newer data.
			WalletEntry entry = wallet.getWalletEntry(model.getId());

			if (!entry.equals(model.getWalletEntry()))
				throw new Exception("Wallet entry mismatch");

			// Only the name changes. The address, secret, status, id, type and iv are copied, and
			// the timestamp is refreshed.
			Account newAccount = new Account(name, entry.getAccount().getAddress(), entry.getAccount().getSecret());

			WalletEntry newEntry = new WalletEntry(
					entry.getId(), 
					entry.getType(),
					newAccount,
					entry.getStatus(), 
					clock.get(), 
					entry.getIv());
			wallet.update(newEntry, log);
			// The model is refreshed only after the wallet update returns, so if the write throws,
			// the model keeps its old entry.
			model.set(newEntry);
		}
		synchronized (listeners) {
			for (WalletModelListener listener: listeners) 
				listener.onUpdated(this, model);
		}
	}
	
	@SuppressWarnings("javadoc")
	private void setStatus(WalletEntryModel walletEntryModel, WalletEntryStatus status, boolean write) throws Exception {
		List<WalletEntryModel> buffer = new ArrayList<>();
		buffer.add(walletEntryModel);
		// Wraps the single model in a one-element list so there is only one code path.
		setStatus(buffer, status, write);
	}
	
	@SuppressWarnings("javadoc")
	private <W extends Collection<WalletEntryModel>> void setStatus(W walletEntryModels, WalletEntryStatus status, boolean write) throws Exception {
		// value holds [0] the current entry and [1] the updated entry
		Map<WalletEntryModelImpl, WalletEntry[]> walletEntries = new HashMap<>();
		List<WalletEntry> newWalletEntries = new ArrayList<>();
		// The first pass checks every model against storage before anything is built. A single
		// mismatch therefore aborts the whole batch before any write.
		synchronized (lock) {
			for (WalletEntryModel wem: walletEntryModels) {
				WalletEntryModelImpl model = (WalletEntryModelImpl) wem;

				WalletEntry entry = wallet.getWalletEntry(model.getId());

				if (!entry.equals(model.getWalletEntry()))
					throw new Exception("Wallet entry mismatch");

				walletEntries.put(model, new WalletEntry[] { entry, null });
			}
			for (Map.Entry<WalletEntryModelImpl, WalletEntry[]> entries: walletEntries.entrySet()) {
				WalletEntry entry = entries.getValue()[0];
				// Only the status and the timestamp change. Each entry calls clock.get()
				// separately, so timestamps inside one batch can differ.
				WalletEntry newEntry = new WalletEntry(
						entry.getId(), 
						entry.getType(),
						entry.getAccount(),
						status.name(), 
						clock.get(), 
						entry.getIv());
				entries.getValue()[1] = newEntry;
				newWalletEntries.add(newEntry);
			}

			// The whole batch goes to the wallet in a single call, together with the write flag:
			// flagSpent, flagArchived and flagActive pass true, and lightFlagArchived passes
			// false.
			wallet.update(newWalletEntries, write, log);

			// Models are updated only once the wallet call has returned, so a failure leaves every
			// model in the batch unchanged.
			for (Map.Entry<WalletEntryModelImpl, WalletEntry[]> entries: walletEntries.entrySet())
				entries.getKey().set(entries.getValue()[1]);
		}
		synchronized (listeners) {
			// Notifications follow HashMap iteration order, not the order of the input collection.
			for (Map.Entry<WalletEntryModelImpl, WalletEntry[]> entries: walletEntries.entrySet()) {
				for (WalletModelListener listener: listeners) 
					listener.onUpdated(this, entries.getKey());
			}
		}
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public void flagSpent(WalletEntryModel walletEntryModel) throws Exception {
		setStatus(walletEntryModel, WalletEntryStatus.Spent, true);
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public void flagArchived(WalletEntryModel walletEntryModel) throws Exception {
		setStatus(walletEntryModel, WalletEntryStatus.Archived, true);
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public <W extends Collection<WalletEntryModel>> void lightFlagArchived(W walletEntryModels) throws Exception {
		setStatus(walletEntryModels, WalletEntryStatus.Archived, false);
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public void flagActive(WalletEntryModel walletEntryModel) throws Exception {
		setStatus(walletEntryModel, WalletEntryStatus.Active, true);
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public void onUpdated(WalletEntryModel walletEntryModel) {
		synchronized (listeners) {
			for (WalletModelListener listener: listeners) 
				listener.onUpdated(this, walletEntryModel);
		}
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public boolean addListener(WalletModelListener listener) {
		synchronized (listeners) {
			// A listener that is already registered is not added twice, and the method returns
			// false for it.
			if (listeners.contains(listener))
				return false;
			return listeners.add(listener);
		}
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public boolean removeListener(WalletModelListener listener) {
		synchronized (listeners) {
			// Returns false when the listener was not registered.
			return listeners.remove(listener);
		}
	}
	
	@SuppressWarnings("javadoc")
	@Override
	public Object getGlobalLock() {
		// Holding this lock keeps mutations on this model, and on entry models sharing the lock,
		// from running in the meantime.
		return lock;
	}
}
