/*
 * Pairs a tag with the NetworkResolve returned for it, keeping copies of the tag and resolved
 * address plus their hex forms; block number and time are read from the resolve.
 */
package org.draderen.mojo.api.network;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.draderen.mojo.api.Utils;

public class NetworkTagEntry
{
	private final NetworkResolve networkResolve;
	private final byte[] tag;
	private final String tagHex;
	private final byte[] address;
	private final String addressHex;
	private final NetworkBalance balance;

	public NetworkTagEntry(byte[] tag, NetworkResolve networkResolve)
	{
		this.networkResolve = networkResolve;
		// With no resolved address, address, hex and balance all stay null and getAddress returns
		// null.
		if (networkResolve.getAddressHex() == null) {
			this.address = null;
			this.addressHex = null;
			this.balance = null;
		}
		else {
			// getAddress already returns a copy; this one becomes the entry's own array, and its
			// hex matches the resolve's.
			this.address = Arrays.copyOf(networkResolve.getAddress(), networkResolve.getAddress().length);
			this.addressHex = Utils.bytesToHex(this.address);
			this.balance = this.networkResolve.getNetworkBalance();
		}
		// A null tag or networkResolve throws NullPointerException in this constructor.
		this.tag = Arrays.copyOf(tag, tag.length);
		this.tagHex = Utils.bytesToHex(this.tag);
	}

	public byte[] getAddress() 
	{
		if (this.address == null) return null;
		return Arrays.copyOf(this.address, this.address.length);
	}

	public String getAddressHex() { return addressHex; }
	public NetworkResolve getNetworkResolve() { return networkResolve; }
	public NetworkBalance getBalance() { return balance; }
	public String getTagHex() { return tagHex; }
	public byte[] getTag() 
	{
		return Arrays.copyOf(tag, tag.length);
	}
	public BigInteger getBlockNumber() { return this.networkResolve.getBlockNumber(); }

	public LocalDateTime getTime() { return this.networkResolve.getTime(); }
}
