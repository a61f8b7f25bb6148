package org.draderen.mojo.network;

import org.draderen.mojo.api.network.NodeModel;
import org.draderen.protocol.network.node.Node;
import org.draderen.protocol.network.node.NodeImpl;

/**
 * The host and port of a protocol node. Two models are equal when host and port are, so a set
 * holds a node once.
 */
public class NodeModelImpl extends NodeImpl implements NodeModel {

	public NodeModelImpl(Node node) {
		// Only the host and port are taken from the given node.
		super(node.getHost(), node.getPort());
	}

}
