/*
 * Broadcasts a serialized transaction read from a file. It parses the file, logs the source,
 * destinations, change and amounts, then maps the network and requires at least `quorum` nodes.
 * Unless `--skip-checks` is set, it validates the transaction, resolves source and destination
 * tags against the network, and checks that the source balance is spent exactly on fee, payment
 * and change. After an optional yes/no prompt it sends the transaction. If a wallet file is given,
 * it then flags the matching source entry as spent. Timeouts given in seconds become milliseconds
 * in NetworkSettings, which is passed to `CLI.init`.
 */
package org.draderen.mojo.cli;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.network.NetworkResolve;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.network.NodeModel;
import org.draderen.mojo.api.wallet.TransactionModel;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.api.wallet.mtx.MTXDestination;
import org.draderen.mojo.api.wallet.mtx.MTXDestinationEntry;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(description = "Push a transaction", name = "push", mixinStandardHelpOptions = true, version = Version.VERSION,
        showDefaultValues = true)
public class Push implements Callable<Void> {

    @Option(names = {"-v", "--verbose"},
            description = {"Specify multiple -v options to increase verbosity", "For example, `-v -v -v` or `-vvv`"})
    private boolean[] verbosity = new boolean[]{false};
    @Option(names = {"-p", "--password"}, paramLabel = "encryption_password",
            description = "The password of the wallet file")
    private String password;
    @Parameters(index = "0", paramLabel = "transaction_file",
            description = "System path to the transaction file")
    private String transactionFile;
    @Option(names = {"-f", "--force"}, description = "Skip confirmation", paramLabel = "force")
    private boolean force = false;
    @Option(names = {"--skip-checks"}, description = "Skip balance and tag check", paramLabel = "skip_balance_check")
    private boolean skipChecks = false;
    @Option(names = {"-w", "--wallet"}, paramLabel = "wallet_file",
            description = "System path of the wallet file (spent account will be updated if wallet file is set)")
    private String walletFile;
    @Option(names = {"-r", "--roll-wallet-file"}, description = "Roll the wallet file when writing",
            paramLabel = "roll_wallet_file")
    private boolean rollwalletFile = false;

    /**
     * Default 2095; becomes the `port` of NetworkSettings.
     */
    @Option(names = {"-np", "--network-port"}, description = "The port of the network node",
            paramLabel = "network_port")
    private int networkPort = 2095;
    /**
     * Parsed by `NetworkSettings.setCoreips`, which also accepts tabs and pipes as separators.
     */
    @Option(names = {"-nn", "--network-nodes"}, description = "The IPs of bootstrap nodes (coma, semi-colon or space separated)",
            paramLabel = "bootstrap_nodes")
    private String bootstrapNodes;
    @Option(names = {"-nnf", "--network-node-file", "--coreip-file"}, description = "The file of bootstrap nodes",
            paramLabel = "bootstrap_node_file")
    private String bootstrapNodeFile;
    /**
     * Split on semicolons by `setCoreipProviders`, so several providers can be listed in one
     * value.
     */
    @Option(names = {"-nnp", "--network-node-provider", "--coreip-provider"}, description = "The URL to a coreip provider",
            paramLabel = "bootstrap_node_provider")
    private String bootstrapNodeProvider;

    /**
     * Seconds; multiplied by 1000 before NetworkSettings stores it.
     */
    @Option(names = {"-nto", "--network-timeout"},
            description = "Maximum time allowed for the Network to respond (in seconds)", paramLabel = "network_timeout")
    private int networkTimout = 60;
    @Option(names = {"-npcto", "--network-peer-connect-timeout"}, description = "Node connection timeout (in seconds)",
            paramLabel = "connect_timeout")
    private int socketTimeout = 5;
    @Option(names = {"-nprto", "--network-peer-read-timeout"}, description = "Node read timeout (in seconds)",
            paramLabel = "read_timeout")
    private int socketReadTimeout = 30;
    @Option(names = {"-nptor", "--network-peer-timeout-retry"}, description = "Retries on socket timeout",
            paramLabel = "peer_timeout_retry")
    private int socketTimeoutRetries = 1;
    @Option(names = {"-nmd", "--network-map-depth"}, description = "Maximum number of jump during network mapping",
            paramLabel = "map_depth")
    private int mapMaxDepth = 2;
    @Option(names = {"-nms", "--network-map-size"}, description = "Maximum number of node in the network map",
            paramLabel = "map_size")
    private int mapMaxSize = 10;
    @Option(names = {"-nmto", "--network-map-timeout"},
            description = "Maximum time allowed to map the network (in seconds)", paramLabel = "peer_depth")
    private int mapTimeout = 20;
    /**
     * Stored as NetworkSettings' peers size and also compared here against the number of mapped
     * nodes.
     */
    @Option(names = {"-npq", "--network-peer-quorum"}, description = "Size of peer's quorum",
            paramLabel = "peer_quorum")
    private int quorum = 3;

