/*
 * Checks one WOTS for funds and stores the outcome in this object. It returns itself, so a caller
 * can read the id, the original WOTS and the result together once the future completes. The
 * address is queried in its zero-tagged form. On a positive balance, the address reported by the
 * network replaces it, and its tag is kept when that address is tagged. The secret must then
 * validate against that address before a funded WOTSBalance is stored. Without funds, the original
 * WOTS is stored with a null balance.
 */
package org.draderen.mojo.network.restore;

import java.security.SecureRandom;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.draderen.mojo.api.Utils;
import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WOTSBalance;
import org.draderen.protocol.Tag;

public class MnemonicBalanceTask implements Callable<MnemonicBalanceTask> {
    private static final SecureRandom SECURE_RANDOM = new SecureRandom();

    private final Integer id;
    private final WOTS wots;
    private final NetworkService networkService;
    private final Duration timeout;
    /**
     * Assigned only by call, so it stays null until call has run.
     */
    private WOTSBalance wotsBalance;

    public MnemonicBalanceTask(Integer id, WOTS wots, NetworkService networkService, Duration timeout) {
        this.id = id;
        this.wots = wots;
        this.networkService = networkService;
        this.timeout = timeout;
    }

    @Override
    public MnemonicBalanceTask call() throws Exception {
        byte[] address = Tag.tagZero(wots.getAddress());
        NetworkBalance networkBalance = networkService.balance(address, timeout);
        if (networkBalance.getBalance().signum() > 0) {
            byte[] consensusAddress = Utils.hexToBytes(networkBalance.getAddress());
            byte[] tag;
            if (Tag.isTagged(consensusAddress)) {
                tag = Tag.getTag(consensusAddress);
            } else {
                tag = null;
            }
            byte[] secret = wots.getSecret();
            try {
                WOTS consensusWots = new WOTS(consensusAddress, tag, secret);
                if (!org.draderen.protocol.wots.WOTS.isValid(secret, consensusAddress, SECURE_RANDOM)) {
                    throw new RuntimeException("Invalid address/secret pair on wots [" + consensusWots + "]");
                }
                wotsBalance = new WOTSBalance(consensusWots, networkBalance.getBalance());
            } finally {
                // The secret array read for validation is cleared whether validation succeeds or
                // throws.
                Utils.clear(secret);
            }
        } else {
            wotsBalance = new WOTSBalance(wots, null);
        }

        return this;
    }

    public Integer getId() {
        return id;
    }

    public WOTS getWots() {
        return wots;
    }

    public WOTSBalance getWotsBalance() {
        return wotsBalance;
    }
}
