package org.draderen.protocol;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Incremental SHA-256 hasher giving 32-byte digests. Every digest resets it, so the next update
 * starts a new hash.
 */
public class DraderenHasher {

	/**
	 * A MessageDigest keeps running state, so one hasher must not be used by two threads at once.
	 */
	private final MessageDigest digest;

	DraderenHasher() {
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform provides SHA-256.
			throw new IllegalStateException(e);
		}
	}

	public void update(byte[] data) {
		digest.update(data);
	}

	public void update(byte[] data, int offset, int length) {
		digest.update(data, offset, length);
	}

	/**
	 * The hash of everything updated since the last digest.
	 */
	public byte[] digest() {
		// MessageDigest.digest resets the digest, which is what starts the next hash afresh.
		return digest.digest();
	}

	/**
	 * Adds the range, then digests: on a fresh hasher this is the hash of the range alone.
	 */
	public byte[] digest(byte[] data, int offset, int length) {
		// Bytes already updated are hashed in front of the range.
		digest.update(data, offset, length);
		return digest.digest();
	}
}
