package org.draderen.mojo.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Standard SHA-256 digest of the JDK, fed in parts.
 */
public class SHA256 {

	private final MessageDigest digest;

	/**
	 * MessageDigest is not thread-safe, so each instance serves one hash at a time.
	 */
	public SHA256() throws NoSuchAlgorithmException {
		// Every Java platform must provide SHA-256, so this exception is not expected in practice.
		digest = MessageDigest.getInstance("SHA-256");
	}

	public void update(byte[] input) {
		digest.update(input);
	}

	public void update(byte[] input, int offset, int length) {
		digest.update(input, offset, length);
	}

	/**
	 * Returns the 32-byte hash and resets the digest.
	 */
	public byte[] digest() {
		return digest.digest();
	}
}
