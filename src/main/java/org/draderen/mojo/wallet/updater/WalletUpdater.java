/*
 * Schedules wallet refreshes on its own thread, which start launches after recording the wallet.
 * The run method first submits one worker per pool thread, and all of them share the pending queue
 * and the work map. On each heartbeat it reads the network state and groups the updatable entries
 * whose block number differs from the network's. Entries are grouped by tag, or by address when
 * there is no tag. Each group is queued unless an equal group is already pending or held by a
 * worker.
 */
package org.draderen.mojo.wallet.updater;

import java.math.BigInteger;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.network.NetworkState;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletUpdateStrategy;

/**
 * Updates a wallet.
 *
 */
public class WalletUpdater implements Runnable {
    
    private final Duration heartbeat;
    private final int parallelism;
    private final Duration networkTimeout;
    private final Supplier<LocalDateTime> clock;
    private final Logger log;
    private final ExecutorService pool;
    /**
     * The queue is unbounded, and its contains check uses group equality, so groups whose leaders
     * share an address or a tag count as the same.
     */
    private final BlockingQueue<WalletEntryModelGroup> pendings = new LinkedBlockingQueue<>();
    /**
     * This is a plain map shared with the workers, so every access is synchronized on the map
     * itself.
     */
    private final Map<WalletEntryModelGroup, WalletUpdateWorker> workPool = new HashMap<>();
    /**
     * The lock guards only start.
     */
    private final Object lock = new Object();
    private NetworkService networkService;
    private Thread thread;
    private WalletModel wallet;

    /**
     * Creates the {@link WalletUpdater}.
     * 
     * @param networkService
     * @param updateStrategy
     * @param clock
     * @param log
     */
    public WalletUpdater(NetworkService networkService, WalletUpdateStrategy updateStrategy, Supplier<LocalDateTime> clock, Logger log) {
        this.networkService = networkService;
        this.heartbeat = updateStrategy.getHeartbeat();
        this.parallelism = updateStrategy.getParallelism();
        this.networkTimeout = updateStrategy.getNetworkTimeout();
        // The pool size equals parallelism, with one long-running worker per thread, so at least
        // one thread is required.
        if (parallelism < 1)
            throw new IllegalArgumentException("Parallelism must be greater than 0");
        this.pool = Executors.newFixedThreadPool(parallelism);
        this.clock = clock;
        this.log = log;
    }

    /**
     * Periodically updates wallet entries.
     */
    @Override
    public void run() {
        try {
            // Each worker occupies its pool thread until it stops, so the pool has no spare
            // threads.
            for (int i = 0; i < parallelism; i++)
                pool.submit(new WalletUpdateWorker(pendings, workPool, networkTimeout, log));

            // The map is reused across rounds and cleared before each one.
            final Map<String, WalletEntryModelGroup> addresses = new HashMap<>();
            NetworkState previousState = null;

            Thread.sleep(5_000);

            while (!Thread.interrupted()) {
                // The start time is taken so that the time spent in this round can be subtracted
                // from the heartbeat.
                final LocalDateTime start = LocalDateTime.now();
                // get the current network state
                NetworkState networkState = null;
                try {
                    // The first request waits up to a thousand days, which blocks until the
                    // network answers; later requests use the normal timeout.
                    if (previousState == null)
                        networkState = networkService.state(Duration.ofDays(1_000)); // wait indefinitely for the first network state
                    else
                        networkState = networkService.state(networkTimeout);

                } catch (Exception e) {
                    // catch exceptions else the wallet update will stop
                    log.warning("Error while checking network state - " + Utils.formatException(e));
                    // A failed check leaves the state null, so nothing is queued this round, the
                    // previous state is kept, and the loop sleeps and tries again.
                    networkState = null;
                }

                boolean newState = false;
                // The state counts as new when it is the first one or when it differs by equals,
                // and it is then logged and remembered.
                if (networkState != null && (previousState == null || !networkState.equals(previousState))) {
                    log.info("New network state [" + networkState + "]");
                    newState = true;
                    previousState = networkState;
                }

                // a map from an address to a group
                addresses.clear();

                if (networkState != null) {
                    for (WalletEntryModel wem : wallet.getWalletEntries(new ArrayList<>())) {
                        if (!wem.isUpdateable())
                            continue;
                        
                        // An entry already at the network's block is skipped, while a null block
                        // number is always included. For example, with the network at block 120,
                        // an entry at 119 is grouped and an entry at 120 is not.
                        final BigInteger height = wem.getBlockNumber();
                        if (height != null && height.equals(networkState.getBlockNumber()))
                            continue;
                        // Two entries with the same tag but different addresses share one group,
                        // so the tag is resolved once for both.
                        final String id = wem.getTagHex() == null ? wem.getAddressHex() : wem.getTagHex();
                        WalletEntryModelGroup group = addresses.get(id);
                        if (group == null) {
                            // The first matching entry becomes the leader, and since only
                            // updateable entries reach here, each group reports isUpdatable as
                            // true.
                            group = new WalletEntryModelGroup(wem);
                            addresses.put(id, group);
                        } else {
                            group.add(wem);
                        }
                    }
                }

                for (Map.Entry<String, WalletEntryModelGroup> address : addresses.entrySet()) {
                    // schedule a new refresh if:
                    // - no worker is assigned to this identical address
                    // - and no identical address is currently pending
                    final WalletEntryModelGroup group = address.getValue();

                    if (pendings.contains(group)) {
                        continue;
                    }
                    // The check uses the same monitor that workers hold when they add or remove
                    // groups.
                    synchronized (workPool) {
                        if (workPool.containsKey(group)) {
                            continue;
                        }
                    }
                    pendings.add(group);
                }

                final LocalDateTime end = LocalDateTime.now();
                // For example, a 10-second heartbeat and a 3-second round give a 7-second sleep;
                // if the round took longer than the heartbeat, there is no sleep.
                final Duration sleep = heartbeat.minus(Duration.between(start, end));
                if (sleep.toMillis() > 0) {
                    Thread.sleep(sleep.toMillis());
                }
            }

        } catch (InterruptedException e) {
            // The interrupt flag is restored before the thread ends.
            Thread.currentThread().interrupt();
            
        } catch (Exception e) {
            log.severe("Error while scheduling wallet update - " + Utils.formatException(e));

        } finally {
            log.severe("Wallet update has stopped");
        }
    }

    /**
     * Starts the update process for a wallet.
     * 
     * @param walletModel
     */
    public void start(WalletModel walletModel) {
        // Holding the lock makes the check and the assignment atomic, so two concurrent calls
        // cannot both launch a thread.
        synchronized (lock) {
            // The wallet is never cleared, so each instance can be started only once.
            if (this.wallet != null) {
                throw new IllegalStateException("Already started");
            }

            this.wallet = walletModel;
            // Scheduling runs on this new thread, while the updates themselves run on the pool.
            this.thread = new Thread(this);
            this.thread.setName(getClass().getSimpleName());
            this.thread.start();
        }
    }

}
