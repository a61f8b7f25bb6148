package org.draderen.mojo.api;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.draderen.mojo.api.log.LogService;
import org.draderen.mojo.api.network.NetworkAutoMap;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.network.NodeModel;
import org.draderen.mojo.api.wallet.WalletFileStrategyModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.api.wallet.WalletUpdateStrategy;

/**
 * Entry point for the wallet, network and log services; each init method sets up a service that
 * its matching getter then returns.
 */
public interface Mojo
{
	public String getHTMLLicense();
    /**
     * The node collection is the starting set for the network service; the map, quorum, timeout
     * and retry limits shape how it polls those nodes.
     */
    public <N extends Collection<NodeModel>> NetworkService initNetworkService(
    N nodes, 
    /* maximum depth of the network map */ int mapMaxDepth,
    /* maximum number of nodes in the network map */ int mapMaxSize,
    NetworkAutoMap networkAutoMap,
    /* number of peers a consensus needs */ int peersSize,
    /* node connect timeout in milliseconds */ int socketTimeout,
    /* node read timeout in milliseconds */ int readTimeout,
    /* retries per node on timeout */ int retriesOnTimeout,
    Supplier<LocalDateTime> time, 
    Logger log);
    public NetworkService getNetworkService();
    /**
     * May throw when the wallet file strategy cannot be applied.
     */
    public WalletService initWalletService(
		WalletFileStrategyModel fileStrategy, 
		WalletUpdateStrategy updateStrategy, 
		Supplier<LocalDateTime> time, 
		Logger log) throws Exception;
    public WalletService getWalletService();

    public LogService initLogService(LogService logService);
    public LogService getLogService();

	public void closeWallet() throws Exception;
    
    public Logger getLogger();

    /**
     * Builds a timestamp-based file name from the given time.
     */
    public String fileNameFormat(LocalDateTime time);
    
    /**
     * Adds one node per host string to output, each on the given port, and returns that same
     * collection.
     */
    public <D extends Collection<NodeModel>> D parseNodes(List<String> hosts, int port, D output) throws Exception;
    /**
     * Parses the hosts of a core ip list file, adding one node per host on the given port to
     * output.
     */
    public <D extends Collection<NodeModel>> D parseNodes(byte[] data, int port, D output) throws Exception;

    public byte[] downloadCoreipList(URL url) throws Exception;
}
