package org.draderen.protocol.transaction;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.draderen.protocol.Datagram;
import org.draderen.protocol.Draderen;
import org.draderen.protocol.Operation;
import org.draderen.protocol.Tag;
import org.draderen.protocol.Utils;
import org.draderen.protocol.ledger.Ledger;
import org.draderen.protocol.wots.WOTS;

/**
 * A transaction.
 * 
 * Structure of the raw data:
 * 		2208 byte -> Source address (address + Tag if tagged)
 * 		2208 byte -> Destination address (address + expanded tag if tagged)
 * 		2208 byte -> Change address (address + Tag if tagged)
 * 		8 byte -> Payment amount
 * 		8 byte -> Change amount
 * 		8 byte -> Fee amount
 * 		2144 byte -> WOTS signature
 * 		32 byte -> Id
 * Total 8824
 */
public class Transaction {

	/**
	 * Transactions are ordered by the unsigned integer value of their 32-byte id.
	 */
	public static final Comparator<Transaction> ID_COMPARATOR = Comparator.comparing(Transaction::getIdValue);

	public static final int LENGTH = 8824;
	public static final int SRC_ADDR_END = 2208;
	public static final int DST_ADDR_END = 4416;
	public static final int CHG_ADDR_END = 6624;
	/**
	 * TXID_OFFSET 8792 = CHG_ADDR_END + 3 * 8 + 2144. The three address ends are exclusive: the
	 * source ends at 2208, the destination at 4416 and the change at 6624.
	 */
	public static final int TXID_OFFSET = 8792;

	/**
	 * Source address (address + tag if tagged).
	 */
	private final byte[] sourceAddress = new byte[2208];
	private final String sourceAddressHex;

	/**
	 * Destination address (address + expanded tag if tagged).
	 */
	private final byte[] destinationAddress = new byte[2208];
	private final String destinationAddressHex;

	/**
	 * Change destination address (address + tag if tagged).
	 */
	private final byte[] changeAddress = new byte[2208];
	private final String changeAddressHex;

	/**
	 * Total sent from the source address to destination addresses (expanded in case of MTX).
	 */
	private final BigInteger totalSend;

	/**
	 * Total sent from the source addresses to the change address (expanded in case of MTX).
	 */
	private final BigInteger totalChange;

	/**
	 * Total fee (expanded in case of MTX).
	 */
	private final BigInteger fee;

	/**
	 * WOTS signature.
	 */
	private final byte[] signature = new byte[2144];
	private final String signatureHex;

	/**
	 * Transaction id, not used in the signature.
	 * 
	 * Calc id from tx: 
	 * id = hash(tx.srcaddr)
	 */
	private final byte[] id = new byte[32];
	private final String idHex;
	private final BigInteger idValue;

	private final boolean mtx;

	private final List<MultiDestinationEntry> multiDestinationEntries;

