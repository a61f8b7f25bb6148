package org.draderen.mojo.api.wallet;

import java.math.BigInteger;
import java.time.LocalDateTime;

import org.draderen.mojo.api.network.NetworkBalance;
import org.draderen.mojo.api.network.NetworkTagEntry;

/**
 * One wallet entry: its account, its status and the last data the network gave for it.
 */
public interface WalletEntryModel {

	public int getId();

	public String getName();

	public String getStatus();

	public boolean isDeterministic();

	public boolean isSpent();

	public boolean isValid();

	public boolean isUsed();

	public boolean isUpdateable();

	public LocalDateTime getStatusUpdateTime();

	public byte[] getAddress();

	public String getAddressHex();

	public String getTxId();

	/**
	 * The tag, or null when the entry is untagged.
	 */
	public byte[] getTag();

	public String getTagHex();

	public boolean hasSecret();

	public byte[] getSecret();

	/**
	 * The time of the last network data.
	 */
	public LocalDateTime getUpdateTime();

	public void setNetworkEntry(NetworkTagEntry networkEntry);

	public NetworkTagEntry getNetworkTagEntry();

	public NetworkBalance getBalance();

	public void setBalance(NetworkBalance balance);

	public BigInteger getBalanceAmount();

	public BigInteger getBlockNumber();

	public WOTS toWOTS(boolean withSecret);

	/**
	 * Signs a payment from this entry and returns the serialized transaction; a null balance
	 * means the last balance the network gave.
	 */
	public byte[] sign(BigInteger payment, BigInteger fee, byte[] destination, WalletEntryModel change, BigInteger balance) throws Exception;

	public boolean addListener(WalletEntryModelListener listener);

	public boolean removeListener(WalletEntryModelListener listener);
}
