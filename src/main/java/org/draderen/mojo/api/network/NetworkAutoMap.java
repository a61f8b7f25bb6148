/*
 * Immutable pair of a heartbeat and a timeout duration; the millisecond constructor delegates to
 * the Duration one, which rejects either value unless it is at least one millisecond.
 */
package org.draderen.mojo.api.network;

import java.time.Duration;

public class NetworkAutoMap
{
	private final Duration heartbeat;
	private final Duration timeout;
	
	public NetworkAutoMap(long heartbeatMillis, long timeoutMillis)
	{
		this(Duration.ofMillis(heartbeatMillis), Duration.ofMillis(timeoutMillis));
	}
	
	public NetworkAutoMap(Duration heartbeat, Duration timeout)
	{
		this.heartbeat = heartbeat;
		// toMillis truncates, so a positive duration under one millisecond is rejected too.
		if (this.heartbeat.toMillis() <= 0) throw new IllegalArgumentException("Heartbeat must be positive");
		this.timeout = timeout;
		if (this.timeout.toMillis() <= 0) throw new IllegalArgumentException("Timeout must be positive");
	}
	
	public Duration getHeartbeat() { return heartbeat; }
	public Duration getTimeout() { return timeout; }
}
