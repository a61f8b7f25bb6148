package org.draderen.mojo.api.wallet;

import java.time.Duration;

/**
 * Settings of the background update of the wallet entries from the network.
 */
public interface WalletUpdateStrategy {

	public Duration getHeartbeat();

	public int getParallelism();

	public Duration getNetworkTimeout();

	public Duration getDelay();
}