	/**
	 * Constructor of the transaction.
	 * 
	 * @param sourceAddress Source address (address + tag if tagged).
	 * @param destinationAddress Destination address (address + expanded tag if tagged).
	 * @param changeAddress Change destination address (address + tag if tagged).
	 * @param totalSend Total sent from the source address to destination addresses (expanded in case of MTX).
	 * @param totalChange Total sent from the source addresses to the change address (expanded in case of MTX).
	 * @param fee Total fee (expanded in case of MTX).
	 * @param signature WOTS signature.
	 * @param id Transaction id, not used in the signature.
	 */
	public Transaction(byte[] sourceAddress, byte[] destinationAddress, byte[] changeAddress, BigInteger totalSend, BigInteger totalChange, BigInteger fee, byte[] signature, byte[] id) {
		if (sourceAddress.length != this.sourceAddress.length) {
			throw new IllegalArgumentException("Source address length must be " + this.sourceAddress.length + " byte long");
		}
		System.arraycopy(sourceAddress, 0, this.sourceAddress, 0, this.sourceAddress.length);
		this.sourceAddressHex = Utils.bytesToHex(this.sourceAddress);
		if (destinationAddress.length != this.destinationAddress.length) {
			throw new IllegalArgumentException("Destination address length must be " + this.destinationAddress.length + " byte");
		}
		System.arraycopy(destinationAddress, 0, this.destinationAddress, 0, this.destinationAddress.length);
		this.destinationAddressHex = Utils.bytesToHex(this.destinationAddress);
		if (changeAddress.length != this.changeAddress.length) {
			throw new IllegalArgumentException("Change address length must be " + this.changeAddress.length + " byte");
		}
		System.arraycopy(changeAddress, 0, this.changeAddress, 0, this.changeAddress.length);
		this.changeAddressHex = Utils.bytesToHex(this.changeAddress);
		this.totalSend = totalSend;
		this.totalChange = totalChange;
		this.fee = fee;
		if (signature.length != this.signature.length) {
			throw new IllegalArgumentException("Signature length must be " + this.signature.length + " byte");
		}
		System.arraycopy(signature, 0, this.signature, 0, this.signature.length);
		this.signatureHex = Utils.bytesToHex(this.signature);
		if (id.length != this.id.length) {
			throw new IllegalArgumentException("Id length must be " + this.id.length + " byte");
		}
		System.arraycopy(id, 0, this.id, 0, this.id.length);
		this.idHex = Utils.bytesToHex(this.id);
		// The unsigned value of the id orders transactions (ID_COMPARATOR) and is used by the
		// order check in validate.
		this.idValue = txIdToInteger(this.id);
		this.mtx = isMTX(this.destinationAddress);
		if (this.mtx) {
			List<MultiDestinationEntry> buffer = new ArrayList<>();
			// Entries are 20 bytes each; a zero tag ends the list
			for (int i = 0; i < MultiDestinationEntry.MAX_LENGTH; i += MultiDestinationEntry.LENGTH) {
				MultiDestinationEntry mde = MultiDestinationEntry.of(this.destinationAddress, i);
				if (Tag.isZero(mde.getTag())) {
					break;
				}
				buffer.add(mde);
			}
			this.multiDestinationEntries = Collections.unmodifiableList(buffer);
		} else {
			// This is null, not an empty list, when the transaction is not an MTX. Callers must
			// check isMTX() first.
			this.multiDestinationEntries = null;
		}
	}

	public byte[] getSourceAddress() {
		return Arrays.copyOf(sourceAddress, sourceAddress.length);
	}

	public String getSourceAddressHex() {
		return sourceAddressHex;
	}

	public byte[] getDestinationAddress() {
		return Arrays.copyOf(destinationAddress, destinationAddress.length);
	}

	public String getDestinationAddressHex() {
		return destinationAddressHex;
	}

	public byte[] getChangeAddress() {
		return Arrays.copyOf(changeAddress, changeAddress.length);
	}

	public String getChangeAddressHex() {
		return changeAddressHex;
	}

	public BigInteger getTotalSend() {
		return totalSend;
	}

	public BigInteger getTotalChange() {
		return totalChange;
	}

	public BigInteger getFee() {
		return fee;
	}

	public byte[] getSignature() {
		return Arrays.copyOf(signature, signature.length);
	}

	public String getSignatureHex() {
		return signatureHex;
	}

	public byte[] getId() {
		return Arrays.copyOf(id, id.length);
	}

	public BigInteger getIdValue() {
		return idValue;
	}

	public String getIdHex() {
		return idHex;
	}

	public boolean isMTX() {
		return mtx;
	}

	public List<MultiDestinationEntry> getMultiDestinationEntries() {
		return multiDestinationEntries;
	}

	/**
	 * Serialize the transaction.
	 * 
	 * @return Raw data.
	 */
	public byte[] serialize() {
		ByteBuffer buffer = ByteBuffer.allocate(LENGTH);

		buffer.put(sourceAddress);
		buffer.put(destinationAddress);
		buffer.put(changeAddress);
		// Each amount is fitted to 8 bytes and then made little-endian, matching how of(byte[])
		// reads it back.
		buffer.put(Utils.toLittleEndian(Utils.fit(totalSend.toByteArray(), 8)));
		buffer.put(Utils.toLittleEndian(Utils.fit(totalChange.toByteArray(), 8)));
		buffer.put(Utils.toLittleEndian(Utils.fit(fee.toByteArray(), 8)));
		buffer.put(signature);
		buffer.put(id);

		return buffer.array();
	}

