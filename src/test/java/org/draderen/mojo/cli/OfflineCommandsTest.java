/*
 * Runs the commands that need no node through CommandRun in a temporary folder. Wallets are
 * created with init, expanded and activated offline. Each test checks the printed label lines, the
 * JSON files written, or the exit code and message of a rejected command. ok and fails wrap every
 * run with its assertion, and values pulls, in order, the tab-separated values behind a label,
 * which most checks read.
 */
package org.draderen.mojo.cli;

import static org.draderen.mojo.cli.CommandRun.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.draderen.mojo.Main;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The commands that need no network, run through the program's start in a temporary folder.
 */
class OfflineCommandsTest {

	private static final String PWD = "pw";
	/**
	 * Tags are 12 bytes, 24 hex digits; both here start with 01, as generated tags do.
	 */
	private static final String TAG = "01aabbccddeeff0011223344";
	private static final String TAG2 = "01bbccddeeff001122334455";
	/**
	 * Twelve words used both for the mnemonic wallet and for the wots command, so their keys must
	 * match.
	 */
	private static final String MNEMONIC = "abandon ability able about above absent absorb abstract absurd abuse access accident";

	@TempDir
	Path dir;

	@Test
	void initExpandActivateAndList() throws Exception {
		String w = wallet("w.mcm", 0);
		assertTrue(values(ok("list", w, "-p", PWD), "Id:").isEmpty());
		ok("expand", w, "3", "-p", PWD);
		ok("activate", w, "-p", PWD, "--offline", "-t", TAG);
		// -tg makes a tag; the pattern checks 01 then 22 hex digits, 12 bytes in all.
		String generated = values(ok("activate", w, "-p", PWD, "--offline", "-tg"), "Account tag:").get(0);
		assertTrue(generated.matches("01[0-9a-f]{22}"), generated);

		String out = ok("list", w, "-p", PWD, "-s");
		// expand 3 gave three Unused entries, and the two activations took the first two in order.
		assertEquals(List.of("Active", "Active", "Unused"), values(out, "Status:"));
		// The tag is the last 12 bytes of the address, so its hex ends each address.
		assertTrue(values(out, "Addr:").get(0).endsWith(TAG) && values(out, "Addr:").get(1).endsWith(generated));
		values(out, "Secret:").forEach(secret -> assertTrue(secret.matches("[0-9a-f]{64}"), secret));

		fails("PBKDF2 iteration must be at least 10000", "init", path("weak.mcm"), "-p", PWD, "--pbkdf2", "9999");
		assertFalse(Files.exists(dir.resolve("weak.mcm")));
	}

