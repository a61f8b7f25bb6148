/*
 * Holds one node's host and port, fixed at construction; equality, the hash code and the host:port
 * text all derive from those two fields, so instances can serve as keys in hash-based sets and
 * maps.
 */
package org.draderen.protocol.network.node;

import java.util.Objects;

/**
 * A node known by host and port; two nodes are equal when both match.
 */
public class NodeImpl implements Node {

	private final String host;
	private final int port;

	public NodeImpl(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	public String getHost() {
		return host;
	}

	@Override
	public int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o instanceof NodeImpl) {
			NodeImpl other = (NodeImpl) o;
			// Objects.equals lets two null hosts compare equal rather than throw.
			return port == other.port && Objects.equals(host, other.host);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(host, port);
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
