/*
 * Command-line subcommand that generates WOTS/secret pairs and writes them to a new file through
 * the wallet service. picocli fills the fields from the arguments and then invokes call. call
 * initialises the CLI, sets the log level from the -v flags and refuses an output path that
 * already exists. It then builds the pair list, either deterministically from a mnemonic or
 * randomly, and hands it to jsonWOTSs. Any exception along that path is logged in full and passed
 * to CLI.exit.
 */
package org.draderen.mojo.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletService;

import picocli.CommandLine;

@CommandLine.Command(description = "Create WOTS/Secret pair", name = "wots", mixinStandardHelpOptions = true, version = Version.VERSION, showDefaultValues = true)
public class WOTS
        implements Callable<Void> {

    @CommandLine.Option(names = {"-v", "--verbose"}, description = {"Specify multiple -v options to increase verbosity",
            "For example, `-v -v -v` or `-vvv`"})
    private boolean[] verbosity = new boolean[]{false};

    @CommandLine.Parameters(index = "0", paramLabel = "output_file", description = "System path of the output file")
    private String outputFile;

    @CommandLine.Option(names = {"-mw", "--mnemonic-words"}, paramLabel = "mnemonic_words", description = "Space separated mnemonic words")
    private String mnemonic = null;

    @CommandLine.Option(names = {"-mp", "--mnemonic-passphrase"}, paramLabel = "mnemonic_passphrase", description = "Mnemonic passphrase")
    private String mnemonicPassphrase = null;

    /**
     * Read only in the mnemonic branch; random generation ignores it.
     */
    @CommandLine.Option(names = {"-i", "--index"}, paramLabel = "wots_start_index", description = "Start index of the of the pairs (use only with mnemonic)")
    private int startIndex = 0;

    @CommandLine.Option(names = {"-c", "--count"}, paramLabel = "wots_count", description = "Number of pair to generate")
    private int count = 100;

    @Override
    public Void call()
            throws Exception {
        Logger log = CLI.getLogger();
        try {
            CLI.init(false, null, null);
            CLI.setLogLevel(verbosity);
            Mojo mojo = CLI.getMojo();

            Path destination = Paths.get(outputFile);
            // Checked before any key material is generated, so nothing is produced for a path that
            // would be rejected.
            if (Files.exists(destination))
                throw new IOException("File '" + destination + "' already exists");

            List<org.draderen.mojo.api.wallet.WOTS> wotss = new ArrayList<>();
            WalletService walletService = mojo.getWalletService();
            // Stays null for random pairs and carries the start index only for deterministic ones,
            // so the writer receives an index just in the mnemonic case.
            Integer sindex = null;
            if (mnemonic != null) {
                log.info("Generating deterministic seed");
                // An absent passphrase is passed as null rather than as an empty array.
                byte[] deterministicSeed = walletService.deterministicSeed(mnemonic, mnemonicPassphrase == null ? null : mnemonicPassphrase.toCharArray());
                log.info("Generating " + count + " deterministic WOTS");
                // The start index and count from the command line are passed unchanged; the values
                // of the returned map are appended in its iteration order.
                Map<Integer, org.draderen.mojo.api.wallet.WOTS> deterministicWOTSS = walletService.deterministicWOTS(deterministicSeed, startIndex, count, new LinkedHashMap<>());
                wotss.addAll(deterministicWOTSS.values());
                sindex = startIndex;
            } else {
                log.info("Generating " + count + " random WOTS");
                // A count of zero or less leaves the list empty, and the empty list is still
                // written.
                for (int i = 0; i < count; i++) {
                    wotss.add(walletService.generateWOTS(null));
                }
            }
            walletService.jsonWOTSs(sindex, wotss, destination);
            // Reports the requested count, not the size of the list that was written.
            log.info(count + " WOTS/Secret pairs saved to " + destination);
        } catch (Exception e) {
            // The full stack trace and cause chain are logged before the exception is handed to
            // CLI.exit.
            log.severe(Utils.formatException(e));
            CLI.exit(e);
        }
        CLI.exit(0);
        return null;
    }
}
