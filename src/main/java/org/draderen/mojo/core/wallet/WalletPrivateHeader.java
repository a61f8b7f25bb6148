/*
 * Holds the wallet header properties, checked on construction, together with the IV they were
 * stored under. The constructor requires name, compression and creation time, and decodes the hex
 * random data and the optional hex deterministic seed. of parses a UTF-8 JSON object of strings
 * into it, and serialize writes back only the property map, so the IV has to be carried
 * separately.
 */
package org.draderen.mojo.core.wallet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.spec.IvParameterSpec;

import org.draderen.mojo.core.Compression;
import org.draderen.mojo.core.Utils;

public class WalletPrivateHeader {
	public static final String WALLET_NAME_LABEL            = "wallet name";
	public static final String COMPRESSION_LABEL            = "compression";
	public static final String CREATION_TIME_LABEL          = "creation date";
	public static final String DETERMINISTIC_SEED_LABEL     = "deterministic seed hex";
	public static final int DETERMINISTIC_SEED_MIN_LENGTH   = 64;
	public static final String RANDOM_DATA_LABEL            = "random hex";
	public static final int RANDOM_DATA_LENGTH                  = 64;

	private final Map<String, String> properties;
	private final IvParameterSpec iv;
	private final byte[] randomData;
	private final byte[] deterministicSeed;

	public WalletPrivateHeader(Map<String, String> properties, IvParameterSpec iv) {
		// Copied into a LinkedHashMap, so later changes to the caller's map do not show here and
		// serialize keeps the caller's key order.
		this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
		if (this.properties.get(WALLET_NAME_LABEL) == null)
			throw new IllegalArgumentException("Property '" + WALLET_NAME_LABEL + "' is null");
		if (this.properties.get(COMPRESSION_LABEL) == null)
			throw new IllegalArgumentException("Property '" + COMPRESSION_LABEL + "' is null");
		if (this.properties.get(CREATION_TIME_LABEL) == null)
			throw new IllegalArgumentException("Property '" + CREATION_TIME_LABEL + "' is null");

		// The seed is optional, but when its key is present it must decode to at least 64 bytes.
		if (this.properties.containsKey(DETERMINISTIC_SEED_LABEL)) {
			deterministicSeed = Utils.hexToBytes(this.properties.get(DETERMINISTIC_SEED_LABEL));
			if (deterministicSeed.length < DETERMINISTIC_SEED_MIN_LENGTH)
				throw new IllegalArgumentException("Deterministic seed length cannot be less than "
				+ DETERMINISTIC_SEED_MIN_LENGTH);
		} else {
			deterministicSeed = null;
		}

		String random = this.properties.get(RANDOM_DATA_LABEL);
		if (random == null)
			throw new IllegalArgumentException("Property '" + RANDOM_DATA_LABEL + "' is null");
		randomData = Utils.hexToBytes(random);

		// Exactly 64 bytes are required, so hex text for 63 or 65 bytes is rejected.
		if (randomData.length != RANDOM_DATA_LENGTH)
			throw new IllegalArgumentException("Invalid '" + RANDOM_DATA_LABEL + "' length");

		this.iv = iv;
		if (this.iv == null)
			throw new IllegalArgumentException("Iv is null");
	}

	/**
	 * Returns null when no seed was given, otherwise a copy the caller may change or wipe without
	 * touching the header.
	 */
	public byte[] getDeterministicSeed() {
		if (deterministicSeed == null)
			return null;
		else
			return Arrays.copyOf(deterministicSeed, deterministicSeed.length);
	}

	public String getProperty(String propertyName) {
		return properties.get(propertyName);
	}

	public String getName() {
		return properties.get(WALLET_NAME_LABEL);
	}

	public Compression.CompressionAlgorithm getCompressionAlgorithm() {
		return Compression.CompressionAlgorithm.from(properties.get(COMPRESSION_LABEL));
	}

	public byte[] getRandomData() {
		return Arrays.copyOf(randomData, randomData.length);
	}

	public IvParameterSpec getIv() {
		return iv;
	}

	public byte[] serialize() {
		String json = Wallet.GSON.toJson(properties);
		return json.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Only the properties count for hashing and equality, so two headers with the same properties
	 * but different IVs are equal.
	 */
	@Override
	public int hashCode() {
		return properties.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof WalletPrivateHeader) {
			WalletPrivateHeader wh = (WalletPrivateHeader)o;
			return properties.equals(wh.properties);
		}
		return false;
	}

	public static WalletPrivateHeader of(byte[] data, IvParameterSpec iv) {
		String json = new String(data, StandardCharsets.UTF_8);
		Map<String, String> properties = Wallet.GSON.fromJson(json, Wallet.MAP_STRING_STRING_TYPE);
		return new WalletPrivateHeader(properties, iv);
	}
}