	/**
	 * Serialize the transaction to a datagram.
	 * 
	 * @return the datagram of the transaction.
	 */
	public Datagram toDatagram() {
		Datagram datagram = new Datagram();
		/*
		 * TRANSACTION DATAGRAM STRUCTURE
		 * 
		 * Source address			2208 byte
		 * Destination address		2208 byte
		 * Change address			2208 byte
		 * Send amount				8 byte
		 * Change amount			8 byte
		 * Fee amount				8 byte
		 * Signature				2144 byte
		 */
		datagram.setSourceAddress(sourceAddress);
		datagram.setDestinationAddress(destinationAddress);
		datagram.setChangeAddress(changeAddress);
		datagram.setTotalSend(Utils.toLittleEndian(Utils.fit(totalSend.toByteArray(), 8)));
		datagram.setTotalChange(Utils.toLittleEndian(Utils.fit(totalChange.toByteArray(), 8)));
		datagram.setFee(Utils.toLittleEndian(Utils.fit(fee.toByteArray(), 8)));
		datagram.setSignature(signature);
		datagram.setOperation(Operation.Transaction);
		return datagram;
	}

	@Override
	public String toString() {
		return "id=" + idHex + ", send amount=" + totalSend + ", change amount=" + totalChange + ", fee=" + fee + ", src address=" + Utils.trimAddress(sourceAddressHex) + ", dst address=" + Utils.trimAddress(destinationAddressHex) + ", chg address="
				+ Utils.trimAddress(changeAddressHex);
	}

	/**
	 * Get a transaction from a datagram.
	 * 
	 * @param datagram
	 * 
	 * @return the transaction.
	 */
	public static Transaction of(Datagram datagram) {
		return of(rawFromDatagram(datagram));
	}

	/**
	 * Get a transaction from serialized data.
	 * 
	 * @param serial data.
	 * 
	 * @return the transaction.
	 */
	public static Transaction of(byte[] serial) {
		if (serial.length != LENGTH) {
			throw new IllegalArgumentException("Data length must be " + LENGTH);
		}

		ByteBuffer bb = ByteBuffer.allocate(serial.length);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.put(serial);
		bb.rewind();

		byte[] sourceAddress = new byte[2208];
		bb.get(sourceAddress);
		byte[] destinationAddress = new byte[2208];
		bb.get(destinationAddress);
		byte[] changeAddress = new byte[2208];
		bb.get(changeAddress);
		byte[] unsignedBuffer = new byte[8];
		// The same 8-byte buffer is reused for each amount. Each read consumes the next 8 bytes in
		// little-endian order as an unsigned value.
		BigInteger totalSend = Utils.readLittleEndianUnsigned(bb, unsignedBuffer);
		BigInteger totalChange = Utils.readLittleEndianUnsigned(bb, unsignedBuffer);
		BigInteger fee = Utils.readLittleEndianUnsigned(bb, unsignedBuffer);
		byte[] signature = new byte[2144];
		bb.get(signature);
		byte[] id = new byte[32];
		bb.get(id);

		return new Transaction(sourceAddress, destinationAddress, changeAddress, totalSend, totalChange, fee, signature, id);
	}

	/**
	 * Create a raw transaction from a datagram.
	 * 
	 * @param datagram
	 * 
	 * @return the raw transaction.
	 */
	public static byte[] rawFromDatagram(Datagram datagram) {
		ByteBuffer bb = ByteBuffer.allocate(LENGTH);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.put(datagram.getSourceAddress());
		bb.put(datagram.getDestinationAddress());
		bb.put(datagram.getChangeAddress());
		bb.put(datagram.getTotalSend());
		bb.put(datagram.getTotalChange());
		bb.put(datagram.getFee());
		bb.put(datagram.getSignature());
		// The id is not carried by the datagram. It is recomputed as the hash of the 2208-byte
		// source address.
		bb.put(txId(datagram.getSourceAddress()));
		return bb.array();
	}

	/**
	 * Check if it is an MTX (multi-transaction).
	 * 
	 * @param destinationAddress The destination address.
	 * 
	 * @return true if it is a multi-transaction, false otherwise.
	 */
	public static boolean isMTX(byte[] destinationAddress) {
		// Bytes 2196 and 2197 of the destination (0 then 1) mark an MTX. Any plain destination
		// address with those two byte values is also parsed as an MTX.
		return destinationAddress[2196] == 0 && destinationAddress[2197] == 1;
	}

