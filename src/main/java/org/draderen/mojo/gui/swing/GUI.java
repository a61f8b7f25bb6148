/*
 * Holds the Swing client's process-wide state in static fields and runs its startup and shutdown.
 * Callers must call setMojo and setLogger before start. start copies the bundled settings into the
 * working directory if they are absent and loads them. It then configures the Mojo's wallet and
 * network services from setting values and shows the theme's start frame. Any failure in start
 * goes to exit, which saves settings, closes the wallet and ends the JVM. Two registries of wallet
 * entry ids mark activations and transactions in flight, and getArchivables checks both before
 * choosing entries by network state and age.
 */
package org.draderen.mojo.gui.swing;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.log.LogListener;
import org.draderen.mojo.api.log.LogService;
import org.draderen.mojo.api.network.NetworkAutoMap;
import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.network.NetworkTagEntry;
import org.draderen.mojo.api.network.NodeModel;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletFileStrategyModel;
import org.draderen.mojo.api.wallet.WalletUpdateStrategy;

public abstract class GUI {

	/**
	 * Ids of entries whose activation is in flight; a concurrent set, so callers need no extra
	 * lock.
	 */
	private final static Set<Integer> activationPending = ConcurrentHashMap.newKeySet();

	/**
	 * Keyed by a transaction's change entry id, each value holds the ids of that transaction's
	 * destination and source entries; this plain HashMap is only touched inside
	 * synchronized(transactionPending).
	 */
	private final static Map<Integer, Set<Integer>> transactionPending = new HashMap<>();

	private static Mojo mojo;

	/**
	 * Time source given to start and handed on to the wallet and network services; getArchivables
	 * reads "now" from it.
	 */
	private static Supplier<LocalDateTime> clock;

	private static Settings settings;

	private static Logger log;

	/**
	 * Set only at the end of a successful start, so a second call throws instead of building the
	 * services twice.
	 */
	private static boolean started;

	/**
	 * Treats a null entry as not pending, whereas the add and remove methods dereference their
	 * argument.
	 */
	public static boolean isActivationPending(WalletEntryModel wem) {
		if (wem == null)
			return false;
		return activationPending.contains(wem.getId());
	}

	public static void addActivationPending(WalletEntryModel wem) {
		activationPending.add(wem.getId());
	}

	public static void removeActivationPending(WalletEntryModel wem) {
		activationPending.remove(wem.getId());
	}

	public static boolean isTransactionPending(WalletEntryModel wem) {
		if (wem == null)
			return false;

		// The ids are read before the map is locked: an entry locks itself for its id, and the
		// dashboards ask for the marker while holding an entry's lock.
		final int id = wem.getId();
		synchronized (transactionPending) {
			return transactionPending.containsKey(id);
		}
	}

	/**
	 * Registers under change's id; a null destination or source is simply not recorded, and a
	 * repeated call for the same change id merges into the existing set instead of replacing it.
	 */
	public static void addTransactionPending(WalletEntryModel change, WalletEntryModel destination,
			WalletEntryModel source) {

		final int changeId = change.getId();
		final Integer destinationId = destination == null ? null : destination.getId();
		final Integer sourceId = source == null ? null : source.getId();
		synchronized (transactionPending) {
			Set<Integer> ids = transactionPending.computeIfAbsent(changeId, k -> new HashSet<>());
			if (destinationId != null)
				ids.add(destinationId);
			if (sourceId != null)
				ids.add(sourceId);
		}
	}

	/**
	 * Drops the whole record keyed by this id, so it only clears a transaction when given its
	 * change entry; ids recorded as destination or source elsewhere stay.
	 */
	public static void removeTransactionPending(WalletEntryModel wem) {
		final int id = wem.getId();
		synchronized (transactionPending) {
			transactionPending.remove(id);
		}
	}

