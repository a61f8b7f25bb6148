/*
 * Recovers a wallet from a mnemonic as the picocli "recover" command. It builds network settings
 * from the options, starts the CLI runtime, and reads the wallet password. It then derives a
 * deterministic seed from the mnemonic and maps the network, aborting if fewer nodes than the
 * quorum are found. It then creates the wallet file and reopens it. After that it loops on batch
 * sizes typed by the user: it derives WOTS from the seed starting at a running id, restores their
 * balances from the network, and records each id in the wallet. The loop keeps running totals
 * until the user enters 0.
 */
package org.draderen.mojo.cli;

import java.math.BigInteger;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.network.NodeModel;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WOTSBalance;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Picocli fills the annotated fields below from the command line before call runs, and
 * showDefaultValues puts their initial values into the help text.
 */
@Command(name = "recover", mixinStandardHelpOptions = true, description = "Recover a wallet from mnemonic", version = Version.VERSION, showDefaultValues = true)
public class Recover implements Callable<Void> {

    /**
     * The whole array is passed to CLI.setLogLevel, and picocli adds an element for each -v given,
     * so its length carries the requested verbosity.
     */
    @Option(names = { "-v", "--verbose" }, description = {
            "Specify multiple -v options to increase verbosity",
            "For example, `-v -v -v` or `-vvv`" })
    private boolean[] verbosity = { false };

    /**
     * When this option is absent, call reads the password from the console twice and rejects a
     * mismatch.
     */
    @Option(names = { "-p", "--password" }, paramLabel = "encryption_password", description = "The password of the wallet file")
    private String password;

    @Option(names = { "-wn", "--wallet-name" }, paramLabel = "wallet_name", description = "Name of the new wallet")
    private String walletName = "";

    @Parameters(paramLabel = "wallet_file", index = "0", description = "System path of the wallet file")
    private String walletFile;

    /**
     * Passed unchanged to walletService.init as the PBKDF2 iteration count for the newly written
     * wallet file.
     */
    @Option(names = { "--pbkdf2" }, paramLabel = "PBKDF2", description = "The number of PBKDF2 hashing")
    private int pbkdf2Iteration = 1000000;

    @Option(names = { "-c", "--compression" }, paramLabel = "compression", description = "The compression algorithm to use (gzip or raw)")
    private String compressionLabel = "gzip";

    /**
     * Forwarded as is to walletService.init; the per-batch WOTS counts later come from console
     * input, not from this option.
     */
    @Option(names = { "-e", "--expand" }, paramLabel = "expand", description = "The number of addresses to create")
    private int expand = 0;

    /**
     * Picocli refuses to run the command without it. The mnemonic is echoed to the log in full,
     * then combined with the optional passphrase to derive the seed.
     */
    @Option(names = { "-mw", "--mnemonic-words" }, paramLabel = "mnemonic_words", description = "Mnemonic", required = true)
    private String mnemonic = null;

    /**
     * A null passphrase is replaced by an empty char array when the seed is derived; giving a
     * passphrase with a null mnemonic raises an exception.
     */
    @Option(names = { "-mp", "--mnemonic-passphrase" }, paramLabel = "mnemonic_passphrase", description = "Mnemonic passphrase")
    private String mnemonicPassphrase = null;

    /**
     * Thread count handed to networkService.restore for each batch.
     */
    @Option(names = "--parallelism", paramLabel = "parallelism", description = "The number of thread to use")
    private int parallelism = 4;

    // NetworkSettings
    @Option(names = { "-np", "--network-port" }, paramLabel = "network_port", description = "The port of the network node")
    private int networkPort = 2095;

    @Option(names = { "-nn", "--network-nodes" }, paramLabel = "bootstrap_nodes", description = "The IPs of boostrap nodes (coma, semi-colon or space separated)")
    private String bootstrapNodes;

    @Option(names = { "-nnf", "--network-node-file", "--coreip-file" }, paramLabel = "bootstrap_node_file", description = "The file of boostrap nodes")
    private String bootstrapNodeFile;

    @Option(names = { "-nnp", "--network-node-provider",
            "--coreip-provider" }, paramLabel = "bootstrap_node_provider", description = "The URL to a coreip provider")
    private String bootstrapNodeProvider;

