package org.draderen.mojo.network;

import java.util.Objects;

import org.draderen.mojo.api.network.NodeModel;
import org.draderen.protocol.network.node.Node;

/**
 * The host and port of a protocol node. Two models are equal when host and port are, so a set
 * holds a node once.
 */
public class NodeModelImpl implements NodeModel {

	private final String host;
	private final int port;

	public NodeModelImpl(Node node) {
		this.host = node.getHost();
		this.port = node.getPort();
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
	public int hashCode() {
		return Objects.hash(host, port);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (!(o instanceof NodeModelImpl))
			return false;
		NodeModelImpl other = (NodeModelImpl) o;
		return port == other.port && Objects.equals(host, other.host);
	}

	@Override
	public String toString() {
		return host + ":" + port;
	}
}
