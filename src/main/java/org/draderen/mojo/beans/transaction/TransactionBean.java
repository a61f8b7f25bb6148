/*
 * Flattens a Transaction into final fields, read once in the constructor: ids and addresses as hex
 * strings and amounts as decimal strings.
 */
package org.draderen.mojo.beans.transaction;

import java.util.ArrayList;
import java.util.List;

import org.draderen.protocol.transaction.Transaction;

public class TransactionBean {

	private final String txId;
	private final String sourceAddress;
	private final List<MultiDestinationEntryBean> multiDestinationEntries;
	private final String destinationAddress;
	private final String changeAddress;
	private final String sent;
	private final String change;
	private final String fee;

	public TransactionBean(Transaction transaction) {
		this.txId = transaction.getIdHex();
		this.sourceAddress = transaction.getSourceAddressHex();
		// A multi-destination transaction gets a list of entry beans and a null
		// destinationAddress; any other transaction gets destinationAddress and a null list.
		if (transaction.isMTX()) {
			this.multiDestinationEntries = new ArrayList<>();
			transaction.getMultiDestinationEntries()
					.forEach(mde -> this.multiDestinationEntries.add(new MultiDestinationEntryBean(mde)));
			this.destinationAddress = null;
		} else {
			this.destinationAddress = transaction.getDestinationAddressHex();
			this.multiDestinationEntries = null;
		}
		this.changeAddress = transaction.getChangeAddressHex();
		// Amounts are stored through toString, so they keep the raw units the Transaction reports.
		this.sent = transaction.getTotalSend().toString();
		this.change = transaction.getTotalChange().toString();
		this.fee = transaction.getFee().toString();
	}
}
