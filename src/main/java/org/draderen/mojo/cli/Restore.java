/*
 * Moves funded addresses from a backup wallet file into an existing wallet as the picocli
 * "restore" command. It reads every entry of the backup with the backup password and maps the
 * network, then checks that the map meets the quorum. The network service then filters the entries
 * down to those holding funds. Only after this scan does it take the target wallet password and
 * load the wallet. Each funded WOTS is imported into that wallet, and its new id, tag and address
 * are logged.
 */
package org.draderen.mojo.cli;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.network.NodeModel;
import org.draderen.mojo.api.wallet.WOTSBalance;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(name = "restore", mixinStandardHelpOptions = true, description = "Restore a wallet from backup file", version = Version.VERSION, showDefaultValues = true)
public class Restore implements Callable<Void> {

	/**
	 * Passed whole to CLI.setLogLevel; picocli adds an element for each -v given.
	 */
	@Option(names = { "-v", "--verbose" }, description = { "Specify multiple -v options to increase verbosity",
			"For example, `-v -v -v` or `-vvv`" })
	private boolean[] verbosity = { false };

	/**
	 * Password of the target wallet. It is read from the console only after the network scan when
	 * this option is omitted.
	 */
	@Option(names = { "-p", "--password" }, paramLabel = "encryption_password", description = "The password of the wallet file")
	private String password;

	@Parameters(paramLabel = "wallet_file", index = "0", description = "System path of the wallet file")
	private String walletFile;

	/**
	 * Second positional argument. Its entries are the source, and walletFile is the destination of
	 * the imports.
	 */
	@Parameters(paramLabel = "backup_wallet_file", index = "1", description = "System path of the backup wallet file")
	private String backupWalletFile;

	/**
	 * Picocli requires this option. The null check in call prompts on the console only when it is
	 * null.
	 */
	@Option(names = { "-bp", "--backup-password" }, paramLabel = "backup_encryption_password", description = "The password of the backup wallet file", required = true)
	private String backupPassword;

	/**
	 * Thread count passed to networkService.restore when it checks the backup entries against the
	 * network.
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

	@Option(names = { "-npq", "--network-peer-quorum" }, paramLabel = "peer_quorum", description = "Size of peer's quorum")
	private int quorum = 3;

	@Override
	public Void call() throws Exception {
		final Logger log = CLI.getLogger();
		try {
			// Timeouts are entered in seconds and converted to milliseconds, as in Recover.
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
			
			// Bootstrap sources may each be null; they must be set before CLI.init builds the
			// runtime from these settings.
			networkSettings.setCoreips(bootstrapNodes);
			networkSettings.setCoreIpFile(bootstrapNodeFile);
			networkSettings.setCoreipProviders(bootstrapNodeProvider);
			CLI.init(false, networkSettings, null);
			
			Mojo mojo = CLI.getMojo();
			// Unlike resolve, the log level is applied only after CLI.init and CLI.getMojo, so
			// messages logged during init use the earlier level.
			CLI.setLogLevel(verbosity);

			char[] backupPwd;
			WalletService walletService = mojo.getWalletService();
			if (backupPassword == null) {
				System.out.println("Backup wallet password:");
				backupPwd = System.console().readPassword();
			} else {
				// The char array goes on to walletService.read, and the String is passed to
				// Utils.clear.
				backupPwd = backupPassword.toCharArray();
				Utils.clear(backupPassword);
			}
			
			log.fine("Reading backup wallet");
			Path backupWalletPath = Paths.get(backupWalletFile);
            // Fills the supplied empty list with every entry decrypted from the backup file.
            List<WalletEntryModel> backupWalletEntries = walletService.read(
            		backupWalletPath,
            		backupPwd,
            		new ArrayList<WalletEntryModel>());
			
            // The backup password is no longer needed once the entries are in memory, so it is
            // cleared before the network work.
            Utils.clear(backupPwd);

            final NetworkService networkService = CLI.getMojo().getNetworkService();
			log.info("Mapping network");
			List<NodeModel> network = networkService.map(networkSettings.getMapTimeoutAsDuration());
			log.info(network.size() + " node(s) mapped");
			log.fine("Network: " + network);
			// With the default quorum of 3, a map of 2 nodes throws here before any balance is
			// queried.
			if (network.size() < quorum) {
				throw new Exception("Network size (" + network.size() + ") is less than quorum (" + quorum + ")");
			}
            
            // Returns, in the supplied list, only the backup entries found to hold funds; the
            // network timeout is passed for both duration arguments.
            List<WOTSBalance> fundeds = networkService.restore(
            		backupWalletEntries,
					networkSettings.getNetworkTimeoutAsDuration(),
					networkSettings.getNetworkTimeoutAsDuration(),
					parallelism,
					new ArrayList<WOTSBalance>(),
					log);
            // If nothing is funded this prints zero, the import loop below runs no times, and the
            // wallet is still opened.
            log.info("Found "+fundeds.size()+" addresse(s) with fund");
			
            char[] pwd;
            // Asked only after the scan, so a short network map ends the command before this
            // password is requested.
            if (password == null) {
				System.out.println("Wallet password:");
				pwd = System.console().readPassword();
			} else {
				pwd = password.toCharArray();
				Utils.clear(password);
			}
            
			log.fine("Opening wallet");
			Path walletPath = Paths.get(walletFile);
			// The password array is cleared right after loading, since the model returned here
			// performs all imports.
			WalletModel wallet = walletService.loadWallet(walletPath, pwd);
            Utils.clear(pwd);
			
            // Each funded WOTS becomes a new wallet entry, and the entry's id, tag and address are
            // logged for the user.
            for (WOTSBalance wotsBalance : fundeds) {
				log.fine("Importing [" + wotsBalance + "]");
				
				org.draderen.mojo.api.wallet.WOTS wots = wotsBalance.getWOTS();
				// skipTagResolve is false, so the tag is resolved on import; only funded entries
				// reach this loop.
				WalletEntryModel wem = wallet.importAddress(wots.getName(), wots.getAddress(), wots.getSecret(), false,
						networkSettings.getNetworkTimeoutAsDuration());
				// The WOTS is cleared only after importAddress has taken its name, address and
				// secret.
				wots.clear();
				log.info("New account id:\t" + wem.getId());
				log.info("New account tag:\t" + wem.getTagHex());
				log.info("New account address:\t" + wem.getAddressHex());
				log.info("");
			}

		} catch (Exception e) {
			// Errors from reading the backup, mapping, restoring, loading or importing are logged
			// in formatted form and passed to CLI.exit.
			log.severe(Utils.formatException(e));
			CLI.exit(e);
		}
		CLI.exit(0);
		return null;
	}
}
