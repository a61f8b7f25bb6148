package org.draderen.protocol.block;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.draderen.protocol.Utils;

  /**
   * A Draderen block header.
   */
  public class BlockHeader {

    /**
     * LENGTH is 4 + 2208 + 8 = 2220. PSEUDO_LENGTH is the bare 4-byte length prefix.
     */
    public static final int LENGTH = 2220, PSEUDO_LENGTH = 4;
    private final long headerLength;
    private final byte[] miningAddress = new byte[2208];
    private final String miningAddressHex;
    private final BigInteger reward;
    private final byte[] raw;

    /**
     * Only the 2220-byte header is accepted. The address is copied in, while rawHeader is stored
     * as given.
     */
    public BlockHeader(long headerLength, byte[] miningAddress, BigInteger reward, byte[] rawHeader) {
      this.headerLength = headerLength;
      if (this.headerLength != LENGTH) {
        throw new IllegalArgumentException("Invalid header length (expected " + LENGTH + " but was " + this.headerLength + ")");
      }
      if (miningAddress.length != this.miningAddress.length) {
        throw new IllegalArgumentException("Mining address must be " + this.miningAddress.length + " byte long");
      }
      System.arraycopy(miningAddress, 0, this.miningAddress, 0, this.miningAddress.length);
      this.miningAddressHex = Utils.bytesToHex(this.miningAddress);
      this.reward = reward;
      this.raw = rawHeader;
    }

    public byte[] getRaw() {
      // Copies are returned so callers cannot alter the stored bytes.
      return Arrays.copyOf(raw, raw.length);
    }

    public long getHeaderLength() {
      return headerLength;
    }

    public byte[] getMiningAddress() {
      return Arrays.copyOf(miningAddress, miningAddress.length);
    }

    public String getMiningAddressHex() {
      return miningAddressHex;
    }

    public BigInteger getReward() {
      return reward;
    }

    @Override
    public String toString() {
      return "mining addr=" + Utils.trimAddress(miningAddressHex);
    }

    /**
     * Gets the header content of a pseudo block
     * @return the header content of a pseudo block
     */
    public static byte[] getPseudoBlockHeaderSerial() {
      // This is the value 4 as 4 little-endian bytes, equal to PSEUDO_LENGTH.
      return Utils.toLittleEndian(4l, 4);
    }

    /**
     * Reads a block header from a random access file
     *
     * @param randomAccessFile the random access file to read from
     * @return the block header, or null for a pseudo block
     * @throws IOException if the header length is invalid
     */
    public static BlockHeader of(final RandomAccessFile randomAccessFile) throws IOException {
      byte[] headerLengthBuffer = new byte[4];
      // readFully throws EOFException when the file ends first.
      randomAccessFile.readFully(headerLengthBuffer);

      // The prefix is read unsigned, so values above Integer.MAX_VALUE make intValueExact throw
      // ArithmeticException.
      final int headerLength = Utils.readLittleEndianUnsigned(headerLengthBuffer).intValueExact();
      // A zero length prefix marks a pseudo block; nothing more is read.
      if (headerLength == 0) {
        // pseudo block detected
        return null;
      }
      // Length 4 passes this check, and of(byte[]) then returns null for it.
      checkHeaderLength(headerLength);
      byte[] raw = new byte[headerLength];
      // The raw buffer keeps the length prefix, so getRaw returns the full serialized header.
      System.arraycopy(headerLengthBuffer, 0, raw, 0, headerLengthBuffer.length);

      randomAccessFile.readFully(raw, headerLengthBuffer.length, raw.length - headerLengthBuffer.length);

      return of(raw);
    }

    /**
     * Reads a block header from an input stream
     *
     * @param inputStream the input stream to read from
     * @return            the block header representing the input stream data, or null for a pseudo block
     * @throws IOException if the header length is invalid
     */
    public static BlockHeader of(final InputStream inputStream) throws IOException {
      int headerRead = 0, read;
      byte[] headerLengthBuffer = new byte[4];
      // Reading stops at end of stream, so a short stream leaves zero bytes in the buffer.
      while (headerRead < headerLengthBuffer.length && (read = inputStream.read(headerLengthBuffer, headerRead, headerLengthBuffer.length - headerRead)) > -1) {
        headerRead += read;
      }

      final int headerLength = Utils.readLittleEndianUnsigned(headerLengthBuffer).intValueExact();
      if (headerLength == 0) {
        // pseudo block detected
        return null;
      }
      checkHeaderLength(headerLength);
      final ByteBuffer raw = ByteBuffer.allocate(headerLength);
      raw.order(ByteOrder.LITTLE_ENDIAN);
      raw.put(headerLengthBuffer);
      // Reading continues from headerRead, which already counts the 4 prefix bytes, until the
      // header is full or the stream ends.
      while (headerRead < headerLength && (read = inputStream.read(raw.array(), headerRead, raw.array().length - headerRead)) > -1) {
        headerRead += read;
      }
      if (headerRead < headerLength) {
        throw new EOFException("Block header ended after " + headerRead + " of " + headerLength + " bytes");
      }
      raw.rewind();

      return of(raw.array());
    }

    private static void checkHeaderLength(final int headerLength) {
      if (headerLength != PSEUDO_LENGTH && headerLength != LENGTH) {
        // Only the standard header length is supported
        throw new IllegalArgumentException("Invalid block header length (expected " + LENGTH + " but was " + headerLength + ")");
      }
    }

    /**
     * Reads a block header from its raw serialized form.
     *
     * <p>The first 4 bytes are the header length (little endian), followed by the 2208 bytes
     * mining address and the 8 bytes mining reward.
     *
     * @param raw                   the buffer containing the data
     * @return                      the BlockHeader reconstructed from the buffer data, or null for a pseudo block
     * @throws IOException          if the data is invalid(header length)
     */
    public static BlockHeader of(final byte[] raw) throws IOException {
      // A buffer of 4 bytes or fewer holds no mining address, so it is taken as a pseudo block.
      if (raw.length <= PSEUDO_LENGTH) {
        // pseudo block detected
        return null;
      }
      int headerLength = Utils.readLittleEndianUnsigned(raw, 0, 4).intValueExact();
      // The length prefix must equal both the buffer length and 2220.
      if (raw.length != headerLength) {
        throw new IllegalArgumentException("Invalid block header length (expected " + headerLength + " but was " + raw.length + ")");
      }
      if (raw.length != LENGTH) {
        // Only the standard header length is supported
        throw new IllegalArgumentException("Invalid block header length (expected " + LENGTH + "4 but was " + raw.length + ")");
      }

      byte[] miningAddress = new byte[2208];
      System.arraycopy(raw, 4, miningAddress, 0, miningAddress.length);

      // The reward is 8 unsigned little-endian bytes at offset 4 + 2208 = 2212.
      final BigInteger reward = Utils.readLittleEndianUnsigned(raw, 4 + miningAddress.length, Long.BYTES);

      return new BlockHeader(headerLength, miningAddress, reward, raw);
    }
  }