	/**
	 * Check if the signature is valid.
	 * 
	 * @param rawTransaction
	 * 
	 * @return true if the signature is valid, false otherwise.
	 */
	public static boolean isValidWOTSSignature(byte[] rawTransaction) {
		// Addresses and amounts
		byte[] message = Draderen.hash(rawTransaction, 0, 2208 + 2208 + 2208 + 8 + 8 + 8);

		byte[] srcAddr = new byte[2208];
		System.arraycopy(rawTransaction, 0, srcAddr, 0, srcAddr.length);

		byte[] pk = new byte[2144];
		System.arraycopy(srcAddr, 0, pk, 0, pk.length);

		byte[] pubSeed = new byte[32];
		System.arraycopy(srcAddr, pk.length, pubSeed, 0, pubSeed.length);

		byte[] rnd2 = new byte[32];
		// rnd2 is copied from offset 2176 (2144 + 32), which lies inside the source address, since
		// the source address starts at offset 0 of the raw transaction.
		System.arraycopy(rawTransaction, pk.length + pubSeed.length, rnd2, 0, rnd2.length);

		byte[] signature = new byte[2144];
		// The signature starts right after the signed part, at offset 6648 (3 * 2208 + 3 * 8).
		System.arraycopy(rawTransaction, 2208 + 2208 + 2208 + 8 + 8 + 8, signature, 0, signature.length);

		byte[] expectedPK = WOTS.wots_pk_from_sig(signature, message, pubSeed, rnd2);

		return Arrays.equals(expectedPK, pk);
	}

	/**
	 * Calculate the transaction id from a WOTS address.
	 * 
	 * @param wots
	 * 
	 * @return the transaction id.
	 */
	public static String txId(String wots) {
		return Utils.bytesToHex(txId(Utils.hexToBytes(wots)));
	}

	/**
	 * Calculate the transaction id from a WOTS address.
	 * 
	 * @param wots
	 * 
	 * @return the transaction id.
	 */
	public static byte[] txId(byte[] wots) {
		if (wots.length != 2208) {
			throw new IllegalArgumentException("Invalid WOTS");
		}
		return Draderen.hash(wots);
	}

	/**
	 * Converts a transaction id to a BigInteger.
	 * 
	 * @param txid transaction id.
	 * @return unsigned value of the transaction id.
	 */
	public static BigInteger txIdToInteger(byte[] txid) {
		return Utils.parseUnsignedBytes(txid);
	}

	/**
	 * Validate the transaction.
	 * 
	 * @param transaction
	 * @param minFee
	 * 
	 * @return null if the transaction is valid, an error string otherwise.
	 * 
	 * @throws Exception
	 */
	public static String validate(Transaction transaction, BigInteger minFee) throws Exception {
		return validate(transaction, minFee, null, null);
	}

	/**
	 * Validate the transaction.
	 * 
	 * @param transaction
	 * @param minFee
	 * @param ledger
	 * 
	 * @return null if the transaction is valid, an error string otherwise.
	 * 
	 * @throws Exception
	 */
	public static String validate(Transaction transaction, BigInteger minFee, Ledger ledger) throws Exception {
		if (ledger == null) {
			throw new NullPointerException("Ledger is null");
		}
		return validate(transaction, minFee, ledger, null);
	}

