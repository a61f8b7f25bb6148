package org.draderen.mojo.cli;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.log.LogService;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.network.NodeModel;
import org.draderen.mojo.api.wallet.WalletFileStrategyModel;
import org.draderen.mojo.api.wallet.WalletService;

/**
 * The CLI class provides initialization, logging, and runtime utilities for
 * command-line mojo applications. It manages core settings like wallet and
 * network configuration, sets up logging, handles user input, and supports
 * program exit routines.
 *
 * @see Mojo
 * @see Logger
 * @see WalletService
 * @see NetworkService
 */
public abstract class CLI {

    /**
     * Process-wide instance shared by every command; it must be set through setMojo before init,
     * getMojo or exit are called.
     */
    private static Mojo mojo;
    /**
     * Set only by setLogger or lazily by getLogger. exit and setLogLevel read this field directly,
     * so they need a logger to have been created first.
     */
    private static Logger log;
    /**
     * Answers read from the standard input when no interactive console is attached, for example
     * when input is piped.
     */
    private static final Scanner stdin = new Scanner(System.in);

    public static synchronized void setMojo(Mojo mojo) {
        CLI.mojo = mojo;
    }

    public static synchronized Mojo getMojo() {
        // Fails fast instead of returning null, so a missing setMojo call shows up at the first
        // use rather than as a later NullPointerException.
        if (CLI.mojo == null) {
            throw new RuntimeException("Mojo not set");
        }
        return CLI.mojo;
    }

    /**
     * Initializes the wallet service and, when network settings are given,
     * the network service. Core nodes are taken from the configured
     * addresses, then from the core IP file, then from the core IP providers.
     *
     * @param rollWalletFile  whether a backup of the wallet file is kept when
     *                        it is written
     * @param networkSettings network configuration, including node addresses,
     *                        depth, peer size, and timeout options. If null,
     *                        the network service is not initialized.
     * @param clock           an optional supplier for the current LocalDateTime
     */
    public static synchronized void init(
            boolean rollWalletFile,
            NetworkSettings networkSettings,
            Supplier<LocalDateTime> clock
    ) throws Exception {
        // A null clock falls back to the system clock, so the wallet and network services always
        // receive a non-null supplier.
        if (clock == null) {
            clock = new Supplier<LocalDateTime>() {
                @Override
                public LocalDateTime get() {
                    return LocalDateTime.now();
                }
            };
        }
        LogService logService = CLI.getMojo().getLogService();
        Logger walletLog = logService.getLogger(WalletService.class.getSimpleName());
        WalletFileStrategyModel walletFileStrategy = new WalletFileStrategyModel() {

            @Override
            public Path getTempPath() throws Exception {
                // Each call creates a new empty file in the system temp directory, named with the
                // current wallet extension, for the wallet service to write into.
                return File.createTempFile("new-", "." + CLI.getMojo()
                        .getWalletService()
                        .getWalletFileExtension()
                ).toPath();
            }

            @Override
            public Path getBackupPath(Path current) throws Exception {
                // A null backup path means no backup copy is kept when the wallet file is written.
                if (rollWalletFile) {
                    return Utils.backupFileName(current);
                }
                return null;
            }
        };
        // Uses the field directly; getMojo above has already thrown if it was unset, so it is
        // non-null here.
        mojo.initWalletService(walletFileStrategy, null, clock, walletLog);
        if (networkSettings != null) {
            int mapMaxDepth = networkSettings.getMapMaxDepth();
            int mapMaxSize = networkSettings.getMapMaxSize();
            int peersSize = networkSettings.getPeersSize();
            int socketTimeout = networkSettings.getSocketTimeout();
            int socketReadTimeout = networkSettings.getSocketReadTimeout();
            int socketTimeoutRetries = networkSettings.getSocketTimeoutRetries();
            int port = networkSettings.getPort();
            List<NodeModel> coreNodes = new ArrayList<>();
            List<String> coreips = networkSettings.getCoreips();
            // Configured addresses come first; the file and the providers below are read only when
            // this list stays empty.
            mojo.parseNodes(coreips, port, coreNodes);
            if (coreNodes.isEmpty()) {
                String coreIpFile = networkSettings.getCoreIpFile();
                if (coreIpFile != null && !coreIpFile.isEmpty()) {
                    Path coreipFilePath = Paths.get(coreIpFile);
                    // A missing core IP file is skipped silently and the providers are tried next.
                    if (Files.exists(coreipFilePath)) {
                        mojo.parseNodes(Files.readAllBytes(coreipFilePath), port, coreNodes);
                    }
                }
            }
            if (coreNodes.isEmpty()) {
                for (String provider : networkSettings.getCoreipProviders()) {
                    // Stops asking further providers once enough nodes for the peer set are known;
                    // one provider can still push the list past peersSize.
                    if (coreNodes.size() >= peersSize) {
                        break;
                    }
                    try {
                        byte[] coreipLst = mojo.downloadCoreipList(new URL(provider));
                        mojo.parseNodes(coreipLst, port, coreNodes);
                    } catch (Exception e) {
                        getLogger().warning(
                                "Error while downloading coreip list from "
                                + provider
                                + " - " + Utils.formatException(e)
                        );
                    }
                }
            }
            // An empty node list is only a warning; the network service is still initialized with
            // no core nodes.
            if (coreNodes.isEmpty()) {
                getLogger().warning("Zero core node found");
            }
            Logger networkLog = logService.getLogger(NetworkService.class.getSimpleName());
            mojo.initNetworkService(
                    coreNodes,
                    mapMaxDepth,
                    mapMaxSize,
                    null,
                    peersSize,
                    socketTimeout,
                    socketReadTimeout,
                    socketTimeoutRetries,
                    clock,
                    networkLog
            );
        }
    }

