package org.draderen.mojo;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.log.LogService;
import org.draderen.mojo.cli.Activate;
import org.draderen.mojo.cli.Balance;
import org.draderen.mojo.cli.CLI;
import org.draderen.mojo.cli.Expand;
import org.draderen.mojo.cli.Export;
import org.draderen.mojo.cli.Import;
import org.draderen.mojo.cli.Init;
import org.draderen.mojo.cli.Push;
import org.draderen.mojo.cli.Recover;
import org.draderen.mojo.cli.Resolve;
import org.draderen.mojo.cli.Restore;
import org.draderen.mojo.cli.Sign;
import org.draderen.mojo.cli.Tx;
import org.draderen.mojo.cli.TxId;
import org.draderen.mojo.log.LogServiceImpl;

import picocli.CommandLine;
import picocli.CommandLine.Command;
import picocli.CommandLine.HelpCommand;
import picocli.CommandLine.Model.CommandSpec;
import picocli.CommandLine.ParseResult;
import picocli.CommandLine.Spec;

/**
 * Program start: the top-level "mojo" command, whose subcommands are the wallet commands and the
 * GUI. It sets up the log service and the app every command reaches through {@link CLI}.
 */
@Command(name = "mojo", description = "Mojo wallet", mixinStandardHelpOptions = true,
		version = org.draderen.mojo.cli.Version.VERSION,
		subcommands = {
				Init.class,
				org.draderen.mojo.cli.List.class,
				Expand.class,
				Activate.class,
				Balance.class,
				Resolve.class,
				Import.class,
				Export.class,
				Sign.class,
				Push.class,
				Tx.class,
				TxId.class,
				org.draderen.mojo.cli.WOTS.class,
				Recover.class,
				Restore.class,
				Version.class,
				StartGui.class,
				HelpCommand.class
		})
public class Main implements Runnable {

	// Filled in by picocli with this command's model, so run can report the error against this
	// command.
	@Spec
	private CommandSpec spec;

	/**
	 * Runs when no subcommand is given.
	 */
	@Override
	public void run() {
		// Thrown rather than printed so that picocli shows the message with the usage and returns
		// a usage error code.
		throw new CommandLine.ParameterException(spec.commandLine(), "Missing required subcommand");
	}

	/**
	 * Sets up a new log service and app for the commands, and returns the command line to run.
	 */
	public static CommandLine commandLine() throws Exception {
		LogService logService = new LogServiceImpl();
		Mojo mojo = new MojoApp(logService.getLogger("Mojo"));
		// The log service is given to the app before the app is handed to CLI, where every command
		// finds it.
		mojo.initLogService(logService);
		CLI.setMojo(mojo);
		return new CommandLine(new Main());
	}

	public static void main(String[] args) throws Exception {
		CommandLine commandLine = commandLine();
		int code = commandLine.execute(args);
		// The GUI keeps running after its command returns and exits through its own windows.
		ParseResult parsed = commandLine.getParseResult();
		// Only a successful StartGui run skips System.exit, since that call would close its
		// windows.
		if (code == 0 && parsed != null && parsed.hasSubcommand()
				&& parsed.subcommand().commandSpec().userObject() instanceof StartGui)
			return;
		// Any other command, a failure or a missing subcommand ends the process with this exit
		// code.
		System.exit(code);
	}
}
