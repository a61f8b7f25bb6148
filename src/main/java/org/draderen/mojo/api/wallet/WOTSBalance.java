package org.draderen.mojo.api.wallet;

import java.math.BigInteger;

/**
 * A WOTS with the balance the network gave for it; a null balance means not funded or unknown.
 */
public class WOTSBalance {

	private final WOTS wots;
	private final BigInteger balance;

	public WOTSBalance(WOTS wots, BigInteger balance) {
		this.wots = wots;
		this.balance = balance;
	}

	public WOTS getWOTS() {
		return wots;
	}

	public BigInteger getBalance() {
		return balance;
	}

	@Override
	public String toString() {
		// Goes through WOTS.toString, so the secret never appears here either.
		return wots + ", balance=" + balance;
	}
}
