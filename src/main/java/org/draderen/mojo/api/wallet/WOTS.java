package org.draderen.mojo.api.wallet;

import java.util.Arrays;

import org.draderen.mojo.api.Utils;

/**
 * A WOTS address with its optional name, tag and secret; any of them may be null. Arrays are
 * copied when given and when read, so clearing one held by a caller leaves this one intact.
 */
public class WOTS {

	private final String name;
	private final byte[] address;
	private final byte[] tag;
	private final byte[] secret;

	public WOTS(String name, byte[] address, byte[] tag, byte[] secret) {
		this.name = name;
		this.address = copy(address);
		this.tag = copy(tag);
		this.secret = copy(secret);
	}

	public WOTS(byte[] address, byte[] tag, byte[] secret) {
		this(null, address, tag, secret);
	}

	public String getName() {
		return name;
	}

	public byte[] getAddress() {
		return copy(address);
	}

	public String getAddressHex() {
		return address == null ? null : Utils.bytesToHex(address);
	}

	public byte[] getTag() {
		return copy(tag);
	}

	public String getTagHex() {
		return tag == null ? null : Utils.bytesToHex(tag);
	}

	public boolean hasSecret() {
		// Stays true after clear, since the field is final and clear wipes the bytes but keeps the
		// array.
		return secret != null;
	}

	public byte[] getSecret() {
		return copy(secret);
	}

	/**
	 * Wipes the secret.
	 */
	public void clear() {
		// Only this copy is wiped; arrays already returned by getSecret keep their bytes.
		Utils.clear(secret);
	}

	private static byte[] copy(byte[] bytes) {
		// Null passes through, so an absent field stays absent instead of becoming an empty array.
		return bytes == null ? null : Arrays.copyOf(bytes, bytes.length);
	}

	/**
	 * Never shows the secret, since it is logged.
	 */
	@Override
	public String toString() {
		return "name=" + name + ", tag=" + getTagHex() + ", secret=" + hasSecret();
	}
}
