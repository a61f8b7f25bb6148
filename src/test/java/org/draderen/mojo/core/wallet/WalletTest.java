package org.draderen.mojo.core.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.draderen.mojo.WalletEntryStatus;
import org.draderen.mojo.core.Compression.CompressionAlgorithm;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wallet file: entries added, written and read back.
 */
class WalletTest {

	private static final Logger LOG = Logger.getAnonymousLogger();

	static {
		LOG.setUseParentHandlers(false);
	}

	@TempDir
	Path dir;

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
			long iv = raf.getFilePointer();
			int b = raf.read();
			raf.seek(iv);
			raf.write(b ^ 0xff);
		}
		try (Wallet wallet = Wallet.open(path, "pass".toCharArray(), strategy, true, LOG)) {
			wallet.newRandomWalletEntries(unused(1), new ArrayList<>(), LOG);
		}
		List<WalletEntry> entries = entries(path);
		assertEquals(3, entries.size());
		assertEquals(2, entries.get(2).getId());
	}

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
}
