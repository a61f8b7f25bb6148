/*
 * Picocli command that writes one wallet account to a file in JSON, QR code or legacy format. It
 * starts only the wallet service, with no wallet backup rolling, and sets the verbosity. It takes
 * the password from the option or the console, loads the wallet, and looks up the entry by its id.
 * The entry becomes a WOTS value that carries the secret only when --secret is given. The chosen
 * serializer writes the file, and CLI.exit then closes the wallet and ends the process.
 */
package org.draderen.mojo.cli;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(
        description = "Export an account",
        name = "export",
        mixinStandardHelpOptions = true,
        version = Version.VERSION,
        showDefaultValues = true
)
public class Export implements Callable<Void> {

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
            description = "The password of the wallet file"
    )
    private String password;

    @Parameters(
            index = "0",
            paramLabel = "wallet_file",
            description = "System path of the wallet file"
    )
    private String walletFile;

    @Parameters(
            index = "1",
            paramLabel = "account_file",
            description = "System path for the exported account"
    )
    private String destination;

    /**
     * Marked required for picocli, so the command does not run without an id given on the command
     * line.
     */
    @Option(
            names = {"-i", "--id"},
            paramLabel = "wallet_entry_id",
            description = "The id of the account",
            required = true
    )
    private Integer index;

    @Option(
            names = "--secret",
            paramLabel = "secret",
            description = "Export the secret of the account"
    )
    private boolean secret = false;

    @Option(
            names = "--type",
            paramLabel = "type",
            description = "Export type (json, qrcode, legacy)"
    )
    private String exportType = "json";

    @Override
    public Void call() throws Exception {
        // Called before setLogLevel and CLI.exit, both of which use the logger field without
        // creating it.
        Logger log = CLI.getLogger();
        try {
            //--init
            CLI.init(false, null, null);
            //--log level
            CLI.setLogLevel(verbosity);
            //--handle arguments
            char[] pwd;
            if (password == null) {
                System.out.println("Password:");
                pwd = System.console().readPassword();
            } else {
                pwd = password.toCharArray();
                Utils.clear(password);
            }

            //--load wallet
            WalletService walletService = CLI.getMojo().getWalletService();
            log.fine("Opening wallet");
            Path walletPath = Paths.get(walletFile);
            WalletModel wallet = walletService.loadWallet(walletPath, pwd);
            Utils.clear(pwd);

            //--entry
            WalletEntryModel walletEntry = wallet.getWalletEntry(index);
            // An id with no matching entry fails here, before any file is written.
            if (walletEntry == null) {
                throw new Exception("Account " + index + " not found");
            }
            log.fine("Index found -> " + walletEntry);
            WOTS wots = walletEntry.toWOTS(secret);

            //--write account
            Path beanPath = Paths.get(destination);
            log.fine("Writing to '" + beanPath + "'");
            // Trimming and upper-casing with a fixed English locale lets " Json " or "qrcode"
            // select a case, independent of the default locale.
            String exportFileType = exportType.trim().toUpperCase(Locale.ENGLISH);
            switch (exportFileType) {
                case "JSON" ->
                    walletService.serializeWOTS(wots, beanPath);
                case "QRCODE" ->
                    walletService.serializeQRWOTS(wots, beanPath);
                case "LEGACY" ->
                    walletService.serializeLegacyWOTS(wots, beanPath);
                // An unknown type fails only at this point, after the wallet has already been
                // loaded and decrypted.
                default ->
                    throw new Exception("Unhandled export type '" + exportType + "'");
            }

            //--success
            log.info("Account successfully exported");
        } catch (Exception e) {
            log.severe(Utils.formatException(e));
            // Under JUnit the exception is rethrown; otherwise the wallet is closed and the
            // process ends with code -1.
            CLI.exit(e);
        }
        //--exit
        CLI.exit(0);
        return null;
    }

}
