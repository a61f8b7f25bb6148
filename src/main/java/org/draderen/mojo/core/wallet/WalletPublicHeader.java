/*
 * Holds the unencrypted wallet header that gives the PBKDF2 salt and iteration count, parsed from
 * and written back as a UTF-8 JSON object of strings. The constructor checks and decodes those two
 * values and fills in a default version when none is given.
 */
package org.draderen.mojo.core.wallet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class WalletPublicHeader {
	public static final String VERSION_LABEL                = "version";
	public static final String PBKDF2_SALT_LABEL            = "pbkdf2 salt";
	public static final String PBKDF2_ITERATION_LABEL       = "pbkdf2 iteration";

	private final Map<String, String> properties;
	private final String version;
	private final byte[] salt;
	private final int pbkdf2Iteration;

	public WalletPublicHeader(Map<String, String> properties) {
		// Copied before wrapping so the default version can still be put in below; the
		// unmodifiable view shows that entry, so serialize writes it out.
		Map<String, String> writableProperties = new LinkedHashMap<>(properties);
		this.properties = Collections.unmodifiableMap(writableProperties);

		String v = this.properties.get(VERSION_LABEL);
		if (v == null) {
			version = "2.0-0 beta";
			writableProperties.put(VERSION_LABEL, version);
		} else
			version = v;

		if (this.properties.get(PBKDF2_SALT_LABEL) == null)
			throw new IllegalArgumentException("Property '" + PBKDF2_SALT_LABEL + "' is null");
		// The salt value is itself a JSON array string and is decoded here into bytes.
		salt = Wallet.GSON.fromJson(properties.get(PBKDF2_SALT_LABEL), Wallet.BYTE_ARRAY_TYPE);

		if (this.properties.get(PBKDF2_ITERATION_LABEL) == null)
			throw new IllegalArgumentException("Property '" + PBKDF2_ITERATION_LABEL + "' is null");
		// A non-numeric count makes parseInt throw NumberFormatException.
		pbkdf2Iteration = Integer.parseInt(this.properties.get(PBKDF2_ITERATION_LABEL));
	}

	public String getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	public String getVersion() {
		return version;
	}

	public byte[] getSalt() {
		return Arrays.copyOf(salt, salt.length);
	}

	public int getPbkdf2Iteration() {
		return pbkdf2Iteration;
	}

	public byte[] serialize() {
		String json = Wallet.GSON.toJson(properties);
		return json.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public int hashCode() {
		return properties.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof WalletPublicHeader) {
			WalletPublicHeader wh = (WalletPublicHeader)o;
			// The salt is compared by its bytes as well as through the properties it was decoded
			// from.
			return Arrays.equals(salt, wh.salt) && properties.equals(wh.properties);
		}
		return false;
	}

	public static WalletPublicHeader of(byte[] data) {
		String json = new String(data, StandardCharsets.UTF_8);
		Map<String, String> properties = Wallet.GSON.fromJson(json, Wallet.MAP_STRING_STRING_TYPE);
		return new WalletPublicHeader(properties);
	}
}
