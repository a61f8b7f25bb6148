/*
 * Copies the hex tag and the amount of one multi-destination entry into final fields, read once at
 * construction and exposed through getters.
 */
package org.draderen.mojo.beans.transaction;

import java.math.BigInteger;

import org.draderen.protocol.transaction.MultiDestinationEntry;

public class MultiDestinationEntryBean {

	private final String tag;
	private final BigInteger amount;

	public MultiDestinationEntryBean(final MultiDestinationEntry multiDestinationEntry) {
		this.tag = multiDestinationEntry.getTagHex();
		this.amount = multiDestinationEntry.getAmount();
	}

	public String getTag() {
		return tag;
	}

	public BigInteger getAmount() {
		return amount;
	}
}
