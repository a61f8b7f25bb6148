/*
 * Carries a name, tag, status and status time as one bundle of values that has no setters.
 */
package org.draderen.mojo.core.wallet;

import java.time.LocalDateTime;
import java.util.Arrays;

public class WalletEntryParam {

	private final String name;
	private final byte[] tag;
	private final String status;
	private final LocalDateTime statusUpdateTime;

	public WalletEntryParam(String name, byte[] tag, String status, LocalDateTime statusUpdateTime) {
		this.name = name;
		this.tag = tag;
		this.status = status;
		this.statusUpdateTime = statusUpdateTime;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns a copy so callers cannot change the stored tag; the constructor keeps the array it
	 * was given without copying it.
	 */
	public byte[] getTag() {
		if (tag == null)
			return null;
		else
			return Arrays.copyOf(tag, tag.length);
	}

	public String getStatus() {
		return status;
	}

	public LocalDateTime getStatusUpdateTime() {
		return statusUpdateTime;
	}
}
