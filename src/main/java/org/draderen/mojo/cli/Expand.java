/*
 * Picocli command that opens an existing wallet file and generates a requested number of new
 * address entries in it. The call starts the wallet service with no network settings, sets the
 * verbosity, and reads the password from the option or the console. It then checks the batch size,
 * loads the wallet and expands it. It ends through CLI.exit, which closes the wallet before
 * stopping the process.
 */
package org.draderen.mojo.cli;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(
        description = "Expand address pool",
        name = "expand",
        mixinStandardHelpOptions = true,
        version = Version.VERSION,
        showDefaultValues = true
)
public class Expand implements Callable<Void> {

    /**
     * Each -v adds a true entry, and CLI.setLogLevel counts them: none gives INFO, -vv gives
     * FINER, and three or more give FINEST.
     */
    @Option(
            names = {"-v", "--verbose"},
            description = {
                "Specify multiple -v options to increase verbosity",
                "For example, `-v -v -v` or `-vvv`"
            }
    )
    private boolean[] verbosity = {false};

    @Option(
            names = {"-p", "--password"},
            paramLabel = "encryption_password",
            description = "The password for the encryption of the wallet file"
    )
    private String password;

    @Parameters(
            index = "0",
            paramLabel = "wallet_file",
            description = "System path of the new wallet file"
    )
    private String walletFile;

    @Option(
            names = {"-r", "--roll-wallet-file"},
            paramLabel = "roll_wallet_file",
            description = "Roll the wallet file when writing"
    )
    private boolean rollwalletFile = false;

    @Parameters(
            index = "1",
            paramLabel = "expand_size",
            description = "Number of address to generate"
    )
    private int batchSize;

    @Override
    public Void call() throws Exception {
        // Fetching the logger first also creates the default logger when none is set; setLogLevel
        // and CLI.exit read the shared field directly.
        Logger log = CLI.getLogger();
        try {
            //--init
            CLI.init(rollwalletFile, null, null);
            //--log level
            CLI.setLogLevel(verbosity);
            //--handle arguments
            Mojo mojo = CLI.getMojo();
            WalletService walletService = mojo.getWalletService();
            char[] pwd;
            if (password == null) {
                System.out.println("Password:");
                pwd = System.console().readPassword();
            } else {
                pwd = password.toCharArray();
                Utils.clear(password);
            }
            // Zero or negative sizes are rejected here, before the wallet is opened or decrypted.
            if (batchSize < 1) {
                throw new Exception("Batch size must be positive");
            }
            log.fine("Opening wallet");
            Path walletPath = Paths.get(walletFile);
            WalletModel wallet = walletService.loadWallet(walletPath, pwd);
            // The password characters are overwritten right after their only use.
            Utils.clear(pwd);

            //--expand wallet
            List<WalletEntryModel> newEntries = wallet.expand(
                    batchSize,
                    new ArrayList<>()
            );
            log.fine(newEntries.size() + " new addresses sucessfully generated");
        } catch (Exception e) {
            log.severe(Utils.formatException(e));
            // Outside JUnit this ends the process with code -1; under JUnit it rethrows the
            // exception, so the exit(0) below is not reached.
            CLI.exit(e);
        }
        //--exit
        CLI.exit(0);
        return null;
    }

}
