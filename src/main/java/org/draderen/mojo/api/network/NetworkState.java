/*
 * Immutable snapshot of chain height, weight and time with a copied, unmodifiable peer list, where
 * null peers become empty; getBlockNumber returns the height.
 */
package org.draderen.mojo.api.network;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Convenience container object for network state
 *
 */
public class NetworkState
{
    private final LocalDateTime time;
    private final BigInteger height;
    private final BigInteger weight;
    private final List<String> peers;

    public NetworkState(LocalDateTime time, BigInteger height, BigInteger weight, List<String> peers) 
    {
        this.time = time;
        this.height = height;
        this.weight = weight;
        if (peers == null) {
        	this.peers = Collections.unmodifiableList(new ArrayList<>());
       	}
       	else {
       		this.peers = Collections.unmodifiableList(new ArrayList<>(peers));
       	}
    }

    public LocalDateTime getTime() {
        return time;
    }

    public BigInteger getBlockNumber() {
        return height;
    }

    public BigInteger getWeight() {
        return weight;
    }

    public List<String> getPeers() {
    	return peers;
    }

    /**
     * Hashes height only, which stays consistent with equals because equal states always share a
     * height.
     */
    @Override
    public int hashCode() 
    {
        return height.hashCode();
    }

    /**
     * Equality uses height and weight only, ignoring time and peers: two polls at different times
     * both reporting height 100 and weight 5 compare equal.
     */
    @Override
    public boolean equals(Object o) 
    {
        if (o == this) return true;
        if (o instanceof NetworkState) {
            NetworkState other = (NetworkState) o;
            return height.equals(other.height) && weight.equals(other.weight);
        }
        return false;
    }

    @Override
    public String toString() 
    {
        return "height=" + height + ", weight=" + weight + ", time=" + time;
    }
}
