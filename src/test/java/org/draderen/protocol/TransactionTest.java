/*
 * Builds payments with Fixtures and checks that a signed transaction round-trips through Datagram
 * and through its own serialized form. It must pass validation both alone and against a ledger. It
 * is refused when one signature byte is flipped, when the fee is one below the minimum, or when a
 * multi-destination payment pays less than the minimum per destination. The three accounts are new
 * for each test instance, drawn from the seeded shared generator.
 */
package org.draderen.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.util.List;

import org.draderen.protocol.Fixtures.Account;
import org.draderen.protocol.ledger.InMemoryLedger;
import org.draderen.protocol.transaction.MultiDestinationEntry;
import org.draderen.protocol.transaction.Transaction;
import org.junit.jupiter.api.Test;

class TransactionTest {

	private final Account source = Fixtures.account(null);
	private final Account destination = Fixtures.account(null);
	private final Account change = Fixtures.account(null);

	@Test
	void signedTransactionSurvivesItsFileFormAndValidates() throws Exception {
		// With a 10000 balance and 1000 paid, the 8500 change asserted below implies a fee of 500
		// (10000 − 1000 − 500).
		Transaction signed = Fixtures.pay(source, 10_000, destination.address, change.address, 1_000, Fixtures.FEE);

		// the .mcmtx form written by the wallet, read back as the wallet imports it
		byte[] file = signed.toDatagram().serialize();
		Transaction parsed = Transaction.of(Datagram.of(file));

		assertArrayEquals(signed.serialize(), parsed.serialize());
		// The transaction id is compared with the hash of the source address.
		assertArrayEquals(Draderen.hash(source.address), parsed.getId());
		assertEquals(BigInteger.valueOf(8_500), parsed.getTotalChange());
		// The two-argument validate checks the transaction alone; the ledger form below also needs
		// the source to hold the balance it claims.
		assertNull(Transaction.validate(parsed, Fixtures.FEE));

		InMemoryLedger ledger = new InMemoryLedger();
		ledger.credit(BigInteger.ONE, source.hex(), BigInteger.valueOf(10_000));
		assertNull(Transaction.validate(Transaction.of(parsed.serialize()), Fixtures.FEE, ledger));
	}

	@Test
	void tamperedSignatureIsRefused() throws Exception {
		byte[] raw = Fixtures.pay(source, 10_000, destination.address, change.address, 1_000, Fixtures.FEE).serialize();
		// Flips the lowest bit of one byte at this offset, which the test expects to fall in the
		// signature, so validate reports a bad WOTS signature.
		raw[3 * 2208 + 3 * 8 + 5] ^= 0x01;

		assertEquals("Invalid WOTS signature", Transaction.validate(Transaction.of(raw), Fixtures.FEE));
	}

	@Test
	void feeBelowMinimumIsRefused() throws Exception {
		// A fee of the minimum minus one is signed without complaint; only validate refuses it.
		Transaction cheap = Fixtures.pay(source, 10_000, destination.address, change.address, 1_000, Fixtures.FEE.subtract(BigInteger.ONE));

		String error = Transaction.validate(cheap, Draderen.MINIMUM_TRANSACTION_FEE);
		assertTrue(error.startsWith("Invalid transaction fee"), error);
	}

	@Test
	void mtxFeeIsAtLeastTheMinimumPerDestination() throws Exception {
		Account tagged = Fixtures.account(Fixtures.tag(21));
		// The change carries the source's tag 21, as the tag rule requires.
		byte[] taggedChange = Fixtures.account(Fixtures.tag(21)).address;
		// Two destinations are given by tag with 1000 and 2000, so the payment is 3000 and the fee
		// must be at least two minimums, 1000.
		byte[] mtx = Transaction.serializeMTXDestinationAddress(List.of(new MultiDestinationEntry(Fixtures.tag(22), BigInteger.valueOf(1_000)),
				new MultiDestinationEntry(Fixtures.tag(23), BigInteger.valueOf(2_000))));

		// 3000 + 999 + 6001 = 10000, so the amounts balance and only the fee is one short.
		Transaction under = Transaction.sign(BigInteger.valueOf(10_000), BigInteger.valueOf(3_000), BigInteger.valueOf(999), BigInteger.valueOf(6_001),
				tagged.address, tagged.secret, mtx, taggedChange);
		assertEquals("MTX error - Total fee mismatch (expected at least 1000 but was 999)", Transaction.validate(under, Fixtures.FEE));

		// 3000 + 1200 + 5800 = 10000; a fee above the floor is accepted.
		Transaction over = Transaction.sign(BigInteger.valueOf(10_000), BigInteger.valueOf(3_000), BigInteger.valueOf(1_200), BigInteger.valueOf(5_800),
				tagged.address, tagged.secret, mtx, taggedChange);
		assertNull(Transaction.validate(over, Fixtures.FEE));
	}
}
