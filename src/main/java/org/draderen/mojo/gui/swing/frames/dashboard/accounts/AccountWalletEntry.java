/*
 * Groups wallet entries that share one tag, or one address when the first entry has no tag, and
 * presents them as a single WalletEntryModel. Entries sit in a map keyed by id, and after each
 * add, update re-picks the entry that all read-only calls delegate to. The map is guarded by its
 * own monitor and the chosen entry by the wallet's global lock. add holds the map's monitor while
 * update takes the global lock, so that is the nesting order. Setters and signing always throw, so
 * balances and network data come only from the grouped entries.
 */
package org.draderen.mojo.gui.swing.frames.dashboard.accounts;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.network.NetworkTagEntry;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletEntryModelListener;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.mojo.gui.swing.frames.dashboard.DashboardTableModel;

public class AccountWalletEntry implements WalletEntryModel {
	private final String address;
	/**
	 * True when the grouping key is a tag; address then holds the tag hex rather than an address,
	 * and add checks incoming entries against it.
	 */
	private final boolean tagged;
	
	/**
	 * Entries by id in a TreeMap, so update and the status scan visit them in ascending id order,
	 * and an add with an existing id replaces the old entry.
	 */
	private final Map<Integer, WalletEntryModel> wotss = new TreeMap<>();
	
	/**
	 * Taken from the wallet, so reads of main are serialized with any other code that holds the
	 * wallet's global lock.
	 */
	private final Object lock;
	private WalletEntryModel main;
	
	
	public AccountWalletEntry(WalletEntryModel wem) {
		if (wem.getTagHex() == null) {
			this.tagged = false;
			address = wem.getAddressHex();
		} else {
			this.tagged = true;
			address = wem.getTagHex();
		}
		lock = GUI.getMojo().getWalletService().getWallet().getGlobalLock();

		wotss.put(wem.getId(), wem);
		main = wem;
	}
	
	
	/**
	 * Walks entries in ascending id order, and each one may displace the current pick. An entry
	 * with a secret beats one without, and an updateable one beats a non-updateable one. A larger
	 * non-null balance beats a smaller or null one. On equal balances (both null counts as equal),
	 * an unspent entry wins, and failing that the higher id wins. Example: ids 3 and 5 with
	 * balance 10, neither spent, give main 5; if id 5 had 20 instead, it wins on balance alone.
	 */
	private void update() {
		WalletEntryModel mainWalletEntry = null;
		synchronized (wotss) {
			for (WalletEntryModel wem : wotss.values()) {
				if (mainWalletEntry == null) {
					mainWalletEntry = wem;
					continue;
				}
				
				if ((!mainWalletEntry.hasSecret() && wem.hasSecret()) 
						|| (!mainWalletEntry.isUpdateable() && wem.isUpdateable())) {
					mainWalletEntry = wem;
					continue;
				}
				
				BigInteger balance = wem.getBalanceAmount();
				BigInteger mainBalance = mainWalletEntry.getBalanceAmount();
				
				if (Objects.equals(balance, mainBalance)) {
					if ((mainWalletEntry.isSpent() && !wem.isSpent()) 
							|| (mainWalletEntry.isSpent() == wem.isSpent() && wem.getId() > mainWalletEntry.getId())) {
						mainWalletEntry = wem;
					}
				}
				
				if (balance == null) {
					continue;
				}
				
				if (mainBalance == null || balance.compareTo(mainBalance) > 0) {
					mainWalletEntry = wem;
				}
			}
		}
		
		// Published under the same lock the delegating getters read main with, so they see the new
		// pick.
		synchronized (lock) {
			main = mainWalletEntry;
		}
	}
	
	
	/**
	 * Throws IllegalArgumentException unless the entry has the same tag hex, or for an untagged
	 * group the same address hex, as the entry that built this group; the main pick is then
	 * recomputed.
	 */
	public void add(WalletEntryModel wem) {
		if (tagged) {
			if (!Objects.equals(address, wem.getTagHex())) {
				throw new IllegalArgumentException("Wallet entry must be tagged with " + address);
			}
		} else {
			if (!Objects.equals(address, wem.getAddressHex())) {
				throw new IllegalArgumentException("Wallet entry address mismatch");
			}
		}
		
		synchronized (wotss) {
			wotss.put(wem.getId(), wem);
			update();
		}
	}

	
	public String getUnderlyingAddress() {
		return address;
	}
	
	/**
	 * @return True if {@code id} is part of the shared wallet entries
	 */
	public boolean contains(int id) {
		synchronized (wotss) {
			return wotss.containsKey(id);
		}
	}
	
	/**
	 * @return The current wallet entry representing the shared wallet entries
	 */
	public WalletEntryModel getUnderlyingWalletEntry() {
		synchronized (lock) {
			return main;
		}
	}
	
	@Override
	public int getId() {
		synchronized (lock) {
			return main.getId();
		}
	}
	
	@Override
	public String getName() {
		synchronized (lock) {
			return main.getName();
		}
	}
	
