/*
 * Records one node's answer to a balance query for a fixed-size address, with the block number,
 * the block weight and the time it was received. The public constructor builds a successful record
 * and rejects a null or negative balance. failed() builds an unsuccessful record that keeps only
 * node, address and time, leaving the numbers null.
 */
package org.draderen.protocol.network.node;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.draderen.protocol.Utils;

public class NodeBalance {

	private final Node node;
	private final byte[] address = new byte[2208];
	private final String addressHex;
	private final BigInteger balance;
	private final BigInteger blockNumber;
	private final BigInteger blockWeight;
	private final LocalDateTime time;
	private final boolean success;
	
	private NodeBalance(Node node, byte[] address, LocalDateTime time) {
		this.node = node;
		// Both constructors require exactly 2208 bytes and keep their own copy, so later changes
		// to the caller's array do not affect the record.
		if (address.length != this.address.length) throw new IllegalArgumentException("Invalid address length");
		System.arraycopy(address, 0, this.address, 0, this.address.length);
		if (!Arrays.equals(address, this.address)) throw new IllegalStateException("Addresses mismatch");
		this.addressHex = Utils.bytesToHex(this.address);
		this.balance = null;
		this.blockNumber = null;
		this.blockWeight = null;
		this.time = time;
		this.success = false;
	}
	
	public NodeBalance(Node node, byte[] address, BigInteger balance, BigInteger blockNumber, BigInteger blockWeight, LocalDateTime time) {
		this.node = node;
		if (address.length != this.address.length) throw new IllegalArgumentException("Invalid address length");
		System.arraycopy(address, 0, this.address, 0, this.address.length);
		if (!Arrays.equals(address, this.address)) throw new IllegalStateException("Addresses mismatch");
		this.addressHex = Utils.bytesToHex(this.address);
		this.balance = balance;
		// Zero is accepted; only a null or negative balance throws. blockNumber and blockWeight
		// are stored unchecked.
		if (this.balance == null || this.balance.signum() < 0) throw new IllegalArgumentException("Invalid balance '" + this.balance + "'");
		this.blockNumber = blockNumber;
		this.blockWeight = blockWeight;
		this.time = time;
		this.success = true;
	}
	
	public Node getNode() {
		return this.node;
	}
	
	public String getAddressHex() {
		return this.addressHex;
	}
	
	public BigInteger getBalance() {
		return this.balance;
	}
	
	public BigInteger getBlockNumber() {
		return this.blockNumber;
	}
	
	public BigInteger getBlockWeight() {
		return this.blockWeight;
	}
	
	public LocalDateTime getTime() {
		return this.time;
	}
	
	public boolean isSuccessful() {
		return this.success;
	}
	
	/**
	 * A failed record still needs a 2208-byte address, because the private constructor applies the
	 * same length check.
	 */
	public static NodeBalance failed(Node node, byte[] address, LocalDateTime time) {
		return new NodeBalance(node, address, time);
	}
}
