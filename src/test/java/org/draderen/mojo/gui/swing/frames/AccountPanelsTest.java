/*
 * Drives the wallet window's New, Import and Restore panels with GuiDriver against the stub node's
 * ledger, and checks both the result text and the wallet or ledger entries that follow. Every test
 * shares the one wallet that wallet() creates per process, so entries from one test remain for the
 * next, and each test uses its own names and tags. Wallet and account files are built with the
 * command line in the temporary directory, funded on the ledger, then picked through the file
 * chooser. The mnemonic restore needs an empty wallet, so it runs RecoverAndExit in a second JVM
 * and parses that process's printed entries.
 */
package org.draderen.mojo.gui.swing.frames;

import static org.draderen.mojo.gui.swing.frames.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import org.draderen.mojo.Main;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.gui.swing.GUI;
import org.draderen.protocol.Tag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import node.StubNode;

/**
 * The account panels: a new account (random tag, fountain, offline, a tag taken on the node), an
 * account file imported, the address pool expanded, and funds restored from a backup wallet file
 * and from a mnemonic.
 */
class AccountPanelsTest {

	/**
	 * The test and the child process both derive the seed from these words with the passphrase
	 * "phrase", so they reach the same addresses.
	 */
	private static final String MNEMONIC = "abandon ability able about above absent absorb abstract absurd abuse access accident";

	/**
	 * Holds the CLI wallets, the exported account file, and the mnemonic wallet with the settings
	 * the child process reads.
	 */
	@TempDir
	Path dir;

	@Test
	void newAccountWithRandomTagFountainOrOffline() throws Exception {
		WalletFrame frame = wallet();
		// Adds three entries to the shared wallet before the three activations below.
		GUI.getMojo().getWalletService().getWallet().expand(3, new ArrayList<>());

		// a random tag, checked on the network
		NewAccountPanel panel = open(frame, "New", NewAccountPanel.class);
		set(field(panel, "Name"), "b-random");
		// The panel fills the Tag field only after a network check, so the test waits for a tag as
		// long as the hex tags used below before reading it.
		click(label(panel, "Random"));
		JTextComponent tag = field(panel, "Tag");
		waitFor(() -> call(tag::getText).length() == 24, "random tag");
		String random = call(tag::getText);
		click(label(panel, "Create"));
		// result() waits for the progress window and closes it; the new entry must then carry
		// exactly the tag that was shown.
		assertEquals("Account successfully activated !", result());
		assertEquals(random, entry("b-random").getTagHex());

		// the fountain credits the new tagged address
		panel = open(frame, "New", NewAccountPanel.class);
		set(field(panel, "Name"), "b-fountain");
		set(field(panel, "Tag"), "b10000000000000000000001");
		set(field(panel, "Fountain URL"), "http://127.0.0.1:" + stub.getHttpPort() + "/fountain");
		// The fountain URL points at the stub node's HTTP port, so the ledger must then map the
		// tag to the wallet's new address with FOUNTAIN_AMOUNT.
		click(label(panel, "Create"));
		assertEquals("Account successfully activated !", result());
		String address = entry("b-fountain").getAddressHex();
		assertEquals(address, stub.getLedger().getEntryFromTag("b10000000000000000000001").getAddress());
		assertEquals(StubNode.FOUNTAIN_AMOUNT, stub.getLedger().getBalance(address));

		// a tag taken on the node is refused online, and taken offline
		stub.getLedger().create(taggedAddress("b10000000000000000000002"), stub.getHeight(), BigInteger.valueOf(900));
		// The ledger already holds this tag on an address outside the wallet, so the online create
		// must fail with the node's message and leave no entry named b-offline.
		panel = open(frame, "New", NewAccountPanel.class);
		set(field(panel, "Name"), "b-offline");
		set(field(panel, "Tag"), "b10000000000000000000002");
		click(label(panel, "Create"));
		assertEquals("Error: Tag already exists", result());
		assertNull(entry("b-offline"));
		// doClick runs inside call, on the event thread; with Offline ticked the same tag is
		// accepted and stored on the new entry.
		JCheckBox offline = all(panel, JCheckBox.class, c -> "Offline".equals(c.getText())).get(0);
		call(() -> {
			offline.doClick();
			return null;
		});
		click(label(panel, "Create"));
		assertEquals("Account successfully activated !", result());
		assertEquals("b10000000000000000000002", entry("b-offline").getTagHex());
	}