	/**
	 * Subtracts minBalance from the balance only when main is tagged. If main's status is left
	 * unchanged by the adjustment, the first grouped entry whose own adjusted status differs is
	 * reported instead.
	 */
	public String getAdjustedStatus(BigInteger minBalance) {
		String status;
		String adjustedStatus;
		
		// getStatus and getBalanceAmount take the same lock again, which reentrant monitors allow,
		// so status and balance come from one main.
		synchronized (lock) {
			status = getStatus();
			BigInteger balance = getBalanceAmount();
			if (balance != null && main.getTagHex() != null) {
				balance = balance.subtract(minBalance);
			}
			adjustedStatus = DashboardTableModel.adjustStatus(main, status, balance);
		}
		
		// In the fallback scan each entry uses its own full balance, with no minBalance taken off,
		// and an entry lacking network data is judged with status "...". Ascending id order means
		// the lowest differing id wins.
		if (status.equals(adjustedStatus)) {
			synchronized (wotss) {
				for (WalletEntryModel wem : wotss.values()) {
					String s = wem.getNetworkTagEntry() == null ? "..." : wem.getStatus();
					String as = DashboardTableModel.adjustStatus(wem, s, wem.getBalanceAmount());
					
					if (!s.equals(as)) {
						return as;
					}
				}
			}
		}
		
		return adjustedStatus;
	}
	
	@Override
	public String getStatus() {
		synchronized (lock) {
			// Untagged, spent or non-updateable entries report their own status. For a tagged one
			// the network tag entry decides: unknown gives "...", no on-chain address gives "Tag
			// not found", an address equal to main's gives main's own status, and anything else
			// gives "WOTS mismatch".
			if (!main.isUpdateable() || main.isSpent() || main.getTagHex() == null) {
				return main.getStatus();
			}
			
			if (main.getNetworkTagEntry() == null)
				return "...";
			
			if (main.getNetworkTagEntry().getAddressHex() == null)
				return "Tag not found";
			
			if (main.getNetworkTagEntry().getAddressHex().equals(main.getAddressHex()))
				return main.getStatus();
			
			return "WOTS mismatch";
		}
	}

	@Override
	public LocalDateTime getStatusUpdateTime() {
		synchronized (lock) {
			return main.getStatusUpdateTime();
		}
	}

	@Override
	public byte[] getAddress() {
		synchronized (lock) {
			return main.getAddress();
		}
	}
	
	@Override
	public String getAddressHex() {
		synchronized (lock) {
			return main.getAddressHex();
		}
	}
	
	@Override
	public String getTxId() {
		synchronized (lock) {
			return main.getTxId();
		}
	}
	
	@Override
	public byte[] getTag() {
		synchronized (lock) {
			return main.getTag();
		}
	}

	@Override
	public String getTagHex() {
		synchronized (lock) {
			return main.getTagHex();
		}
	}
	
	@Override
	public boolean hasSecret() {
		synchronized (lock) {
			return main.hasSecret();
		}
	}
	
	@Override
	public byte[] getSecret() {
		synchronized (lock) {
			return main.getSecret();
		}
	}

	@Override
	public boolean isDeterministic() {
		synchronized (lock) {
			return main.isDeterministic();
		}
	}
	
	@Override
	public WOTS toWOTS(boolean includeSecret) {
		synchronized (lock) {
			return main.toWOTS(includeSecret);
		}
	}
	
	@Override
	public void setNetworkEntry(NetworkTagEntry networkEntry) {
		synchronized (lock) {
			throw new RuntimeException("Not supported");
		}
	}
	
	@Override
	public NetworkTagEntry getNetworkTagEntry() {
		synchronized (lock) {
			return main.getNetworkTagEntry();
		}
	}
	
	@Override
	public NetworkBalance getBalance() {
		synchronized (lock) {
			return main.getBalance();
		}
	}
	
	@Override
	public void setBalance(NetworkBalance balance) {
		throw new RuntimeException("Not supported");
	}
	
	@Override
	public BigInteger getBalanceAmount() {
		synchronized (lock) {
			return main.getBalanceAmount();
		}
	}

	@Override
	public BigInteger getBlockNumber() {
		synchronized (lock) {
			return main.getBlockNumber();
		}
	}

	@Override
	public LocalDateTime getUpdateTime() {
		synchronized (lock) {
			return main.getUpdateTime();
		}
	}
	
	@Override
	public byte[] sign(BigInteger payment, BigInteger fee, byte[] destination, WalletEntryModel change, BigInteger balance) throws Exception {
		throw new RuntimeException("Not supported");
	}
	
	@Override
	public boolean isUsed() {
		synchronized (lock) {
			return main.isUsed();
		}
	}
	
	@Override
	public boolean isSpent() {
		synchronized (lock) {
			return main.isSpent();
		}
	}
	
	@Override
	public boolean isUpdateable() {
		synchronized (lock) {
			return main.isUpdateable();
		}
	}
	
	@Override
	public boolean isValid() {
		synchronized (lock) {
			return main.isValid();
		}
	}
	
	@Override
	public boolean addListener(WalletEntryModelListener listener) {
		synchronized (lock) {
			return main.addListener(listener);
		}
	}
	
	/**
	 * Removes the listener from every grouped entry: main may have changed since it was added.
	 */
	@Override
	public boolean removeListener(WalletEntryModelListener listener) {
		boolean removed = false;
		synchronized (wotss) {
			for (WalletEntryModel wem : wotss.values())
				removed |= wem.removeListener(listener);
		}
		return removed;
	}
	
	@Override
	public String toString() {
		synchronized (lock) {
			return address + " -> " + main;
		}
	}
}
