/*
 * Checks that a tag written into a WOTS address is read back, and that loose address comparison
 * ignores it. Against an InMemoryLedger, Transaction.validate accepts a tagged source whose change
 * keeps the same tag and rejects one whose change carries another tag. Both tests sign under the
 * tagged address with the secret of an untagged account, and validation still passes.
 */
package org.draderen.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;

import org.draderen.protocol.Fixtures.Account;
import org.draderen.protocol.ledger.InMemoryLedger;
import org.draderen.protocol.transaction.Transaction;
import org.junit.jupiter.api.Test;

class TagTest {

	private final byte[] tag = Fixtures.tag(1);

	@Test
	void taggedAddressKeepsItsTagAndStillSigns() throws Exception {
		// Fixtures.account(null) gives an address with no tag, so isTagged is false until Tag.tag
		// writes one in.
		Account plain = Fixtures.account(null);
		assertFalse(Tag.isTagged(plain.address));

		byte[] tagged = Tag.tag(plain.address, tag);
		assertTrue(Tag.isTagged(tagged));
		assertArrayEquals(tag, Tag.getTag(tagged));
		assertTrue(Tag.isTagMatch(Utils.bytesToHex(tag), Utils.bytesToHex(tagged)));
		// The third argument of areEquals decides whether tags count: true matches the plain and
		// tagged forms, false tells them apart.
		assertTrue(Draderen.areEquals(plain.address, tagged, true));
		assertFalse(Draderen.areEquals(plain.address, tagged, false));

		// key roll: the tagged source moves its tag to a fresh change address
		Account source = new Account(plain.secret, tagged);
		byte[] change = Tag.tag(Fixtures.account(null).address, tag);
		// A 5000 balance less the 1000 payment and the fee leaves the change, which carries the
		// source's tag.
		Transaction roll = Fixtures.pay(source, 5_000, Fixtures.account(null).address, change, 1_000, Fixtures.FEE);

		InMemoryLedger ledger = new InMemoryLedger();
		ledger.credit(BigInteger.ONE, source.hex(), BigInteger.valueOf(5_000));
		// Crediting the tagged hex is what lets the ledger find the entry by the tag alone.
		assertEquals(source.hex(), ledger.getEntryFromTag(Utils.bytesToHex(tag)).getAddress());
		assertNull(Transaction.validate(roll, Fixtures.FEE, ledger));
	}

	@Test
	void taggedSourceCannotChangeToAnotherTag() throws Exception {
		Account plain = Fixtures.account(null);
		Account source = new Account(plain.secret, Tag.tag(plain.address, tag));
		byte[] change = Tag.tag(Fixtures.account(null).address, Fixtures.tag(2));
		Transaction tx = Fixtures.pay(source, 5_000, Fixtures.account(null).address, change, 1_000, Fixtures.FEE);

		InMemoryLedger ledger = new InMemoryLedger();
		ledger.credit(BigInteger.ONE, source.hex(), BigInteger.valueOf(5_000));
		// The set-up matches the key roll except that the change is tagged with Fixtures.tag(2),
		// so validate returns this text instead of null.
		assertEquals("Tag validation failed - Source tag and change tag are different", Transaction.validate(tx, Fixtures.FEE, ledger));
	}
}
