/*
 * Runs the network commands end to end through the program's start. Wallets are made and activated
 * offline, and a StubNode is created from a ledger file of address and amount lines. Each command
 * then runs with options pointing at that node, and the test checks the output, the node's ledger
 * or the wallet file. The stub field lives for one test and is closed afterwards; startNodes must
 * run before net, which reads the stub's port.
 */
package org.draderen.mojo.cli;

import static org.draderen.mojo.cli.CommandRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.draderen.mojo.Main;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.protocol.Tag;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import node.StubNode;

/**
 * The network commands, run through the program's start against three stand-in nodes.
 */
class NetworkCommandsTest {

	/**
	 * Password of every wallet and backup made here; entries() decrypts with it too.
	 */
	private static final String PWD = "pass";

	@TempDir
	Path dir;

	/**
	 * Set by startNodes and null until then; net dereferences it for the port, so every test
	 * starts its nodes before building a networked command.
	 */
	private StubNode stub;

	@AfterEach
	void stop() {
		if (stub != null)
			stub.close();
	}

	@Test
	void balanceByTagWotsIdAndWholeWallet() throws Exception {
		Path wallet = wallet("w", 2);
		// The two activations take entries 0 and 1 in that order, as the address lookups below
		// assume: 0 carries the tag, 1 has none.
		ok(run("activate", wallet.toString(), "-p", PWD, "--offline", "-t", "a10000000000000000000001"));
		ok(run("activate", wallet.toString(), "-p", PWD, "--offline"));
		String tagged = address(wallet, 0), plain = address(wallet, 1);
		// Each ledger line is an address and an amount in nMCM; mcm() turns these amounts into the
		// text the commands print.
		startNodes(tagged + " 5000", plain + " 7000");

		String out = ok(run(net("balance", "-t", "a10000000000000000000001")));
		assertTrue(out.contains("Consensus balance:\t" + mcm(5000) + " MCM") && out.contains("Consensus address:\t" + tagged), out);
		assertTrue(ok(run(net("balance", "--wots", plain))).contains("Consensus:\t" + mcm(7000) + " MCM"));
		assertTrue(ok(run(net("balance", "-w", wallet.toString(), "-p", PWD, "-i", "0"))).contains("Consensus:\t" + mcm(5000) + " MCM"));
		// -is sums the whole wallet: 5000 + 7000 = 12000 nMCM.
		assertTrue(ok(run(net("balance", "-w", wallet.toString(), "-p", PWD, "-is"))).contains("Total wallet balance: " + mcm(12000) + " MCM"));

		// fewer nodes than the quorum
		CommandRun few = run(net("balance", "--wots", plain, "-npq", "4"));
		// A quorum of four, above the three nodes reported, must make the command exit with a
		// non-zero code.
		assertNotEquals(0, few.code());
		assertTrue(few.out().contains("Network size (3) is less than quorum (4)"), few.out());
	}

	@Test
	void resolveKnownAndUnknownTag() throws Exception {
		String owner = taggedAddress("b10000000000000000000001");
		startNodes(owner + " 900");

		String coreIpList = "http://127.0.0.1:" + stub.getHttpPort() + "/coreip.lst";
		assertTrue(ok(run(net(new String[] { "resolve", "b10000000000000000000001" }, "-nnp", coreIpList))).contains("Consensus:\t" + owner));
		assertTrue(ok(run(net("resolve", "b10000000000000000000002"))).contains("Tag not found"));
	}

	@Test
	void activateChecksTheTagAndCallsTheFountain() throws Exception {
		Path wallet = wallet("w", 2);
		// Only the ..02 tag is in the ledger, so the ..01 tag used first is free and the second
		// activation hits a taken tag.
		startNodes(taggedAddress("c10000000000000000000002") + " 900");
		String fountain = "http://127.0.0.1:" + stub.getHttpPort() + "/fountain";

		ok(run(net("activate", wallet.toString(), "-p", PWD, "-t", "c10000000000000000000001", "--fountain", fountain)));
		// After activation the ledger maps the tag to entry 0, and the fountain has credited that
		// address.
		assertEquals(address(wallet, 0), stub.getLedger().getEntryFromTag("c10000000000000000000001").getAddress());
		assertEquals(StubNode.FOUNTAIN_AMOUNT, stub.getLedger().getBalance(address(wallet, 0)));

		// a tag already taken
		CommandRun taken = run(net("activate", wallet.toString(), "-p", PWD, "-t", "c10000000000000000000002"));
		assertNotEquals(0, taken.code());
		assertTrue(taken.out().contains("Tag already exists"), taken.out());
	}

