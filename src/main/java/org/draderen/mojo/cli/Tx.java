/*
 * Reads a raw transaction file and decodes it through the wallet service. It then either logs the
 * transaction's id, addresses and nMCM totals, or, when -o is given, writes the decoded
 * transaction as JSON to a file that must not exist yet. An MTX transaction logs each of its
 * destination entries instead of a single destination address.
 */
package org.draderen.mojo.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.TransactionModel;
import org.draderen.mojo.api.wallet.mtx.MTXDestination;
import org.draderen.mojo.api.wallet.mtx.MTXDestinationEntry;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(
        description = "Read a transaction",
        name = "tx",
        mixinStandardHelpOptions = true, version = Version.VERSION,
        showDefaultValues = true)
public class Tx implements Callable<Void> {
    @Option(names = {"-v", "--verbose"},
            description = {"Specify multiple -v options to increase verbosity",
                    "For example, `-v -v -v` or `-vvv`"}
    )
    private boolean[] verbosity = {false};
    @Parameters(
            index = "0",
            paramLabel = "transaction_file",
            description = "System path of the transaction file"
    )
    private String transactionFile;
    /**
     * Null keeps the console summary; a path switches to JSON export.
     */
    @Option(
            names = {"-o", "--output-file"},
            paramLabel = "output_file",
            description = "Path to the destination file"
    )
    private String outputPath = null;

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

            // load transaction
            Path transactionPath = Paths.get(transactionFile).toAbsolutePath();
            log.fine("Reading transaction file " + transactionPath);
            // The file is read whole and parsed as is, matching Sign, which writes the signed
            // bytes with no wrapper.
            byte[] raw = Files.readAllBytes(transactionPath);

            // parse transaction
            TransactionModel transaction = mojo.getWalletService().parseTransaction(raw);

            if (outputPath == null) {
                // print transaction
                log.info("\n");
                log.info("Tx id:\t" + transaction.getTxId());
                log.info("Src wots:\t" + transaction.getSourceAddressHex());
                if (transaction.isMTX()) {
                    MTXDestination mtxDestination = transaction.getMTXDestination();
                    log.info("Dst mtx:\t" + mtxDestination.getEntries().size());
                    for (MTXDestinationEntry mde : mtxDestination.getEntries()) {
                        log.info("\t -> " + mde);
                    }
                } else {
                    log.info("Dst wots:\t" + transaction.getDestinationAddressHex());
                }
                log.info("Chg wots:\t" + transaction.getChangeAddressHex());
                log.info("Send:\t" + transaction.getTotalSend() + " nMCM");
                log.info("Fee:\t" + transaction.getTotalFee() + " nMCM");
                log.info("Change:\t" + transaction.getTotalChange() + " nMCM");
            } else {

                Path destination = Paths.get(outputPath);
                // An existing file is refused rather than overwritten, unlike the transaction file
                // that Sign writes.
                if (Files.exists(destination))
                    throw new IOException("File '" + destination + "' already exists");

                CLI.getMojo().getWalletService().jsonTransaction(transaction, destination);
                log.info("Transaction JSON saved to " + destination);
            }


        } catch (Exception e) {
            // Read, parse and write failures all end in the same formatted log message and
            // CLI.exit call.
            log.severe(Utils.formatException(e));
            CLI.exit(e);
        }
        CLI.exit(0);
        return null;
    }
}