	/**
	 * 
	 * Selects all wallet entries that can be archived.
	 * 
	 * @param <D>         Destination collection type
	 * @param destination Destination collection
	 * 
	 * @return the destination collection
	 */
	public static <D extends Collection<WalletEntryModel>> D getArchivables(final D destination) {

		final List<WalletEntryModel> walletEntryModels = getMojo().getWalletService().getWallet()
				.getWalletEntries(new ArrayList<>());

		// Groups by tag hex, or by address hex when the entry has no tag; each entry is still
		// judged on its own below, so grouping only sets the visiting order.
		final Map<String, List<WalletEntryModel>> groups = new HashMap<>();

		for (WalletEntryModel wem : walletEntryModels) {
			final String address = wem.getTagHex() == null ? wem.getAddressHex() : wem.getTagHex();
			final List<WalletEntryModel> group = groups.computeIfAbsent(address, k -> new ArrayList<>());
			group.add(wem);
		}

		final LocalDateTime now = clock.get();
		// Read on every call, so a changed setting applies to the next selection.
		final Duration archiveDelay = getSettings().getMillisecAsDuration("wallet.archive.delay");

		for (Map.Entry<String, List<WalletEntryModel>> entry : groups.entrySet()) {
			final List<WalletEntryModel> group = entry.getValue();

			for (WalletEntryModel wem : group) {

				// skip entry if
				// - no secret
				if (!wem.hasSecret())
					continue;
				// - non updateable
				if (!wem.isUpdateable())
					continue;
				// - activation pending
				if (isActivationPending(wem))
					continue;
				// - transaction pending
				if (isTransactionPending(wem))
					continue;
				// - source or destination of a pending transaction
				final int id = wem.getId();
				// Scans every pending transaction's id set, keeping out entries used as
				// destination or source; the continue leaves the synchronized block, releasing the
				// lock.
				synchronized (transactionPending) {
					if (transactionPending.values().stream().anyMatch(ids -> ids.contains(id)))
						continue;
				}

				final NetworkBalance networkBalance = wem.getBalance();
				final NetworkTagEntry networkTagEntry = wem.getNetworkTagEntry();

				// skip entry if
				// - doesn't exists on network
				if (networkBalance == null && networkTagEntry == null)
					continue;
				// - un-used on the network
				if (networkBalance != null && networkBalance.getBlockNumber().signum() <= 0)
					continue;
				// Any present block number of zero or less rejects the entry; after that, a valid
				// entry passes only when spent with a null or non-positive balance amount, while
				// an invalid entry passes regardless.
				if (networkTagEntry != null && networkTagEntry.getBlockNumber().signum() <= 0)
					continue;
				// - unspent or non zero
				if (wem.isValid() && (!wem.isSpent() || wem.getBalanceAmount() != null
						&& wem.getBalanceAmount().signum() > 0))
					continue;

				// skip entry that doesn't respect delay
				final Duration elapsed = Duration.between(wem.getStatusUpdateTime(), now);
				// The comparison is strict: with a 10-minute delay, an entry whose status changed
				// exactly 10 minutes ago is still skipped.
				if (elapsed.compareTo(archiveDelay) > 0)
					destination.add(wem);

			}

		}

		return destination;
	}

	/**
	 * The accessors throw instead of returning null, so a missing setup step shows up at the first
	 * use.
	 */
	public synchronized static Mojo getMojo() {
		if (mojo == null)
			throw new RuntimeException("Mojo not set");
		return mojo;
	}

	public synchronized static void setMojo(Mojo mojo) {
		GUI.mojo = mojo;
	}

	public synchronized static Settings getSettings() {
		if (settings == null)
			throw new RuntimeException("Settings not set");
		return settings;
	}

	public synchronized static void setSettings(Settings settings) {
		GUI.settings = settings;
	}

	public synchronized static Logger getLogger() {
		if (log == null)
			throw new RuntimeException("Logger not set");
		return log;
	}

	public synchronized static void setLogger(Logger log) {
		GUI.log = log;
	}

	/**
	 * Uses the log field directly, so the logger must be set first; a failing settings save is
	 * only logged, never thrown.
	 */
	public synchronized static void save() {
		log.info("Saving settings");
		try {
			settings.save();
		} catch (Exception e) {
			log.severe("Error while saving settings - " + Utils.formatException(e));
		}
	}

