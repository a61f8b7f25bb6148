/*
 * Immutable result of a trailer-chain check: the trailer reached (the last valid or the failing
 * one, null for an empty chain), the weight summed so far, and an error that is null on success.
 */
package org.draderen.protocol.block;

import java.math.BigInteger;

public class BlockTrailerChainValidation {
	
	private final BlockTrailer trailer;
	private final BigInteger weight;
	private final String error;
	
	public BlockTrailerChainValidation(BlockTrailer trailer, BigInteger weight, String error) {
		super();
		this.trailer = trailer;
		this.weight = weight;
		this.error = error;
	}

	public BlockTrailer getTrailer() {
		return trailer;
	}

	public BigInteger getWeight() {
		return weight;
	}

	public String getError() {
		return error;
	}
}