    @Option(names = { "-nto",
            "--network-timeout" }, paramLabel = "network_timeout", description = "Maximum time allowed for the Network to respond (in seconds)")
    private int networkTimout = 674;

    @Option(names = { "-npcto",
            "--network-peer-connect-timeout" }, paramLabel = "connect_timeout", description = "Node connection timeout (in seconds)")
    private int socketTimeout = 30;

    @Option(names = { "-nprto",
            "--network-peer-read-timeout" }, paramLabel = "read_timeout", description = "Node read timeout (in seconds)")
    private int socketReadTimeout = 60;

    @Option(names = { "-nptor",
            "--network-peer-timeout-retry" }, paramLabel = "peer_timeout_retry", description = "Retries on socket timeout")
    private int socketTimeoutRetries = 2;

    @Option(names = { "-nmd", "--network-map-depth" }, paramLabel = "map_depth", description = "Maximum number of jump during network mapping")
    private int mapMaxDepth = 3;

    @Option(names = { "-nms", "--network-map-size" }, paramLabel = "map_size", description = "Maximum number of node in the network map")
    private int mapMaxSize = 30;

    @Option(names = { "-nmto",
            "--network-map-timeout" }, paramLabel = "peer_depth", description = "Maximum time allowed to map the network (in seconds)")
    private int mapTimeout = 40;

    /**
     * Minimum number of mapped nodes. A smaller map aborts call before the wallet file is
     * initialised.
     */
    @Option(names = { "-npq", "--network-peer-quorum" }, paramLabel = "peer_quorum", description = "Size of peer's quorum")
    private int quorum = 3;

    
    
