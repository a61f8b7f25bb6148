package org.draderen.protocol;

/**
 * The request a datagram carries. Datagram writes the wire code as the declaration position plus
 * one (GetIPList 1, Balance 2, Resolve 3, Transaction 4), so the order must not change.
 */
public enum Operation {
	/**
	 * Add new operations at the end; inserting one shifts every later wire code.
	 */
	GetIPList,
	Balance,
	Resolve,
	Transaction
}
