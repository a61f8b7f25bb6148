/*
 * Immutable snapshot of an address balance at a block, with its time, weight and a list of peer
 * strings; toString prints a shortened address and the peer count as quorum.
 */
package org.draderen.mojo.api.network;

import java.math.BigInteger;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkBalance
{
	private final LocalDateTime time;
	private final BigInteger blockNumber;
	private final BigInteger blockWeight;
    private final String address;
    private final String addr;
    private final BigInteger balance;
    private final List<String> peers;
    
    public NetworkBalance(
    		LocalDateTime time, 
    		BigInteger blockNumber, 
    		BigInteger blockWeight, 
            String address,
            BigInteger balance, 
            List<String> peers)
    {
    	this.time = time;
    	this.blockNumber = blockNumber;
    	this.blockWeight = blockWeight;
        this.address = address;
        // Short form for toString: the first 32 characters, "...", then characters 4392 to 4415,
        // so a non-null address shorter than 4416 characters makes the constructor throw
        // StringIndexOutOfBoundsException.
        this.addr =  this.address == null ? null : this.address.substring(0,32) + "..."+this.address.substring(4392, 4416);
        this.balance = balance;
        // Peers are copied into an unmodifiable list, so later changes to the caller's list don't
        // show; null becomes an empty list.
        if (peers == null) {
        	this.peers = Collections.unmodifiableList(new ArrayList<>());
       	}
       	else {
       		this.peers = Collections.unmodifiableList(new ArrayList<>(peers));
       	}
    }
    
    public LocalDateTime getTime() { return time; }
    public BigInteger getBlockNumber() { return blockNumber; }
    public BigInteger getBlockWeight() { return blockWeight; }
    public String getAddress() { return address; }
    public BigInteger getBalance() { return balance; }
    public List<String> getPeers() { return peers; }
    
    @Override
    public String toString()
    {
        return "height="+blockNumber+", addr="+addr+ ", balance="+balance+", quorum="+peers.size();
    }
}