    /**
     * Closes the wallet and then terminates the process with exit code -1.
     * In JUnit test mode, the exception is rethrown.
     */
    public static void exit(Exception exception) throws Exception {
        //--close wallet
        try {
            // Uses the log field directly, so it throws if neither setLogger nor getLogger has run
            // yet.
            log.fine("Closing wallet");
            CLI.getMojo().closeWallet();
        } catch (Exception e) {
            // A close failure is logged and does not stop the exit, so the process still
            // terminates.
            log.severe("Error while closing wallet - " + Utils.formatException(e));
        }
        //--test running
        if (isJUnitTest()) {
            // Under a test runner the original exception is rethrown so the test sees it rather
            // than having the JVM killed.
            throw exception;
        }
        //--exit
        log.fine("Exiting");
        // Error exit status; -1 is reported to the shell as 255 on POSIX systems.
        System.exit(-1);
    }

    /**
     * Closes the wallet and then terminates the process with the given exit
     * code. In JUnit test mode, the exit is skipped and the JVM remains
     * running.
     */
    public static void exit(int code) {
        //--close wallet
        try {
            log.fine("Closing wallet");
            CLI.getMojo().closeWallet();
        } catch (Exception e) {
            log.severe("Error while closing wallet - " + Utils.formatException(e));
        }
        //--test running
        if (isJUnitTest()) {
            // Returns normally under tests, so the caller keeps running after the exit call.
            log.info("####SKIPPING EXIT####");
            return;
        }
        //--exit
        log.fine("Exiting");
        System.exit(code);
    }

    public static synchronized void setLogger(Logger log) {
        CLI.log = log;
    }

    public static synchronized Logger getLogger() {
        if (CLI.log == null) {
            // Default logger prints through CLIHandler only; turning off parent handlers keeps
            // each message from also going to the root console handler.
            CLI.log = Logger.getLogger("CLI (default)");
            CLI.log.setUseParentHandlers(false);
            CLI.log.addHandler(new CLIHandler());
            CLI.log.setLevel(Level.ALL);
        }
        return CLI.log;
    }

    public static synchronized void setLogLevel(boolean[] verbose) {
        // Counts the true entries: -vv gives 2 and maps to FINER. The count stops growing past 3
        // because every higher value maps to FINEST.
        int verboseLevel = 0;
        for (boolean v : verbose) {
            if (v) {
                verboseLevel++;
            }
            if (verboseLevel > 3) {
                break;
            }
        }
        // Resets to INFO first, so no -v flag means INFO regardless of any earlier level.
        CLI.log.setLevel(Level.INFO);
        if (verboseLevel == 1) {
            CLI.log.setLevel(Level.FINE);
        } else if (verboseLevel == 2) {
            CLI.log.setLevel(Level.FINER);
        } else if (verboseLevel >= 3) {
            CLI.log.setLevel(Level.FINEST);
        }
    }

    public static synchronized void setLogLevel(String level) {
        // Matching ignores case through a fixed English locale, so it gives the same result under
        // any default locale.
        switch (level.toUpperCase(Locale.ENGLISH)) {
            case "SEVERE":
                CLI.log.setLevel(Level.SEVERE);
                break;
            case "WARNING":
                CLI.log.setLevel(Level.WARNING);
                break;
            case "INFO":
                CLI.log.setLevel(Level.INFO);
                break;
            case "FINE":
                CLI.log.setLevel(Level.FINE);
                break;
            case "FINER":
                CLI.log.setLevel(Level.FINER);
                break;
            case "FINEST":
                CLI.log.setLevel(Level.FINEST);
                break;
            default:
                throw new IllegalArgumentException("Unhandled log level " + level);
        }
    }

    public static boolean readYesNo() {
        // System.console() returns null when there is no interactive terminal, for example when
        // input is piped; the answer is then read from the standard input.
        String input = System.console() != null ? System.console().readLine() : stdin.nextLine();
        if (input != null) {
            input = input.trim();
        }
        // Only y, yes, Y and YES count as yes, so mixed case such as "Yes" does not; a null or
        // empty answer means no.
        return input != null && (
                input.equals("y")
                || input.equals("yes")
                || input.equals("Y")
                || input.equals("YES")
        );
    }

    public static Integer readInteger() {
        String input = System.console() != null ? System.console().readLine() : stdin.nextLine();
        if (input != null) {
            input = input.trim();
        }
        try {
            // Returns null instead of throwing for end of console input or text that is not an
            // integer; the end of piped input throws above.
            return Integer.parseInt(input);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isJUnitTest() {
        // A test run is detected by an org.junit frame on the current thread's stack.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement element : stackTrace) {
            if (element.getClassName().startsWith("org.junit.")) {
                return true;
            }
        }
        return false;
    }

}
