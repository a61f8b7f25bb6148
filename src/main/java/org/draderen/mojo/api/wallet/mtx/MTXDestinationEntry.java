package org.draderen.mojo.api.wallet.mtx;

import java.math.BigInteger;

/**
 * One destination of a multi-destination transaction: a tag in hexadecimal and an amount.
 */
public class MTXDestinationEntry {

	private final String tag;
	private final BigInteger amount;

	public MTXDestinationEntry(String tag, BigInteger amount) {
		this.tag = tag;
		this.amount = amount;
	}

	public String getTag() {
		return tag;
	}

	public BigInteger getAmount() {
		return amount;
	}

	@Override
	public String toString() {
		// Tag, one space, amount; a null part prints as "null".
		return tag + " " + amount;
	}
}
