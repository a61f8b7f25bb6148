/*
 * Runs the same credit, key-roll transaction and trim sequence against five Ledger
 * implementations. It then checks ledgers layered on others: a validation ledger over a backed
 * in-memory ledger, a read-only view, and a file-backed ledger whose emptied rows must not fall
 * back to the back ledger's balance. Two tests start a second thread from inside a trim predicate
 * to see what a concurrent read or copy observes. Source and change share Fixtures.tag(3), so the
 * tag follows the money.
 */
package org.draderen.protocol.ledger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Closeable;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import org.draderen.protocol.Fixtures;
import org.draderen.protocol.Fixtures.Account;
import org.draderen.protocol.Tag;
import org.draderen.protocol.Utils;
import org.draderen.protocol.transaction.MultiDestinationEntry;
import org.draderen.protocol.transaction.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class LedgerTest {

	/**
	 * Two heights: credits are made at the first and transactions applied at the second.
	 */
	private static final BigInteger H1 = BigInteger.ONE, H2 = BigInteger.TWO;

	/**
	 * It is static so the static ledgers factory can use it; each case and test uses its own file
	 * name inside it.
	 */
	@TempDir
	static Path dir;

	private final byte[] tag = Fixtures.tag(3);
	private final String tagHex = Utils.bytesToHex(tag);
	private final Account plainSource = Fixtures.account(null);
	/**
	 * The source is held as the hex of its tagged address, while signing uses the untagged
	 * account's secret.
	 */
	private final String source = Utils.bytesToHex(Tag.tag(plainSource.address, tag));
	private final String destination = Fixtures.account(null).hex();
	/**
	 * The change is a new address with the source's tag, so transact moves the tag to it.
	 */
	private final String change = Utils.bytesToHex(Tag.tag(Fixtures.account(null).address, tag));

	/**
	 * Each case: the ledger under test, and the ledger that holds the destination's earlier
	 * balance (the back ledger of a backed ledger, otherwise the ledger itself).
	 */
	static Stream<Arguments> ledgers() throws Exception {
		// Each backed ledger gets its own back ledger, so the cases don't see each other's
		// credits.
		InMemoryLedger memoryBack = new InMemoryLedger(), fileBack = new InMemoryLedger();
		InMemoryLedger memory = new InMemoryLedger();
		FileSystemLedger file = new FileSystemLedger(dir.resolve("ledger.dat"));
		// The RocksDB case keeps its data in a subdirectory of the shared temporary directory.
		RocksDBLedger rocks = RocksDBLedger.build(dir.resolve("rocks"));
		return Stream.of(
				Arguments.of("InMemoryLedger", memory, memory),
				Arguments.of("FileSystemLedger", file, file),
				Arguments.of("RocksDBLedger", rocks, rocks),
				Arguments.of("InMemoryBackedLedger", new InMemoryBackedLedger(memoryBack), memoryBack),
				Arguments.of("FileSystemBackedLedger", new FileSystemBackedLedger(dir.resolve("backed.dat"), fileBack), fileBack));
	}

	@ParameterizedTest(name = "{0}")
	@MethodSource("ledgers")
	void creditsTransactsAndTrims(String name, Ledger ledger, Ledger back) throws Exception {
		try {
			// For backed ledgers this credit lands in the back ledger only, so the destination's
			// 100 must show through the front.
			back.credit(H1, destination, BigInteger.valueOf(100));
			ledger.credit(H1, source, BigInteger.valueOf(10_000));
			assertEquals(BigInteger.valueOf(10_000), ledger.getBalance(source));
			assertEquals(source, ledger.getEntryFromTag(tagHex).getAddress());

			// key roll: the tag moves with the change
			ledger.transact(H2, signed());
			// The 100 already held plus the 1000 payment.
			assertEquals(BigInteger.valueOf(1_100), ledger.getBalance(destination));
			assertEquals(BigInteger.valueOf(8_500), ledger.getBalance(change));
			// zeroIfNull accepts either an entry at zero or no entry at all for the spent source.
			assertEquals(BigInteger.ZERO, Utils.zeroIfNull(ledger.getBalance(source)));
			assertEquals(change, ledger.getEntryFromTag(tagHex).getAddress());

			// trimming the spent source leaves the tag with its new address
			assertEquals(BigInteger.ONE, ledger.trim((address, balance) -> balance.signum() == 0));
			assertEquals(change, ledger.getEntryFromTag(tagHex).getAddress());
			assertEquals(BigInteger.valueOf(8_500), ledger.getEntryFromTag(tagHex).getBalance());
		} finally {
			((Closeable) ledger).close();
		}
	}

	@Test
	void validationLedgerTransactsAboveAnUntouchedLedger() throws Exception {
		InMemoryLedger ledger = new InMemoryLedger();
		ledger.credit(H1, source, BigInteger.valueOf(10_000));
		// The validation ledger writes through an InMemoryBackedLedger, so its transactions land
		// above ledger and not in it.
		Ledger validation = new ValidationLedger(new InMemoryBackedLedger(ledger));
		Ledger readOnly = new ReadOnlyLedger(ledger);

		validation.transact(H2, signed());
		// The read-only view takes credit and transact without throwing but, as the checks below
		// show, changes nothing.
		readOnly.credit(H2, destination, BigInteger.TEN);
		readOnly.transact(H2, signed());

		// The destination gets 1000 from the payment, and the 10 credited through the read-only
		// view is not there.
		assertEquals(BigInteger.valueOf(1_000), validation.getBalance(destination));
		assertEquals(BigInteger.valueOf(10_000), readOnly.getBalance(source));
		// The underlying ledger never sees the destination.
		assertNull(ledger.getBalance(destination));
		// The validation ledger only takes transactions; a direct credit is refused.
		assertThrows(UnsupportedOperationException.class, () -> validation.credit(H2, destination, BigInteger.TEN));
	}

	@Test
	void fileBackedLedgerKeepsAnEmptiedRowEmpty() throws Exception {
		byte[] tagA = Fixtures.tag(11), tagM = Fixtures.tag(12);
		// a and m carry their own tags; b and c are untagged.
		Account a = Fixtures.account(tagA), b = Fixtures.account(null), c = Fixtures.account(null), m = Fixtures.account(tagM);
		// m2 is a new address with m's tag, used as the change of m's multi-destination payment.
		byte[] x = Fixtures.account(null).address, y = Fixtures.account(null).address, m2 = Fixtures.account(tagM).address;
		InMemoryLedger back = new InMemoryLedger();
		for (Account account : new Account[] { a, b, c, m })
			back.credit(H1, account.hex(), BigInteger.valueOf(10_000));

		try (FileSystemBackedLedger ledger = new FileSystemBackedLedger(dir.resolve("emptied.dat"), back)) {
			Transaction spend = Fixtures.pay(a, 10_000, x, Fixtures.account(null).address, 1_000, Fixtures.FEE);
			ledger.transact(H2, spend);
			assertEquals(BigInteger.ZERO, Utils.zeroIfNull(ledger.getBalance(a.hex())));
			// the emptied source can't spend its back-ledger funds again
			assertThrows(IllegalArgumentException.class, () -> ledger.transact(H2, spend));

			// an MTX to the emptied tag goes to the change, with no second row for a
			ledger.transact(H2, Transaction.signMTX(BigInteger.valueOf(10_000), Fixtures.FEE, BigInteger.valueOf(8_500), m.address, m.secret,
					List.of(new MultiDestinationEntry(tagA, BigInteger.valueOf(1_000))), m2));
			// The 1000 meant for a's emptied tag joins the change: 8500 + 1000 = 9500.
			assertEquals(BigInteger.valueOf(9_500), ledger.getBalance(Utils.bytesToHex(m2)));

			// as destination and as change an emptied row starts from zero
			ledger.transact(H2, Fixtures.pay(b, 10_000, a.address, y, 1_000, Fixtures.FEE));
			// a holds 1000, not 10000 + 1000, because its emptied row does not fall back to the
			// back balance.
			assertEquals(BigInteger.valueOf(1_000), ledger.getBalance(a.hex()));
			ledger.transact(H2, Fixtures.pay(c, 10_000, x, b.address, 1_000, Fixtures.FEE));
			// b was emptied by its own spend, so as c's change it holds 8500, not 8500 plus its
			// back balance.
			assertEquals(BigInteger.valueOf(8_500), ledger.getBalance(b.hex()));
		}
	}

	@Test
	void backedLedgersCreditOnTopOfTheBackBalance() throws Exception {
		InMemoryLedger back = new InMemoryLedger();
		back.credit(H1, destination, BigInteger.valueOf(100));
		try (FileSystemBackedLedger file = new FileSystemBackedLedger(dir.resolve("credit.dat"), back);
				InMemoryBackedLedger memory = new InMemoryBackedLedger(back)) {
			for (Ledger ledger : new Ledger[] { file, memory }) {
				// The credit adds to the 100 in the back ledger, 100 + 50 = 150, for both the
				// file-backed and the memory-backed form.
				ledger.credit(H2, destination, BigInteger.valueOf(50));
				assertEquals(BigInteger.valueOf(150), ledger.getBalance(destination));
			}
		}
	}

	@Test
	void fileLedgerBalanceWaitsForARunningTrim() throws Exception {
		try (FileSystemLedger file = new FileSystemLedger(dir.resolve("trim.dat"))) {
			file.credit(H1, source, BigInteger.valueOf(100));
			file.credit(H1, destination, BigInteger.valueOf(200));
			// The balance read is set up here but only started from inside the trim predicate
			// below.
			FutureTask<BigInteger> balance = new FutureTask<>(() -> file.getBalance(destination));

			BigInteger trimmed = file.trim((address, value) -> {
				if (address.equals(source)) {
					// Starting the reader while the trim is still on the source, then parking for
					// 300 ms, gives it time to call getBalance before the trim returns.
					new Thread(balance).start();
					LockSupport.parkNanos(300_000_000L);
				}
				return address.equals(source);
			});

			// Only the source matches, so one entry is trimmed, and the read made during the trim
			// still sees the destination's 200.
			assertEquals(BigInteger.ONE, trimmed);
			assertEquals(BigInteger.valueOf(200), balance.get());
			assertNull(file.getBalance(source));
		}
	}

	@Test
	void copyWaitsForTheSourcesRunningTrim() throws Exception {
		InMemoryLedger ledger = new InMemoryLedger(), copy = new InMemoryLedger();
		ledger.credit(H1, source, BigInteger.valueOf(100));
		// copy.copy(ledger) runs on another thread, which is started while ledger is in the middle
		// of its trim.
		FutureTask<Void> copying = new FutureTask<>(() -> copy.copy(ledger), null);

		ledger.trim((address, value) -> {
			new Thread(copying).start();
			LockSupport.parkNanos(300_000_000L);
			// Every entry matches, so the trim empties the ledger.
			return true;
		});

		copying.get();
		// The copy holds neither the address nor its tag, so it reflects ledger after the trim,
		// not before it or partway through.
		assertNull(copy.getEntryFromAddress(source));
		assertNull(copy.getEntryFromTag(tagHex));
	}

	private Transaction signed() throws Exception {
		// A key roll from the tagged source: 10000 = 1000 to the destination + FEE + 8500 to the
		// change.
		return Transaction.sign(BigInteger.valueOf(10_000), BigInteger.valueOf(1_000), Fixtures.FEE, BigInteger.valueOf(8_500),
				Utils.hexToBytes(source), plainSource.secret, Utils.hexToBytes(destination), Utils.hexToBytes(change));
	}
}
