/*
 * Holds one node's reported chain height and weight, with the time of the answer. The public
 * constructor marks the record successful without checking the values, and failed() leaves both
 * values null. StateConsensus filters out null or zero values itself.
 */
package org.draderen.protocol.network.node;

import java.math.BigInteger;
import java.time.LocalDateTime;

public class NodeState {

	private final Node node;
	private final BigInteger height;
	private final BigInteger weight;
	private final LocalDateTime time;
	private final boolean success;
	
	private NodeState(Node node, LocalDateTime time) {
		this.node = node;
		this.height = null;
		this.weight = null;
		this.time = time;
		this.success = false;
	}
	
	public NodeState(Node node, BigInteger height, BigInteger weight, LocalDateTime time) {
		this.node = node;
		this.height = height;
		this.weight = weight;
		this.time = time;
		this.success = true;
	}
	
	public Node getNode() {
		return this.node;
	}
	
	public BigInteger getHeight() {
		return this.height;
	}
	
	public BigInteger getWeight() {
		return this.weight;
	}
	
	public LocalDateTime getTime() {
		return this.time;
	}
	
	public boolean isSuccessful() {
		return this.success;
	}
	
	/**
	 * An unsuccessful record keeps node and time, so the caller can still see which node failed
	 * and when.
	 */
	public static NodeState failed(Node node, LocalDateTime time) {
		return new NodeState(node, time);
	}
}