	/**
	 * Although declared to throw, every failure inside is caught and ends the process through
	 * exit(-1).
	 */
	public synchronized static void start(Supplier<LocalDateTime> clock) throws Exception {

		if (started)
			throw new IllegalStateException("Already started");

		try {
			GUI.clock = clock;

			// init settings
			final Path settingsPath = Paths.get("mojo.gui.settings.properties");
			// An existing settings file is never overwritten; only a missing one is filled from
			// the classpath copy.
			if (!Files.exists(settingsPath)) {
				try (final InputStream is = Settings.class.getResourceAsStream("/mojo.gui.settings.properties")) {
					final ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int read;
					// Copies in 1024-byte chunks until read reports end of stream with -1.
					while ((read = is.read(buffer)) > 0)
						baos.write(buffer, 0, read);
					Files.write(settingsPath, baos.toByteArray());
				}
			}

			if (!Files.exists(settingsPath))
				throw new Exception("Gui properties not found");

			// load settings
			final Settings settings = new Settings(settingsPath);
			setSettings(settings);

			// init log service
			final LogService logService = getMojo().getLogService();
			// Echoes records at SEVERE or above to stderr, formatted by the log service.
			logService.addListener(new LogListener() {

				@Override
				public void onLog(LogRecord record) {
					if (record.getLevel().intValue() >= Level.SEVERE.intValue()) {
						System.err.println(logService.format(record));
					}
				}
			});

			// wallet update settings
			final int updateThreads = settings.getInteger("wallet.update.threads");
			final Duration updateTimeout = settings.getMillisecAsDuration("wallet.update.timeout");
			final Duration updateHeartbeat = settings.getMillisecAsDuration("wallet.update.heartbeat");
			final Duration mapTimeout = settings.getMillisecAsDuration("network.map.timeout");

			// init wallet service
			final Logger log = getLogger();

			// Temp files go to the system temp directory with the wallet's extension;
			// getBackupPath returns null unless wallet.backup.active is exactly TRUE, so null or
			// false both disable backups.
			final WalletFileStrategyModel walletFileStrategy = new WalletFileStrategyModel() {

				@Override
				public Path getTempPath() throws Exception {
					return File.createTempFile("new-", "." + GUI.getMojo().getWalletService().getWalletFileExtension())
							.toPath();
				}

				@Override
				public Path getBackupPath(Path current) throws Exception {
					if (Boolean.TRUE.equals(GUI.getSettings().getBoolean("wallet.backup.active")))
						return Utils.backupFileName(current);
					else
						return null;
				}
			};
			// The delay is the network map timeout, not a wallet setting; the other values come
			// from the wallet.update settings.
			final WalletUpdateStrategy walletUpdateStrategy = new WalletUpdateStrategy() {

				@Override
				public Duration getDelay() {
					return mapTimeout;
				}

				@Override
				public Duration getNetworkTimeout() {
					return updateTimeout;
				}

				@Override
				public int getParallelism() {
					return updateThreads;
				}

				@Override
				public Duration getHeartbeat() {
					return updateHeartbeat;
				}

			};
			mojo.initWalletService(walletFileStrategy, walletUpdateStrategy, clock, log);

			// init network service

			final int mapMaxDepth = settings.getInteger("network.map.maxDepth");
			final int mapMaxSize = settings.getInteger("network.map.maxSize");
			final Duration mapHeartbeat = settings.getMillisecAsDuration("network.map.heartbeat");
			final NetworkAutoMap autoMap = new NetworkAutoMap(mapHeartbeat, mapTimeout);
			final int peersSize = settings.getInteger("network.quorum.size");
			final int socketTimeout = settings.getInteger("network.socket.connect.timeout");
			final int readTimeout = settings.getInteger("network.socket.read.timeout");
			final int timeoutRetries = settings.getInteger("network.socket.timeout.retries");
			final int port = settings.getInteger("network.port");

			// Three sources are tried in order, each later one only while the list is still empty.
			final List<NodeModel> coreNodes = new ArrayList<>();

			// load core nodes from ips
			final List<String> coreips = settings.getCoreips();
			mojo.parseNodes(coreips, port, coreNodes);

			// load ips from file
			if (coreNodes.isEmpty()) {
				String coreIpFile = settings.getCoreipFile();
				if (coreIpFile != null && !coreIpFile.isEmpty()) {
					final Path coreipFilePath = Paths.get(coreIpFile);
					if (Files.exists(coreipFilePath))
						mojo.parseNodes(Files.readAllBytes(coreipFilePath), port, coreNodes);
				}
			}

			// load ips from providers
			if (coreNodes.isEmpty()) {
				// Stops once peersSize nodes are found: with a size of 3 and a first provider
				// giving 4 nodes, later providers are not asked; a failing provider is printed and
				// the next one tried.
				for (String provider : settings.getCoreipProviders()) {
					if (coreNodes.size() >= peersSize)
						break;
					try {
						byte[] coreipLst = mojo.downloadCoreipList(new URL(provider));
						mojo.parseNodes(coreipLst, port, coreNodes);
					} catch (Exception e) {
						System.out.println(
								"Error while downloading coreip list from " + provider + " - " + e.getMessage());
					}
				}
			}

			// An empty list is still passed to the network service; this only prints a notice.
			if (coreNodes.isEmpty())
				System.out.println("Zero core node found");

			final Logger networkLog = logService.getLogger(NetworkService.class.getSimpleName());

			mojo.initNetworkService(coreNodes, mapMaxDepth, mapMaxSize, autoMap, peersSize, socketTimeout, readTimeout,
					timeoutRetries, clock, networkLog);

			// init gui context
			System.out.println("Initializing gui context");

			log.info("Setting look & feel");
			// If the system look and feel fails, Swing's default stays and startup continues.
			try {
				// Set system look and feel
				UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			} catch (Exception e) {
				log.warning("Error while setting look & feel - " + Utils.formatException(e));
			}

			JFrame loginFrame = settings.getColorTheme().getStartFrame();
			loginFrame.setLocationRelativeTo(null);
			loginFrame.setVisible(true);

			// Reached only after the frame is visible, so any earlier failure leaves this false.
			started = true;

		} catch (Exception e) {
			System.err.println(Utils.formatException(e));
			exit(-1);
		}

	}

	/**
	 * Always ends in System.exit, even if closing the wallet throws; it reads the log field
	 * directly, so the logger must be set.
	 */
	public static void exit(int code) {
		save();

		try {
			log.info("Closing wallet");
			System.out.println("Closing wallet");

			getMojo().closeWallet();
		} catch (Exception e) {
			log.severe("Error while closing wallet - " + Utils.formatException(e));
			System.err.println("Error while closing wallet - " + Utils.formatException(e));
		}

		log.info("Exiting");
		System.out.println("Exiting");
		System.exit(code);
	}

	/**
	 * A null value is copied as an empty string, and no clipboard owner is registered to be told
	 * of later changes.
	 */
	public static void putInClipboard(String data) {
		if (data == null)
			data = "";
		final StringSelection stringSelection = new StringSelection(data);
		final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, null);
	}

}