	/**
	 * Validate the transaction.
	 * 
	 * @param transaction
	 * @param minFee
	 * @param ledger
	 * @param previousTransaction
	 * 
	 * @return null if the transaction is valid, an error string otherwise.
	 * 
	 * @throws Exception
	 */
	public static String validate(Transaction transaction, BigInteger minFee, Ledger ledger, Transaction previousTransaction) throws Exception {
		/*
		 * Raw transaction
		 */
		final byte[] raw = transaction.serialize();

		if (raw.length != LENGTH) {
			return "Invalid transaction length (expected " + LENGTH + " but was " + raw.length + ")";
		}

		final byte[] sourceAddress = transaction.getSourceAddress();
		final byte[] destinationAddress = transaction.getDestinationAddress();
		final byte[] changeAddress = transaction.getChangeAddress();

		// An MTX is exempt from this check because its destination holds entries rather than a
		// normal address.
		if (!transaction.isMTX() && Arrays.equals(sourceAddress, destinationAddress)) {
			return "Source address is identical to destination address";
		}

		if (Arrays.equals(sourceAddress, changeAddress)) {
			return "Source address is identical to change address";
		}

		if (transaction.getFee().compareTo(minFee) < 0) {
			return "Invalid transaction fee (min required " + minFee + " but was " + transaction.getFee() + ")";
		}

		final byte[] id = transaction.getId();
		final byte[] expectedId = Draderen.hash(sourceAddress);

		if (!Arrays.equals(expectedId, id)) {
			return "Invalid transaction id (expected " + Utils.bytesToHex(expectedId) + " but was " + transaction.getIdHex() + ")";
		}

		if (previousTransaction != null) {
			// Transactions in a sequence must have strictly increasing id values. Equal ids are
			// rejected, so the same source address can appear only once.
			if (transaction.getIdValue().compareTo(previousTransaction.getIdValue()) <= 0) {
				return "Invalid transaction order (id " + transaction.getIdValue() + " should be after " + previousTransaction.getIdValue() + ")";
			}
		}

		if (transaction.getTotalSend().signum() < 0) {
			return "Total send cannot be negative";
		}

		if (transaction.getTotalChange().signum() < 0) {
			return "Total change cannot be negative";
		}

		if (transaction.getFee().signum() < 0) {
			return "Fee cannot be negative";
		}

		if (!isValidWOTSSignature(raw)) {
			return "Invalid WOTS signature";
		}

		/*
		 * Special checks for MTX
		 */
		if (transaction.isMTX()) {
			String mtxError = validateMTX(transaction, Draderen.MINIMUM_TRANSACTION_FEE);
			if (mtxError != null) {
				return "MTX error - " + mtxError;
			}
		}

		/*
		 * Ledger checks, skipped when no ledger is given.
		 */
		if (ledger != null) {
			String tagError = Tag.validate(transaction, ledger);
			if (tagError != null) {
				return "Tag validation failed - " + tagError;
			}

			BigInteger balance = ledger.getBalance(transaction.getSourceAddressHex());

			if (balance == null) {
				return "Source address " + Utils.trimAddress(transaction.getSourceAddressHex()) + " not found in ledger";
			}

			BigInteger amountRequired = transaction.getTotalSend().add(transaction.getTotalChange()).add(transaction.getFee());

			// Each amount is serialized in 8 bytes, so a sum above the unsigned 8-byte maximum is
			// rejected before it is compared with the balance.
			if (amountRequired.compareTo(Draderen.EIGHT_BYTE_MAX_UNSIGNED) > 0) {
				return "Amount overflow";
			}

			// The balance must equal send + change + fee exactly, so an address is always spent in
			// full. Example: balance 1000 with send 600, fee 500 and change 399 totals 1499, and
			// is rejected.
			if (!balance.equals(amountRequired)) {
				return "Ledger balance " + balance + " does not match required amount " + amountRequired + " (It might be an attempt of partial spent)";
			}
		}

		return null;
	}

	private static String validateMTX(Transaction transaction, BigInteger fee) {
		final byte[] srcTag = Tag.getTag(transaction.getSourceAddress());
		final byte[] chgTag = Tag.getTag(transaction.getChangeAddress());
		final byte[] dst = transaction.getDestinationAddress();

		if (!Tag.isValid(srcTag)) {
			return "Source address is not tagged";
		}

		if (!Arrays.equals(srcTag, chgTag)) {
			return "Source tag is different from change tag";
		}

		// Change must be strictly greater than the minimum fee. The error message therefore
		// reports the minimum plus one.
		if (transaction.getTotalChange().compareTo(Draderen.MINIMUM_TRANSACTION_FEE) <= 0) {
			return "Total change is less than min amount " + (Draderen.MINIMUM_TRANSACTION_FEE.add(BigInteger.ONE));
		}

		BigInteger total = BigInteger.ZERO;
		BigInteger fees = BigInteger.ZERO;

		for (MultiDestinationEntry mde : transaction.getMultiDestinationEntries()) {
			// The validator rejects zero amounts, but signMTX only rejects negative ones. A
			// zero-amount entry therefore fails when validateMTX runs at the end of signMTX.
			if (mde.getAmount().signum() <= 0) {
				return "Amount is less than minimum";
			}

			if (Arrays.equals(mde.getTag(), srcTag)) {
				return "Source tag cannot be part of destinations";
			}

			total = total.add(mde.getAmount());
			// The required fee grows by one unit of the given fee per destination. Example: 3
			// destinations with a fee of 500 need at least 1500. The transaction fee may not be
			// lower than that sum.
			fees = fees.add(fee);
		}

		// Only the first 2000 bytes hold entries, so everything after the last entry up to byte
		// 2000 must be zero. Example: 3 entries fill bytes 0..59 and bytes 60..1999 must all be
		// zero.
		for (int i = transaction.getMultiDestinationEntries().size() * MultiDestinationEntry.LENGTH; i < MultiDestinationEntry.MAX_LENGTH; i++) {
			if (dst[i] != 0) {
				return "Destination address not completed with zeros";
			}
		}

		if (total.compareTo(transaction.getTotalSend()) != 0) {
			return "Total amount mismatch (expected " + transaction.getTotalSend() + " but was " + total + ")";
		}

		if (transaction.getFee().compareTo(fees) < 0) {
			return "Total fee mismatch (expected at least " + fees + " but was " + transaction.getFee() + ")";
		}

		return null;
	}

