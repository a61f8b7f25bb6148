/*
 * Identifies a remote node by host and port for the response records in this package.
 */
package org.draderen.protocol.network.node;

public interface Node {
	public String getHost();
	public int getPort();
}
