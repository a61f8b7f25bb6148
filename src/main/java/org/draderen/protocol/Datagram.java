package org.draderen.protocol;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;

/**
 * One network packet, also the form of a signed transaction file (.mcmtx). Requests and replies
 * have the same fixed length, 11054 bytes; numbers are unsigned little-endian (LE).
 *
 * <pre>
 * offset  length  field
 *      0       2  operation: 0 none, 1 GetIPList, 2 Balance, 3 Resolve, 4 Transaction
 *      2       2  id: written by Session from its id supplier; a node copies it into its reply
 *      4       8  current block height of the node (reply), uint64 LE
 *     12      32  chain weight of the node (reply), uint256 LE
 *     44    2208  source address
 *   2252    2208  destination address
 *   4460    2208  change address
 *   6668       8  total send, uint64 LE
 *   6676       8  total change, uint64 LE
 *   6684       8  fee, uint64 LE
 *   6692    2144  WOTS signature
 *   8836       2  payload length: count of payload bytes used (0..2216), uint16 LE
 *   8838    2216  payload (reply data, zero beyond the payload length)
 *  11054          end
 * </pre>
 *
 * Requests and the replies a node sends:
 * <ul>
 * <li>GetIPList: empty request. Reply: height and weight set; payload = the peer list, one IPv4
 * address per 4 bytes in dotted order (bytes 192,168,0,1 are "192.168.0.1"), payload length = 4
 * times the count (at most 554 peers).</li>
 * <li>Balance: the source address is the asked address. Reply: height and weight set; the source
 * address holds the address as the node knows it (only its first 2196 bytes are compared);
 * payload = the balance, uint64 LE, payload length 8 (an unknown address is answered with
 * 0).</li>
 * <li>Resolve: the destination address is a zero address carrying the tag at 2196..2208. Reply:
 * height and weight set; payload = the 2208-byte address holding the tag, then its balance
 * (uint64 LE, 8 bytes), payload length 2216; payload length 0 when the tag is unknown.</li>
 * <li>Transaction: addresses, amounts and signature of the transaction. The reply is not read
 * beyond its length.</li>
 * </ul>
 * The bytes of a datagram are kept in one array: setters copy into it and getters copy out.
 */
public class Datagram {

	/**
	 * Total length of a datagram.
	 */
	static final int LENGTH = 11054;

	static final int OPERATION_OFFSET = 0;
	static final int ID_OFFSET = 2;
	private static final int HEIGHT_OFFSET = 4;
	private static final int HEIGHT_LENGTH = 8;
	private static final int WEIGHT_OFFSET = 12;
	private static final int WEIGHT_LENGTH = 32;
	private static final int ADDRESS_LENGTH = 2208;
	private static final int SOURCE_OFFSET = 44;
	private static final int DESTINATION_OFFSET = SOURCE_OFFSET + ADDRESS_LENGTH;
	private static final int CHANGE_OFFSET = DESTINATION_OFFSET + ADDRESS_LENGTH;
	private static final int AMOUNT_LENGTH = 8;
	private static final int SEND_OFFSET = CHANGE_OFFSET + ADDRESS_LENGTH;
	private static final int CHANGE_AMOUNT_OFFSET = SEND_OFFSET + AMOUNT_LENGTH;
	private static final int FEE_OFFSET = CHANGE_AMOUNT_OFFSET + AMOUNT_LENGTH;
	private static final int SIGNATURE_OFFSET = FEE_OFFSET + AMOUNT_LENGTH;
	private static final int SIGNATURE_LENGTH = 2144;
	/**
	 * Offsets chain from the sizes before them, for example 6692 + 2144 = 8836.
	 */
	private static final int PAYLOAD_LENGTH_OFFSET = SIGNATURE_OFFSET + SIGNATURE_LENGTH;
	private static final int PAYLOAD_OFFSET = PAYLOAD_LENGTH_OFFSET + 2;
	/**
	 * One address plus one amount, 2208 + 8 = 2216 bytes: exactly the payload of a Resolve reply.
	 */
	private static final int PAYLOAD_CAPACITY = ADDRESS_LENGTH + AMOUNT_LENGTH;

	private final byte[] raw = new byte[LENGTH];

	/**
	 * An empty datagram: every byte zero, no operation.
	 */
	public Datagram() {
	}

	public void setOperation(Operation operation) {
		// Codes start at 1 because 0 means no operation. The code is written as uint16 LE, so
		// ordinal 3 gives the bytes 4, 0.
		int code = operation.ordinal() + 1;
		raw[OPERATION_OFFSET] = (byte) code;
		raw[OPERATION_OFFSET + 1] = (byte) (code >> 8);
	}

	public void setSourceAddress(byte[] address) {
		put(address, SOURCE_OFFSET, ADDRESS_LENGTH);
	}

	public void setDestinationAddress(byte[] address) {
		put(address, DESTINATION_OFFSET, ADDRESS_LENGTH);
	}

	public void setChangeAddress(byte[] address) {
		put(address, CHANGE_OFFSET, ADDRESS_LENGTH);
	}

	/**
	 * @param amount 8 bytes, little-endian
	 */
	public void setTotalSend(byte[] amount) {
		put(amount, SEND_OFFSET, AMOUNT_LENGTH);
	}

	/**
	 * @param amount 8 bytes, little-endian
	 */
	public void setTotalChange(byte[] amount) {
		put(amount, CHANGE_AMOUNT_OFFSET, AMOUNT_LENGTH);
	}

	/**
	 * @param amount 8 bytes, little-endian
	 */
	public void setFee(byte[] amount) {
		put(amount, FEE_OFFSET, AMOUNT_LENGTH);
	}

