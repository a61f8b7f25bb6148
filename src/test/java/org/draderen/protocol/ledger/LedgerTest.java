package org.draderen.protocol.ledger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.Closeable;
import java.math.BigInteger;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.draderen.protocol.Fixtures;
import org.draderen.protocol.Fixtures.Account;
import org.draderen.protocol.Tag;
import org.draderen.protocol.Utils;
import org.draderen.protocol.transaction.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class LedgerTest {

	private static final BigInteger H1 = BigInteger.ONE, H2 = BigInteger.TWO;

	@TempDir
	static Path dir;

	private final byte[] tag = Fixtures.tag(3);
	private final String tagHex = Utils.bytesToHex(tag);
	private final Account plainSource = Fixtures.account(null);
	private final String source = Utils.bytesToHex(Tag.tag(plainSource.address, tag));
	private final String destination = Fixtures.account(null).hex();
	private final String change = Utils.bytesToHex(Tag.tag(Fixtures.account(null).address, tag));

	/**
	 * Each case: the ledger under test, and the ledger that holds the destination's earlier
	 * balance (the back ledger of a backed ledger, otherwise the ledger itself).
	 */
	static Stream<Arguments> ledgers() throws Exception {
		InMemoryLedger memoryBack = new InMemoryLedger(), fileBack = new InMemoryLedger();
		InMemoryLedger memory = new InMemoryLedger();
		FileSystemLedger file = new FileSystemLedger(dir.resolve("ledger.dat"));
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
			back.credit(H1, destination, BigInteger.valueOf(100));
			ledger.credit(H1, source, BigInteger.valueOf(10_000));
			assertEquals(BigInteger.valueOf(10_000), ledger.getBalance(source));
			assertEquals(source, ledger.getEntryFromTag(tagHex).getAddress());

			// key roll: the tag moves with the change
			ledger.transact(H2, signed());
			assertEquals(BigInteger.valueOf(1_100), ledger.getBalance(destination));
			assertEquals(BigInteger.valueOf(8_500), ledger.getBalance(change));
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
		Ledger validation = new ValidationLedger(new InMemoryBackedLedger(ledger));
		Ledger readOnly = new ReadOnlyLedger(ledger);

		validation.transact(H2, signed());
		readOnly.credit(H2, destination, BigInteger.TEN);
		readOnly.transact(H2, signed());

		assertEquals(BigInteger.valueOf(1_000), validation.getBalance(destination));
		assertEquals(BigInteger.valueOf(10_000), readOnly.getBalance(source));
		assertNull(ledger.getBalance(destination));
		assertThrows(UnsupportedOperationException.class, () -> validation.credit(H2, destination, BigInteger.TEN));
	}

	private Transaction signed() throws Exception {
		return Transaction.sign(BigInteger.valueOf(10_000), BigInteger.valueOf(1_000), Fixtures.FEE, BigInteger.valueOf(8_500),
				Utils.hexToBytes(source), plainSource.secret, Utils.hexToBytes(destination), Utils.hexToBytes(change));
	}
}
