/*
 * Exercises the wallet file, the wallet and network services and the entry models directly,
 * without the GUI. Wallets are written into the JUnit temporary directory through a strategy whose
 * temp files also go there and which returns no backup path. The anonymous logger has parent
 * handlers off, so its records reach no handler. The restore tests take a snapshot of the live
 * threads first. After the expected failure, they join each new "pool-" thread and require it to
 * have ended.
 */
package org.draderen.mojo.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import org.draderen.mojo.WalletEntryStatus;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkResolve;
import org.draderen.mojo.api.network.NetworkTagEntry;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.core.Account;
import org.draderen.mojo.core.Compression.CompressionAlgorithm;
import org.draderen.mojo.core.wallet.Wallet;
import org.draderen.mojo.core.wallet.WalletEntry;
import org.draderen.mojo.core.wallet.WalletEntryParam;
import org.draderen.mojo.core.wallet.WalletEntryType;
import org.draderen.mojo.core.wallet.WalletFileStrategy;
import org.draderen.mojo.network.NetworkServiceImpl;
import org.draderen.protocol.Draderen;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wallet file and the wallet and network services: entries written and read back, wallet
 * creation, entry models, activation and restores.
 */
class ServicesTest {

	private static final Logger LOG = Logger.getAnonymousLogger();

	static {
		LOG.setUseParentHandlers(false);
	}

	@TempDir
	Path dir;

	/**
	 * dir is read only when getTempPath is called, after JUnit has injected it; when this field is
	 * initialised, dir is still null.
	 */
	private final WalletFileStrategy strategy = new WalletFileStrategy() {
		@Override
		public Path getTempPath() throws Exception {
			return Files.createTempFile(dir, "new-", ".mcm");
		}

		@Override
		public Path getBackupPath(Path file) {
			return null;
		}
	};

	@Test
	void entriesAddedWithoutALoggerAreWritten() throws Exception {
		Path path = dir.resolve("w.mcm");
		try (Wallet wallet = Wallet.init(path, "w", "pass".toCharArray(), 10_000, null, CompressionAlgorithm.Gzip, strategy, LOG)) {
			wallet.newRandomWalletEntries(unused(2), new ArrayList<>(), null);
		}
		// Read back through a fresh open, so the count is what reached the file, not what the
		// closed instance held.
		assertEquals(2, entries(path).size());
	}

