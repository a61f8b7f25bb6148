/*
 * Builds, signs and saves a transaction from command-line options, as the picocli "sign"
 * subcommand. call checks the options, optionally loads an encrypted wallet, then turns the
 * source, destination and change options into address bytes through parseAddress. parseAddress
 * reads a wallet entry, resolves a tag over the network, or decodes hex. A destination may instead
 * be an MTX list of tag and amount pairs, which is serialized into the destination bytes and
 * charged one fee per pair. The source balance comes from --source-balance when offline or from a
 * network consensus. The signed bytes are written to the output file, and then parsed back to log
 * a summary.
 */
package org.draderen.mojo.cli;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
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

@Command(
        description = "Sign a transaction",
        name = "sign",
        mixinStandardHelpOptions = true, version = Version.VERSION,
        showDefaultValues = true
)
public class Sign implements Callable<Void> {
    /**
     * picocli adds one element per -v occurrence, so -vvv yields an array of three; the array is
     * handed to CLI.setLogLevel as the verbosity level.
     */
    @Option(names = {"-v", "--verbose"},
            description = {"Specify multiple -v options to increase verbosity",
                    "For example, `-v -v -v` or `-vvv`"}
    )
    private boolean[] verbosity = {false};

    @Option(
            names = {"-p", "--password"},
            paramLabel = "encryption_password",
            description = "The password of the wallet file"
    )
    private String password;
    @Option(
            names = {"-w", "--wallet"},
            paramLabel = "wallet_file",
            description = "System path of the wallet file"
    )
    private String walletFile;
    /**
     * When set, this id outranks --source-tag and --source-wots in parseAddress. Together with a
     * loaded wallet, it is also the only way to take the source secret from the wallet instead of
     * from --source-secret.
     */
    @Option(
            names = {"-si", "--source-id"},
            paramLabel = "source_wallet_entry_id",
            description = "The id of the source account"
    )
    private Integer sourceIndex;
    @Option(
            names = {"-stag", "--source-tag"},
            paramLabel = "source_tag",
            description = "The source Tag address in hexadecimal"
    )
    private String sourceTag;
    @Option(
            names = {"-swots", "--source-wots"},
            paramLabel = "source_wots",
            description = "The source WOTS address in hexadecimal"
    )
    private String sourceWots;
    /**
     * Without this option, call takes the secret from the wallet entry named by --source-id, so a
     * wallet file and that id are then both required.
     */
    @Option(
            names = {"-ss", "--source-secret"},
            paramLabel = "source_wots",
            description = "The source Secret in hexadecimal"
    )
    private String sourceSecret;
    @Option(
            names = {"-di", "--destination-id"},
            paramLabel = "destination_wallet_entry_id",
            description = "The id of the destination address"
    )
    private Integer destinationIndex;
    @Option(
            names = {"-dtag", "--destination-tag"},
            paramLabel = "destination_tag",
            description = "The destination Tag address in hexadecimal"
    )
    private String destinationTag;
    @Option(
            names = {"-dwots", "--destination-wots"},
            paramLabel = "destination_wots",
            description = "The destination WOTS address in hexadecimal"
    )
    private String destinationWots;
    /**
     * When set, the destination id, tag and wots options are ignored and the transaction pays
     * several tags; the positional amount must equal the sum of the listed amounts.
     */
    @Option(
            names = {"-dmtx", "--destination-mtx"},
            paramLabel = "destination_mtx",
            description = "The destination tag and amount pairs (tab, space, comma, semicolon or pipe separated)"
    )
    private String destinationMTX;
    @Option(
            names = {"-ci", "--change-id"},
            paramLabel = "change_wallet_entry_index",
            description = "The id of the change address"
    )
    private Integer changeIndex;
    @Option(
            names = {"-ctag", "--change-tag"},
            paramLabel = "change_tag",
            description = "The change Tag address in hexadecimal"
    )
    private String changeTag;
    @Option(
            names = {"-cwots", "--change-wots"},
            paramLabel = "change_wots",
            description = "The change WOTS address in hexadecimal"
    )
    private String changeWots;
    /**
     * Payment in nMCM, converted to BigInteger in call; the change is derived from it, and with an
     * MTX destination it must match the pair total exactly.
     */
    @Parameters(
            index = "0",
            paramLabel = "amount",
            description = "The amount of nMCM to send"
    )
    private Long amount;
    /**
     * Null selects the wallet service's default fee, and any smaller value is rejected. With an
     * MTX destination, this fee is charged once per pair.
     */
    @Option(
            names = {"-txf", "--tx-fee"},
            paramLabel = "transaction_fee",
            description = "Transaction fee"
    )
    private Long txFee = null;
    /**
     * Offline runs build no NetworkSettings. Tags cannot be resolved, and --source-balance
     * replaces the network balance query.
     */
    @Option(
            names = "--offline",
            paramLabel = "offline",
            description = "Generate the account offline (skip tag check)"
    )
    private boolean offline;
    @Option(
            names = {"-sb", "--source-balance"},
            paramLabel = "source_balance",
            description = "The current balance of the source address in nMCM (used if --offline flag is set)"
    )
    private Long sourceBalance;
    @Option(
            names = {"-np", "--network-port"},
            paramLabel = "network_port",
            description = "The port of the network node"
    )
    private int networkPort = 2095;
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
    @Option(
            names = {"-nnp", "--network-node-provider", "--coreip-provider"},
            paramLabel = "bootstrap_node_provider",
            description = "The URL to a coreip provider"
    )
    private String bootstrapNodeProvider;
    /**
     * Given in seconds, like the other timeout options; call multiplies each one by 1000 before
     * building NetworkSettings.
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
     * Minimum number of mapped nodes: mapNetwork throws when the map is smaller. The same value is
     * also passed into NetworkSettings.
     */
    @Option(
            names = {"-npq", "--network-peer-quorum"},
            paramLabel = "peer_quorum",
            description = "Size of peer's quorum"
    )
    private int quorum = 3;
    /**
     * Second positional parameter; this file receives the raw signed bytes.
     */
    @Parameters(
            index = "1",
            paramLabel = "destination_file",
            description = "System path of the generated transaction file"
    )
    private String transactionFile;

