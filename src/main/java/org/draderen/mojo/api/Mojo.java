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
     * The node collection is the starting set for the network service; the quorum, key-scan,
     * thread, retry and timeout limits shape how it polls those nodes.
     */
    public <N extends Collection<NodeModel>> NetworkService initNetworkService(
    N nodes, 
    /* minimum active network quorum required to start Hub */ int minimumQuorum,
    /* number of active non-zero balance keys to trigger re-org */ int scanActiveKeys,
    NetworkAutoMap networkAutoMap,
    /*number of worker threads */ int workerThreads,
    /*max retries per node */ int retries,
    /*node connect timeout */ int connectTimeout,
    /*node read timeout */ int readTimeout,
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
     * Adds one node per host string to output, using defaultPort where a host gives none, and
     * returns that same collection.
     */
    public <D extends Collection<NodeModel>> D parseNodes(List<String> hosts, int defaultPort, D output) throws Exception;
    /**
     * Parses node entries from a binary list that starts at byteOffset, adding them to output.
     */
    public <D extends Collection<NodeModel>> D parseNodes(byte[] data, int byteOffset, D output) throws Exception;

    public byte[] downloadCoreipList(URL url) throws Exception;
}