	@Test
	void importAccountFile() throws Exception {
		WalletFrame frame = wallet();
		// A one-entry CLI wallet gets a tag offline, its entry 0 is exported with its secret, and
		// that address is funded so the import can show it.
		Path from = cliWallet("from", 1);
		cli("activate", from.toString(), "-p", PASSWORD, "--offline", "-t", "b10000000000000000000011");
		Path file = dir.resolve("account.mcma");
		cli("export", from.toString(), file.toString(), "-p", PASSWORD, "-i", "0", "--secret");
		String address = addresses(from).get(0);
		stub.getLedger().create(address, stub.getHeight(), BigInteger.valueOf(4000));

		ImportPanel panel = open(frame, "Import", ImportPanel.class);
		click(label(panel, "JSON file"));
		chooseFile(file.toFile());
		JTextComponent shown = field(panel, "Address");
		// The panel parses the chosen file asynchronously, so the Address field is polled until it
		// matches the address read from the CLI wallet.
		waitFor(() -> address.equals(call(shown::getText)), "parsed address");
		assertEquals("b10000000000000000000011", call(((JTextComponent) field(panel, "Tag"))::getText));
		set(field(panel, "Name"), "b-imported");
		click(label(panel, "Import"));
		assertEquals("Account successfully created !", result());
		assertEquals(address, entry("b-imported").getAddressHex());
	}

	@Test
	void expandAddsUnusedAddresses() throws Exception {
		WalletFrame frame = wallet();
		// Counted first, because earlier tests leave entries in the shared wallet; for example 10
		// unused entries must become 14 after a batch of 4.
		long unused = unused();
		NewAccountPanel panel = open(frame, "New", NewAccountPanel.class);
		click(label(panel, "Expand address pool"));
		ExpandPanel expand = shown(frame, ExpandPanel.class);
		set(field(expand, "Batch size (1 - 1000)"), "4");
		click(label(expand, "Expand"));
		assertEquals("Address pool successfully expanded !", result());
		assertEquals(unused + 4, unused());
	}

	@Test
	void restoreFundedEntriesOfABackupFile() throws Exception {
		WalletFrame frame = wallet();
		// Three entries, the first activated untagged and the second tagged; only the first two
		// are funded, so the third must be skipped by the restore.
		Path backup = cliWallet("backup", 3);
		cli("activate", backup.toString(), "-p", PASSWORD, "--offline");
		cli("activate", backup.toString(), "-p", PASSWORD, "--offline", "-t", "b10000000000000000000021");
		List<String> backupAddresses = addresses(backup);
		stub.getLedger().create(backupAddresses.get(0), stub.getHeight(), BigInteger.valueOf(3000));
		stub.getLedger().create(backupAddresses.get(1), stub.getHeight(), BigInteger.valueOf(8000));

		RestorePanel panel = open(frame, "Restore", RestorePanel.class);
		click(label(panel, "Browse"));
		chooseFile(backup.toFile());
		set(field(panel, "Password"), PASSWORD);
		click(label(panel, "Restore"));
		assertEquals("Wallet successfully restored !", result());
		List<String> walletAddresses = new ArrayList<>();
		for (WalletEntryModel wem : GUI.getMojo().getWalletService().getWallet().getWalletEntries(new ArrayList<>()))
			walletAddresses.add(wem.getAddressHex());
		// Addresses 0 and 1 have ledger balances and must be present; address 2 has none and must
		// not be.
		assertTrue(walletAddresses.containsAll(backupAddresses.subList(0, 2)));
		assertFalse(walletAddresses.contains(backupAddresses.get(2)));
	}

	/**
	 * In a process of its own, as a wallet made from the mnemonic and still empty is needed: the
	 * funded addresses derived from the mnemonic are added, active, the others archived.
	 */
	@Test
	void restoreFundedAddressesOfAMnemonic() throws Exception {
		wallet();
		WalletService walletService = GUI.getMojo().getWalletService();
		// Derives WOTS 0 to 2 from the seed; 1 is funded as is, 2 only under its tag, and 0 not at
		// all.
		byte[] seed = walletService.deterministicSeed(MNEMONIC, "phrase".toCharArray());
		Map<Integer, WOTS> wotss = walletService.deterministicWOTS(seed, 0, 3, new TreeMap<>());
		String tagged = Utils.bytesToHex(Tag.tag(wotss.get(2).getAddress(), Utils.hexToBytes("b10000000000000000000031")));
		stub.getLedger().create(wotss.get(1).getAddressHex(), stub.getHeight(), BigInteger.valueOf(4000));
		stub.getLedger().create(tagged, stub.getHeight(), BigInteger.valueOf(6000));
		Path file = dir.resolve("mnemonic.mcm");
		// The wallet file built from the same seed is the one the child process opens.
		walletService.init(file, "m", PASSWORD.toCharArray(), 10000, seed, "gzip", 0);

		// The child runs with dir as its working directory, so its settings file with the node's
		// port is written there.
		writeSettings(dir, stub.getPort());
		// Same JVM and classpath, running RecoverAndExit; stderr is merged so the output used in
		// assertion messages holds both streams.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), RecoverAndExit.class.getName(), file.toString()).directory(dir.toFile())
				.redirectErrorStream(true).start();
		// A child that is still running after 180 seconds is killed; its output is still read so
		// the failure shows what it printed.
		boolean ended = process.waitFor(180, TimeUnit.SECONDS);
		if (!ended)
			process.destroyForcibly();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(ended, out);
		assertEquals(0, process.exitValue(), out);
		// Each expected line ends in a newline, so an address must match whole; the unfunded entry
		// 0 is archived and the funded ones are active.
		assertTrue(out.contains("Entry 0 Archived " + wotss.get(0).getAddressHex() + "\n"), out);
		assertTrue(out.contains("Entry 1 Active " + wotss.get(1).getAddressHex() + "\n"), out);
		assertTrue(out.contains("Entry 2 Active " + tagged + "\n"), out);
	}

