package org.draderen.mojo.api.wallet;

import java.math.BigInteger;

import org.draderen.mojo.api.wallet.mtx.MTXDestination;

/**
 * A parsed transaction; tags are null when the address is untagged.
 */
public interface TransactionModel {

	public String getTxId();

	public byte[] getSourceAddress();

	public String getSourceAddressHex();

	public byte[] getSourceTag();

	public String getSourceTagHex();

	public byte[] getDestinationAddress();

	public String getDestinationAddressHex();

	public byte[] getDestinationTag();

	public String getDestinationTagHex();

	/**
	 * True for a multi-destination transaction, whose destinations come from getMTXDestination.
	 */
	public boolean isMTX();

	/**
	 * The destinations of a multi-destination transaction, or null.
	 */
	public MTXDestination getMTXDestination();

	public byte[] getChangeAddress();

	public String getChangeAddressHex();

	public byte[] getChangeTag();

	public String getChangeTagHex();

	public BigInteger getTotalSend();

	public BigInteger getTotalFee();

	public BigInteger getTotalChange();

	public byte[] serialize();
}
