/*
 * Activates a new entry in an encrypted wallet from the command line, with picocli running call().
 * It builds NetworkSettings from the options, initialises CLI, reads the password from -p or the
 * console and loads the wallet. Unless --offline is set, it maps the network and requires at least
 * the quorum of nodes. After activation it can register the new address with a fountain by an HTTP
 * GET, then logs the entry's id, name, tag and address. Any exception is logged and handed to
 * CLI.exit(e), and the success path ends with CLI.exit(0).
 */
package org.draderen.mojo.cli;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NodeModel;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;

import picocli.CommandLine;

@CommandLine.Command(description = "Activate a wallet entry", name = "activate", mixinStandardHelpOptions = true, version = Version.VERSION, showDefaultValues = true)
public class Activate implements Callable<Void> {

	/**
	 * Picocli appends one element per -v occurrence, so -vvv gives three entries; the whole array
	 * is handed to CLI.setLogLevel after init.
	 */
	@CommandLine.Option(names = { "-v", "--verbose" }, description = { "Specify multiple -v options to increase verbosity",
			"For example, `-v -v -v` or `-vvv`" })
	private boolean[] verbosity = { false };

	@CommandLine.Option(names = { "-p", "--password" }, paramLabel = "encryption_password", description = "The password of the wallet file")
	private String password;
	@CommandLine.Parameters(index = "0", paramLabel = "wallet_file", description = "System path of the wallet file")
	private String walletFile;
	@CommandLine.Option(names = { "-r", "--roll-wallet-file" }, paramLabel = "roll_wallet_file", description = "Roll the wallet file when writing")
	private boolean rollWalletFile = false;
	@CommandLine.Option(names = "--fountain", paramLabel = "fountain", description = "Address of the fountain")
	private String fountain;
	@CommandLine.Option(names = { "-t", "--tag" }, paramLabel = "tag", description = "The tag address in hexadecimal")
	private String tag;
	/**
	 * Ignored when -t is also given, since a random tag is only drawn while tag is still null.
	 */
	@CommandLine.Option(names = { "-tg", "--tag-generate" }, paramLabel = "tag_generate", description = "Generate a random tag")
	private boolean tagGenerate;
	@CommandLine.Option(names = { "-n", "--name" }, paramLabel = "account_name", description = "The name of the new address")
	private String accountName;
	/**
	 * Skips network mapping and the quorum check, is passed to wallet.activate, and makes a
	 * fountain option throw.
	 */
	@CommandLine.Option(names = "--offline", paramLabel = "offline", description = "Generate the account offline (skip tag check)")
	private boolean offline;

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
	 * Given in seconds, like the other timeouts below; call() multiplies each one by 1000 before
	 * building NetworkSettings.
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
			// Argument order matters: map depth, map size, map timeout in ms, quorum, network
			// timeout, connect timeout, read timeout, retries, port. With the defaults, mapTimeout
			// 20 becomes 20000 and networkTimout 60 becomes 60000.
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
			// The three bootstrap sources are passed through unchanged, so each may be null when
			// its option is absent.
			networkSettings.setCoreips(bootstrapNodes);
			networkSettings.setCoreIpFile(bootstrapNodeFile);
			networkSettings.setCoreipProviders(bootstrapNodeProvider);

			// CLI.init is called before CLI.getMojo and before the log level is applied; the same
			// networkSettings object later supplies the map and network timeouts as Durations.
			CLI.init(rollWalletFile, networkSettings, null);
			final Mojo mojo = CLI.getMojo();
			CLI.setLogLevel(verbosity);
			final WalletService walletService = mojo.getWalletService();

			final char[] pwd;
			// Without -p the password is read from the console; with -p it is copied into a char
			// array and the option string is passed to Utils.clear.
			if (password == null) {
				log.info("Password:");
				pwd = System.console().readPassword();
			} else {
				pwd = password.toCharArray();
				Utils.clear(password);
			}

			// An explicit -t always wins over -tg; the generated bytes are turned into hex so both
			// paths share the parsing below.
			if (tag == null && tagGenerate) {
				log.finer("Generating random tag");
				tag = Utils.bytesToHex(walletService.randomTag());
			}

			final byte[] tagBytes = tag == null ? null : Utils.hexToBytes(tag);

			log.fine("Opening wallet");
			final Path walletPath = Paths.get(walletFile);
			final WalletModel wallet = walletService.loadWallet(walletPath, pwd);
			// pwd is not needed after loadWallet, so it is cleared before any network work starts.
			Utils.clear(pwd);

			if (!offline) {
				log.info("Mapping network");
				final List<NodeModel> network = CLI.getMojo().getNetworkService().map(networkSettings.getMapTimeoutAsDuration());
				log.info("" + network.size() + " node(s) mapped");
				log.fine("Network: " + network);
				// With the default quorum of 3, mapping only 2 nodes throws here, before anything
				// is activated.
				if (network.size() < quorum)
					throw new Exception("Network size (" + network.size() + ") is less than quorum (" + quorum + ")");
			}

			// Fountain registration needs online mode, checked before anything is activated, and a
			// tagged entry, checked once activation has been attempted.
			if (fountain != null && !fountain.isEmpty() && offline) {
				throw new Exception("Cannot call fountain offline");
			}

			log.fine("Activating new entry");
			// Receives the account name, the optional tag bytes, the offline flag and the network
			// timeout as a Duration from networkSettings.
			final WalletEntryModel wem = wallet.activate(accountName, tagBytes, offline, networkSettings.getNetworkTimeoutAsDuration());

			if (fountain != null && !fountain.isEmpty()) {
				if (wem.getTagHex() == null) {
					throw new Exception("Cannot register a non tagged address");
				}

				log.info("Connecting to fountain " + fountain);
				// The request path is the fountain value, a slash and the address hex, so a
				// fountain value ending in a slash yields a double slash.
				final URL fountainUrl = new URL(fountain + "/" + wem.getAddressHex());
				final HttpURLConnection con = (HttpURLConnection) fountainUrl.openConnection();
				con.setRequestMethod("GET");

				// getResponseCode sends the GET; any status other than exactly 200, including
				// other 2xx codes, is read from the error stream and later thrown.
				final int responseCode = con.getResponseCode();

				final InputStream is;

				if (responseCode != 200) {
					is = con.getErrorStream();
				} else {
					is = con.getInputStream();
				}

				// Lines are concatenated without separators, so line breaks in the body are lost.
				// A non-200 answer without a body has no error stream, so an empty body is read.
				final BufferedReader in = new BufferedReader(new InputStreamReader(is != null ? is : InputStream.nullInputStream(), "UTF-8"));
				final StringBuilder response = new StringBuilder();
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();

				if (responseCode != 200) {
					throw new Exception("Fountain error (" + responseCode + ")- " + response.toString());
				} else {
					log.info("Fountain response: " + response);
				}
			}

			log.fine("Account successfully activated");
			log.info("Account id:\t" + wem.getId());
			log.info("Account name:\t" + wem.getName());
			log.info("Account tag:\t" + wem.getTagHex());
			log.info("Account address:\t" + wem.getAddressHex());

		} catch (Exception e) {
			log.severe(Utils.formatException(e));
			CLI.exit(e);
		}

		CLI.exit(0);
		return null;
	}
}
