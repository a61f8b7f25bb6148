/*
 * Reports balances from the command line in one of three modes. It can query a single address from
 * -t (resolved as a tag) or --wots (queried directly), one wallet entry selected by -i, or every
 * wallet entry holding a secret with -is. Wallet modes read the password, load the encrypted
 * wallet and pick the addresses before anything touches the network. Every mode then maps the
 * network and requires at least the quorum of nodes. Amounts are converted with
 * Utils.parseSatochisToMCM and formatMCM for display, and any exception is logged and passed to
 * CLI.exit(e).
 */
package org.draderen.mojo.cli;

import java.math.BigInteger;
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
import org.draderen.mojo.api.network.NodeModel;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;

import picocli.CommandLine;

@CommandLine.Command(description = "Request balance of an address", name = "balance", mixinStandardHelpOptions = true, version = Version.VERSION, showDefaultValues = true)
public class Balance implements Callable<Void> {

	@CommandLine.Option(names = { "-v", "--verbose" }, description = { "Specify multiple -v options to increase verbosity",
			"For example, `-v -v -v` or `-vvv`" })
	private boolean[] verbosity = { false };

	@CommandLine.Option(names = { "-p", "--password" }, paramLabel = "encryption_password", description = "The password of the wallet file")
	private String password;
	@CommandLine.Option(names = { "-w", "--wallet" }, paramLabel = "wallet_file", description = "System path of the wallet file")
	private String walletFile;
	@CommandLine.Option(names = { "-t", "--tag" }, paramLabel = "tag", description = "The tag address in hexadecimal")
	private String tag;
	@CommandLine.Option(names = "--wots", paramLabel = "wots", description = "The WOTS address in hexadecimal")
	private String wots;
	/**
	 * Selects one wallet entry and needs -w; when set, -t and --wots are not used to pick the
	 * address.
	 */
	@CommandLine.Option(names = { "-i", "--id" }, paramLabel = "wallet_entry_id", description = "The id of the account")
	private Integer id;
	/**
	 * Used only when -i is absent; it sums every wallet entry that has a secret and needs -w.
	 */
	@CommandLine.Option(names = { "-is", "--ids" }, description = "Balance of the whole wallet")
	private boolean ids = false;

	// Network
	@CommandLine.Option(names = { "-np", "--network-port" }, paramLabel = "network_port", description = "The port of the network node")
	private int networkPort = 2095;
	@CommandLine.Option(names = { "-nn",
			"--network-nodes" }, paramLabel = "bootstrap_nodes", description = "The IPs of bootstrap nodes (coma, semi-colon or space separated)")
	private String bootstrapNodes;
	@CommandLine.Option(names = { "-nnf",
			"--network-node-file",
			"--coreip-file" }, paramLabel = "bootstrap_node_file", description = "The file of bootstrap nodes")
	private String bootstrapNodeFile;
	@CommandLine.Option(names = { "-nnp",
			"--network-node-provider",
			"--coreip-provider" }, paramLabel = "bootstrap_node_provider", description = "The URL to a coreip provider")
	private String bootstrapNodeProvider;
	/**
	 * In seconds, like the other timeouts here; each is multiplied by 1000 when NetworkSettings is
	 * built.
	 */
	@CommandLine.Option(names = { "-nto", "--network-timeout" }, paramLabel = "network_timeout", description = "Maximum time allowed for the Network to respond (in seconds)")
	private int networkTimout = 60;
	@CommandLine.Option(names = { "-npcto", "--network-peer-connect-timeout" }, paramLabel = "connect_timeout", description = "Node connection timeout (in seconds)")
	private int socketTimeout = 5;
	@CommandLine.Option(names = { "-nprto", "--network-peer-read-timeout" }, paramLabel = "read_timeout", description = "Node read timeout (in seconds)")
	private int socketReadTimeout = 30;
	@CommandLine.Option(names = { "-nptor", "--network-peer-timeout-retry" }, paramLabel = "peer_timeout_retry", description = "Retries on socket timeout")
	private int socketTimeoutRetries = 1;
	@CommandLine.Option(names = { "-nmd", "--network-map-depth" }, paramLabel = "map_depth", description = "Maximum number of jump during network mapping")
	private int mapMaxDepth = 2;
	@CommandLine.Option(names = { "-nms", "--network-map-size" }, paramLabel = "map_size", description = "Maximum number of node in the network map")
	private int mapMaxSize = 10;
	@CommandLine.Option(names = { "-nmto", "--network-map-timeout" }, paramLabel = "peer_depth", description = "Maximum time allowed to map the network (in seconds)")
	private int mapTimeout = 20;
	@CommandLine.Option(names = { "-npq", "--network-peer-quorum" }, paramLabel = "peer_quorum", description = "Size of peer's quorum")
	private int quorum = 3;