	public static Transaction signMTX(BigInteger balance, BigInteger singleFee, BigInteger changeAmount, byte[] source, byte[] sourceSecret, List<MultiDestinationEntry> multiDestinationEntries, byte[] change) throws Exception {
		if (multiDestinationEntries.size() > MultiDestinationEntry.MAX_COUNT) {
			throw new IllegalArgumentException("Too manny destinations (max 100)");
		}

		byte[] dst = new byte[2208];

		BigInteger totalPayment = BigInteger.ZERO;
		BigInteger totalFee = BigInteger.ZERO;
		int i = 0;
		int offset = 0;

		for (MultiDestinationEntry mde : multiDestinationEntries) {
			if (!Tag.isValid(mde.getTag())) {
				throw new IllegalArgumentException("Invalid tag at index " + i);
			} else if (mde.getAmount().signum() < 0) {
				throw new IllegalArgumentException("Invalid amount at index " + i);
			} else {
				mde.serialize(dst, offset);
				totalPayment = totalPayment.add(mde.getAmount());
				totalFee = totalFee.add(singleFee);
				offset += MultiDestinationEntry.LENGTH;
			}
			i++;
		}

		// MTX marker
		dst[2196] = 0;
		// The marker is written after the entries, so entries must not reach bytes 2196..2197. The
		// limit of 100 entries keeps them within the first 2000 bytes.
		dst[2197] = 1;

		// The payment is the sum of entry amounts, and the fee is singleFee times the number of
		// entries. Example: 2 entries of 10 and 20 with singleFee 500 give payment 30 and fee
		// 1000.
		Transaction mtx = Transaction.sign(balance, totalPayment, totalFee, changeAmount, source, sourceSecret, dst, change);

		// validateMTX runs after signing, so a batch that signs correctly but breaks an MTX rule
		// is still rejected with an exception.
		String error = validateMTX(mtx, Draderen.MINIMUM_TRANSACTION_FEE);

		if (error != null) {
			throw new IllegalArgumentException(error);
		}

		return mtx;
	}

	public static byte[] serializeMTXDestinationAddress(List<MultiDestinationEntry> multiDestinationEntries) throws Exception {
		byte[] dst = new byte[2208];

		int i = 0;
		int offset = 0;

		for (MultiDestinationEntry mde : multiDestinationEntries) {
			if (!Tag.isValid(mde.getTag())) {
				throw new IllegalArgumentException("Invalid tag at index " + i);
			} else if (mde.getAmount().signum() < 0) {
				throw new IllegalArgumentException("Invalid amount at index " + i);
			} else {
				mde.serialize(dst, offset);
				offset += MultiDestinationEntry.LENGTH;
			}
			i++;
		}

		// MTX marker
		dst[2196] = 0;
		dst[2197] = 1;

		return dst;
	}

