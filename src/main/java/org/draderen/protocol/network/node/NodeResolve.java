/*
 * Records one node's answer to a tag lookup: the address it returned, the balance and block
 * details, and the time. A successful answer may carry no address, and then the address and its
 * hex form are null. When an address is given, it must be 2208 bytes and must embed the queried
 * tag. failed() builds an unsuccessful record that keeps only node, tag and time, and
 * ResolveConsensus ignores such records when tallying.
 */
package org.draderen.protocol.network.node;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.draderen.protocol.Tag;
import org.draderen.protocol.Utils;

public class NodeResolve {
	
	private final Node node;
	private final byte[] tag = new byte[Tag.LENGTH];
	private final String tagHex;
	private final byte[] address;
	private final String addressHex;
	private final BigInteger balance;
	private final BigInteger blockNumber;
	private final BigInteger blockWeight;
	private final LocalDateTime time;
	private final boolean success;
	
	private NodeResolve(Node node, byte[] tag, LocalDateTime time) {
		this.node = node;
		// Tag.isValid decides acceptance. The copy then takes exactly Tag.LENGTH bytes, and the
		// comparison throws if the input differs from it.
		if (!Tag.isValid(tag)) throw new IllegalArgumentException("Invalid tag");
		System.arraycopy(tag, 0, this.tag, 0, this.tag.length);
		if (!Arrays.equals(tag, this.tag)) throw new IllegalStateException("tags mismatch");
		this.tagHex = Utils.bytesToHex(this.tag);
		this.success = false;
		this.address = null;
		this.addressHex = null;
		this.balance = null;
		this.blockNumber = null;
		this.blockWeight = null;
		this.time = time;
	}
	
	public NodeResolve(Node node, byte[] tag, byte[] address, BigInteger balance, BigInteger blockNumber, BigInteger blockWeight, LocalDateTime time) {
		this.node = node;
		if (!Tag.isValid(tag)) throw new IllegalArgumentException("Invalid tag");
		System.arraycopy(tag, 0, this.tag, 0, this.tag.length);
		if (!Arrays.equals(tag, this.tag)) throw new IllegalStateException("Tag mismatch");
		this.tagHex = Utils.bytesToHex(this.tag);
		
		if (address == null) {
			this.address = null;
			this.addressHex = null;
		} else {
			if (address.length != 2208) throw new IllegalArgumentException("Invalid address length");
			this.address = new byte[2208];
			System.arraycopy(address, 0, this.address, 0, this.address.length);
			if (!Arrays.equals(address, this.address)) throw new IllegalStateException("Addresses mismatch");
			byte[] addressTag = Tag.getTag(this.address);
			// The tag taken from the returned address must equal the queried tag. A node that
			// answers with another address is rejected with an exception rather than recorded.
			if (!Arrays.equals(tag, addressTag)) throw new IllegalStateException("Tag in address does not match query tag (rogue node)");
			this.addressHex = Utils.bytesToHex(this.address);
		}

		// Balance and block fields are stored unchecked and may be null even on success.
		this.balance = balance;
		this.blockNumber = blockNumber;
		this.blockWeight = blockWeight;
		this.time = time;
		this.success = true;
	}
	
	public Node getNode() {
		return this.node;
	}
	
	public String getTagHex() {
		return this.tagHex;
	}
	
	public byte[] getTag() {
		// Byte arrays are handed out as copies so the stored tag and address stay unchanged.
		return Arrays.copyOf(this.tag, this.tag.length);
	}

	public String getAddressHex() {
		return this.addressHex;
	}
	
	public byte[] getAddress() {
		if (this.address == null) return null;
		return Arrays.copyOf(this.address, this.address.length);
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
	
	public static NodeResolve failed(Node node, byte[] tag, LocalDateTime time) {
		return new NodeResolve(node, tag, time);
	}
}
