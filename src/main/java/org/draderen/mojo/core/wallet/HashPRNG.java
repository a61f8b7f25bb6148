package org.draderen.mojo.core.wallet;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A PRNG based on a hash function. It generates bytes from a digest of the
 * hash input updated by its current state. The state is updated with its hash
 * every time it is used to generate more bytes. The input is also updated with
 * its hash at the beginning and at every seed cycle.
 */
public class HashPRNG implements Consumer<byte[]>, Function<byte[], byte[]> {
	private static final long DEFAULT_SEED_CYCLE = 8;

	private MessageDigest hasher;
	private final long seedCycle;
	private long stateCounter;
	private long seedCounter;
	private byte[] state;
	private byte[] seed;

	private final Object lock = new Object();

	/**
	 * Constructs a Hash based PRNG using a random seed and a default seed cycle
	 * of 8.
	 */
	public HashPRNG(MessageDigest hasher) {
		this(hasher, SecureRandom.getSeed(64), DEFAULT_SEED_CYCLE);
	}

	/**
	 * Constructs a Hash based PRNG with the given seed and a default seed cycle
	 * of 8.
	 */
	public HashPRNG(MessageDigest hasher, byte[] seed) {
		this(hasher, seed, DEFAULT_SEED_CYCLE);
	}

	/**
	 * Constructs a Hash based PRNG with the given seed and seed cycle.
	 */
	public HashPRNG(MessageDigest hasher, byte[] seed, long seedCycle) {
		this.hasher = hasher;
		this.seed = new byte[hasher.getDigestLength()];
		this.seedCounter = 1;
		this.state = new byte[hasher.getDigestLength()];
		this.stateCounter = 1;
		// The stored seed is the digest of the caller's seed, so a seed of any length ends up
		// exactly one digest long.
		this.seed = this.hasher.digest(seed);
		this.hasher.reset();
		this.seedCycle = seedCycle;
	}

	public byte[] nextBytes(byte[] destination) {
		return nextBytes(destination, 0, destination.length);
	}

	public byte[] nextBytes(byte[] destination, int offset, int length) {
		synchronized (lock) {
			// Each call starts from a freshly advanced state, so bytes left over from the previous
			// call are never handed out.
			updateState();

			int index = 0;
			for (int i = 0; i < length; ++i) {
				// One digest-length block is used before the state is advanced again. With a
				// 32-byte digest, a request for 70 bytes advances the state three times.
				if (index >= state.length) {
					updateState();
					index = 0;
				}
				destination[offset + i] = state[index++];
			}
		}
		return destination;
	}

	/**
	 * Call only while holding lock, because the single MessageDigest carries partial input between
	 * update and digest. The counter is incremented before the check, so with a cycle of 8 the
	 * seed changes after the 7th update and then after every 8th. A cycle of 0 makes the modulo
	 * throw ArithmeticException.
	 */
	private void updateState() {
		// update the state counter and hash it into the digest
		hashCounter(stateCounter++);
		hasher.update(state);
		// set state to the generated digest updated with the current seed
		state = hasher.digest(seed);
		hasher.reset();
		// every seed cycle, set seed to seed updated with the seed counter
		if (stateCounter % seedCycle == 0) {
			hasher.update(seed);
			hashCounter(seedCounter++);
			seed = hasher.digest();
			hasher.reset();
		}
	}

	/**
	 * Feeds the counter as 8 bytes, low byte first; a counter of 1 is hashed as 01 00 00 00 00 00
	 * 00 00.
	 */
	private void hashCounter(long val) {
		for (int i = 0; i != 8; i++) {
			hasher.update((byte) val);
			val >>>= 8;
		}
	}

	@Override
	public void accept(byte[] destination) {
		nextBytes(destination);
	}

	@Override
	public byte[] apply(byte[] destination) {
		return nextBytes(destination);
	}
}