	@Test
	void importChecksTheTagOnline() throws Exception {
		Path from = wallet("from", 1);
		// The account is tagged offline and exported with its secret; the ledger then holds its
		// address, so the online import can find it.
		ok(run("activate", from.toString(), "-p", PWD, "--offline", "-t", "d10000000000000000000001"));
		Path account = dir.resolve("account.mcma");
		ok(run("export", from.toString(), account.toString(), "-p", PWD, "-i", "0", "--secret"));
		startNodes(address(from, 0) + " 4000");
		Path wallet = wallet("to", 0);

		ok(run(net("import", wallet.toString(), account.toString(), "-p", PWD)));
		assertEquals(address(from, 0), address(wallet, 0));
	}

	@Test
	void signThenPushSpendsTheSource() throws Exception {
		Path wallet = wallet("w", 2);
		ok(run("activate", wallet.toString(), "-p", PWD, "--offline"));
		ok(run("activate", wallet.toString(), "-p", PWD, "--offline"));
		String source = address(wallet, 0), change = address(wallet, 1);
		String destination = taggedAddress("e10000000000000000000001");
		startNodes(source + " 10000", destination + " 1000");
		Path tx = dir.resolve("tx.mcmtx");

		// Sends 2000 from entry 0 with entry 1 as change: the destination goes from 1000 to 3000,
		// and the change of 7500 leaves 500 of the 10000 unaccounted as fee.
		ok(run(net("sign", "2000", tx.toString(), "-w", wallet.toString(), "-p", PWD, "-si", "0", "-dtag", "e10000000000000000000001", "-ci", "1")));
		// one node: the send spaces its nodes seconds apart
		String[] push = net("push", tx.toString(), "-f", "-w", wallet.toString(), "-p", PWD, "-nmd", "1", "-npq", "1");
		ok(run(push));
		assertEquals("Spent", entry(wallet, 0).getStatus());
		assertEquals(BigInteger.ZERO, stub.getLedger().getBalance(source));
		assertEquals(BigInteger.valueOf(3000), stub.getLedger().getBalance(destination));
		assertEquals(BigInteger.valueOf(7500), stub.getLedger().getBalance(change));

		// the source lacks the funds now
		CommandRun again = run(push);
		assertNotEquals(0, again.code());
		assertTrue(again.out().contains("Balance must be positive"), again.out());
	}

	/**
	 * In a child process under script, which gives recover the console that its batch prompt reads.
	 */
	@Test
	void recoverFindsFundedMnemonicAddresses() throws Exception {
		String mnemonic = "abandon ability able about above absent absorb abstract absurd abuse access accident";
		// Builds the app in this process, as entries() does, so the wallet service derives the
		// same WOTS the child recover will find.
		Main.commandLine();
		CLI.init(false, null, null);
		WalletService walletService = CLI.getMojo().getWalletService();
		// Derives from the mnemonic with an empty passphrase; ids 1 and 2 of the result are funded
		// below.
		Map<Integer, WOTS> wotss = walletService.deterministicWOTS(walletService.deterministicSeed(mnemonic, new char[0]), 0, 3, new TreeMap<>());
		String tagged = Utils.bytesToHex(Tag.tag(wotss.get(2).getAddress(), Utils.hexToBytes("f10000000000000000000001")));
		// Funded 4000 + 6000 = 10000 nMCM over two addresses, the totals the batch line must
		// report.
		startNodes(wotss.get(1).getAddressHex() + " 4000", tagged + " 6000");
		Path path = dir.resolve("recovered.mcm");

		// One shell line for script -c; the single quotes keep the twelve words a single -mw
		// argument.
		String command = String.join(" ", net(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "recover", path.toString(), "-p", PWD, "--pbkdf2",
				"10000", "-mw", "'" + mnemonic + "'"));
		// script -q runs quietly, -e passes on the child's exit code, -c names the command and
		// /dev/null discards the typescript.
		Process process = new ProcessBuilder("script", "-qec", command, "/dev/null").redirectErrorStream(true).start();
		// Answers the recover prompts, one per line.
		process.getOutputStream().write("3\n0\n".getBytes(StandardCharsets.UTF_8));
		process.getOutputStream().flush();
		// Bounded at 120 seconds; on timeout the output is not read and 'timed out' becomes the
		// failure text.
		boolean ended = process.waitFor(120, TimeUnit.SECONDS);
		String out = ended ? new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "timed out";
		process.destroyForcibly();
		assertTrue(ended && out.contains("Batch result: 10000 nMCM recovered from 2 address(es)"), out);
		// Unfunded entry 0 ends Archived while the two funded entries stay Active.
		assertEquals("Archived", entry(path, 0).getStatus());
		assertEquals("Active", entry(path, 1).getStatus());
		assertEquals("Active", entry(path, 2).getStatus());
		assertEquals(tagged, address(path, 2));
	}

