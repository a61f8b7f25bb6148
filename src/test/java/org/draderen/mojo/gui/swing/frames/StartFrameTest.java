/*
 * Checks the start frame in two ways. The first test lets the driver's wallet() create a wallet,
 * then checks that the wallet file exists and that the wallet is named "gui". The second builds a
 * wallet file through the command line, writes settings into the temporary directory and starts a
 * child JVM that runs OpenAndExit there. The parent learns what happened in the child only from
 * its exit code and its printed text.
 */
package org.draderen.mojo.gui.swing.frames;

import static org.draderen.mojo.gui.swing.frames.GuiDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.draderen.mojo.Main;
import org.draderen.mojo.gui.swing.GUI;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start frame: a wallet created with a generated mnemonic; a wallet opened, after a wrong
 * password, and the program left through Exit, in a process of its own (one wallet a run, and Exit
 * ends the process).
 */
class StartFrameTest {

	@TempDir
	Path dir;

	@Test
	void createWalletWithGeneratedMnemonic() throws Exception {
		wallet();
		assertTrue(Files.exists(walletFile));
		assertEquals("gui", GUI.getMojo().getWalletService().getWallet().getName());
	}

	@Test
	void openWalletThenExit() throws Exception {
		Path file = dir.resolve("open.mcm");
		// A zero exit code means init succeeded; the child later expects 2 entries, the same count
		// passed with -e.
		assertEquals(0, Main.commandLine().execute("init", file.toString(), "-p", PASSWORD, "--pbkdf2", "10000", "-e", "2"));
		writeSettings(dir, 2095);
		// The child uses the test's own java binary and class path, and it starts in dir, the
		// directory handed to writeSettings; stderr is merged so the output holds both streams.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), OpenAndExit.class.getName(), file.toString()).directory(dir.toFile())
				.redirectErrorStream(true).start();
		// waitFor returns false on timeout, so a child that never ends fails here instead of
		// hanging the build.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.exitValue(), out);
		// OpenAndExit never prints "Exiting" itself, so that text must come from the program's own
		// exit path; the wrong-password line printed first is not checked.
		assertTrue(out.contains("Opened with 2 entries") && out.contains("Exiting"), out);
	}

	/** The user's side of {@link #openWalletThenExit()}. */
	static class OpenAndExit {
		/**
		 * Runs in the child JVM: it starts the GUI through Main, tries a wrong password and prints
		 * that dialog's result, then opens the wallet with PASSWORD and clicks Exit.
		 */
		public static void main(String[] args) throws Exception {
			Main.main(new String[] { "gui" });
			StartFrame start = window(StartFrame.class);
			click(next(label(start, "Wallet file"), 2));
			chooseFile(Path.of(args[0]).toFile());
			set(field(start, "Password"), "wrong");
			click(label(start, "Open"));
			System.out.println(result());
			set(field(start, "Password"), PASSWORD);
			click(label(start, "Open"));
			WalletFrame frame = window(WalletFrame.class);
			System.out.println("Opened with "
					+ GUI.getMojo().getWalletService().getWallet().getWalletEntries(new java.util.ArrayList<>()).size()
					+ " entries");
			click(label(frame, "Exit"));
			// Keeps main from returning, so the process end and its exit code that the parent sees
			// within its timeout come from the Exit click.
			Thread.sleep(60_000);
		}
	}

}
