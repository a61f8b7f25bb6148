/*
 * Tallies the answers that several nodes gave to one tag lookup and picks the answer that a strict
 * plurality agrees on. The constructor groups each successful NodeResolve by its address and
 * balance. It then scans the groups for one strictly larger than every other. A tie at the top, or
 * no successful answer at all, leaves the result unsuccessful with null consensus values. All
 * results are fixed at construction, and the methods only expose them afterwards.
 */
package org.draderen.protocol.network;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.draderen.protocol.Tag;
import org.draderen.protocol.Utils;
import org.draderen.protocol.network.node.NodeResolve;

public class ResolveConsensus {
	
	private static final List<NodeResolve> UNMODIFIABLE_EMPTY_CONSENSUS = Collections.unmodifiableList(new ArrayList<>());
	
	private final byte[] tag = new byte[Tag.LENGTH];
	private final String tagHex;
	private final byte[] addressConsensus;
	private final String addressConsensusHex;
	private final BigInteger balanceConsensus;
	private final boolean unanimous;
	private final List<NodeResolve> nodeResolves;
	private final List<NodeResolve> consensusNodeResolves;
	private final boolean success;
	
	public ResolveConsensus(byte[] tag, List<NodeResolve> nodeResolves) {
		if (!Tag.isValid(tag)) throw new IllegalArgumentException("Invalid address length");
		// Copies exactly Tag.LENGTH bytes. The comparison after it then rejects any input whose
		// contents differ from that copy, such as a longer array.
		System.arraycopy(tag, 0, this.tag, 0, this.tag.length);
		if (!Arrays.equals(tag, this.tag)) throw new IllegalStateException("Tag mismatch");
		this.tagHex = Utils.bytesToHex(this.tag);
		this.nodeResolves = Collections.unmodifiableList(new ArrayList<>(nodeResolves));
		
		Map<AddressBalancePair, List<NodeResolve>> groups = new HashMap<>();
		
		for (NodeResolve nr : this.nodeResolves) {
			
			// Failed answers are skipped before the tag check, so they never vote and never raise
			// an exception. A successful answer for another tag aborts construction.
			if (!nr.isSuccessful()) continue;
			if (!nr.getTagHex().equals(this.tagHex)) throw new IllegalArgumentException("Unexpected tag " + nr.getTagHex());
			
			AddressBalancePair pair = new AddressBalancePair(nr.getAddressHex(), nr.getBalance());
			List<NodeResolve> group = groups.computeIfAbsent(pair, k->new ArrayList<>());
			group.add(nr);
		}
	
		// Unanimity counts every answer, failed ones included. One group holding four of five
		// answers, with the fifth failed, wins but is not unanimous.
		unanimous = groups.size() == 1 && groups.entrySet().iterator().next().getValue().size() == this.nodeResolves.size(); 
		Map.Entry<AddressBalancePair, List<NodeResolve>> largest = null;
		boolean tied = false;
		
		// a tie for the largest group means there is no consensus
		for (Map.Entry<AddressBalancePair, List<NodeResolve>> entry : groups.entrySet()) {	
			// Example: if the group sizes come in the order 2, 2, 3, the second group sets tied
			// and the third clears it, giving a consensus of 3. Sizes 3, 2, 3 end tied and give no
			// consensus.
			if (largest == null || entry.getValue().size() > largest.getValue().size()) {
				largest = entry;
				tied = false;
			} else if (entry.getValue().size() == largest.getValue().size()) {
				tied = true;
			}
		}
		if (tied) {
			largest = null;
		}

		if (largest == null) {
			success = false;
			addressConsensus = null;
			addressConsensusHex = null;
			balanceConsensus = null;
			consensusNodeResolves = UNMODIFIABLE_EMPTY_CONSENSUS;
		} else {
			success = true;
			addressConsensusHex = largest.getKey().address;
			
			// A winning group may have a null address when the agreeing nodes answered
			// successfully without one. The result is then successful, with null address and null
			// balance.
			if (addressConsensusHex == null) {
				addressConsensus = null;
			} else {
				addressConsensus = Utils.hexToBytes(addressConsensusHex);
			}
			
			balanceConsensus = largest.getKey().balance;
			consensusNodeResolves = Collections.unmodifiableList(largest.getValue());
		}
	}
	
	public String getTagHex() {
		return this.tagHex;
	}
	
	public List<NodeResolve> getNodeResolves() {
		return nodeResolves;
	}
	
	public List<NodeResolve> getConsensusNodeResolves() {
		return consensusNodeResolves;
	}
	
	public byte[] getAddressConsensus() {
		if (this.addressConsensus == null) return null;
		
		// Returns a copy so callers cannot alter the stored bytes.
		return Arrays.copyOf(this.addressConsensus, this.addressConsensus.length);
	}
	
	public String getAddressConsensusHex() {
		return this.addressConsensusHex;
	}
	
	public BigInteger getBalanceConsensus() {
		return this.balanceConsensus;
	}
	
	public int getConsensusSize() {
		return this.consensusNodeResolves.size();
	}
	
	public boolean isUnanimous() {
		return unanimous;
	}
	
	public boolean isSuccessful() {
		return success;
	}

	@Override
	public String toString() {
		return "tag=" + tagHex + ", address consensus=" + addressConsensusHex + ", balance consensus=" +
			this.balanceConsensus + ", consensus size=" + this.consensusNodeResolves.size() +
			", unanimous=" + unanimous;
	}
	
	private static class AddressBalancePair {
		
		private final String address;
		private final BigInteger balance;
		
		public AddressBalancePair(String address, BigInteger balance) {
			this.address = address;
			// With no address the balance is dropped, so every answer without an address falls
			// into one group, whatever balance it reported.
			this.balance = (this.address == null) ? null :balance;
		}

		@Override
		public int hashCode() {
			return (address == null ? 0 : address.hashCode()) + (balance == null ? 0 : balance.hashCode());
		}
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			
			if (o instanceof AddressBalancePair) {
				AddressBalancePair other = (AddressBalancePair)o;
				return Objects.equals(address, other.address) && Objects.equals(balance, other.balance);
			}
			
			return false;
		}
	}
}
