/*
 * Feeds V24 a run of built trailers through update, then checks candidate trailers at the next
 * height with nonces from 1 upward. check must return text for some nonces and null for others.
 * The checks depend on the trailers fed in first.
 */
package org.draderen.protocol.algo.v24;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.draderen.protocol.block.BlockTrailer;
import org.junit.jupiter.api.Test;

class V24Test {

	/**
	 * Trailers 0..512 (the field of height 513 is built from trailers 0..255), then candidate
	 * trailers at 513 with difficulty 4: about one nonce in 16 solves it.
	 */
	@Test
	void checkGivesTextForSolvedTrailerOnly() throws Exception {
		for (long height = 0; height <= 512; height++) {
			// Each trailer sets only the height, a zero difficulty and nonce, and a time equal to
			// its height; all other bytes stay zero.
			V24.update(BlockTrailer.copyOf(trailer(height, 0, 0, height)));
		}

		String solved = null, unsolved = "";
		// The loop stops once both outcomes have been seen: solved is set at the first text, and
		// unsolved starts non-null and becomes null at the first null result.
		for (int nonce = 1; nonce < 1000 && (solved == null || unsolved != null); nonce++) {
			String text = V24.check(BlockTrailer.copyOf(trailer(513, 4, nonce, 513)));
			if (text != null) {
				solved = text;
			} else {
				unsolved = null;
			}
		}
		assertNotNull(solved);
		assertNull(unsolved);
	}

	/**
	 * Writes the four fields little-endian at their BlockTrailer offsets into an otherwise zeroed
	 * trailer.
	 */
	private static byte[] trailer(long height, int difficulty, int nonce, long time) {
		ByteBuffer bb = ByteBuffer.allocate(BlockTrailer.LENGTH).order(ByteOrder.LITTLE_ENDIAN);
		bb.position(BlockTrailer.BNUM_OFFSET);
		bb.putLong(height);
		bb.position(BlockTrailer.DIFFICULTY_OFFSET);
		bb.putInt(difficulty);
		bb.position(BlockTrailer.NONCE_OFFSET);
		bb.putInt(nonce);
		bb.position(BlockTrailer.SOLVE_TIME_OFFSET);
		bb.putInt((int) time);
		return bb.array();
	}
}