    @Override
    public Void call() throws Exception {
        Logger log = CLI.getLogger();
        try {
            // Converts each seconds option to milliseconds, e.g. the default map timeout 20
            // becomes 20000 ms and later a 20-second Duration.
            NetworkSettings networkSettings = new NetworkSettings(mapMaxDepth, mapMaxSize, mapTimeout * 1000, quorum,
                    networkTimout * 1000, socketTimeout * 1000, socketReadTimeout * 1000, socketTimeoutRetries,
                    networkPort);
            networkSettings.setCoreips(bootstrapNodes);
            networkSettings.setCoreIpFile(bootstrapNodeFile);
            networkSettings.setCoreipProviders(bootstrapNodeProvider);
            // Settings and the roll flag are handed over before `CLI.getMojo` supplies the
            // services.
            CLI.init(rollwalletFile, networkSettings, null);
            Mojo mojo = CLI.getMojo();
            CLI.setLogLevel(verbosity);
            WalletService walletService = mojo.getWalletService();
            log.fine("Reading transaction file '" + transactionFile + "'");
            Path transactionPath = Paths.get(transactionFile);
            // The whole file is read into memory and parsed by the wallet service before anything
            // touches the network.
            TransactionModel transaction = walletService.parseTransaction(Files.readAllBytes(transactionPath));
            log.info("Src addr:\t" + transaction.getSourceAddressHex());
            // Multi-destination transactions log the entry count and each entry; otherwise a
            // single destination address is printed.
            if (transaction.isMTX()) {
                MTXDestination mtxDestination = transaction.getMTXDestination();
                log.info("Dst mtx:\t" + mtxDestination.getEntries().size());
                for (MTXDestinationEntry mde : mtxDestination.getEntries()) {
                    log.info("\t -> " + mde);
                }
            } else {
                log.info("Dst wots:\t" + transaction.getDestinationAddressHex());
            }
            log.info("Chg wots:\t" + transaction.getChangeAddressHex());
            log.info("");
            log.info("Send:\t" + transaction.getTotalSend() + " nMCM");
            log.info("Fee:\t" + transaction.getTotalFee() + " nMCM");
            log.info("Change:\t" + transaction.getTotalChange() + " nMCM");
            log.info("");
            NetworkService networkService = mojo.getNetworkService();
            log.info("Mapping network");
            // Mapping is bounded by the map timeout Duration, and the mapped list size drives the
            // quorum check below.
            java.util.List<NodeModel> network = networkService.map(networkSettings.getMapTimeoutAsDuration());
            log.info(network.size() + " node(s) mapped");
            log.fine("Network: " + network);
            // Runs even with `--skip-checks`, so too small a network always stops the push before
            // sending.
            if (network.size() < quorum) {
                throw new Exception("Network size (" + network.size() + ") is less than quorum (" + quorum + ")");
            }
            if (!skipChecks) {
                String error = walletService.validateTransaction(transaction);
                if (error != null) {
                    throw new Exception(error);
                }
                // A source tag must resolve to exactly the source address bytes. If a change tag
                // is also present, it must be byte-equal to the source tag.
                if (transaction.getSourceTagHex() != null) {
                    log.info("Checking source tag");
                    NetworkResolve resolve = networkService.resolve(transaction.getSourceTag(),
                            networkSettings.getNetworkTimeoutAsDuration());
                    if (resolve.getAddress() == null) {
                        throw new Exception("Source tag not found");
                    }
                    if (!Arrays.equals(resolve.getAddress(), transaction.getSourceAddress())) {
                        throw new Exception("Source address tag mismatch");
                    }
                    if (transaction.getChangeTagHex() != null
                            && !Arrays.equals(transaction.getSourceTag(), transaction.getChangeTag())) {
                        throw new Exception("Source and change tag are not the same");
                    }
                }
                // The destination tag must resolve to the same bytes as the destination address,
                // or the push stops.
                if (transaction.getDestinationTag() != null) {
                    log.info("Checking destination tag");
                    NetworkResolve resolve = networkService.resolve(transaction.getDestinationTag(),
                            networkSettings.getNetworkTimeoutAsDuration());
                    if (resolve.getAddress() == null) {
                        throw new Exception("Destination tag not found");
                    }
                    if (!Arrays.equals(resolve.getAddress(), transaction.getDestinationAddress())) {
                        throw new Exception("Destination tag mismatch");
                    }
                }
                log.info("Requesting balance of source address");
                NetworkBalance balance = networkService.balance(transaction.getSourceAddress(),
                        networkSettings.getNetworkTimeoutAsDuration());
                // A null result or a null balance both mean the peers did not agree on a balance.
                if (balance == null || balance.getBalance() == null) {
                    throw new Exception("Could not get a balance consensus");
                }
                BigInteger sourceBalance = balance.getBalance();
                log.info("Src balance:\t\t" + balance.getBalance() + " nMCM");
                log.info("Quorum size:\t" + balance.getPeers().size() + "");
                log.info("Quorum:\t\t" + balance.getPeers() + "");
                log.info(
                        "Block:\t\t" + balance.getBlockNumber() + " (" + balance.getBlockNumber().toString(16) + ")");
                log.info("Time:\t\t" + balance.getTime() + "");
                // Worked example: balance 1000, fee 10 leaves 990 (must be above zero); send 900
                // leaves 90 (must not be negative); change must then equal exactly 90. A fee equal
                // to the whole balance fails at the fee step.
                if (sourceBalance.signum() <= 0) {
                    throw new Exception("Balance must be positive");
                }
                BigInteger balanceAfterFee = sourceBalance.subtract(transaction.getTotalFee());
                if (balanceAfterFee.signum() <= 0) {
                    throw new Exception("Not enough fund for fee");
                }
                BigInteger balanceAfterFeeAndPayment = balanceAfterFee.subtract(transaction.getTotalSend());
                if (balanceAfterFeeAndPayment.signum() < 0) {
                    throw new Exception("Not enough fund for fee and payment");
                }
                if (!balanceAfterFeeAndPayment.equals(transaction.getTotalChange())) {
                    throw new Exception("Invalid change (expected " + transaction.getTotalChange() + " but was "
                            + balanceAfterFeeAndPayment + ")");
                }
                BigInteger remaining = balanceAfterFeeAndPayment.subtract(transaction.getTotalChange());
                if (remaining.signum() != 0) {
                    throw new Exception("Source address not fully spent (" + remaining + " nMCM remaining)");
                }
            }
            // With `--force` no prompt is shown. Answering no returns without sending and without
            // touching the wallet.
            if (!force) {
                log.info("Send ? (y/n)");
                if (!CLI.readYesNo()) {
                    log.info("Abort - Transaction not send");
                    return null;
                }
            }
            log.info("Sending transaction");
            // The result is the number of nodes that took the transaction; zero or less is treated
            // as a failure.
            int send = networkService.send(transaction.serialize(), networkSettings.getNetworkTimeoutAsDuration());
            if (send <= 0) {
                throw new Exception("Transaction not sent");
            }
            log.info("Transaction sent to " + send + " nodes");
            // The wallet is opened, and its password asked for, only after a successful send.
            if (walletFile != null) {
                char[] pwd;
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
                log.fine("Updating wallet");
                // The first entry whose hex address matches the transaction's source address is
                // flagged spent, and the loop stops, so at most one entry is updated.
                for (WalletEntryModel wem : wallet.getWalletEntries(new ArrayList<>())) {
                    if (wem.getAddressHex().equals(transaction.getSourceAddressHex())) {
                        log.info("Updating source entry [" + wem + "]");
                        wallet.flagSpent(wem);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // A failure anywhere, including after a successful send while updating the wallet, is
            // logged and passed to `CLI.exit`.
            log.severe(Utils.formatException(e));
            CLI.exit(e);
        }
        CLI.exit(0);
        return null;
    }
}