    @Override
    public Void call() throws Exception {
        final Logger log = CLI.getLogger();
        try {
            // Timeouts are entered in seconds and converted to milliseconds, as in Resolve.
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
            // Any of the three bootstrap sources may be null when its option is omitted; all are
            // set before CLI.init builds the runtime from these settings.
            networkSettings.setCoreips(bootstrapNodes);
            networkSettings.setCoreIpFile(bootstrapNodeFile);
            networkSettings.setCoreipProviders(bootstrapNodeProvider);
            // CLI.init must come before CLI.getMojo, which supplies both the wallet and network
            // services used below.
            CLI.init(false, networkSettings, null);
            CLI.setLogLevel(verbosity);
            final Mojo mojo = CLI.getMojo();
            final char[] pwd;
            // Without a password option, two console entries are required so that a typo cannot
            // lock the new wallet file behind an unknown password.
            if (password == null) {
                log.info("Enter password:");
                char[] pwd1 = System.console().readPassword();
                log.info("Re-enter password:");
                pwd = System.console().readPassword();

                // Arrays.equals compares content, so "abc" against "abd" throws, and so do two
                // entries of different length.
                if (!Arrays.equals(pwd1, pwd)) {
                    throw new Exception("Passwords must be identical");
                }
            } else {
                // The char array is what the rest of call uses; the String is then handed to
                // Utils.clear.
                pwd = password.toCharArray();
                Utils.clear(password);
            }
            
            WalletService walletService = mojo.getWalletService();

            // This check runs before any seed is derived, so a bare passphrase fails without
            // touching the network or the file.
            if (mnemonic != null) {
                log.info("\nRecovery mnemonic:");
                log.info('"' + mnemonic + '"');
            } else if (mnemonicPassphrase != null)
                throw new Exception("Pass phrase without mnemonic");

            // The seed stays in memory for the whole batch loop, because every batch derives its
            // WOTS from it.
            final byte[] deterministicSeed = walletService.deterministicSeed(mnemonic,
                    mnemonicPassphrase == null ? new char[0] : mnemonicPassphrase.toCharArray());
            final NetworkService networkService = CLI.getMojo().getNetworkService();
            log.info("Mapping network");
            List<NodeModel> network = networkService.map(networkSettings.getMapTimeoutAsDuration());
            log.info(network.size() + " node(s) mapped");
            log.fine("Network: " + network);
            // With the default quorum of 3, a map of 2 nodes throws here, and no wallet file is
            // created.
            if (network.size() < quorum) {
                throw new Exception("Network size (" + network.size() + ") is less than quorum (" + quorum + ")");
            }

            // init clears the arrays it is given: pwd2 reopens the file, and init gets a copy of
            // the seed, which the batches below still derive from.
            final char[] pwd2 = Arrays.copyOf(pwd, pwd.length);
            final Path walletPath = Paths.get(walletFile);
            walletService.init(walletPath, walletName, pwd, pbkdf2Iteration,
                    Arrays.copyOf(deterministicSeed, deterministicSeed.length), compressionLabel, expand);
            log.fine("Wallet '" + walletName + "' initialized");
            
            log.fine("Opening wallet");
            // Reopened with the untouched copy pwd2; every deterministicRecover call below is made
            // on this model.
            WalletModel wallet = walletService.loadWallet(walletPath, pwd2);
            
            // id is the first WOTS index of the next batch, and total and totalRecovred accumulate
            // across all batches.
            int id = 0;
            int batchSize, batchFound;
            BigInteger total = BigInteger.ZERO;
            int totalRecovred = 0;
            // Any value of 0 or less ends recovery, because the condition needs a strictly
            // positive size.
            while( (batchSize = batchSize(log)) > 0 ) {
                log.info("Generating " + batchSize + " WOTS from id "+id);
                
                // Derives batchSize WOTS whose ids run from id upward, from the same seed, so the
                // same id always maps to the same WOTS.
                Map<Integer, WOTS> wotss = walletService.deterministicWOTS(
                        deterministicSeed, id, batchSize, new TreeMap<Integer, WOTS>());
                // TreeMap keeps the restored entries ordered by id, as deterministicRecover
                // expects.
                Map<Integer, WOTSBalance> restored = networkService.restore(
                        wotss, 
                        networkSettings.getNetworkTimeoutAsDuration(),
                        parallelism,
                        new TreeMap<Integer, WOTSBalance>(),
                        log);
                BigInteger batchTotal = BigInteger.ZERO;
                batchFound = 0;
                // Every restored entry is written to the wallet, but only entries with a balance
                // count toward the batch totals.
                for (java.util.Map.Entry<Integer, WOTSBalance> entry : restored.entrySet()) {
                    WOTS wots = entry.getValue().getWOTS();
                    // A null balance means no funds were reported. The id is still recorded with
                    // the flag true so it is kept in the wallet, then skipped in the totals.
                    if(entry.getValue().getBalance() == null) {
                        wallet.deterministicRecover(entry.getKey(), wots.getTag(), true);
                        wots.clear();
                        continue;
                    }
                    
                    log.info("Recovering WOTS id "+ entry.getKey() + " ["+entry.getValue()+"]");                    
                    // Funded entries are recorded with the flag false, and their balance is added
                    // to the batch sum.
                    wallet.deterministicRecover(entry.getKey(), wots.getTag(), false);
                    wots.clear();
                    batchTotal = batchTotal.add(entry.getValue().getBalance());
                    batchFound++;
                }
                total = total.add(batchTotal);
                totalRecovred += batchFound;
                // Advancing by the batch size makes batches contiguous: sizes 100 then 50 cover
                // ids 0 to 99 and then 100 to 149.
                id += batchSize;
                log.info("");
                log.info("Batch result: "+batchTotal+" nMCM recovered from "+batchFound+" address(es)");
                log.info("Total fund recovered: "+total+" nMCM");
                log.info("Total address(es) recovered: "+totalRecovred);
                log.info("");
            }

        } catch (Exception e) {
            // Any failure, such as a password mismatch, a short network map, or an init or load
            // error, is logged in formatted form and passed to CLI.exit.
            log.severe(Utils.formatException(e));
            CLI.exit(e);
        }
        CLI.exit(0);
        return null;
    }
    /**
     * Asks the user for the next batch size until a valid integer is entered.
     *
     * @param log logger used for the prompts
     * @return the batch size, 0 to stop
     */
    private int batchSize(Logger log) {
        // Null from CLI.readInteger marks unparsable input and triggers a new prompt. Any integer
        // is accepted as is, including negatives, which stop the caller's loop.
        Integer batchSize = null;
        while(batchSize == null) {
            log.info("Recovering batch size (0 to stop): ");
            batchSize = CLI.readInteger();
            if(batchSize == null)
                log.info("Invalid input");
        }
        return batchSize;
    }
}