	public void setSignature(byte[] signature) {
		put(signature, SIGNATURE_OFFSET, SIGNATURE_LENGTH);
	}

	public byte[] getSourceAddress() {
		return get(SOURCE_OFFSET, ADDRESS_LENGTH);
	}

	public byte[] getDestinationAddress() {
		return get(DESTINATION_OFFSET, ADDRESS_LENGTH);
	}

	public byte[] getChangeAddress() {
		return get(CHANGE_OFFSET, ADDRESS_LENGTH);
	}

	public byte[] getTotalSend() {
		return get(SEND_OFFSET, AMOUNT_LENGTH);
	}

	public byte[] getTotalChange() {
		return get(CHANGE_AMOUNT_OFFSET, AMOUNT_LENGTH);
	}

	public byte[] getFee() {
		return get(FEE_OFFSET, AMOUNT_LENGTH);
	}

	public byte[] getSignature() {
		return get(SIGNATURE_OFFSET, SIGNATURE_LENGTH);
	}

	public BigInteger getCurrentBlockHeight() {
		return Utils.readLittleEndianUnsigned(raw, HEIGHT_OFFSET, HEIGHT_LENGTH);
	}

	/**
	 * The datagram's bytes, a copy.
	 */
	public byte[] serialize() {
		return Arrays.copyOf(raw, raw.length);
	}

	/**
	 * Reads a datagram from its bytes, which are copied.
	 *
	 * @throws IllegalArgumentException if the length, the operation code or the payload length is
	 *                                  out of the layout
	 */
	public static Datagram of(byte[] serial) {
		// Checking the length first keeps every offset read below inside the array.
		if (serial.length != LENGTH) {
			throw new IllegalArgumentException("Datagram length must be " + LENGTH + " but was " + serial.length);
		}
		int code = readUnsignedShort(serial, OPERATION_OFFSET);
		// Code 0 passes as no operation. The codes 1 up to the number of operations match ordinal
		// + 1.
		if (code > Operation.values().length) {
			throw new IllegalArgumentException("Unknown operation " + code);
		}
		int payloadLength = readUnsignedShort(serial, PAYLOAD_LENGTH_OFFSET);
		// Rejecting lengths above the capacity keeps the payload readers inside the payload.
		if (payloadLength > PAYLOAD_CAPACITY) {
			throw new IllegalArgumentException("Payload length " + payloadLength + " exceeds " + PAYLOAD_CAPACITY);
		}
		Datagram datagram = new Datagram();
		// Copied, so later changes to serial do not reach the datagram.
		System.arraycopy(serial, 0, datagram.raw, 0, LENGTH);
		return datagram;
	}

	/**
	 * Adds the peers of a GetIPList reply to destination, as dotted IPv4 strings.
	 */
	public static <D extends Collection<String>> D parseIps(Datagram datagram, D destination) {
		// A length that is not a multiple of 4 is rounded down, so 10 payload bytes give 2 peers.
		int end = PAYLOAD_OFFSET + datagram.payloadLength() / 4 * 4;
		for (int i = PAYLOAD_OFFSET; i < end; i += 4) {
			byte[] r = datagram.raw;
			destination.add((r[i] & 0xFF) + "." + (r[i + 1] & 0xFF) + "." + (r[i + 2] & 0xFF) + "." + (r[i + 3] & 0xFF));
		}
		return destination;
	}

	public static BigInteger parseWeight(Datagram datagram) {
		return Utils.readLittleEndianUnsigned(datagram.raw, WEIGHT_OFFSET, WEIGHT_LENGTH);
	}

	/**
	 * The balance of a Balance reply.
	 */
	public static BigInteger parseBalance(Datagram datagram) {
		// Reads the first 8 payload bytes without looking at the payload length.
		return Utils.readLittleEndianUnsigned(datagram.raw, PAYLOAD_OFFSET, AMOUNT_LENGTH);
	}

	/**
	 * The address of a Resolve reply, or null when the node knows no address for the tag.
	 */
	public static byte[] parseTagResolved(Datagram datagram) {
		// Any nonzero payload length counts as a resolved tag.
		if (datagram.payloadLength() == 0) {
			return null;
		}
		return datagram.get(PAYLOAD_OFFSET, ADDRESS_LENGTH);
	}

	/**
	 * The balance of the address of a Resolve reply, or null when the tag is unknown.
	 */
	public static BigInteger parseTagResolvedBalance(Datagram datagram) {
		if (datagram.payloadLength() == 0) {
			return null;
		}
		return Utils.readLittleEndianUnsigned(datagram.raw, PAYLOAD_OFFSET + ADDRESS_LENGTH, AMOUNT_LENGTH);
	}

	private int payloadLength() {
		return readUnsignedShort(raw, PAYLOAD_LENGTH_OFFSET);
	}

	private void put(byte[] value, int offset, int length) {
		// Only the exact length is accepted, so a short array cannot leave bytes of an earlier
		// value in place.
		if (value.length != length) {
			throw new IllegalArgumentException("Length must be " + length + " but was " + value.length);
		}
		System.arraycopy(value, 0, raw, offset, length);
	}

	private byte[] get(int offset, int length) {
		// Returns a copy, so callers cannot change the datagram through it.
		return Arrays.copyOfRange(raw, offset, offset + length);
	}

	private static int readUnsignedShort(byte[] data, int offset) {
		// Low byte first. The masks keep bytes above 127 positive, so the bytes 0xB0, 0x08 give
		// 0x08B0 = 2224.
		return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
	}
}
