/*
 * Runs a worker loop that takes wallet entry groups from a shared queue and refreshes every entry
 * in each group from the network. While it handles a group, the worker records itself in the
 * shared work map, and it removes itself afterwards, so the scheduler can see which groups are in
 * progress. A tagged leader has its tag resolved, and the result is set on all entries. An
 * untagged updatable group gets the leader's balance copied to all entries. A failed group is only
 * logged, while interruption or an unexpected exception ends the loop.
 */
package org.draderen.mojo.wallet.updater;

import java.math.BigInteger;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.network.NetworkResolve;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.network.NetworkTagEntry;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.gui.swing.GUI;

/**
 * Updates the groups of wallet entries taken from a queue.
 *
 */
public class WalletUpdateWorker implements Runnable {
    
    private final BlockingQueue<WalletEntryModelGroup> queue;
    private final Map<WalletEntryModelGroup, WalletUpdateWorker> workPool;
    private final Duration networkTimeout;
    private final Logger log;

    /**
     * Creates the {@link WalletUpdateWorker}.
     * 
     * @param queue
     * @param workPool
     * @param networkTimeout
     * @param log
     */
    public WalletUpdateWorker(BlockingQueue<WalletEntryModelGroup> queue, Map<WalletEntryModelGroup, WalletUpdateWorker> workPool, Duration networkTimeout, Logger log) {
        this.queue = queue;
        this.workPool = workPool;
        this.networkTimeout = networkTimeout;
        // Zero or negative timeouts are rejected here, so every network call made later gets a
        // positive limit.
        if (this.networkTimeout.isZero() || this.networkTimeout.isNegative())
            throw new IllegalArgumentException("Network timeout must be positive");
        this.log = log;
    }

    /**
     * Updates an entry.
     */
    @Override
    public void run() {
        try {
            // The service is looked up once when the worker starts, so an exception here ends this
            // worker through the outer catch.
            final NetworkService networkService = GUI.getMojo().getNetworkService();

            while (!Thread.interrupted()) {
                // Polling with a one-second limit instead of blocking forever lets the loop check
                // the interrupt flag at least once a second when the queue is empty.
                final WalletEntryModelGroup group = queue.poll(1_000, TimeUnit.MILLISECONDS);
                if (group == null)
                    continue;

                // The map is shared with the scheduler and guarded by its own monitor, and the
                // scheduler skips any group found as a key here.
                synchronized (workPool) {
                    workPool.put(group, this);
                }
                final WalletEntryModel leader = group.getWalletEntryModel(); // retrieve the first address of the model to check for tag resolution

                try {    
                    if (leader.getTagHex() != null) {
                        final NetworkResolve networkResolve = networkService.resolve(leader.getTag(), networkTimeout);
                        // A block number of zero is treated as a failed answer, so the entries
                        // keep their previous values and the error is logged as severe.
                        if (networkResolve.getBlockNumber().equals(BigInteger.ZERO)) {
                            throw new Exception("Block of death");
                        }
                        final NetworkTagEntry networkEntry = new NetworkTagEntry(leader.getTag(), networkResolve);
                        
                        // Every entry in the group receives the same tag entry instance built from
                        // one resolve call.
                        for (WalletEntryModel wem : group.getWalletEntries()) {
                            wem.setNetworkEntry(networkEntry);
                        }
                    } else if (group.isUpdatable()) {
                        // Only the leader's address is queried, and its balance is set on every
                        // entry of the group.
                        final NetworkBalance balance = networkService.balance(leader.getAddress(), networkTimeout);
                        if (balance.getBlockNumber().equals(BigInteger.ZERO)) {
                            throw new Exception("Block of death");
                        }

                        for (WalletEntryModel wem : group.getWalletEntries()) {
                            wem.setBalance(balance);
                        }
                    }

                } catch (TimeoutException e) {
                    // Timeouts are logged as warnings and other failures as severe, and in both
                    // cases the loop goes on to the next group.
                    log.warning("Timeout while updating [" + leader + "] - " + Utils.formatException(e));

                } catch (Exception e) {
                    log.severe("Update of [" + leader + "] failed - " + Utils.formatException(e));
                }

                // The group is removed after success or a caught failure, so the scheduler can
                // enqueue it again on a later heartbeat.
                synchronized (workPool) {
                    workPool.remove(group);
                }
            }

        } catch (InterruptedException e) {
            // The interrupt flag is restored so the pool sees the thread as interrupted.
            Thread.currentThread().interrupt();

        } catch (Exception e) {
            log.severe("Error in " + this + " - " + Utils.formatException(e));

        } finally {
            // This runs on every exit path, including a normal interruption.
            log.severe(this + " has stopped");
        }
    }
    
}
