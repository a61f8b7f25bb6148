package org.draderen.protocol.wots;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * WOTS+ one-time signatures after RFC 8391 with n = 32, w = 16 and len = 67 chains, using SHA-256
 * for F and PRF (each input is prefixed with a 32-byte big-endian padding word: 0 for F, 3 for PRF).
 * 
 * An address is 2208 bytes: public key (67 x 32 = 2144) ‖ public seed (32) ‖ ADRS (32). ADRS is
 * eight little-endian uint32 words. Before each hash the scheme writes words 5-7 (chain, hash,
 * keyAndMask) itself, so the last 12 bytes of an address, where a tag lives, never influence a
 * signature. Key generation leaves chain 66, hash 14 and keyAndMask 1 there, which is the default
 * tag of an untagged address.
 */
public final class WOTS {

	private static final int N = 32;
	private static final int W = 16;
	/**
	 * 256 message bits in 4-bit digits make 64 chains. The largest checksum, 64 x 15 = 960
	 * (0x3C0), fits in LEN2 = 3 digits.
	 */
	private static final int LEN1 = 64;
	private static final int LEN2 = 3;
	private static final int LEN = LEN1 + LEN2;
	private static final int PK_LENGTH = LEN * N;
	/**
	 * 2144 + 32 + 32 = 2208 bytes.
	 */
	private static final int ADDRESS_LENGTH = PK_LENGTH + N + N;
	/**
	 * 2144 + 32 + 20: the tag starts at ADRS word 5 and covers words 5-7.
	 */
	private static final int TAG_OFFSET = 2196;
	private static final int TAG_LENGTH = 12;

	/** Byte offsets of the ADRS words 5 (chain), 6 (hash) and 7 (keyAndMask). */
	private static final int CHAIN_WORD = 20;
	private static final int HASH_WORD = 24;
	private static final int KEY_AND_MASK_WORD = 28;

	private static final int PADDING_F = 0;
	private static final int PADDING_PRF = 3;

	/** Chain lengths of key generation: every chain runs to its end. */
	private static final int[] FULL_CHAINS = new int[LEN];

	static {
		// Key generation walks all 15 steps of every chain.
		Arrays.fill(FULL_CHAINS, W - 1);
	}

	private WOTS() {
	}

	/**
	 * Signs the 32-byte message and writes the 2144-byte signature into sig at offset.
	 */
	public static void wots_sign(byte[] sig, byte[] msg, byte[] seed, byte[] pubSeed, int offset, byte[] addr) {
		// Only the first 32 bytes of addr are used, in a copy; the caller's array is not written.
		walkChains(sig, offset, chainLengths(msg), seed, pubSeed, Arrays.copyOf(addr, N));
	}

	/**
	 * Recovers the 2144-byte public key from a signature. The signature is valid iff the result
	 * equals the public key of the address.
	 */
	public static byte[] wots_pk_from_sig(byte[] sig, byte[] msg, byte[] pubSeed, byte[] addr) {
		MessageDigest md = sha256();
		byte[] adrs = Arrays.copyOf(addr, N);
		int[] lengths = chainLengths(msg);
		byte[] pk = new byte[PK_LENGTH];
		byte[] x = new byte[N];
		for (int i = 0; i < LEN; i++) {
			// The signature is read from offset 0, whatever offset wots_sign wrote it at.
			System.arraycopy(sig, i * N, x, 0, N);
			setWord(adrs, CHAIN_WORD, i);
			// A chain signed at digit d is walked the remaining 15 - d steps. With d = 4 it takes
			// 11 more, ending where key generation's 15 steps ended.
			chain(md, x, lengths[i], W - 1 - lengths[i], pubSeed, adrs);
			System.arraycopy(x, 0, pk, i * N, N);
		}
		return pk;
	}

	/**
	 * Copies the parts of a 2208-byte address: public key, public seed, ADRS (rnd2) and tag.
	 */
	public static void splitAddress(byte[] address, byte[] pk, byte[] pubSeed, byte[] rnd2, byte[] tag) {
		System.arraycopy(address, 0, pk, 0, PK_LENGTH);
		System.arraycopy(address, PK_LENGTH, pubSeed, 0, N);
		System.arraycopy(address, PK_LENGTH + N, rnd2, 0, N);
		System.arraycopy(address, TAG_OFFSET, tag, 0, TAG_LENGTH);
	}

	/**
	 * Tells whether the secret belongs to the address: a random message is signed and the public
	 * key recovered from the signature must equal the one of the address.
	 */
	public static boolean isValid(byte[] secret, byte[] address, SecureRandom random) {
		byte[] pk = new byte[PK_LENGTH];
		byte[] pubSeed = new byte[N];
		byte[] rnd2 = new byte[N];
		// The tag is discarded; signing does not read it.
		splitAddress(address, pk, pubSeed, rnd2, new byte[TAG_LENGTH]);
		byte[] msg = new byte[N];
		// A matching secret gives true for any message, so the random choice does not change the
		// answer.
		random.nextBytes(msg);
		byte[] sig = new byte[PK_LENGTH];
		// Signing and recovery use the same ADRS (rnd2) and public seed, so the recovered key
		// equals the address's key only when the secret matches.
		wots_sign(sig, msg, secret, pubSeed, 0, rnd2);
		return Arrays.equals(pk, wots_pk_from_sig(sig, msg, pubSeed, rnd2));
	}

