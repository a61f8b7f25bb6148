package org.draderen.mojo.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.draderen.mojo.Main;

/**
 * One command line run through the program's start, with a fresh app: its exit code and what it
 * printed.
 */
record CommandRun(int code, String out) {

	static CommandRun run(String... args) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Auto-flush, with UTF-8 matching the decoding below.
		System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
		try {
			int code = Main.commandLine().execute(args);
			return new CommandRun(code, buffer.toString(StandardCharsets.UTF_8));
		} finally {
			// This is restored even when the command throws, so later output reaches the real
			// console.
			System.setOut(stdout);
		}
	}

}
