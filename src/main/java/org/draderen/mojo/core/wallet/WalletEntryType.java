/*
 * Entry kinds; WalletEntry.of uses Random when no type label is stored.
 */
package org.draderen.mojo.core.wallet;

public enum WalletEntryType {
	Random,
	Deterministic,
}
