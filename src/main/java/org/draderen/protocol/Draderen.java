package org.draderen.protocol;

import java.math.BigInteger;

import org.draderen.protocol.block.BlockTrailer;
import org.draderen.protocol.block.NeoGenesisBlock;

/**
 * Network constants and the static rules the protocol classes share: hashing, mining reward,
 * difficulty, chain weight, clock and address comparison.
 */
public final class Draderen {

	/**
	 * Fee of a transaction, and the exact fee a mined block trailer carries (500, shown as
	 * 0.000000500 in the wallet).
	 */
	public static final BigInteger MINIMUM_TRANSACTION_FEE = BigInteger.valueOf(500L);

	/**
	 * 2^64 - 1, the largest amount an 8-byte field holds.
	 */
	public static final BigInteger EIGHT_BYTE_MAX_UNSIGNED = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

	/**
	 * Every height that is a multiple of 256 is a neo-genesis block.
	 */
	public static final BigInteger NEO_GENESIS_CYCLE = BigInteger.valueOf(256L);

	/**
	 * From this height on, the merkle root covers the header and the first 60 trailer bytes, and
	 * time0 must equal the previous solve time. No file gives the network's value: 16384 (0x4000)
	 * is a plain choice.
	 */
	public static final BigInteger V23_TRIGGER_HEIGHT = BigInteger.valueOf(0x4000L);

	/**
	 * Heights up to this one are checked with Trigg, later ones with Peach. No file gives the
	 * network's value: 65536 (0x10000) is a plain choice.
	 */
	public static final BigInteger V24_TRIGGER_HEIGHT = BigInteger.valueOf(0x10000L);

	/**
	 * Mining reward of every block. No file gives the network's schedule: a constant 5 coins
	 * (5 000 000 000 units) is a plain choice.
	 */
	private static final BigInteger REWARD = BigInteger.valueOf(5_000_000_000L);

	/**
	 * Only static members; the class is never instantiated.
	 */
	private Draderen() {
	}

	/**
	 * A new incremental hasher; each call gives its own instance.
	 */
	public static DraderenHasher getHasher() {
		return new DraderenHasher();
	}

	/**
	 * The 32-byte hash of data.
	 */
	public static byte[] hash(byte[] data) {
		return hash(data, 0, data.length);
	}

	/**
	 * The 32-byte hash of length bytes of data from offset, the same as the hash of that range
	 * copied out.
	 */
	public static byte[] hash(byte[] data, int offset, int length) {
		// A fresh hasher per call, so concurrent callers share no digest state.
		return getHasher().digest(data, offset, length);
	}

	/**
	 * The mining reward at height. Plain rule (no file gives the network's): the same constant for
	 * every height.
	 */
	public static BigInteger reward(BigInteger height) {
		return REWARD;
	}

	/**
	 * The difficulty the trailer after previous must carry. Plain rule (no file gives the
	 * network's adjustment): the difficulty carries over unchanged.
	 */
	public static long nextDifficulty(BlockTrailer previous) {
		return previous.getDifficulty();
	}

	/**
	 * The weight a trailer adds to its chain. Plain rule (no file gives the network's): a mined
	 * trailer weighs 2^d, d being the low byte of its difficulty (the byte the proof-of-work check
	 * reads); pseudo and neo-genesis trailers weigh nothing.
	 */
	public static BigInteger weight(BlockTrailer trailer) {
		// Pseudo and neo-genesis trailers add nothing, so they never tip a comparison between two
		// chains.
		if (trailer.isPseudoBlockTrailer() || NeoGenesisBlock.isNeoGenesis(trailer.getHeight())) {
			return BigInteger.ZERO;
		}
		// The mask keeps the shift in 0..255; e.g. difficulty 0x11C reads as 0x1C and weighs 2^28.
		return BigInteger.ONE.shiftLeft((int) (trailer.getDifficulty() & 0xFF));
	}

	/**
	 * The current Unix time in seconds.
	 */
	public static long timestamp() {
		// Integer division truncates, so 1999 ms reads as 1 second.
		return System.currentTimeMillis() / 1000L;
	}

	/**
	 * Compares two 2208-byte addresses: with discardTag only the bytes before the tag (0 to
	 * 2196), otherwise all of them.
	 */
	public static boolean areEquals(byte[] address1, byte[] address2, boolean discardTag) {
		// Both arrays must hold at least this many bytes.
		int length = discardTag ? Tag.OFFSET : Tag.OFFSET + Tag.LENGTH;
		return Utils.areEquals(address1, 0, address2, 0, length);
	}
}
