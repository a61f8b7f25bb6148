package org.draderen.mojo.api.network;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WOTSBalance;
import org.draderen.mojo.api.wallet.WalletEntryModel;

/**
 * Communication Service for nodes backing the Draderen Network.
 * 
 *
 */
public interface NetworkService {

    /**
     * Refreshes active nodes in the discovered net.
     * @param timeout
     * @return
     * @throws Exception
     */
    List<NodeModel> map(Duration timeout)
        throws Exception;

    /**
     * Attempts to get the current network state from Quorum Network.
     * @param timeout
     * @return
     * @throws TimeoutException
     * @throws Exception
     */
    NetworkState state(Duration timeout)
            throws TimeoutException, Exception;

    /**
     * Attempts to get an address balance from Quorum Network.
     * @param address
     * @param timeout
     * @return
     * @throws TimeoutException
     * @throws Exception
     */
    NetworkBalance balance(byte[] address, Duration timeout)
            throws TimeoutException, Exception;

	/**
	 * Resolves a tag to the full address that holds it, and its balance, from the quorum.
	 */
	NetworkResolve resolve(byte[] tag, Duration timeout)
            throws TimeoutException, Exception;        
    
    /**
     * Posts the transaction to the network and return the trans code returned from Quorum Network
     * @param data
     * @param timeout
     * @return
     * @throws TimeoutException
     * @throws Exception
     */
    int send(byte[] data, Duration timeout)
            throws TimeoutException, Exception;

    /**
     * Scans the network for active keys of the <code>wots</code> keyset and
     * collects the found balances into <code>results</code>.
     * @param wots
     * @param resolveTimeout
     * @param balanceTimeout
     * @param threads
     * @param results
     * @param log
     * @return 
     * @throws Exception
     */
    <D extends Collection<WOTSBalance>, W extends Collection<WalletEntryModel>> D restore(
        W wots, 
        Duration resolveTimeout, 
        Duration balanceTimeout,
        int threads, 
        D results,
        Logger log) 
            throws Exception;

    
    /**
     * Scans the network for active keys of the <code>wots</code> keyset and
     * collects the found balances into <code>results</code>.
     * @param wots
     * @param timeout
     * @param threads
     * @param results
     * @param log
     * @return 
     * @throws Exception
     */
    <W extends Map<Integer,WOTS>, D extends Map<Integer,WOTSBalance>> D restore(
        W wots, 
        Duration timeout, 
        int threads, 
        D results,
        Logger log) 
            throws Exception;

}
