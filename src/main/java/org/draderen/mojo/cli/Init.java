/*
 * Creates a new wallet file from the command line. The wallet password comes from the `-p` option
 * or is typed twice at the console. An optional mnemonic is validated, shown back, confirmed twice
 * and turned into a deterministic seed. The path, name, password, PBKDF2 iteration count, seed
 * (null when no mnemonic is given), compression label and expand count all go to the wallet
 * service's `init`. `CLI.init` and `CLI.setLogLevel` run before the API object is fetched, and
 * every exception ends in one catch that logs it and passes it to `CLI.exit`.
 */
package org.draderen.mojo.cli;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.logging.Logger;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.wallet.WalletService;

import picocli.CommandLine.Command;
import picocli.CommandLine.Option;
import picocli.CommandLine.Parameters;

@Command(description = "Create a new wallet", name = "init", mixinStandardHelpOptions = true, version = Version.VERSION,
        showDefaultValues = true)
public class Init implements Callable<Void> {

    /**
     * picocli stores one array element per `-v` given, so `-vvv` yields three entries; the array
     * goes unchanged to `CLI.setLogLevel`.
     */
    @Option(names = {"-v", "--verbose"},
            description = {"Specify multiple -v options to increase verbosity", "For example, `-v -v -v` or `-vvv`"})
    private boolean[] verbosity = new boolean[]{false};
    /**
     * When omitted, the password is read from the console twice and both entries must match.
     */
    @Option(names = {"-p", "--password"}, paramLabel = "encryption_password",
            description = "The password for the encryption of the wallet file")
    private String password;
    @Parameters(index = "0", paramLabel = "wallet_file", description = "System path of the new wallet file")
    private String walletFile;
    @Option(names = {"-n", "--name"}, paramLabel = "wallet_name", description = "Name of the new wallet")
    private String walletName = "";
    /**
     * Passed unchanged to the wallet service's `init` as the iteration count; the default is
     * 1,000,000.
     */
    @Option(names = "--pbkdf2", paramLabel = "PBKDF2", description = "The number of PBKDF2 hashing")
    private int pbkdf2Iteration = 1000000;
    @Option(names = {"-c", "--compression"}, paramLabel = "compression",
            description = "The compression algorithm to use (gzip or raw)")
    private String compressionLabel = "gzip";
    /**
     * Passed unchanged to `init`; the default 0 is used when the option is absent.
     */
    @Option(names = {"-e", "--expand"}, paramLabel = "expand", description = "The number of addresses to create")
    private int expand = 0;
    /**
     * When null, no seed is derived and `init` receives a null seed.
     */
    @Option(names = {"-mw", "--mnemonic-words"}, paramLabel = "mnemonic_words",
            description = "Space separated mnemonic words")
    private String mnemonic = null;
    /**
     * Accepted only together with `-mw`; given alone, the command fails with "Pass phrase without
     * mnemonic".
     */
    @Option(names = {"-mp", "--mnemonic-passphrase"}, paramLabel = "mnemonic_passphrase",
            description = "Mnemonic passphrase")
    private String mnemonicPassphrase = null;

    @Override
    public Void call() throws Exception {
        Logger log = CLI.getLogger();
        try {
            CLI.init(false, null, null);
            CLI.setLogLevel(verbosity);
            Mojo mojo = CLI.getMojo();
            char[] pwd;
            // `System.console()` returns null when the JVM has no console, so the prompt path
            // needs an interactive terminal.
            if (password == null) {
                log.info("Enter password:");
                char[] pwd1 = System.console().readPassword();
                log.info("Re-enter password:");
                pwd = System.console().readPassword();
                // Compares the two entries by content, so a mismatch aborts before the wallet
                // service is used.
                if (!Arrays.equals(pwd1, pwd)) {
                    throw new Exception("Passwords must be identical");
                }
            } else {
                pwd = password.toCharArray();
                Utils.clear(password);
            }
            byte[] deterministicSeed;
            WalletService walletService = mojo.getWalletService();
            if (mnemonic != null) {
                // A null result means the words passed validation; any other string is the reason,
                // put into the exception text.
                String error = walletService.validateMnemonic(mnemonic);
                if (error != null) {
                    throw new RuntimeException("Invalid mnemonic - " + error);
                }
                log.info("Recovery mnemonic:");
                log.info("\"" + mnemonic + "\"");
                if (mnemonicPassphrase != null && !mnemonicPassphrase.isEmpty()) {
                    // Masks the passphrase with one asterisk per character, e.g. "abc" prints as
                    // [***], so only its length is shown.
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < mnemonicPassphrase.length(); i++) {
                        sb.append("*");
                    }
                    log.info("Recovery mnemonic passphrase (required to restore): [" + sb.toString() + "]");
                    log.info("\nDo you want to use this mnemonic and passphrase ? (y/n)");
                } else {
                    log.info("\nDo you want to use this mnemonic ? (y/n)");
                }
                // Both confirmations must be answered yes; a no at either one returns before the
                // seed is derived, and `CLI.exit(0)` is not reached.
                if (!CLI.readYesNo()) {
                    log.info("Abort - Wallet not created");
                    return null;
                }
                log.info(
                        "\nTake the time to secure your mnemonic words and passphrase. THEY WON'T BE SHOWN AGAIN. Press 'y' to continue");
                if (!CLI.readYesNo()) {
                    log.info("Abort - Wallet not created");
                    return null;
                }
                // A missing passphrase is treated as an empty one
                deterministicSeed = walletService.deterministicSeed(mnemonic,
                        mnemonicPassphrase != null ? mnemonicPassphrase.toCharArray() : new char[0]);
            } else {
                if (mnemonicPassphrase != null) {
                    throw new Exception("Pass phrase without mnemonic");
                }
                deterministicSeed = null;
            }
            Path walletPath = Paths.get(walletFile);
            walletService.init(walletPath, walletName, pwd, pbkdf2Iteration, deterministicSeed, compressionLabel,
                    expand);
            log.fine("Wallet '" + walletName + "' initialized");
        } catch (Exception e) {
            log.severe(Utils.formatException(e));
            CLI.exit(e);
        }
        CLI.exit(0);
        return null;
    }
}