	/**
	 * Sign a transaction.
	 * 
	 * @param balance The balance of the source address.
	 * @param payment The payment amount.
	 * @param fee
	 * @param changeAmount The change amount.
	 * @param sourceAddress The source address.
	 * @param sourceSecret The secret.
	 * @param destinationAddress The destination address.
	 * @param changeAddress The change address.
	 * 
	 * @return the transaction.
	 * 
	 * @throws Exception
	 */
	public static Transaction sign(BigInteger balance, BigInteger payment, BigInteger fee, BigInteger changeAmount, byte[] sourceAddress, byte[] sourceSecret, byte[] destinationAddress, byte[] changeAddress) throws Exception {
		if (sourceAddress.length != 2208) {
			throw new IllegalArgumentException("Invalid source address length");
		}

		if (destinationAddress.length != 2208) {
			throw new IllegalArgumentException("Invalid destination address length");
		}

		if (changeAddress.length != 2208) {
			throw new IllegalArgumentException("Invalid change address length");
		}

		if (balance.signum() <= 0) {
			throw new IllegalArgumentException("Balance must be positive");
		}

		if (payment.signum() < 0) {
			throw new IllegalArgumentException("Payment cannot be negative");
		}

		if (fee.signum() < 0) {
			throw new Exception("Fee cannot be negative");
		}

		if (changeAmount.signum() < 0) {
			throw new IllegalArgumentException("Change cannot be negative");
		}

		// Differences are computed first and their sign checked in order of fee, then payment,
		// then change. The exception message tells which amount ran out first.
		BigInteger availableAfterFee = balance.subtract(fee);
		BigInteger availableAfterFeePayment = availableAfterFee.subtract(payment);
		BigInteger availableAfterFeePaymentChange = availableAfterFeePayment.subtract(changeAmount);

		if (availableAfterFee.signum() < 0) {
			throw new Exception("Not enough fund for fee");
		}

		if (availableAfterFeePayment.signum() < 0) {
			throw new Exception("Not enough fund for fee and payment");
		}

		if (availableAfterFeePaymentChange.signum() < 0) {
			throw new Exception("Not enough fund for fee, payment and change");
		}

		// Any balance left after fee, payment and change is rejected, so the three amounts must
		// add up to the balance exactly.
		if (availableAfterFeePaymentChange.signum() > 0) {
			throw new Exception("Source address not fully spent");
		}
		/*
		 * Processes data in message buffer and produce a transaction digest as
		 * follows:
		 * 
		 * 2208 bytes -> Source address 
		 * 2208 bytes -> Destination address 
		 * 2208 bytes -> Change address 
		 * 8 bytes -> Amount to send
		 * 8 bytes -> Amount to change 
		 * 8 bytes -> Transaction fee amount
		 */
		ByteBuffer buffer = ByteBuffer.allocate(2208 + 2208 + 2208 + 8 + 8 + 8);
		buffer.put(sourceAddress);
		buffer.put(destinationAddress);
		buffer.put(changeAddress);
		buffer.put(Utils.toLittleEndian(Utils.fit(payment.toByteArray(), 8)));
		buffer.put(Utils.toLittleEndian(Utils.fit(changeAmount.toByteArray(), 8)));
		buffer.put(Utils.toLittleEndian(Utils.fit(fee.toByteArray(), 8)));
		byte[] message = Draderen.hash(buffer.array());
		/*
		 * Generate the WOTS+ signature
		 */
		byte[] pk = new byte[2144];
		System.arraycopy(sourceAddress, 0, pk, 0, pk.length);
		byte[] pubSeed = new byte[32];
		System.arraycopy(sourceAddress, pk.length, pubSeed, 0, pubSeed.length);
		byte[] rnd2 = new byte[32];
		System.arraycopy(sourceAddress, pk.length + pubSeed.length, rnd2, 0, rnd2.length);
		byte[] signature = new byte[2144];
		WOTS.wots_sign(signature, message, sourceSecret, pubSeed, 0, rnd2);
		// Signature check
		byte[] expectedPK = WOTS.wots_pk_from_sig(signature, message, pubSeed, rnd2);
		// The signature is verified against the public key held in the source address, so a secret
		// that does not match that address fails here instead of producing an invalid transaction.
		if (!Arrays.equals(pk, expectedPK)) {
			throw new Exception("Signature check failed");
		}
		Datagram datagram = new Datagram();
		/*
		 * TRANSACTION DATAGRAM STRUCTURE
		 * 
		 * Source address			2208 byte
		 * Destination address		2208 byte
		 * Change address			2208 byte
		 * Send amount				8 byte
		 * Change amount			8 byte
		 * Fee amount				8 byte
		 * Signature				2144 byte
		 */
		datagram.setSourceAddress(sourceAddress);
		datagram.setDestinationAddress(destinationAddress);
		datagram.setChangeAddress(changeAddress);
		datagram.setTotalSend(Utils.toLittleEndian(Utils.fit(payment.toByteArray(), 8)));
		datagram.setTotalChange(Utils.toLittleEndian(Utils.fit(changeAmount.toByteArray(), 8)));
		datagram.setFee(Utils.toLittleEndian(Utils.fit(fee.toByteArray(), 8)));
		datagram.setSignature(signature);
		// Rebuilding through the datagram also computes the id as the hash of the source address.
		return of(rawFromDatagram(datagram));
	}
}
