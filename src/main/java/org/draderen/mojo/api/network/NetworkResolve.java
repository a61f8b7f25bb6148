/*
 * Result of resolving a tag: the full address as bytes and lowercase hex, its balance, block
 * number, time and peers, plus a NetworkBalance built from the same values. blockWeight is kept
 * only inside that NetworkBalance.
 */
package org.draderen.mojo.api.network;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.draderen.mojo.api.Utils;

public class NetworkResolve
{
	private final LocalDateTime time;
	private final BigInteger blockNumber;
	private final byte[] address;
	private final String addressHex;
	private final BigInteger balance;
	private final List<String> peers;

	private final NetworkBalance networkBalance;
	
	public NetworkResolve(
		LocalDateTime time,
    	BigInteger blockNumber, 
    	BigInteger blockWeight, 
    	byte[] address, 
    	BigInteger balance, 
    	List<String> peers)
	{
		this.time = time;
		this.blockNumber = blockNumber;
		// The array is stored as passed; getAddress hands out a fresh copy each time.
		this.address = address;
		this.addressHex = this.address == null ? null : Utils.bytesToHex(this.address); 
		this.balance = balance;
		if (peers == null) {
        	this.peers = Collections.unmodifiableList(new ArrayList<>());
       	}
       	else {
       		this.peers = Collections.unmodifiableList(new ArrayList<>(peers));
       	}

       	// Receives the hex address, so a non-null address under 2208 bytes (4416 hex characters)
       	// makes this constructor throw; the original peers argument is passed and copied again
       	// there.
       	this.networkBalance = new NetworkBalance(time, blockNumber, blockWeight, addressHex, balance, peers);
	}
	
	public LocalDateTime getTime() { return time; }
	public BigInteger getBlockNumber() { return blockNumber; }
	public byte[] getAddress() { 
		if (address == null) return null;
		return Arrays.copyOf(address, address.length); 
	}
	public String getAddressHex() { return addressHex; }
	public BigInteger getBalance() { return balance; }
	public List<String> getPeers() { return peers; }
	public NetworkBalance getNetworkBalance() { return networkBalance; }
	
	@Override
	public String toString()
	{
		return
					"height="+blockNumber+", address="+addressHex+ ", balance="+balance
		;
	}
}
