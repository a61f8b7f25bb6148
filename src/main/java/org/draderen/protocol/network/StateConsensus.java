/*
 * Finds the chain height and weight that a strict plurality of nodes report. Successful NodeState
 * answers with a non-null, non-zero height and weight are grouped by that pair. The largest group
 * wins only if no other group matches its size. Otherwise, or when nothing qualifies, the result
 * is unsuccessful with null height and weight.
 */
package org.draderen.protocol.network;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.draderen.protocol.network.node.NodeState;

public class StateConsensus {

	private static final BigInteger DEFAULT = BigInteger.ZERO;
	private static final List<NodeState> UNMODIFIABLE_EMPTY_CONSENSUS = Collections.unmodifiableList(new ArrayList<>());
	
	private final BigInteger heightConsensus;
	private final BigInteger weightConsensus;
	private final boolean unanimous;
	private final List<NodeState> states;
	private final List<NodeState> consensusStates;
	private final boolean success;
	
	public StateConsensus(List<NodeState> states) {
		this.states = Collections.unmodifiableList(new ArrayList<>(states));
		
		Map<NetworkState, List<NodeState>> groups = new HashMap<>();
		
		for (NodeState ns : this.states) {
			if (!ns.isSuccessful()) continue;
			// A zero or missing height or weight counts as no answer, so such a node neither votes
			// nor blocks a result.
			if (ns.getHeight() == null || ns.getHeight().equals(DEFAULT)) continue;
			if (ns.getWeight() == null || ns.getWeight().equals(DEFAULT)) continue;
			
			NetworkState state = new NetworkState(ns.getHeight(), ns.getWeight());
			List<NodeState> group = groups.computeIfAbsent(state, k->new ArrayList<>());
			group.add(ns);
		}
		
		// Unanimity is measured against all answers given, so any failed or zero-valued answer
		// makes it false.
		unanimous = groups.size() == 1 && groups.entrySet().iterator().next().getValue().size() == this.states.size(); 
		Map.Entry<NetworkState, List<NodeState>> largest = null;
		boolean tied = false;
		
		// a tie for the largest group means there is no consensus
		for (Map.Entry<NetworkState, List<NodeState>> entry : groups.entrySet()) {	
			// Same strict-plurality scan as in ResolveConsensus: a later, larger group clears an
			// earlier tie.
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
			this.heightConsensus = null;
			this.weightConsensus = null;
			this.consensusStates = UNMODIFIABLE_EMPTY_CONSENSUS;
		} else {
			success = true;
			this.heightConsensus = largest.getKey().getHeight();
			this.weightConsensus = largest.getKey().getWeight();
			// The group list is local to the constructor, so this read-only view is the only
			// reference left to it.
			this.consensusStates = Collections.unmodifiableList(largest.getValue());
		}
	}
	
	public BigInteger getHeightConsensus() {
		return this.heightConsensus;
	}
	
	public BigInteger getWeightConsensus() {
		return this.weightConsensus;
	}
	
	public int getConsensusSize() {
		return this.consensusStates.size();
	}
	
	public boolean isUnanimous() {
		return unanimous;
	}
	
	public boolean isSuccessful() {
		return success;
	}
	
	public List<NodeState> getConsensusStates() {
		return this.consensusStates;
	}
	
	private class NetworkState {
		
		private final BigInteger height;
		private final BigInteger weight;
		
		public NetworkState(BigInteger height, BigInteger weight) {
			this.height = height;
			this.weight = weight;
		}

		public BigInteger getHeight() {return height;}
		public BigInteger getWeight() {return weight;}

		@Override
		public int hashCode() {
			// Hashing on height alone agrees with equals, which compares weight as well. Pairs
			// with one height but different weights share a hash yet stay separate groups.
			return this.height.hashCode();
		}
		@Override
		public boolean equals(Object o) {
			if (o == this) return true;
			if (o instanceof NetworkState) {
				NetworkState other = (NetworkState)o;
				return this.weight.equals(other.weight) && this.height.equals(other.height);
			}
			return false;
		}
	}
}
