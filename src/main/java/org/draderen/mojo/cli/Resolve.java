/*
 * Resolves a hex tag through the network as the picocli "resolve" command. It builds network
 * settings from the options and initialises the CLI runtime. It then decodes the tag, maps the
 * network, and stops if fewer nodes than the quorum answer. If the quorum is met it asks the
 * network service for the tag's address. It prints the agreed address, the peers that formed the
 * quorum, the block number and the time, or "Tag not found" when no address comes back.
 */
package org.draderen.mojo.cli;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkResolve;
import org.draderen.mojo.api.network.NodeModel;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "resolve", mixinStandardHelpOptions = true, description = "Resolve a tag", version = Version.VERSION, showDefaultValues = true)
public class Resolve implements Callable<Void> {

    /**
     * The array goes whole to CLI.setLogLevel, and picocli adds an element for each -v on the
     * command line.
     */
    @Option(names = { "-v", "--verbose" }, description = {
            "Specify multiple -v options to increase verbosity",
            "For example, `-v -v -v` or `-vvv`" })
    private boolean[] verbosity = { false };

    /**
     * First positional argument. It is decoded by Utils.hexToBytes before any network work starts.
     */
    @Parameters(paramLabel = "tag", index = "0", description = "Tag to resolve (in hexadecimal)")
    private String tag;

    @Option(names = { "-np", "--network-port" }, paramLabel = "network_port", description = "The port of the network node")
    private int networkPort = 2095;

    @Option(names = { "-nn", "--network-nodes" }, paramLabel = "bootstrap_nodes", description = "The IPs of bootstrap nodes (coma, semi-colon or space separated)")
    private String bootstrapNodes;

    @Option(names = { "-nnf", "--network-node-file", "--coreip-file" }, paramLabel = "bootstrap_node_file", description = "The file of bootstrap nodes")
    private String bootstrapNodeFile;

    @Option(names = { "-nnp", "--network-node-provider",
            "--coreip-provider" }, paramLabel = "bootstrap_node_provider", description = "The URL to a coreip provider")
    private String bootstrapNodeProvider;

    /**
     * These defaults are shorter than those of recover and restore: 60 s network, 5 s connect, 30
     * s read, one retry, depth 2, ten nodes, 20 s map.
     */
    @Option(names = { "-nto",
            "--network-timeout" }, paramLabel = "network_timeout", description = "Maximum time allowed for the Network to respond (in seconds)")
    private int networkTimout = 60;

    @Option(names = { "-npcto",
            "--network-peer-connect-timeout" }, paramLabel = "connect_timeout", description = "Node connection timeout (in seconds)")
    private int socketTimeout = 5;

    @Option(names = { "-nprto",
            "--network-peer-read-timeout" }, paramLabel = "read_timeout", description = "Node read timeout (in seconds)")
    private int socketReadTimeout = 30;

    @Option(names = { "-nptor",
            "--network-peer-timeout-retry" }, paramLabel = "peer_timeout_retry", description = "Retries on socket timeout")
    private int socketTimeoutRetries = 1;

    @Option(names = { "-nmd", "--network-map-depth" }, paramLabel = "map_depth", description = "Maximum number of jump during network mapping")
    private int mapMaxDepth = 2;

    @Option(names = { "-nms", "--network-map-size" }, paramLabel = "map_size", description = "Maximum number of node in the network map")
    private int mapMaxSize = 10;

    @Option(names = { "-nmto",
            "--network-map-timeout" }, paramLabel = "peer_depth", description = "Maximum time allowed to map the network (in seconds)")
    private int mapTimeout = 20;

    /**
     * The mapped network must hold at least this many nodes, or the command throws before
     * resolving.
     */
    @Option(names = { "-npq", "--network-peer-quorum" }, paramLabel = "peer_quorum", description = "Size of peer's quorum")
    private int quorum = 3;

    
    
    
    @Override
    public Void call() throws Exception {
        final Logger log = CLI.getLogger();
        try {
            // Timeout options are in seconds and multiplied by 1000 here.
            NetworkSettings networkSettings = new NetworkSettings(
                    mapMaxDepth,
                    mapMaxSize,
                    mapTimeout * 1000,
                    quorum,
                    networkTimout * 1000,
                    socketTimeout * 1000,
                    socketReadTimeout * 1000,
                    socketTimeoutRetries,
                    networkPort);

            // Each bootstrap source may be null when not given; all are set before CLI.init reads
            // the settings.
            networkSettings.setCoreips(bootstrapNodes);
            networkSettings.setCoreIpFile(bootstrapNodeFile);
            networkSettings.setCoreipProviders(bootstrapNodeProvider);
            // Must precede CLI.getMojo, whose network service performs both the mapping and the
            // resolution.
            CLI.init(false, networkSettings, null);
            CLI.setLogLevel(verbosity);
            Mojo mojo = CLI.getMojo();
            CLI.setLogLevel(verbosity);

            if (tag == null) {
                throw new Exception("Tag is empty");
            }

            // Decoding happens before mapping, so whatever Utils.hexToBytes does with malformed
            // input occurs before any connection is made.
            byte[] tagBytes = Utils.hexToBytes(tag);

            
            log.info("Mapping network");
            List<NodeModel> network = CLI.getMojo().getNetworkService().map(networkSettings.getMapTimeoutAsDuration());
            log.info(network.size() + " node(s) mapped");
            log.fine("Network: " + network);
            // For example, with quorum 3 and only 2 mapped nodes, an exception is thrown and
            // nothing is resolved.
            if (network.size() < quorum) {
                throw new Exception("Network size (" + network.size() + ") is less than quorum (" + quorum + ")");
            }

            // The resolve call is bounded by the network timeout in milliseconds, 60000 with the
            // default.
            NetworkResolve networkResolve = mojo.getNetworkService().resolve(tagBytes,
                    networkSettings.getNetworkTimeoutAsDuration());
            
            // A null address is reported as "Tag not found" rather than as an error, so the
            // command still reaches CLI.exit(0).
            if (networkResolve.getAddress() == null) {
                log.info("Tag not found");
            } else {
                log.info("Consensus:\t" + Utils.bytesToHex(networkResolve.getAddress()));
                // The quorum size is the count of peers returned with the result, not the
                // configured quorum option.
                log.info("Quorum size:\t" + networkResolve.getPeers().size() + "");
                log.info("Quorum:\t\t" + networkResolve.getPeers() + "");
                // The block number is printed in decimal and again in base 16, so block 255
                // appears as "255 (ff)".
                log.info("Block:\t\t" + networkResolve.getBlockNumber() + " (" + networkResolve.getBlockNumber().toString(16) + ")");
                log.info("Time:\t\t" + networkResolve.getTime() + "");
            }
        } catch (Exception e) {
            // Exceptions from decoding, mapping or resolving are logged in formatted form and
            // passed to CLI.exit.
            log.severe(Utils.formatException(e));
            CLI.exit(e);
        }
        CLI.exit(0);
        return null;
    }

}