	/** The user's side of {@link #restoreFundedAddressesOfAMnemonic()}. */
	static class RecoverAndExit {
		public static void main(String[] args) throws Exception {
			// Starts the GUI in this new process, reading the settings written into its working
			// directory.
			Main.main(new String[] { "gui" });
			StartFrame start = window(StartFrame.class);
			// The component two places after the Wallet file label is clicked to open the file
			// chooser.
			click(next(label(start, "Wallet file"), 2));
			chooseFile(Path.of(args[0]).toFile());
			set(field(start, "Password"), PASSWORD);
			click(label(start, "Open"));
			WalletFrame frame = window(WalletFrame.class);
			RestorePanel panel = open(frame, "Restore", RestorePanel.class);
			set(field(panel, "Seed phrase"), MNEMONIC);
			set(field(panel, "Passphrase"), "phrase");
			click(label(panel, "Recover"));
			MnemonicRestoreBatchFrame batch = window(MnemonicRestoreBatchFrame.class);
			set(all(batch, JTextComponent.class, c -> true).get(0), "3");
			click(label(batch, "Continue"));
			// Polls every showing label for the running total of 3 before stopping the recovery.
			waitFor(() -> call(() -> !all(null, JLabel.class,
					l -> l.isShowing() && String.valueOf(l.getText()).contains("Total address(es) recovered: 3")).isEmpty()),
					"second batch");
			click(label(window(MnemonicRestoreBatchFrame.class), "Stop"));
			waitFor(() -> all(null, MnemonicRestoreBatchFrame.class, w -> w.isShowing()).isEmpty(), "batch closing");
			// Prints one line per entry in the form the parent searches for: id, status, address.
			for (WalletEntryModel wem : GUI.getMojo().getWalletService().getWallet().getWalletEntries(new ArrayList<>()))
				System.out.println("Entry " + wem.getId() + " " + wem.getStatus() + " " + wem.getAddressHex());
			click(label(frame, "Exit"));
			// Main does not return after Exit; the process is expected to end from the program,
			// and the parent's timeout covers a run where it does not.
			Thread.sleep(60_000);
		}
	}

	/**
	 * Counts entries whose status is the text "Unused".
	 */
	private static long unused() {
		return GUI.getMojo().getWalletService().getWallet().getWalletEntries(new ArrayList<>()).stream()
				.filter(wem -> "Unused".equals(wem.getStatus())).count();
	}

	/**
	 * Creates the wallet with the shared password and 10000 PBKDF2 iterations, expanded by the
	 * given count.
	 */
	private Path cliWallet(String name, int expand) throws Exception {
		Path wallet = dir.resolve(name + ".mcm");
		cli("init", wallet.toString(), "-p", PASSWORD, "--pbkdf2", "10000", "-e", "" + expand);
		return wallet;
	}

	private static void cli(String... args) throws Exception {
		// Runs the CLI in this process; a non-zero exit code fails the test with the arguments as
		// message.
		assertEquals(0, Main.commandLine().execute(args), Arrays.toString(args));
	}

	/** The addresses of the wallet file, by id. */
	private static List<String> addresses(Path wallet) throws Exception {
		// Reads the file with the shared password, outside the open wallet, in the order read
		// returns.
		List<String> addresses = new ArrayList<>();
		for (WalletEntryModel wem : GUI.getMojo().getWalletService().read(wallet, PASSWORD.toCharArray(),
				new ArrayList<>()))
			addresses.add(wem.getAddressHex());
		return addresses;
	}

	/** An address of no wallet here, carrying the tag. */
	private static String taggedAddress(String tag) {
		byte[] address = new byte[2208];
		Arrays.fill(address, (byte) 7);
		// The hex of Tag.tag over the fixed bytes and the tag is what the ledger stores as the
		// tagged address.
		return Utils.bytesToHex(Tag.tag(address, Utils.hexToBytes(tag)));
	}

}