    @Override
    public Void call() throws Exception {
        Logger log = CLI.getLogger();
        try {
            // Starts empty and is shared by parseAddress and the balance step. Each of them maps
            // the network into it only while it is still empty, so one map serves every tag
            // resolution and the balance request.
            List<NodeModel> network = new ArrayList<>();

            // configure network
            NetworkSettings networkSettings;
            // networkSettings stays null offline; later code reaches it only on online paths,
            // because parseAddress rejects tags offline and the balance step reads
            // --source-balance instead.
            if (offline) {
                networkSettings = null;
            } else {
                // The second-based options are scaled to milliseconds here; for example, the
                // default 20-second map timeout becomes 20000.
                networkSettings = new NetworkSettings(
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
                networkSettings.setCoreips(bootstrapNodes);
                networkSettings.setCoreIpFile(bootstrapNodeFile);
                networkSettings.setCoreipProviders(bootstrapNodeProvider);
            }

            // initialize
            CLI.init(false, networkSettings, null);
            Mojo mojo = CLI.getMojo();

            // set log level
            CLI.setLogLevel(verbosity);

            // validation
            if (sourceIndex == null &&
                    sourceTag == null && sourceWots == null)
                throw new Exception("Source address is missing");
            // As for the source, one of id, tag or wots is enough for the destination, and an MTX
            // list counts as a fourth alternative.
            if (destinationIndex == null &&
                    destinationTag == null && destinationWots == null && destinationMTX == null)
                throw new Exception("Destination address is missing");
            if (changeIndex == null &&
                    changeTag == null && changeWots == null)
                throw new Exception("Change address is missing");
            if (transactionFile == null)
                throw new Exception("Transaction file destinations is missing");

            // The fee floor is checked before the wallet is loaded. If the default were 500 nMCM,
            // -txf 400 would be rejected and -txf 500 accepted.
            BigInteger defaultTxFee = CLI.getMojo().getWalletService().getDefaultTransactionFee();
            if (txFee != null && BigInteger.valueOf(txFee).compareTo(defaultTxFee) < 0)
                throw new IllegalArgumentException("Tx fee cannot be less than " + defaultTxFee);

            // load wallet (optional)
            WalletModel wallet;
            // Without -w no wallet is loaded, so any id option later fails in parseAddress and the
            // source secret must be given in hex.
            if (walletFile == null)
                wallet = null;
            else {
                WalletService walletService = mojo.getWalletService();
                char[] pwd;
                // With no -p, the password is read from the console without echo, as a char array.
                if (password == null) {
                    System.out.println("Password:");
                    pwd = System.console().readPassword();
                } else {
                    pwd = password.toCharArray();
                    Utils.clear(password);
                }
                log.fine("Opening wallet");
                Path walletPath = Paths.get(walletFile);
                wallet = walletService.loadWallet(walletPath, pwd);
                Utils.clear(pwd);
            }

            WalletService walletService = mojo.getWalletService();

            // The quoted label is built into error messages; for example, a missing entry gives
            // "'source' id 4 not found".
            byte[] srcWots = parseAddress(
                    "'source'",
                    sourceIndex,
                    sourceTag,
                    sourceWots,
                    wallet,
                    mojo.getNetworkService(),
                    networkSettings,
                    network,
                    log
            );

            // parse source secret
            log.info("Parsing source secret");
            byte[] srcSecret;
            // An explicit hex --source-secret always wins. Otherwise the entry at --source-id must
            // exist in the loaded wallet and carry a secret.
            if (sourceSecret == null) {
                if (wallet == null || sourceIndex == null)
                    throw new Exception("Source secret not specified");
                WalletEntryModel src = wallet.getWalletEntry(sourceIndex);
                if (src == null)
                    throw new IllegalArgumentException("Source entry id not found");
                if (!src.hasSecret())
                    throw new IllegalArgumentException("Source account must have a secret");
                srcSecret = src.getSecret();
            } else {
                try {
                    srcSecret = Utils.hexToBytes(sourceSecret);
                } catch (Exception e) {
                    throw new Exception("Error while parsing source secret - " + Utils.formatException(e));
                }
            }

            // The payment is kept as a BigInteger so that the change and the MTX totals are
            // computed without long overflow.
            BigInteger payment = BigInteger.valueOf(amount);

            byte[] dstWots;
            BigInteger fee;

            // Single-destination path: the address comes from parseAddress and the fee is charged
            // once.
            if (destinationMTX == null) {
                dstWots = parseAddress(
                        "'destination'",
                        destinationIndex,
                        destinationTag,
                        destinationWots,
                        wallet,
                        mojo.getNetworkService(),
                        networkSettings,
                        network,
                        log
                );

                // parse fee
                if (txFee == null) {
                    fee = defaultTxFee;
                } else {
                    fee = BigInteger.valueOf(txFee);
                }

            } else {
                // parse MTX

                // split into tag/amount pairs
                String[] buffer = destinationMTX.split("(\t)|( )+|(;)|(,)|(\\|)");
                // The split treats a tab, a run of spaces, ';', ',' or '|' as one separator, so
                // "T1,5;T2 7" gives [T1, 5, T2, 7], which is two pairs. An odd count means some
                // tag has no amount.
                if (buffer.length % 2 != 0)
                    throw new IllegalArgumentException("Destination MTX input count must be even");

                // parse fee
                BigInteger mtxFee;
                if (txFee == null) {
                    mtxFee = defaultTxFee;
                } else {
                    mtxFee = BigInteger.valueOf(txFee);
                }

                // build destination
                MTXDestination mtxDestination = new MTXDestination();
                // total sums the pair amounts for the check against the payment. totalFee adds
                // mtxFee once per pair, so three pairs at a 500 nMCM fee cost 1500.
                BigInteger total = BigInteger.ZERO;
                BigInteger totalFee = BigInteger.ZERO;
                for (int i = 0; i < buffer.length; i += 2) {
                    String tag = buffer[i];
                    String samount = buffer[i + 1];

                    // Pairs are numbered from 1 in messages; the loop index i = 4 is reported as
                    // pair 3.
                    if (!walletService.isValidTag(tag))
                        throw new IllegalArgumentException("Invalid tag '" + tag + "' on MTX pair  " + (i / 2 + 1));

                    BigInteger amount;
                    try {
                        // A negative amount throws a bare IllegalArgumentException, so it lands in
                        // the same catch and gets the same "Invalid amount" message as unparsable
                        // text.
                        amount = Utils.parseSatochis(samount);
                        if (amount.signum() < 0)
                            throw new IllegalArgumentException();
                    } catch (Exception e) {
                        throw new IllegalArgumentException("Invalid amount '" + samount + "' on MTX pair " + (i / 2 + 1));
                    }

                    mtxDestination.add(tag, amount);
                    total = total.add(amount);
                    totalFee = totalFee.add(mtxFee);
                }
                // Pairs of 5 and 7 need a positional amount of exactly 12. The pair list is then
                // serialized into the destination bytes in place of a WOTS address.
                if (payment.compareTo(total) != 0)
                    throw new IllegalArgumentException("Amount " + amount + " does not match total value of mtx");

                // set dst wots
                dstWots = walletService.serializeMTXDestination(mtxDestination);

                // set fee
                fee = totalFee;
            }

            // Uses the same id, then tag, then wots order; a change tag reuses any network map
            // already built for earlier tags.
            byte[] chgWots = parseAddress(
                    "'change'",
                    changeIndex,
                    changeTag,
                    changeWots,
                    wallet,
                    mojo.getNetworkService(),
                    networkSettings,
                    network,
                    log
            );

            // get source balance
            BigInteger localSourceBalance;
            // Offline, the balance comes only from --source-balance. Online, it is a consensus
            // reply from the mapped peers.
            if (offline) {
                if (sourceBalance == null)
                    throw new Exception("Source balance must be specified");
                localSourceBalance = BigInteger.valueOf(sourceBalance);
            } else {
                // A tag resolution above may already have filled the map; otherwise the network is
                // mapped now, and mapping fails below quorum.
                if (network.isEmpty())
                    mapNetwork(log, networkSettings, network);
                log.info("Requesting balance of source address");
                NetworkBalance balance = mojo.getNetworkService().balance(srcWots, networkSettings.getNetworkTimeoutAsDuration());
                // A null reply or a null balance means no consensus was reached, and signing stops
                // here.
                if (balance == null || balance.getBalance() == null)
                    throw new Exception("Could not get a balance consensus");

                log.info("Src balance:\t\t" + balance.getBalance() + " nMCM");
                log.info("Quorum size:\t" + balance.getPeers().size() + "");
                log.info("Quorum:\t\t" + balance.getPeers() + "");
                // The block number is logged in decimal and in hex, for example "255 (ff)".
                log.info("Block:\t\t" + balance.getBlockNumber() +
                        " (" + balance.getBlockNumber().toString(16) + ")");
                log.info("Time:\t\t" + balance.getTime() + "");

                localSourceBalance = balance.getBalance();
            }

            // The change is balance minus payment minus fee. For example, a balance of 10000, a
            // payment of 6000 and a fee of 500 leave 3500 for the change address.
            log.fine("Generating transaction");

            // calculate change
            BigInteger change = localSourceBalance.subtract(payment).subtract(fee);

            // sign transaction
            byte[] transactionRaw = walletService.sign(
                    srcWots,
                    srcSecret,
                    localSourceBalance,
                    dstWots,
                    chgWots,
                    payment,
                    fee,
                    change
            );

            // store raw transaction
            Path transactionPath = Paths.get(transactionFile).toAbsolutePath();
            log.fine("Writing transaction file " + transactionPath);
            // Files.write with no open options creates the file or truncates an existing one, so
            // an older file at this path is replaced.
            Files.write(transactionPath, transactionRaw);
            log.info("Transaction saved in '" + transactionPath + "'");

            // parse transaction
            TransactionModel transaction = walletService.parseTransaction(transactionRaw);
            // The written bytes are parsed back, so the summary shows what the signed transaction
            // holds rather than the option values.
            log.info("\n");
            log.info("Src addr:\t" + transaction.getSourceAddressHex());
            if (transaction.isMTX()) {
                MTXDestination mtxDestination = transaction.getMTXDestination();
                log.info("Dst mtx:\t" + mtxDestination.getEntries().size());
                for (MTXDestinationEntry mde : mtxDestination.getEntries()) {
                    log.info("\t -> " + mde);
                }
            } else {
                log.info("Dst wots:\t" + transaction.getDestinationAddressHex());
            }
            log.info("Chg addr:\t" + transaction.getChangeAddressHex());
            log.info("Send:\t" + transaction.getTotalSend() + " nMCM");
            log.info("Fee:\t" + transaction.getTotalFee() + " nMCM");
            log.info("Change:\t" + transaction.getTotalChange() + " nMCM");

        } catch (Exception e) {
            // Every failure, validation errors included, is logged in formatted form and handed to
            // CLI.exit with the exception.
            log.severe(Utils.formatException(e));
            CLI.exit(e);
        }
        CLI.exit(0);
        return null;
    }

    /**
     * Takes the first set of id, tag and wots. An id reads the entry's address from the wallet; a
     * tag is hex-decoded and resolved through the network service; otherwise wots is hex-decoded
     * as the address itself. A tag maps the network into the shared list first if the list is
     * empty, and it is refused offline before the null networkSettings is touched.
     */
    private byte[] parseAddress(
            String addressLabel,
            Integer index,
            String tag,
            String wots,
            WalletModel wallet,
            NetworkService networkService,
            NetworkSettings networkSettings,
            List<NodeModel> network,
            Logger log
    ) throws Exception {
        byte[] byteWots;
        if (index != null) {
            if (wallet == null)
                throw new Exception(addressLabel + " id cannot be loaded without wallet file and password");
            WalletEntryModel wem = wallet.getWalletEntry(index);
            if (wem == null)
                throw new Exception(addressLabel + " id " + index + " not found");
            log.fine(addressLabel + " id found -> " + wem);
            byteWots = wem.getAddress();
        } else if (tag != null) {
            if (offline)
                throw new Exception("Cannot resolve " + addressLabel + "tag offline");
            if (network.isEmpty())
                mapNetwork(log, networkSettings, network);
            log.fine("Resolving " + addressLabel + " tag " + tag);
            byte[] tagBytes;
            try {
                tagBytes = Utils.hexToBytes(tag);
            } catch (Exception e) {
                throw new Exception("Error while parsing " + addressLabel + " Tag address - " + e.getMessage());
            }
            NetworkResolve networkResolve = networkService.resolve(tagBytes, networkSettings.getNetworkTimeoutAsDuration());
            // A reply whose address is null is reported as an unknown tag.
            if (networkResolve.getAddress() == null)
                throw new Exception("Tag " + tag + " not found");
            byteWots = networkResolve.getAddress();
        } else {
            try {
                // Reached only when id and tag are both null, and the checks in call ensure wots
                // is then set, since the MTX path never calls this method.
                byteWots = Utils.hexToBytes(wots);
            } catch (Exception e) {
                throw new Exception("Error while parsing " + addressLabel + " WOTS address - " + e.getMessage());
            }
        }
        return byteWots;
    }

    /**
     * Maps the network within the map timeout and appends the nodes to the shared list passed in.
     * With the default quorum of 3, a two-node map throws before anything is added, leaving the
     * list empty.
     */
    private List<NodeModel> mapNetwork(Logger log, NetworkSettings networkSettings, List<NodeModel> destination) throws Exception {
        log.info("Mapping network");
        List<NodeModel> network = CLI.getMojo().getNetworkService().map(networkSettings.getMapTimeoutAsDuration());
        log.info(network.size() + " node(s) mapped");
        log.fine("Network: " + network);
        if (network.size() < quorum)
            throw new Exception("Network size (" + network.size() + ") is less than quorum (" + quorum + ")");
        destination.addAll(network);
        return destination;
    }

}
