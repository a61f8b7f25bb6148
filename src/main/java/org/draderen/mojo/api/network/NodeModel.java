package org.draderen.mojo.api.network;

/**
 * Network node or peer API.
 *
 */
public interface NodeModel
{
	public String getHost();
	public int getPort();
}
