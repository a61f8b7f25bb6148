/*
 * Looks up the network balance of one WOTS address within a timeout. Returns the WOTS paired with
 * that balance, or null when the balance is zero or negative, so only funded addresses produce a
 * result.
 */
package org.draderen.mojo.network.restore;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WOTSBalance;

public class BalanceTask implements Callable<WOTSBalance> {
    private final WOTS wots;
    private final NetworkService networkService;
    private final Duration timeout;

    public BalanceTask(WOTS wots, NetworkService networkService, Duration timeout) {
        this.wots = wots;
        this.networkService = networkService;
        this.timeout = timeout;
    }

    @Override
    public WOTSBalance call() throws Exception {
        NetworkBalance networkBalance = networkService.balance(wots.getAddress(), timeout);
        if (networkBalance.getBalance().signum() > 0) {
            return new WOTSBalance(wots, networkBalance.getBalance());
        }
        return null;
    }
}
