/*
 * Prints the transaction id that the wallet service derives from a hex WOTS address given as the
 * only positional argument. No wallet is loaded and no network settings are passed to CLI.init.
 * Any failure is logged and handed to CLI.exit, while success ends with CLI.exit(0).
 */
package org.draderen.mojo.cli;

import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletService;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

/**
 * Command to generate the transaction id from a WOTS address
 */
@Command(
        description = "Get transaction id from WOTS",
        name = "txid",
        mixinStandardHelpOptions = true, version = Version.VERSION,
        showDefaultValues = true)
public class TxId implements Callable<Void> {
    @Option(names = {"-v", "--verbose"},
            description = {"Specify multiple -v options to increase verbosity",
                    "For example, `-v -v -v` or `-vvv`"}
    )
    private boolean[] verbosity = {false};
    @Parameters(
            index = "0",
            paramLabel = "source_wots",
            description = "The source WOTS address in hexadecimal"
    )
    private String wots;

    @Override
    public Void call() throws Exception {
        Logger log = CLI.getLogger();
        try {

            // initialize
            CLI.init(false, null, null);

            // set log level
            CLI.setLogLevel(verbosity);

            Mojo mojo = CLI.getMojo();

            // set log level
            CLI.setLogLevel(verbosity);

            WalletService walletService = mojo.getWalletService();
            // The hex text is passed as given, with no decoding here, so parsing and checking it
            // are left to getTxId.
            String txid = walletService.getTxId(wots);
            log.info(txid);

        } catch (Exception e) {
            log.severe(Utils.formatException(e));
            CLI.exit(e);
        }
        CLI.exit(0);
        return null;
    }
}
