/*
 * Holds network settings for one command run. Sizes, retry counts, the port and timeouts are set
 * once in the constructor; timeouts are in milliseconds. The map and network timeouts are also
 * turned into `Duration` objects there, so callers get either form without converting again. Core
 * IPs, the core IP file and provider URLs are mutable and start as null. Their string setters
 * split the text into trimmed, non-empty lists.
 */
package org.draderen.mojo.cli;

import java.time.Duration;
import java.util.ArrayList;

public class NetworkSettings {

    private final int mapMaxDepth;
    private final int mapMaxSize;
    /**
     * In milliseconds; callers such as Push multiply seconds by 1000 before constructing.
     */
    private final int mapTimeout;
    private final Duration mapTimeoutDuration;
    private final int peersSize;
    private final int networkTimeout;
    private final Duration networkTimeoutDuration;
    private final int socketTimeout;
    private final int socketReadTimeout;
    private final int socketTimeoutRetries;
    private final int port;
    /**
     * Null until one of the `setCoreips` overloads runs; the string overload never stores null.
     */
    private java.util.List<String> coreips;
    private String coreIpFile;
    private java.util.List<String> coreipProviders;

    public NetworkSettings(int mapMaxDepth, int mapMaxSize, int mapTimeout, int peersSize, int networkTimeout,
            int socketTimeout, int socketReadTimeout, int socketTimeoutRetries, int port) {
        this.mapMaxDepth = mapMaxDepth;
        this.mapMaxSize = mapMaxSize;
        this.mapTimeout = mapTimeout;
        // Built once from milliseconds, e.g. 20000 gives a 20-second Duration returned by
        // `getMapTimeoutAsDuration`.
        this.mapTimeoutDuration = Duration.ofMillis(this.mapTimeout);
        this.peersSize = peersSize;
        this.networkTimeout = networkTimeout;
        this.networkTimeoutDuration = Duration.ofMillis(this.networkTimeout);
        this.socketTimeout = socketTimeout;
        this.socketReadTimeout = socketReadTimeout;
        this.socketTimeoutRetries = socketTimeoutRetries;
        this.port = port;
    }

    /**
     * @return the mapMaxDepth
     */
    public int getMapMaxDepth() {
        return mapMaxDepth;
    }

    /**
     * @return the mapMaxSize
     */
    public int getMapMaxSize() {
        return mapMaxSize;
    }

    /**
     * @return the mapTimeout
     */
    public int getMapTimeout() {
        return mapTimeout;
    }

    /**
     * @return the mapTimeout as {@link Duration}
     */
    public Duration getMapTimeoutAsDuration() {
        return mapTimeoutDuration;
    }

    /**
     * @return the peersSize
     */
    public int getPeersSize() {
        return peersSize;
    }

    /**
     * @return the networkTimeout
     */
    public int getNetworkTimeout() {
        return networkTimeout;
    }

    /**
     * @return the networkTimeout as {@link Duration}
     */
    public Duration getNetworkTimeoutAsDuration() {
        return networkTimeoutDuration;
    }

    /**
     * @return the socketTimeout
     */
    public int getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * @return the socketReadTimeout
     */
    public int getSocketReadTimeout() {
        return socketReadTimeout;
    }

    /**
     * @return the socketTimeoutRetries
     */
    public int getSocketTimeoutRetries() {
        return socketTimeoutRetries;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return the coreIps
     */
    public java.util.List<String> getCoreips() {
        return coreips;
    }

    /**
     * A null input yields an empty list, not null, so `getCoreips` is non-null after this call.
     */
    public void setCoreips(String coreips) {
        java.util.List<String> list = new ArrayList<>();
        if (coreips != null) {
            // Splits on a tab, a run of spaces, a semicolon, a comma or a pipe. For example, "a,
            // b;;c" gives "a", "", "b", "", "c", and the empty tokens are dropped below, leaving
            // [a, b, c].
            String[] values = coreips.split("(\t)|( )+|(;)|(,)|(\\|)");
            for (String v : values) {
                v = v.trim();
                if (!v.isEmpty()) {
                    list.add(v);
                }
            }
        }
        setCoreips(list);
    }

    /**
     * Stores the given list reference as is, including null.
     */
    public void setCoreips(java.util.List<String> coreips) {
        this.coreips = coreips;
    }

    /**
     * @return the coreIpFile
     */
    public String getCoreIpFile() {
        return coreIpFile;
    }

    /**
     * @param coreIpFile the coreIpFile to set
     */
    public void setCoreIpFile(String coreIpFile) {
        this.coreIpFile = coreIpFile;
    }

    /**
     * @return the coreipProviders
     */
    public java.util.List<String> getCoreipProviders() {
        return coreipProviders;
    }

    /**
     * Splits only on semicolons, so commas or spaces inside an entry are kept and only its ends
     * are trimmed. Null input yields an empty list.
     */
    public void setCoreipProviders(String coreipProviders) {
        java.util.List<String> list = new ArrayList<>();
        if (coreipProviders != null) {
            String[] values = coreipProviders.split(";");
            for (String v : values) {
                v = v.trim();
                if (!v.isEmpty()) {
                    list.add(v);
                }
            }
        }
        setCoreipProviders(list);
    }

    /**
     * @param coreipProviders the coreipProviders to set
     */
    public void setCoreipProviders(java.util.List<String> coreipProviders) {
        this.coreipProviders = coreipProviders;
    }
}
