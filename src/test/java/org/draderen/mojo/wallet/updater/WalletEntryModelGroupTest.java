/*
 * Checks that two groups are equal as HashMap keys when they are built from entries with different
 * ids and separately generated accounts that share one tag. A work pool keyed by group then finds
 * the running update, whatever entry leads it.
 */
package org.draderen.mojo.wallet.updater;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.draderen.mojo.WalletEntryStatus;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.core.Account;
import org.draderen.mojo.core.wallet.WalletEntry;
import org.draderen.mojo.core.wallet.WalletEntryType;
import org.draderen.mojo.wallet.WalletEntryModelImpl;
import org.junit.jupiter.api.Test;

class WalletEntryModelGroupTest {

	@Test
	void aTagBeingUpdatedIsFoundWhateverItsLeader() {
		byte[] tag = Utils.hexToBytes("a17000000000000000000002");
		Map<WalletEntryModelGroup, String> workPool = new HashMap<>();
		workPool.put(group(0, tag), "running");
		assertTrue(workPool.containsKey(group(1, tag)));
	}

	/**
	 * Each call generates a new account around the given tag, so two groups share only the tag,
	 * type and status.
	 */
	private static WalletEntryModelGroup group(int id, byte[] tag) {
		Account leader = Account.create(null, tag, new Random()::nextBytes);
		return new WalletEntryModelGroup(new WalletEntryModelImpl(new WalletEntry(id, WalletEntryType.Random, leader, WalletEntryStatus.Active.name(), null, null), new Object()));
	}
}
