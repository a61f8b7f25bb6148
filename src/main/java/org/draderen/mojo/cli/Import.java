/*
 * Picocli command that adds an account read from a file to an existing wallet, optionally after
 * checking that enough network nodes are reachable. Network options become a NetworkSettings
 * object, with second values turned into milliseconds, and go to CLI.init, which starts both the
 * wallet and network services. The account file is deserialized in the requested format before the
 * password is asked for, so a missing file or an unknown type fails without a prompt. Unless
 * --offline is set, the network is mapped and compared with the quorum. The wallet then imports
 * the address and secret, and the new entry's id, tag and address are logged.
 */
package org.draderen.mojo.cli;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NodeModel;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(
        description = "Import an account",
        name = "import",
        mixinStandardHelpOptions = true,
        version = Version.VERSION,
        showDefaultValues = true
)
public class Import implements Callable<Void> {

    /**
     * Counted by CLI.setLogLevel: no -v keeps INFO, one gives FINE, two give FINER, and three or
     * more give FINEST.
     */
    @Option(
            names = {"-v", "--verbose"},
            description = {
                "Specify multiple -v options to increase verbosity",
                "For example, `-v -v -v` or `-vvv`"
            }
    )
    private boolean[] verbosity = {false};

    @Option(
            names = {"-p", "--password"},
            paramLabel = "encryption_password",
            description = "The password of the wallet file"
    )
    private String password;

    @Parameters(
            index = "0",
            paramLabel = "wallet_file",
            description = "System path of the wallet file"
    )
    private String walletFile;

    @Option(
            names = {"-r", "--roll-wallet-file"},
            paramLabel = "roll_wallet_file",
            description = "Roll the wallet file when writing"
    )
    private boolean rollwalletFile = false;

    @Parameters(
            index = "1",
            paramLabel = "account_file",
            description = "System path of the account to import"
    )
    private String accountFile;

    @Option(
            names = {"-n", "--name"},
            paramLabel = "account_name",
            description = "The name of the new address"
    )
    private String accountName;

    @Option(
            names = "--type",
            paramLabel = "type",
            description = "Import type (json, qrcode, legacy)"
    )
    private String importType = "json";

    /**
     * Also passed to importAddress; it does not stop CLI.init from setting up the network service
     * and gathering core nodes.
     */
    @Option(
            names = "--offline",
            paramLabel = "offline",
            description = "Generate the account offline (skip tag check)"
    )
    private boolean offline;

    ////////////////////////////////////////////////////////////////////////////
    // Encapsulated NetworkService
    ////////////////////////////////////////////////////////////////////////////
    @Option(
            names = {"-np", "--network-port"},
            paramLabel = "network_port",
            description = "The port of the network node"
    )
    private int networkPort = 2095;

    /**
     * CLI.init parses these nodes as the first source of core nodes; it reads the node file, and
     * then the providers, only while no node has been found.
     */
    @Option(
            names = {"-nn", "--network-nodes"},
            paramLabel = "bootstrap_nodes",
            description = "The IPs of boostrap nodes (coma, semi-colon or space separated)"
    )
    private String bootstrapNodes;

    @Option(
            names = {"-nnf", "--network-node-file", "--coreip-file"},
            paramLabel = "bootstrap_node_file",
            description = "The file of boostrap nodes"
    )
    private String bootstrapNodeFile;

    /**
     * CLI.init logs a failed download from a provider as a warning instead of stopping the import.
     */
    @Option(
            names = {"-nnp", "--network-node-provider", "--coreip-provider"},
            paramLabel = "bootstrap_node_provider",
            description = "The URL to a coreip provider"
    )
    private String bootstrapNodeProvider;

    /**
     * Given in seconds and multiplied by 1000 below; the default 60 becomes 60000 ms, later handed
     * to importAddress as a duration.
     */
    @Option(
            names = {"-nto", "--network-timeout"},
            paramLabel = "network_timeout",
            description = "Maximum time allowed for the Network to respond (in seconds)"
    )
    private int networkTimout = 60;

    @Option(
            names = {"-npcto", "--network-peer-connect-timeout"},
            paramLabel = "connect_timeout",
            description = "Node connection timeout (in seconds)"
    )
    private int socketTimeout = 5;

    @Option(
            names = {"-nprto", "--network-peer-read-timeout"},
            paramLabel = "read_timeout",
            description = "Node read timeout (in seconds)"
    )
    private int socketReadTimeout = 30;

    @Option(
            names = {"-nptor", "--network-peer-timeout-retry"},
            paramLabel = "peer_timeout_retry",
            description = "Retries on socket timeout"
    )
    private int socketTimeoutRetries = 1;

    @Option(
            names = {"-nmd", "--network-map-depth"},
            paramLabel = "map_depth",
            description = "Maximum number of jump during network mapping"
    )
    private int mapMaxDepth = 2;

