package org.draderen.protocol;

import java.math.BigInteger;
import java.util.Random;

import org.draderen.protocol.transaction.Transaction;
import org.draderen.protocol.wots.WOTS;

/**
 * Accounts and signed payments shared by the protocol tests (seeded, so runs repeat).
 */
public final class Fixtures {

	public static final BigInteger FEE = Draderen.MINIMUM_TRANSACTION_FEE;

	/**
	 * Fixed seed: every account comes from this one stream, so values repeat only while tests draw
	 * in the same order.
	 */
	private static final Random RANDOM = new Random(20240601L);

	private Fixtures() {
	}

	/**
	 * A WOTS account: secret and its 2208-byte address.
	 */
	public static final class Account {
		public final byte[] secret;
		public final byte[] address;

		Account(byte[] secret, byte[] address) {
			this.secret = secret;
			this.address = address;
		}

		public String hex() {
			return Utils.bytesToHex(address);
		}
	}

	/**
	 * Synchronized because each account draws twice from the shared Random (secret, then address)
	 * and parallel tests must not interleave those draws.
	 */
	public static synchronized Account account(byte[] tag) {
		byte[] secret = new byte[32];
		RANDOM.nextBytes(secret);
		return new Account(secret, WOTS.generateAddress(tag, secret, RANDOM::nextBytes));
	}

	public static byte[] tag(int seed) {
		byte[] tag = new byte[Tag.LENGTH];
		new Random(seed).nextBytes(tag);
		tag[0] = 0x11;
		return tag;
	}

	/**
	 * Spends the whole balance of source: payment to destination, the fee, the rest to change.
	 */
	public static Transaction pay(Account source, long balance, byte[] destination, byte[] change, long payment, BigInteger fee) throws Exception {
		// Rest is what the source keeps; with the fee of 500 the tests imply, 10000 - 1000 - 500 =
		// 8500. The subtraction is done in long before becoming a BigInteger.
		BigInteger rest = BigInteger.valueOf(balance - payment).subtract(fee);
		return Transaction.sign(BigInteger.valueOf(balance), BigInteger.valueOf(payment), fee, rest, source.address, source.secret, destination, change);
	}
}
