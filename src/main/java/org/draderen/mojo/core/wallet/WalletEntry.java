/*
 * Models one stored wallet account as an immutable value with an index, a type, a status with its
 * update time and the IV it was stored under, and converts it to and from UTF-8 JSON. serialize
 * flattens the fields into a String-to-String map, nesting the address and secret byte arrays as
 * their own JSON strings. of parses that map back and rebuilds the Account, taking the id and the
 * IV from the caller because neither is written into the JSON.
 */
package org.draderen.mojo.core.wallet;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.crypto.spec.IvParameterSpec;

import org.draderen.mojo.core.Account;
import org.draderen.mojo.core.SecurityUtils;

public class WalletEntry {
	public static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

	/**
	 * Orders entries by ascending id, using Integer.compare rather than subtraction so no overflow
	 * can occur.
	 */
	public static final Comparator<WalletEntry> INDEX_COMPARATOR = new Comparator<WalletEntry>() {
		@Override
		public int compare(WalletEntry we1, WalletEntry we2) {
			return Integer.compare(we1.getId(), we2.getId());
		}
	};

	public static final String NAME_LABEL           = "name";
	public static final String ADDRESS_LABEL        = "address";
	public static final String SECRET_LABEL         = "secret";
	public static final String TYPE_LABEL           = "type";
	public static final String STATUS_LABEL         = "status";
	public static final String STATUS_UPDATE_LABEL  = "statusUpdateTime";

	private final int id;
	private final WalletEntryType type;
	private final Account account;
	private final String status;
	private final LocalDateTime statusUpdateTime;
	private final IvParameterSpec iv;

	/**
	 * Checks run in the order type, id, account, so an entry with both a null type and a negative
	 * id reports the null type; status, update time and iv may be null.
	 */
	public WalletEntry(int id, WalletEntryType type, Account account, String status, LocalDateTime statusUpdate, IvParameterSpec iv) {
		this.type = type;
		if (this.type == null)
			throw new NullPointerException("Type is null");
		this.id = id;
		if (this.id < 0)
			throw new IllegalArgumentException("Id cannot be negative");
		this.account = account;
		if (this.account == null)
			throw new NullPointerException("Account is null");
		this.status = status;
		this.statusUpdateTime = statusUpdate;
		this.iv = iv;
	}

	public WalletEntryType getType() {
		return type;
	}

	public int getId() {
		return id;
	}

	public String getStatus() {
		return status;
	}

	public LocalDateTime getStatusUpdateTime() {
		return statusUpdateTime;
	}

	public Account getAccount() {
		return account;
	}

	public IvParameterSpec getIv() {
		return iv;
	}

	public byte[] serialize() {
		return serialize(true);
	}

	/**
	 * Address and secret are JSON-encoded separately and stored as string values, which keeps the
	 * outer map String to String; when withSecret is false the secret key is still put, with a
	 * null value. The update time is written in ISO local format, with no zone or offset.
	 */
	public byte[] serialize(boolean withSecret) {
		Map<String, String> data = new HashMap<>();
		data.put(TYPE_LABEL, type.name());
		data.put(NAME_LABEL, account.getName());
		data.put(ADDRESS_LABEL, Wallet.GSON.toJson(account.getAddress()));
		data.put(STATUS_LABEL, status);
		data.put(STATUS_UPDATE_LABEL, statusUpdateTime == null ? null : DATETIME_FORMAT.format(statusUpdateTime));
		if (withSecret)
			data.put(SECRET_LABEL, Wallet.GSON.toJson(account.getSecret()));
		else
			data.put(SECRET_LABEL, null);

		String json = Wallet.GSON.toJson(data);
		return json.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public int hashCode() {
		// Hashes only the account; equal entries always have equal accounts, so this stays
		// consistent with equals.
		return account.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof WalletEntry) {
			WalletEntry we = (WalletEntry)o;
			// The IVs are compared by their bytes, not by reference, and statusUpdateTime takes no
			// part in equality.
			return id == we.id && type == we.type && Arrays.equals(iv.getIV(), we.iv.getIV())
					&& Objects.equals(status, we.status) && account.equals(we.account);
		}
		return false;
	}

	@Override
	public String toString() {
		return "index=" + id + ", status=" + status + ", " + account;
	}

	public static WalletEntry of(byte[] data, int id, IvParameterSpec iv) throws Exception {
		String json = new String(data, StandardCharsets.UTF_8);
		// The address and secret values are themselves JSON strings, so they are decoded a second
		// time into byte arrays below.
		Map<String, String> properties = Wallet.GSON.fromJson(json, Wallet.MAP_STRING_STRING_TYPE);
		String name = properties.get(NAME_LABEL);
		if (!properties.containsKey(ADDRESS_LABEL))
			throw new Exception("Account address is missing");
		byte[] address = Wallet.GSON.fromJson(properties.get(ADDRESS_LABEL), Wallet.BYTE_ARRAY_TYPE);
		if (address == null)
			throw new Exception("Account address is null");
		if (!properties.containsKey(SECRET_LABEL))
			throw new Exception("Account secret is missing");
		// The secret key must exist, but its value is decoded as given and may yield null.
		byte[] secret =  Wallet.GSON.fromJson(properties.get(SECRET_LABEL), Wallet.BYTE_ARRAY_TYPE);
		String typeLabel = properties.get(TYPE_LABEL);
		WalletEntryType type;
		// An absent type label means Random; an unknown name makes valueOf throw
		// IllegalArgumentException.
		if (typeLabel == null)
			type = WalletEntryType.Random;
		else
			type = WalletEntryType.valueOf(typeLabel);
		// Status must be present as a key yet may map to null, while the update time is optional.
		if (!properties.containsKey(STATUS_LABEL))
			throw new Exception("Account status is missing");
		String status = properties.get(STATUS_LABEL);
		String statusUpdateTimeString = properties.get(STATUS_UPDATE_LABEL);
		LocalDateTime statusUpdateTime;
		if (statusUpdateTimeString == null)
			statusUpdateTime = null;
		else
			statusUpdateTime = LocalDateTime.parse(statusUpdateTimeString, DATETIME_FORMAT);

		Account account = new Account(name, address, secret);
		// Runs only after the Account has been built, since Account receives this same array.
		SecurityUtils.clear(secret);

		return new WalletEntry(id, type, account, status, statusUpdateTime, iv);
	}
}
