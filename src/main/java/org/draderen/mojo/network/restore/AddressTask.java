/*
 * Rebuilds one wallet entry as a WOTS paired with a balance, as a Callable for an executor. An
 * untagged entry comes back with its secret and no balance, and no network call is made. A tagged
 * entry's tag is resolved over the network within the given timeout. The resolved bearer address
 * is then searched for among the supplied entries, and the first match is rebuilt with that tag
 * and the matching entry's secret. The result is null when the tag resolves to no address or no
 * entry bears it.
 */
package org.draderen.mojo.network.restore;

import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.draderen.mojo.api.network.NetworkResolve;
import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WOTSBalance;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.protocol.Draderen;
import org.draderen.protocol.Tag;

public class AddressTask<W extends Collection<WalletEntryModel>> implements Callable<WOTSBalance> {
    private final WalletEntryModel wem;
    /**
     * Entries searched for the resolved bearer; their iteration order decides which entry wins if
     * several share the bearer address.
     */
    private final W walletEntryModels;
    private final NetworkService networkService;
    private final Duration resolveTimeout;

    public AddressTask(WalletEntryModel wem, W walletEntryModels, NetworkService networkService, Duration resolveTimeout) {
        this.wem = wem;
        this.walletEntryModels = walletEntryModels;
        this.networkService = networkService;
        this.resolveTimeout = resolveTimeout;
    }

    @Override
    public WOTSBalance call() throws Exception {
        if (Tag.isTagged(wem.getAddress())) {
            byte[] tag = wem.getTag();
            NetworkResolve resolve = networkService.resolve(tag, resolveTimeout);
            byte[] bearer = resolve.getAddress();
            if (bearer == null) {
                return null;
            }
            // else the address bearer was found:
            // check all wallet entries find that match the bearer
            for (WalletEntryModel entry : walletEntryModels) {
                if (Draderen.areEquals(bearer, entry.getAddress(), true)) {
                    // Rationale:
                    // The restored address will be tagged for any address resolved and
                    // identified in the user's wallet.
                    byte[] taggedAddress = Tag.tag(entry.getAddress(), tag);
                    WOTS wots = new WOTS(entry.getName(), taggedAddress, tag, entry.toWOTS(true).getSecret());
                    return new WOTSBalance(wots, resolve.getBalance());
                }
            }
            // else no matching bearer found in wallet entries
            return null;

        } else {
            return new WOTSBalance(wem.toWOTS(true), null);
        }
    }
}
