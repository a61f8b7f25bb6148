/*
 * Opens an existing wallet and logs each of its entries: id, name, status, hex address, and either
 * the WOTS secret as hex (with `-s`) or a true/false flag for whether a secret is held. The
 * password comes from `-p` or from a single console prompt. The password array is cleared right
 * after the wallet is loaded, before any entry is printed. Any exception is logged and passed to
 * `CLI.exit`.
 */
package org.draderen.mojo.cli;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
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

@Command(description = "List wallet entries", name = "list", mixinStandardHelpOptions = true, version = Version.VERSION,
        showDefaultValues = true)
public class List implements Callable<Void> {

    @Option(names = {"-v", "--verbose"},
            description = {"Specify multiple -v options to increase verbosity", "For example, `-v -v -v` or `-vvv`"})
    private boolean[] verbosity = new boolean[]{false};
    @Option(names = {"-p", "--password"}, paramLabel = "encryption_password",
            description = "The password of the wallet file")
    private String password;
    /**
     * Only decides what the "Secret" line shows; entries without a secret still print false.
     */
    @Option(names = {"-s", "--secret"}, description = "Display WOTS secret", paramLabel = "show_secret")
    private boolean secret = false;
    @Parameters(index = "0", paramLabel = "wallet_file", description = "System path of the wallet file")
    private String walletFile;

    @Override
    public Void call() throws Exception {
        Logger log = CLI.getLogger();
        try {
            CLI.init(false, null, null);
            CLI.setLogLevel(verbosity);
            Mojo mojo = CLI.getMojo();
            CLI.setLogLevel(verbosity);
            char[] pwd;
            if (password == null) {
                System.out.println("Password:");
                // Only one prompt and no confirmation, since the wallet already exists and
                // `loadWallet` checks the password.
                pwd = System.console().readPassword();
            } else {
                pwd = password.toCharArray();
                Utils.clear(password);
            }
            WalletService walletService = mojo.getWalletService();
            log.fine("Opening wallet");
            Path walletPath = Paths.get(walletFile);
            WalletModel wallet = walletService.loadWallet(walletPath, pwd);
            // The password is not needed after loading, so it is cleared before any output starts.
            Utils.clear(pwd);
            // A fresh empty list is passed on every run, and each returned entry is printed as a
            // block preceded by a blank line.
            for (WalletEntryModel wem : wallet.getWalletEntries(new ArrayList<>())) {
                log.info("");
                log.info("Id:\t" + wem.getId());
                log.info("Name:\t" + wem.getName());
                log.info("Status:\t" + wem.getStatus());
                log.info("Addr:\t" + wem.getAddressHex());
                // With -s the WOTS secret is printed as hex. Otherwise, or when the entry has no
                // secret, only true or false is shown for whether the entry holds a secret.
                if (secret && wem.hasSecret()) {
                    // This local `secret` hides the boolean field inside this block and holds the
                    // hex form of the secret bytes.
                    String secret = Utils.bytesToHex(wem.toWOTS(true).getSecret());
                    log.info("Secret:\t" + secret);
                    Utils.clear(secret);
                } else {
                    log.info("Secret:\t" + wem.hasSecret());
                }
            }
        } catch (Exception e) {
            // Covers a wrong password, an unreadable wallet file and console failures alike.
            log.severe(Utils.formatException(e));
            CLI.exit(e);
        }
        CLI.exit(0);
        return null;
    }
}