    @Option(
            names = {"-nms", "--network-map-size"},
            paramLabel = "map_size",
            description = "Maximum number of node in the network map"
    )
    private int mapMaxSize = 10;

    @Option(
            names = {"-nmto", "--network-map-timeout"},
            paramLabel = "peer_depth",
            description = "Maximum time allowed to map the network (in seconds)"
    )
    private int mapTimeout = 20;

    /**
     * Minimum number of mapped nodes for an online import; with the default of 3, a map of 2 nodes
     * aborts the import.
     */
    @Option(
            names = {"-npq", "--network-peer-quorum"},
            paramLabel = "peer_quorum",
            description = "Size of peer's quorum"
    )
    private int quorum = 3;

    @Override
    public Void call() throws Exception {
        // Obtained first so that the logger field, which setLogLevel and CLI.exit read directly,
        // exists.
        Logger log = CLI.getLogger();
        try {
            //--handle arguments
            NetworkSettings networkSettings = new NetworkSettings(
                    mapMaxDepth,
                    mapMaxSize,
                    mapTimeout * 1000,
                    quorum,
                    networkTimout * 1000,
                    socketTimeout * 1000,
                    socketReadTimeout * 1000,
                    socketTimeoutRetries,
                    networkPort
            );
            // The three node sources are stored on the settings and resolved into core nodes
            // inside CLI.init.
            networkSettings.setCoreips(bootstrapNodes);
            networkSettings.setCoreIpFile(bootstrapNodeFile);
            networkSettings.setCoreipProviders(bootstrapNodeProvider);
            //--init
            CLI.init(rollwalletFile, networkSettings, null);
            //--log level
            CLI.setLogLevel(verbosity);
            //--handle arguments
            Path accountBeanPath = Paths.get(accountFile);
            // Checked before deserializing, so a missing file gets a clear message that names the
            // path.
            if (!Files.exists(accountBeanPath)) {
                throw new Exception("Account file '" + accountBeanPath + "' not found");
            }
            //--deserialize account
            WalletService walletService = CLI.getMojo().getWalletService();
            // Trimmed and upper-cased with an English locale, so " json" or "Legacy" picks a case.
            String importFileType = importType.trim().toUpperCase(Locale.ENGLISH);
            WOTS wots;
            switch (importFileType) {
                case "JSON" -> {
                    log.fine("Deserializing accout");
                    wots = walletService.deserializeWOTS(accountBeanPath);
                }
                case "QRCODE" -> {
                    log.fine("Deserializing QRCode accout");
                    wots = walletService.deserializeQRWOTS(accountBeanPath);
                }
                case "LEGACY" -> {
                    log.fine("Deserializing legacy accout");
                    wots = walletService.deserializeLegacyWOTS(accountBeanPath);
                }
                default ->
                    throw new Exception("Unhandled import type '" + importType + "'");
            }

            //--load wallet
            char[] pwd;
            // The password is requested only after the account file has been read successfully.
            if (password == null) {
                System.out.println("Password:");
                pwd = System.console().readPassword();
            } else {
                pwd = password.toCharArray();
                Utils.clear(password);
            }
            log.fine("Opening wallet");
            Path walletPath = Paths.get(walletFile);
            WalletModel wallet = walletService.loadWallet(walletPath, pwd);
            Utils.clear(pwd);
            //--check bootstrap nodes
            if (!offline) {
                //--map network
                log.info("Mapping network");
                // Mapping runs under the map timeout; the default of 20 seconds is stored as 20000
                // and read back as a duration.
                List<NodeModel> network = CLI.getMojo()
                        .getNetworkService()
                        .map(networkSettings.getMapTimeoutAsDuration());
                log.info(network.size() + " node(s) mapped");
                log.fine("Network: " + network);
                //--validate network size
                if (network.size() < quorum) {
                    // For example, a quorum of 3 with 2 mapped nodes throws here, and
                    // importAddress is never reached, so the wallet gets no new entry.
                    throw new Exception("Network size (" + network.size() + ") is less than quorum (" + quorum + ")");
                }
            }
            //--add new wallet entry
            log.fine("Adding new entry");
            // Receives the deserialized address and secret, the offline flag and the network
            // timeout; the returned entry supplies the id, tag and address logged below.
            WalletEntryModel wem = wallet.importAddress(
                    accountName,
                    wots.getAddress(),
                    wots.getSecret(),
                    offline,
                    networkSettings.getNetworkTimeoutAsDuration()
            );
            log.info("Account successfully imported");
            log.info("New account id:\t" + wem.getId());
            log.info("New account tag:\t" + wem.getTagHex());
            log.info("New account address:\t" + wem.getAddressHex());
        } catch (Exception e) {
            log.severe(Utils.formatException(e));
            // Under JUnit the exception is rethrown; otherwise the wallet is closed and the
            // process ends with code -1.
            CLI.exit(e);
        }
        //--exit
        CLI.exit(0);
        return null;
    }

}