	@Override
	public Void call() throws Exception {

		final Logger log = CLI.getLogger();

		try {
			// Same argument order as in the activate command: map depth, map size, map timeout ms,
			// quorum, network timeout ms, connect ms, read ms, retries, port. The default
			// 20-second map timeout becomes 20000.
			final NetworkSettings networkSettings = new NetworkSettings(
					mapMaxDepth,
					mapMaxSize,
					mapTimeout * 1000,
					quorum,
					networkTimout * 1000,
					socketTimeout * 1000,
					socketReadTimeout * 1000,
					socketTimeoutRetries,
					networkPort);
			networkSettings.setCoreips(bootstrapNodes);
			networkSettings.setCoreIpFile(bootstrapNodeFile);
			networkSettings.setCoreipProviders(bootstrapNodeProvider);

			CLI.init(false, networkSettings, null);
			CLI.setLogLevel(verbosity);
			final Mojo mojo = CLI.getMojo();
			CLI.setLogLevel(verbosity);

			// Validation runs after CLI.init, so a call without -t, --wots, -i or -is fails only
			// once the CLI is set up; -w is required only for -i and -is.
			if (!ids && tag == null && wots == null && id == null)
				throw new Exception("Wallet id, tag or WOTS must be set");
			if ((id != null || ids) && walletFile == null)
				throw new Exception("Wallet file is missing");

			// Filled only in -is mode; whether it is empty later decides whether the per-entry
			// loop runs.
			final List<WalletEntryModel> walletEntries = new ArrayList<>();

			// Assigned once on every branch: parsed hex in direct mode, the entry address for -i,
			// and null for -is.
			final byte[] address;
			if (id == null && !ids) {
				// When both -t and --wots are given, -t is parsed and --wots is ignored; a parse
				// failure is rethrown naming the option that failed.
				if (tag != null) {
					try {
						address = Utils.hexToBytes(tag);
					} catch (final Exception e) {
						throw new Exception("Error while parsing Tag address - " + e.getMessage());
					}
				} else {
					try {
						address = Utils.hexToBytes(wots);
					} catch (final Exception e) {
						throw new Exception("Error while parsing WOTS address - " + e.getMessage());
					}
				}
			} else {

				final char[] pwd;
				// Here the prompt goes to standard output rather than the logger; after copying,
				// the option string is passed to Utils.clear.
				if (password == null) {
					System.out.println("Password:");
					pwd = System.console().readPassword();
				} else {
					pwd = password.toCharArray();
					Utils.clear(password);
				}

				final WalletService walletService = mojo.getWalletService();

				log.fine("Opening wallet");
				final Path walletPath = Paths.get(walletFile);
				final WalletModel wallet = walletService.loadWallet(walletPath, pwd);
				Utils.clear(pwd);

				// -i beats -is when both are given, so walletEntries stays empty and only one
				// address is queried.
				if (id != null) {
					final WalletEntryModel wem = wallet.getWalletEntry(id);
					if (wem == null)
						throw new Exception("Account " + id + " not found");
					log.fine("Index found -> " + wem);
					// For -i the raw address is queried even if the entry has a tag: the tag
					// branch below requires id to be null, so the flow reaches the final balance
					// branch.
					address = wem.getAddress();
				} else {
					address = null;
					for (final WalletEntryModel wem : wallet.getWalletEntries(new ArrayList<>())) {
						// Entries without a secret are left out of the total entirely.
						if (wem.hasSecret()) {
							walletEntries.add(wem);
						}
					}
				}
			}

			// Mapping starts only after the wallet has loaded, so wallet loading errors surface
			// before any network work.
			log.info("Mapping network");
			final List<NodeModel> network = CLI.getMojo().getNetworkService().map(networkSettings.getMapTimeoutAsDuration());
			log.info("" + network.size() + " node(s) mapped");
			log.fine("Network: " + network);
			if (network.size() < quorum)
				throw new Exception("Network size (" + network.size() + ") is less than quorum (" + quorum + ")");

			// If --ids collected no entries, address is null, no branch runs and nothing is printed;
			// -t is not looked up in the wallet modes.
			if (!walletEntries.isEmpty()) {
				// total accumulates the raw network amounts and only the final line converts it to
				// MCM. For example, two entries of 5 and 7 raw units print running totals of 5 and
				// then 12.
				BigInteger total = BigInteger.ZERO;
				for (final WalletEntryModel wem : walletEntries) {
					// Entries that are not updateable are skipped without a query and add nothing
					// to the total.
					if (!wem.isUpdateable()) {
						continue;
					}

					// Untagged entries are queried by address and tagged ones are resolved by tag;
					// an unresolved tag adds nothing to the total.
					if (wem.getTagHex() == null) {
						final NetworkBalance balance = mojo.getNetworkService().balance(wem.getAddress(),
								networkSettings.getNetworkTimeoutAsDuration());
						total = total.add(balance.getBalance());
						log.info("Id:\t" + wem.getId());
						log.info("Consensus:\t" + Utils.formatMCM(Utils.parseSatochisToMCM(balance.getBalance())) + " MCM");
						log.info("Quorum size:\t" + balance.getPeers().size() + "");
						log.info("Quorum:\t\t" + balance.getPeers() + "");
						log.info("Block:\t\t" + balance.getBlockNumber() + " (" + balance.getBlockNumber().toString(16) + ")");
						log.info("Running total balance: " + total + " nMCM");
						log.info("");
					} else {
						log.info("Resolving [" + wem + "]");
						final NetworkResolve resolve = mojo.getNetworkService().resolve(wem.getTag(),
								networkSettings.getNetworkTimeoutAsDuration());
						log.info("Id:\t" + wem.getId());
						if (resolve.getAddress() == null) {
							log.info("Tag not found");
						} else {
							total = total.add(resolve.getBalance());
							log.info("Consensus balance:\t" + Utils.formatMCM(Utils.parseSatochisToMCM(resolve.getBalance())) + " MCM");
							log.info("Consensus wots:\t" + resolve.getAddressHex() + "");
							log.info("Quorum size:\t" + resolve.getPeers().size() + "");
							log.info("Quorum:\t\t" + resolve.getPeers() + "");
							log.info("Block:\t\t" + resolve.getBlockNumber() + " (" + resolve.getBlockNumber().toString(16) + ")");
						}
						log.info("");
					}
				}
				log.info("\n\nTotal wallet balance: " + Utils.formatMCM(Utils.parseSatochisToMCM(total)) + " MCM");
			} else if (tag != null && id == null && !ids) {
				final NetworkResolve resolve = mojo.getNetworkService().resolve(address, networkSettings.getNetworkTimeoutAsDuration());
				if (resolve.getAddress() == null) {
					log.info("Tag not found");
				} else {
					log.info("Consensus balance:\t" + Utils.formatMCM(Utils.parseSatochisToMCM(resolve.getBalance())) + " MCM");
					log.info("Consensus address:\t" + resolve.getAddressHex() + "");
					log.info("Quorum size:\t" + resolve.getPeers().size() + "");
					log.info("Quorum:\t\t" + resolve.getPeers() + "");
					log.info("Block:\t\t" + resolve.getBlockNumber() + " (" + resolve.getBlockNumber().toString(16) + ")");
					log.info("Time:\t\t" + resolve.getTime() + "");
				}
			} else if (address != null) {
				final NetworkBalance balance = mojo.getNetworkService().balance(address, networkSettings.getNetworkTimeoutAsDuration());

				log.info("Consensus:\t" + Utils.formatMCM(Utils.parseSatochisToMCM(balance.getBalance())) + " MCM");
				log.info("Quorum size:\t" + balance.getPeers().size() + "");
				log.info("Quorum:\t\t" + balance.getPeers() + "");
				log.info("Block:\t\t" + balance.getBlockNumber() + " (" + balance.getBlockNumber().toString(16) + ")");
				log.info("Time:\t\t" + balance.getTime() + "");
			}

		} catch (Exception e) {
			log.severe(Utils.formatException(e));
			CLI.exit(e);
		}

		CLI.exit(0);
		return null;
	}
}