	@Test
	void restoreImportsFundedBackupEntries() throws Exception {
		// Three entries: entry 0 is activated untagged, entry 1 with a tag, and entry 2 stays
		// Unused and unfunded, so restore finds two funded ones.
		Path backup = wallet("backup", 3);
		ok(run("activate", backup.toString(), "-p", PWD, "--offline"));
		ok(run("activate", backup.toString(), "-p", PWD, "--offline", "-t", "f20000000000000000000001"));
		startNodes(address(backup, 0) + " 3000", address(backup, 1) + " 8000");
		Path wallet = wallet("w", 0);

		String out = ok(run(net("restore", wallet.toString(), backup.toString(), "-p", PWD, "-bp", PWD)));
		assertTrue(out.contains("Found 2 addresse(s) with fund"), out);
		Set<String> restored = new HashSet<>();
		for (WalletEntryModel wem : entries(wallet))
			restored.add(wem.getAddressHex());
		assertEquals(Set.of(address(backup, 0), address(backup, 1)), restored);
	}

	private static String ok(CommandRun result) {
		assertEquals(0, result.code(), result.out());
		return result.out();
	}

	/**
	 * The command with the options that reach the stand-in nodes quickly, from 127.0.0.1.
	 */
	private String[] net(String... args) {
		return net(args, "-nn", "127.0.0.1");
	}

	private String[] net(String[] args, String... bootstrap) {
		List<String> all = new ArrayList<>(Arrays.asList(args));
		all.addAll(Arrays.asList(bootstrap));
		// The stub's port and small timeout values, so runs against the local nodes end quickly.
		all.addAll(List.of("-np", "" + stub.getPort(), "-nmto", "5", "-nto", "5", "-npcto", "1", "-nprto", "2", "-nptor", "0"));
		return all.toArray(new String[0]);
	}

	private void startNodes(String... ledgerLines) throws Exception {
		Path ledger = dir.resolve("ledger.txt");
		Files.write(ledger, List.of(ledgerLines));
		stub = new StubNode(ledger, 0, 3, 0);
	}

	private Path wallet(String name, int expand) throws Exception {
		Path wallet = dir.resolve(name + ".mcm");
		// 10000 PBKDF2 iterations is the least init accepts, which keeps wallet creation quick.
		ok(run("init", wallet.toString(), "-p", PWD, "--pbkdf2", "10000", "-e", "" + expand));
		return wallet;
	}

	private static List<WalletEntryModel> entries(Path wallet) throws Exception {
		Main.commandLine();
		CLI.init(false, null, null);
		return CLI.getMojo().getWalletService().read(wallet, PWD.toCharArray(), new ArrayList<>());
	}

	private static WalletEntryModel entry(Path wallet, int id) throws Exception {
		for (WalletEntryModel wem : entries(wallet))
			if (wem.getId() == id)
				return wem;
		// No entry with that id; address() then fails with a NullPointerException.
		return null;
	}

	private static String address(Path wallet, int id) throws Exception {
		return entry(wallet, id).getAddressHex();
	}

	/**
	 * An address of no wallet here, carrying the tag.
	 */
	private static String taggedAddress(String tag) {
		// 2208 bytes all set to 7, matching no wallet address here; Tag.tag puts the tag on it.
		byte[] address = new byte[2208];
		Arrays.fill(address, (byte) 7);
		return Utils.bytesToHex(Tag.tag(address, Utils.hexToBytes(tag)));
	}

	private static String mcm(long nmcm) {
		return Utils.formatMCM(Utils.parseSatochisToMCM(BigInteger.valueOf(nmcm)));
	}
}
