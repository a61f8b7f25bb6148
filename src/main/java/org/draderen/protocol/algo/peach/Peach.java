package org.draderen.protocol.algo.peach;

import org.draderen.protocol.Draderen;
import org.draderen.protocol.Utils;
import org.draderen.protocol.algo.trigg.Trigg;
import org.draderen.protocol.block.BlockTrailer;

/**
 * Stand-in for the network's Peach proof-of-work check, which no available package provides: the
 * hash of the whole trailer must start with at least its difficulty in zero bits, as in
 * Trigg.trigg_eval.
 */
public class Peach {

	/**
	 * @param raw a 160-byte trailer
	 * @return the text of the trailer's nonce, or null when the check fails
	 */
	public static String check(byte[] raw) {
		// The trailer's own difficulty field sets the bar. A difficulty above 256 never passes,
		// since a SHA-256 hash has 256 bits.
		long difficulty = Utils.readLittleEndianUnsigned(raw, BlockTrailer.DIFFICULTY_OFFSET, BlockTrailer.DIFFICULTY_LENGTH).longValue();
		if (Trigg.trigg_eval(Draderen.hash(raw), difficulty) == Trigg.NIL) {
			return null;
		}
		// Only the nonce bytes are handed over, so the text depends on nothing else in the
		// trailer.
		byte[] nonce = new byte[BlockTrailer.NONCE_LENGTH];
		System.arraycopy(raw, BlockTrailer.NONCE_OFFSET, nonce, 0, nonce.length);
		return Trigg.trigg_expand2(nonce);
	}
}
