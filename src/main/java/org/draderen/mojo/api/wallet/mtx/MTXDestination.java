package org.draderen.mojo.api.wallet.mtx;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * The destinations of a multi-destination transaction, in the order they were added.
 */
public class MTXDestination {

	private final List<MTXDestinationEntry> entries = new ArrayList<>();

	/**
	 * No checks: null tags, zero amounts and duplicate tags are all kept as given.
	 */
	public void add(String tag, BigInteger amount) {
		entries.add(new MTXDestinationEntry(tag, amount));
	}

	/**
	 * The live list of entries; changes to it change this destination.
	 */
	public List<MTXDestinationEntry> getEntries() {
		return entries;
	}
}
