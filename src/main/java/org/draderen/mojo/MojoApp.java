/*
 * Implements the Mojo facade: it loads the license HTML once at construction, turns core IP lists
 * into node models, and creates and holds the network, wallet and log services. Each init method
 * builds or accepts a service and stores it under a shared lock. The matching getter returns
 * whatever was last stored, which is null until that init call has run. closeWallet reads the
 * wallet through walletService, so initWalletService must have been called first. Static helpers
 * expose file extensions, the protocol's minimum transaction fee and the minimum balance.
 */
package org.draderen.mojo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.log.LogService;
import org.draderen.mojo.api.network.NetworkAutoMap;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.network.NodeModel;
import org.draderen.mojo.api.wallet.WalletFileStrategyModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.api.wallet.WalletUpdateStrategy;
import org.draderen.mojo.core.wallet.WalletFileStrategy;
import org.draderen.mojo.network.NetworkServiceImpl;
import org.draderen.mojo.network.NodeModelImpl;
import org.draderen.mojo.wallet.WalletModelImpl;
import org.draderen.mojo.wallet.WalletServiceImpl;
import org.draderen.protocol.Draderen;
import org.draderen.protocol.network.NetworkUtils;
import org.draderen.protocol.network.node.Node;
import org.draderen.protocol.network.node.NodeImpl;

public class MojoApp implements Mojo {
    /**
     * The pattern has no colons or slashes in the time part, so the output can be used in a file
     * name. Day and month names come from the default locale, because ofPattern is called without
     * one.
     */
    private static final DateTimeFormatter FILENAME_DATETIME_FORMAT = DateTimeFormatter.ofPattern("EEE d MMM yyyy HHmmss");
    /**
     * The minimum balance is one unit above the minimum fee. For example, a fee of 500 would give
     * 501, so a balance can always cover a fee and still keep at least one unit.
     */
    private static final BigInteger MIN_BALANCE = Draderen.MINIMUM_TRANSACTION_FEE.add(BigInteger.ONE);

    private final Logger log;
    private NetworkService networkService;
    private WalletService walletService;
    private LogService logService;

    private String htmlLicense;

    public MojoApp(Logger log) throws IOException {
        this.log = log;

        // Load the HTML license from the classpath
        try (InputStream is = getClass().getClassLoader().getResourceAsStream("MOJO_LICENSE.HTML")) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int b;
            // read() returns -1 only at end of stream; each other value is a single byte from 0 to
            // 255.
            while ((b = is.read()) > -1)
                baos.write(b);
            htmlLicense = new String(baos.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The lock is shared by every init and get method for the three service fields. Init calls
     * therefore never interleave, and a service stored on one thread is visible to getters on any
     * other.
     */
    private final Object lock = new Object();

    @Override
    public String getHTMLLicense() {
        return htmlLicense;
    }

    @Override
    public byte[] downloadCoreipList(URL url) throws Exception {
        return NetworkUtils.downloadCoreipList(url);
    }

    @Override
    public <D extends Collection<NodeModel>> D parseNodes(byte[] coreIpLst, int port, D destination) throws Exception {
        List<String> ips = NetworkUtils.parseNodes(coreIpLst, new ArrayList<>());
        List<Node> nodes = new ArrayList<>();
        ips.forEach(ip -> nodes.add(new NodeImpl(ip, port)));
        for (Node node : nodes) {
            destination.add(new NodeModelImpl(node));
        }
        return destination;
    }

    @Override
    public <D extends Collection<NodeModel>> D parseNodes(List<String> coreips, int port, D destination) throws Exception {
        // Here NetworkUtils builds the Node objects itself from the strings and the port; each one
        // is then wrapped as a model.
        List<Node> nodes = NetworkUtils.parseNodes(coreips, port, new ArrayList<>());
        for (Node node : nodes) {
            destination.add(new NodeModelImpl(node));
        }
        return destination;
    }

    @Override
    public <N extends Collection<NodeModel>> NetworkService initNetworkService(N coreNodes, int mapMaxDepth, int mapMaxSize, NetworkAutoMap autoMap, int peersSize, int socketTimeout, int readTimeout, int retriesOnTimeout, Supplier<LocalDateTime> clock, Logger log) {
        synchronized (lock) {
            List<Node> nodes = new ArrayList<>();
            for (NodeModel nm : coreNodes) {
                // Only host and port are copied from each model into a fresh NodeImpl.
                nodes.add(new NodeImpl(nm.getHost(), nm.getPort()));
            }

            // Timeouts arrive as milliseconds; for example, 5000 becomes a five-second Duration.
            Duration socketDuration = Duration.ofMillis(socketTimeout);
            Duration readDuration = Duration.ofMillis(readTimeout);
            networkService = new NetworkServiceImpl(nodes, mapMaxDepth, mapMaxSize, autoMap, peersSize, socketDuration, readDuration, retriesOnTimeout, clock, log);
            return networkService;
        }
    }

    @Override
    public NetworkService getNetworkService() {
        synchronized (lock) {
            return networkService;
        }
    }

    @Override
    public WalletService initWalletService(WalletFileStrategyModel walletFileStrategyModel, WalletUpdateStrategy walletUpdateStrategy, Supplier<LocalDateTime> clock, Logger log) throws Exception {
        synchronized (lock) {

            WalletFileStrategy coreStrategy;
            // A model that already is a core strategy is used directly. Any other model is wrapped
            // in an adapter that forwards both path calls on every use, so later answers from the
            // model are still seen.
            if (walletFileStrategyModel instanceof WalletFileStrategy) {
                coreStrategy = (WalletFileStrategy) walletFileStrategyModel;
            } else {
                // Adapt the model to the core strategy
                coreStrategy = new WalletFileStrategy() {
                    @Override
                    public Path getTempPath() throws Exception {
                        return walletFileStrategyModel.getTempPath();
                    }

                    @Override
                    public Path getBackupPath(Path current) throws Exception {
                        return walletFileStrategyModel.getBackupPath(current);
                    }
                };
            }

            // The service receives this app along with the strategies, clock and logger.
            walletService = new WalletServiceImpl(coreStrategy, walletUpdateStrategy, this, clock, log);
            return walletService;
        }
    }

    @Override
    public WalletService getWalletService() {
        synchronized (lock) {
            return walletService;
        }
    }

    @Override
    public LogService initLogService(LogService logService) {
        synchronized (lock) {
            // The given service is stored and returned as passed; nothing is created here.
            this.logService = logService;
            return this.logService;
        }
    }

    @Override
    public LogService getLogService() {
        synchronized (lock) {
            return this.logService;
        }
    }

    @Override
    public void closeWallet() throws Exception {
        synchronized (lock) {
            // A null wallet means nothing is open, so the call does nothing. An open wallet must
            // be a WalletModelImpl for the cast to succeed.
            WalletModel wallet = walletService.getWallet();
            if (wallet != null) {
                ((WalletModelImpl) wallet).close();
            }
        }
    }

    @Override
    public String fileNameFormat(LocalDateTime localDateTime) {
        return FILENAME_DATETIME_FORMAT.format(localDateTime);
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    /**
     * Extensions are returned without a leading dot.
     */
    public static String getWalletExtension() {
        return "mcm";
    }

    public static String getAccountExtension() {
        return "mcma";
    }

    public static String getLegacyAccountExtension() {
        return "dat";
    }

    public static String getTransactionExtension() {
        return "mcmtx";
    }

    public static BigInteger getTransactionFee() {
        return Draderen.MINIMUM_TRANSACTION_FEE;
    }

    public static BigInteger getMinBalance() {
        return MIN_BALANCE;
    }
}