	/**
	 * Generates the 2208-byte address of a secret. The rng is asked for the 32-byte public seed,
	 * then for the 32 ADRS bytes, in that order. A non-null tag is written over the last 12 bytes;
	 * otherwise they hold the words key generation left (the default tag).
	 */
	public static byte[] generateAddress(byte[] tag, byte[] secret, Consumer<byte[]> rng) {
		byte[] pubSeed = new byte[N];
		// The order matters to a deterministic rng: swapping these two calls would give another
		// address from the same byte stream.
		rng.accept(pubSeed);
		byte[] adrs = new byte[N];
		rng.accept(adrs);
		byte[] address = new byte[ADDRESS_LENGTH];
		walkChains(address, 0, FULL_CHAINS, secret, pubSeed, adrs);
		System.arraycopy(pubSeed, 0, address, PK_LENGTH, N);
		// This ADRS was modified in place by walkChains and already holds chain 66, hash 14 and
		// keyAndMask 1, the default tag.
		System.arraycopy(adrs, 0, address, PK_LENGTH + N, N);
		if (tag != null) {
			// Written after the ADRS copy, or the copy would overwrite it.
			System.arraycopy(tag, 0, address, TAG_OFFSET, TAG_LENGTH);
		}
		return address;
	}

	/**
	 * Derives each secret key sk[i] = PRF(seed, toByte(i, 32)) and walks chain i for lengths[i]
	 * steps from 0, writing the ends into out at offset. adrs is left with the last words written.
	 */
	private static void walkChains(byte[] out, int offset, int[] lengths, byte[] seed, byte[] pubSeed, byte[] adrs) {
		MessageDigest md = sha256();
		byte[] x = new byte[N];
		for (int i = 0; i < LEN; i++) {
			// Exactly 32 bytes of seed are read; a shorter seed throws.
			hash(md, x, PADDING_PRF, seed, toByte(i));
			setWord(adrs, CHAIN_WORD, i);
			chain(md, x, 0, lengths[i], pubSeed, adrs);
			System.arraycopy(x, 0, out, offset + i * N, N);
		}
	}

	/**
	 * RFC 8391 chain function, in place on x: steps applications of F from position start, each
	 * with a key and a bitmask drawn from PRF(pubSeed, ADRS).
	 */
	private static void chain(MessageDigest md, byte[] x, int start, int steps, byte[] pubSeed, byte[] adrs) {
		byte[] key = new byte[N];
		byte[] mask = new byte[N];
		for (int j = start; j < start + steps; j++) {
			// The key uses keyAndMask 0 and the mask uses keyAndMask 1, both drawn for hash
			// position j.
			setWord(adrs, HASH_WORD, j);
			setWord(adrs, KEY_AND_MASK_WORD, 0);
			hash(md, key, PADDING_PRF, pubSeed, adrs);
			setWord(adrs, KEY_AND_MASK_WORD, 1);
			hash(md, mask, PADDING_PRF, pubSeed, adrs);
			for (int k = 0; k < N; k++) {
				mask[k] ^= x[k];
			}
			// The output is written to x, which is not an input here: the inputs are key and mask,
			// already XORed with x.
			hash(md, x, PADDING_F, key, mask);
		}
	}

	/**
	 * Base-w digits of the message (high nibble first) followed by the three digits of the
	 * checksum sum(w - 1 - digit).
	 */
	private static int[] chainLengths(byte[] msg) {
		int[] lengths = new int[LEN];
		int checksum = 0;
		for (int i = 0; i < LEN1; i++) {
			// Even i takes the high nibble, odd i the low one: msg[0] = 0xA7 gives 10 then 7. The
			// mask drops the sign bits of the shifted byte.
			lengths[i] = (msg[i >> 1] >> ((i & 1) == 0 ? 4 : 0)) & 0x0F;
			checksum += W - 1 - lengths[i];
		}
		for (int i = 0; i < LEN2; i++) {
			// This is the same as RFC 8391 shifting the checksum left by 4 and taking three
			// base-16 digits. For example 0x1A5 gives 1, 10, 5.
			lengths[LEN1 + i] = (checksum >> (4 * (LEN2 - 1 - i))) & 0x0F;
		}
		return lengths;
	}

	/** out = SHA-256(toByte(padding, 32) ‖ key ‖ m). */
	private static void hash(MessageDigest md, byte[] out, int padding, byte[] key, byte[] m) {
		md.update(toByte(padding));
		md.update(key, 0, N);
		md.update(m, 0, N);
		// digest resets md, so the same instance serves every call.
		System.arraycopy(md.digest(), 0, out, 0, N);
	}

	/** toByte(x, 32) of RFC 8391: x as a 32-byte big-endian number. */
	private static byte[] toByte(int x) {
		byte[] b = new byte[N];
		for (int k = 0; k < 4; k++) {
			// Only the last four bytes are set; bytes 0-27 stay zero.
			b[N - 1 - k] = (byte) (x >>> (8 * k));
		}
		return b;
	}

	private static void setWord(byte[] adrs, int offset, int value) {
		for (int k = 0; k < 4; k++) {
			// Little-endian: 66 is written as 0x42, 0, 0, 0.
			adrs[offset + k] = (byte) (value >>> (8 * k));
		}
	}

	private static MessageDigest sha256() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
