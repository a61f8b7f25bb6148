package org.draderen.mojo.core.legacy;

import java.util.Arrays;

import org.draderen.mojo.core.SecurityUtils;

/**
 * A legacy ".dat" account file: the 2208-byte address, followed by the 32-byte secret when the
 * account has one. There is no header.
 */
public class LegacyAccountBean {

	public static final int ADDRESS_LENGTH = 2208;
	public static final int SECRET_LENGTH = 32;

	private final byte[] address;
	private final byte[] secret;

	/**
	 * @param address the address, tag included
	 * @param unused always null; the layout has no field for it
	 * @param secret the secret, or null for an address alone
	 */
	public LegacyAccountBean(byte[] address, byte[] unused, byte[] secret) {
		// The bean keeps its own copies, so the caller may wipe its arrays afterwards.
		this.address = address == null ? null : Arrays.copyOf(address, address.length);
		this.secret = secret == null ? null : Arrays.copyOf(secret, secret.length);
	}

	/**
	 * Reads an account written by {@link #serialize()}.
	 */
	public static LegacyAccountBean from(byte[] serial) throws Exception {
		// Only 2208 bytes (address alone) or 2208 + 32 = 2240 bytes (with secret) are accepted.
		if (serial.length != ADDRESS_LENGTH && serial.length != ADDRESS_LENGTH + SECRET_LENGTH)
			throw new Exception("Invalid legacy account length " + serial.length);
		byte[] address = Arrays.copyOfRange(serial, 0, ADDRESS_LENGTH);
		byte[] secret = serial.length > ADDRESS_LENGTH ? Arrays.copyOfRange(serial, ADDRESS_LENGTH, serial.length) : null;
		LegacyAccountBean bean = new LegacyAccountBean(address, null, secret);
		// The bean already holds its own copy, so this temporary one is wiped.
		SecurityUtils.clear(secret);
		return bean;
	}

	public byte[] serialize() {
		// Address then secret, back to back, the layout that from reads.
		byte[] serial = new byte[address.length + (secret == null ? 0 : secret.length)];
		System.arraycopy(address, 0, serial, 0, address.length);
		if (secret != null)
			System.arraycopy(secret, 0, serial, address.length, secret.length);
		return serial;
	}

	public byte[] getAddress() {
		// The held array itself, not a copy, so clear on this bean shows through it.
		return address;
	}

	public byte[] getSecret() {
		return secret;
	}

	/**
	 * Wipes the address and the secret.
	 */
	public void clear() {
		SecurityUtils.clear(address);
		SecurityUtils.clear(secret);
	}
}