	/**
	 * init -mw asks twice; in a child process its answers come piped, without a console.
	 */
	@Test
	void mnemonicWalletHoldsTheDeterministicWots() throws Exception {
		Path w = dir.resolve("m.mcm");
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), Main.class.getName(), "init", w.toString(), "-p", PWD, "--pbkdf2",
				"10000", "-e", "3", "-mw", MNEMONIC, "-mp", "pass").redirectErrorStream(true).start();
		process.getOutputStream().write("y\ny\n".getBytes(StandardCharsets.UTF_8));
		// Closing the input after the two answers ends it, so an extra prompt would see end of
		// input rather than wait.
		process.getOutputStream().close();
		// Output is read to its end before waitFor, so the child never stalls on a full pipe.
		String init = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), init);

		// The same mnemonic and passphrase with -i 2 -c 1 writes one WOTS, id 2, which must equal
		// entry 2 of the wallet made with -e 3.
		ok("wots", path("m.json"), "-mw", MNEMONIC, "-mp", "pass", "-i", "2", "-c", "1");
		JsonObject wots = json("m.json").getAsJsonArray().get(0).getAsJsonObject();
		assertEquals(2, wots.get("id").getAsInt());
		String out = ok("list", w.toString(), "-p", PWD, "-s");
		assertEquals(wots.get("address").getAsString(), values(out, "Addr:").get(2));
		assertEquals(wots.get("secret").getAsString(), values(out, "Secret:").get(2));
	}

	@Test
	void exportEachTypeAndImportIt() throws Exception {
		String src = wallet("src.mcm", 1);
		ok("activate", src, "-p", PWD, "--offline", "-t", TAG);
		String listed = ok("list", src, "-p", PWD, "-s");
		String address = values(listed, "Addr:").get(0), secret = values(listed, "Secret:").get(0);
		String dst = wallet("dst.mcm", 0);
		// Three types, each without then with secret: six imports of the same account into dst.
		for (String type : List.of("json", "qrcode", "legacy")) {
			for (boolean withSecret : new boolean[] { false, true }) {
				String file = path(type + withSecret);
				List<String> export = List.of("export", src, file, "-p", PWD, "-i", "0", "--type", type);
				ok(export, withSecret ? new String[] { "--secret" } : new String[0]);
				// --offline skips the online tag check that NetworkCommandsTest runs for import.
				ok("import", dst, file, "-p", PWD, "--type", type, "--offline");
			}
		}
		// -s lists the entries imported without a secret too
		String out = ok("list", dst, "-p", PWD, "-s");
		assertEquals(Collections.nCopies(6, address), values(out, "Addr:"));
		// The inner loop goes false then true, so the secrets alternate: none, printed as false,
		// then the real one.
		assertEquals(List.of("false", secret, "false", secret, "false", secret), values(out, "Secret:"));

		fails("Account 42 not found", "export", src, path("none.json"), "-p", PWD, "-i", "42");
		assertFalse(Files.exists(dir.resolve("none.json")));
	}

	@Test
	void signOfflineThenReadTheTransaction() throws Exception {
		// Entry 0 becomes the untagged source, entry 1 gets TAG, and entry 2 stays Unused for
		// change (-ci 2).
		String w = wallet("w.mcm", 3);
		ok("activate", w, "-p", PWD, "--offline");
		ok("activate", w, "-p", PWD, "--offline", "-t", TAG);
		ok("wots", path("r.json"), "-c", "1");
		String wots = json("r.json").getAsJsonArray().get(0).getAsJsonObject().get("address").getAsString();
		// -sb 100000 supplies the source balance for the offline sign.
		List<String> from = List.of("sign", "--offline", "-sb", "100000", "-w", w, "-p", PWD, "-si", "0", "-ci", "2");

		// -di 1 sends to wallet entry 1, the TAG account, as the destination check below shows.
		ok(from, "-di", "1", "1000", path("tag.mcmtx"));
		ok(from, "-dwots", wots, "1000", path("wots.mcmtx"));
		// Comma-separated tag and amount pairs, 300 + 700 = 1000.
		ok(from, "-dmtx", TAG + " 300," + TAG2 + " 700", "1000", path("mtx.mcmtx"));

		assertEquals(List.of(wots), values(ok("tx", path("wots.mcmtx")), "Dst wots:"));
		String mtx = ok("tx", path("mtx.mcmtx"));
		assertTrue(mtx.contains(" -> " + TAG + " 300") && mtx.contains(" -> " + TAG2 + " 700"), mtx);
		assertEquals(List.of("1000 nMCM"), values(mtx, "Fee:"));
		ok("tx", path("tag.mcmtx"), "-o", path("tag.json"));
		JsonObject tx = json("tag.json").getAsJsonObject();
		assertTrue(tx.get("destinationAddress").getAsString().endsWith(TAG));
		// Change 98500 is the 100000 balance less the 1000 amount and a further 500.
		assertEquals(98500, tx.get("change").getAsInt());
		// The txid printed for the source address begins with the stored transaction id.
		assertTrue(ok("txid", tx.get("sourceAddress").getAsString()).startsWith(tx.get("txId").getAsString()));

		fails("Destination address is missing", from, "1000", path("none.mcmtx"));
		// Pairs are counted from one, so the bad amount sits in pair 2.
		fails("Invalid amount 'x' on MTX pair 2", from, "-dmtx", TAG + " 300," + TAG2 + " x", "1000", path("none.mcmtx"));
		assertFalse(Files.exists(dir.resolve("none.mcmtx")));
		fails("Invalid WOTS", List.of("txid"), "abcd");
	}

	@Test
	void versionIsPrinted() throws Exception {
		assertTrue(ok("version").contains("2.4-0 beta"));
	}

	/**
	 * A new wallet with the given number of Unused entries.
	 */
	private String wallet(String name, int expand) throws Exception {
		ok("init", path(name), "-p", PWD, "--pbkdf2", "10000", "-e", String.valueOf(expand));
		return path(name);
	}

	private String ok(String... args) throws Exception {
		CommandRun result = run(args);
		assertEquals(0, result.code(), result.out());
		return result.out();
	}

	private String ok(List<String> first, String... rest) throws Exception {
		return ok(concat(first, rest));
	}

	private void fails(String message, String... args) throws Exception {
		CommandRun result = run(args);
		assertNotEquals(0, result.code());
		assertTrue(result.out().contains(message), result.out());
	}

	private void fails(String message, List<String> first, String... rest) throws Exception {
		fails(message, concat(first, rest));
	}

	private static String[] concat(List<String> first, String... rest) {
		List<String> args = new ArrayList<>(first);
		Collections.addAll(args, rest);
		return args.toArray(new String[0]);
	}

	/**
	 * The values printed after a label and a tab, in order.
	 */
	private static List<String> values(String out, String label) {
		List<String> values = new ArrayList<>();
		// \R matches any line break, so both \n and \r\n output split into lines.
		for (String line : out.split("\\R"))
			if (line.startsWith(label + "\t"))
				values.add(line.substring(label.length() + 1));
		return values;
	}

	private JsonElement json(String name) throws Exception {
		return JsonParser.parseString(Files.readString(dir.resolve(name)));
	}

	private String path(String name) {
		return dir.resolve(name).toString();
	}
}
