package org.draderen.protocol.algo.trigg;

import org.draderen.protocol.Draderen;

/**
 * Stand-in for the network's Trigg proof-of-work check, which no available package provides. A
 * solution passes when its hash starts with at least difficulty zero bits, and the text of a
 * solved trailer is made of words picked by the nonce bytes.
 */
public class Trigg {

	/**
	 * Result of trigg_eval for a hash that fails the difficulty.
	 */
	public static final int NIL = -1;

	private static final String[] WORDS = { "ash", "bay", "cold", "dawn", "dew", "fir", "frost", "hill", "lake", "leaf", "moon", "moss", "pine", "rain", "snow", "wind" };

	/**
	 * The count of leading zero bits of hash, or NIL when it is less than difficulty.
	 */
	public static int trigg_eval(byte[] hash, long difficulty) {
		int zeros = 0;
		for (byte b : hash) {
			// For a byte of 0..255 the int count is 24..32, so this gives its 0..8 leading zero
			// bits; e.g. 0x0F gives 28 - 24 = 4.
			int bits = Integer.numberOfLeadingZeros(b & 0xFF) - 24;
			zeros += bits;
			// Counting stops at the first non-zero byte: 00 00 1F gives 8 + 8 + 3 = 19.
			if (bits < 8) {
				break;
			}
		}
		// An all-zero 32-byte hash scores 256, the highest count.
		return zeros < difficulty ? NIL : zeros;
	}

	/**
	 * Checks a trailer: data is its 100 bytes from the merkle root (merkle root, nonce, solve time,
	 * block hash), diff the low byte of its difficulty and bnum its 8-byte block number. The hash of
	 * data followed by bnum is evaluated against diff.
	 *
	 * @return the text of the nonce, or null when the check fails
	 */
	public static String trigg_check(byte[] data, byte diff, byte[] bnum) {
		byte[] buffer = new byte[data.length + bnum.length];
		System.arraycopy(data, 0, buffer, 0, data.length);
		System.arraycopy(bnum, 0, buffer, data.length, bnum.length);
		// Unsigned, so a diff byte 0x80 means 128, not -128.
		if (trigg_eval(Draderen.hash(buffer), diff & 0xFF) == NIL) {
			return null;
		}
		byte[] nonce = new byte[32];
		// The nonce follows the 32-byte merkle root in data.
		System.arraycopy(data, 32, nonce, 0, nonce.length);
		return trigg_expand2(nonce);
	}

	/**
	 * Plain text of the nonce: one word per byte, picked by its low four bits, in four lines of
	 * eight words.
	 */
	public static String trigg_expand2(byte[] nonce) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nonce.length; i++) {
			if (i > 0) {
				// A line break comes before indexes 8, 16 and 24, so a 32-byte nonce makes four
				// lines of eight words.
				sb.append(i % 8 == 0 ? '\n' : ' ');
			}
			// The high four bits are ignored, so bytes 0x03 and 0xF3 give the same word.
			sb.append(WORDS[nonce[i] & 0x0F]);
		}
		return sb.toString();
	}
}