	@Test
	void entryAddedAfterSkippingABrokenOneIsWritten() throws Exception {
		Path path = dir.resolve("w.mcm");
		try (Wallet wallet = Wallet.init(path, "w", "pass".toCharArray(), 10_000, null, CompressionAlgorithm.Gzip, strategy, LOG)) {
			wallet.newRandomWalletEntries(unused(3), new ArrayList<>(), LOG);
		}
		// flips the first byte of the second entry's IV, so that entry no longer inflates
		try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "rw")) {
			raf.seek(32);
			raf.skipBytes(raf.readInt() + 16); // public header, private header IV
			raf.skipBytes(raf.readInt() + 16); // private header, first entry IV
			raf.skipBytes(raf.readInt()); // first entry
			// The IV's position is kept because read moves the pointer, and the byte must be
			// written back at the same place.
			long iv = raf.getFilePointer();
			int b = raf.read();
			raf.seek(iv);
			// XOR with 0xff flips every bit, so the written byte always differs from the one read.
			raf.write(b ^ 0xff);
		}
		try (Wallet wallet = Wallet.open(path, "pass".toCharArray(), strategy, true, LOG)) {
			wallet.newRandomWalletEntries(unused(1), new ArrayList<>(), LOG);
		}
		List<WalletEntry> entries = entries(path);
		// Three originals plus one added make four, yet three are read back, so one entry is not
		// returned.
		assertEquals(3, entries.size());
		assertEquals(2, entries.get(2).getId());
	}

	@Test
	void initWithoutCompressionNameIsRefusedByName() throws Exception {
		// assertThrows checks the type, and a NullPointerException is not an
		// IllegalArgumentException, so the null compression must be refused with this exact
		// message.
		WalletServiceImpl service = new WalletServiceImpl(strategy, null, null, LocalDateTime::now, LOG);
		Exception e = assertThrows(IllegalArgumentException.class,
				() -> service.init(dir.resolve("w.mcm"), "w", "pass".toCharArray(), 10_000, null, null, 0));
		assertEquals("Compression 'null' not supported", e.getMessage());
	}

	@Test
	void txIdOfATagNotResolvedYetIsTheStoredOne() {
		byte[] tag = Utils.hexToBytes("a17000000000000000000001");
		// The account keeps only the freshly created address; its other parts are null.
		Account account = new Account(null, Account.create(null, tag, new Random()::nextBytes).getAddress(), null);
		WalletEntryModelImpl wem = new WalletEntryModelImpl(new WalletEntry(0, WalletEntryType.Random, account, WalletEntryStatus.Active.name(), null, null), new Object());
		// The network entry carries a resolve whose last three values are null, and the expected
		// tx id is the hex of the hash of the account's own address.
		wem.setNetworkEntry(new NetworkTagEntry(tag, new NetworkResolve(LocalDateTime.now(), BigInteger.ONE, BigInteger.ONE, null, null, null)));
		assertEquals(Utils.bytesToHex(Draderen.hash(account.getAddress())), wem.getTxId());
	}

	@Test
	void concurrentActivationsTakeDifferentEntries() throws Exception {
		// Twelve unused entries are activated twelve times on four threads; the id set reaches
		// twelve only if no two activations returned the same entry.
		int size = 12;
		Path path = dir.resolve("w.mcm");
		try (Wallet wallet = Wallet.init(path, "w", "pass".toCharArray(), 10_000, null, CompressionAlgorithm.Raw, strategy, LOG)) {
			wallet.newRandomWalletEntries(unused(size), null, LOG);
		}
		WalletModelImpl model = new WalletModelImpl(Wallet.open(path, "pass".toCharArray(), strategy, false, LOG), null, LocalDateTime::now, LOG);
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<WalletEntryModel>> activations = new ArrayList<>();
			for (int i = 0; i < size; i++)
				activations.add(pool.submit(() -> model.activate(null, null, true, null)));
			Set<Integer> ids = new HashSet<>();
			for (Future<WalletEntryModel> activation : activations)
				ids.add(activation.get().getId());
			assertEquals(size, ids.size());
		} finally {
			// Stops any task still queued when a get has thrown, before the model is closed.
			pool.shutdownNow();
			model.close();
		}
	}

	@Test
	void mnemonicRestoreStopsItsThreads() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Map<Integer, WOTS> wotss = new TreeMap<>();
		Account account = Account.create(null, null, new Random()::nextBytes);
		wotss.put(0, new WOTS(account.getAddress(), null, account.getSecret()));
		// no node answers within no time, so the balance task fails
		assertThrows(Exception.class, () -> network().restore(wotss, Duration.ZERO, 2, new TreeMap<>(), LOG));
		// Passes only if every new "pool-" thread ends within five seconds after the failed
		// restore.
		assertNoThreadLeft(before);
	}

	@Test
	void backupRestoreStopsItsThreads() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		Account account = Account.create(null, null, new Random()::nextBytes);
		List<WalletEntryModel> backup = new ArrayList<>();
		backup.add(new WalletEntryModelImpl(new WalletEntry(0, WalletEntryType.Random, account, WalletEntryStatus.Active.name(), null, null), new Object()));
		// The overload taking a list of entry models and two durations must also fail on zero
		// durations without leaving threads.
		assertThrows(Exception.class, () -> network().restore(backup, Duration.ZERO, Duration.ZERO, 2, new ArrayList<>(), LOG));
		assertNoThreadLeft(before);
	}

	/**
	 * Each parameter sets only the Unused status; the size decides how many entries are added.
	 */
	private static List<WalletEntryParam> unused(int size) {
		List<WalletEntryParam> weps = new ArrayList<>();
		for (int i = 0; i < size; i++)
			weps.add(new WalletEntryParam(null, null, WalletEntryStatus.Unused.name(), null));
		return weps;
	}

	private List<WalletEntry> entries(Path path) throws Exception {
		try (Wallet wallet = Wallet.open(path, "pass".toCharArray(), strategy, false, LOG)) {
			return wallet.getEntries(new ArrayList<>());
		}
	}

	/**
	 * A new service for each restore test, so the threads it starts are new and stand out against
	 * the snapshot.
	 */
	private static NetworkServiceImpl network() {
		return new NetworkServiceImpl(new ArrayList<>(), 1, 1, null, 3, Duration.ofSeconds(1), Duration.ofSeconds(1), 0, LocalDateTime::now, LOG);
	}

	private static void assertNoThreadLeft(Set<Thread> before) throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Only new threads named in the default executor style ("pool-") are checked; each
			// gets five seconds to end before it counts as left running.
			if (!before.contains(thread) && thread.getName().startsWith("pool-")) {
				thread.join(5_000);
				assertFalse(thread.isAlive(), thread.getName());
			}
		}
	}
}
