/*
 * Builds wallet and network services, each from a worker-thread count and a node connect timeout.
 */
package org.draderen.mojo.api;

import org.draderen.mojo.api.network.NetworkService;
import org.draderen.mojo.api.wallet.WalletService;

public interface ServiceProvider 
{
    WalletService walletService(int workerThreads, int nodeConnectTimeout);
    NetworkService networkService(int workerThreads, int nodeConnectTimeout);
}
