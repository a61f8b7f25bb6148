/*
 * Lets a WOTS be used where a WalletEntryModel is expected, answering only from the wrapped
 * object. The address, tag, their hex forms and secret presence come from the WOTS, and toWOTS
 * returns that same instance. getName gives null and isValid gives true. Every other method throws
 * a RuntimeException naming this class, so the wrapper must not reach code that reads ids, status,
 * balances or listeners. For example, GUI's pending-marker methods call getId and would throw.
 */
package org.draderen.mojo.gui.swing;

import java.math.BigInteger;
import java.time.LocalDateTime;

import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.network.NetworkTagEntry;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletEntryModelListener;

public class WOTSWalletEntryModelWrapper implements WalletEntryModel {

	/**
	 * The only source of answers; it is set once and never replaced.
	 */
	private final WOTS wots;

	/**
	 * No null check is made, so a null WOTS fails on the first delegating call, not here.
	 */
	public WOTSWalletEntryModelWrapper(WOTS wots) {
		this.wots = wots;
	}

	/**
	 * Throwing here means the wrapper cannot key any id-based registry or lookup.
	 */
	@Override
	public int getId() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public String getStatus() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public LocalDateTime getStatusUpdateTime() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public byte[] getAddress() {
		return wots.getAddress();
	}

	@Override
	public String getAddressHex() {
		return wots.getAddressHex();
	}

	@Override
	public String getTxId() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public byte[] getTag() {
		return wots.getTag();
	}

	@Override
	public String getTagHex() {
		return wots.getTagHex();
	}

	@Override
	public boolean hasSecret() {
		return wots.hasSecret();
	}

	@Override
	public byte[] getSecret() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public boolean isDeterministic() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	/**
	 * withSecret is ignored: the same wrapped WOTS comes back, carrying whatever secret it holds.
	 */
	@Override
	public WOTS toWOTS(boolean withSecret) {
		return wots;
	}

	@Override
	public void setNetworkEntry(NetworkTagEntry networkEntry) {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public NetworkTagEntry getNetworkTagEntry() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public NetworkBalance getBalance() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public void setBalance(NetworkBalance balance) {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public BigInteger getBalanceAmount() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public BigInteger getBlockNumber() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public LocalDateTime getUpdateTime() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	/**
	 * Signing is unavailable, so a transaction needs a real wallet entry as its source.
	 */
	@Override
	public byte[] sign(BigInteger payment, BigInteger fee, byte[] destination, WalletEntryModel change,
			BigInteger offlineBalance) throws Exception {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public boolean isUsed() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public boolean isUpdateable() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public boolean isSpent() {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	/**
	 * Constant true, so any check that treats invalid entries differently always takes the valid
	 * branch.
	 */
	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public boolean addListener(WalletEntryModelListener listener) {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

	@Override
	public boolean removeListener(WalletEntryModelListener listener) {
		throw new RuntimeException("Method not supported by class " + getClass().getSimpleName());
	}

}
