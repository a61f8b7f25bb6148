package org.draderen.protocol.block;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.draderen.protocol.Draderen;
import org.draderen.protocol.DraderenHasher;
import org.draderen.protocol.Tag;
import org.draderen.protocol.Utils;
import org.draderen.protocol.ledger.Ledger;
import org.draderen.protocol.ledger.ReadOnlyLedger;
import org.draderen.protocol.ledger.ValidationLedger;
import org.draderen.protocol.storage.TransactionIterator;
import org.draderen.protocol.transaction.Transaction;

  /**
   * A Draderen block.
   */
  public class Block {

    /**
     * Maximum block size: header (2220 bytes) + 32768 transactions (8824 bytes each) + trailer (160 bytes).
     *
     * 2220 + 32768 * 8824  + 160 = 289147212 bytes
     */
    public static final int MAX_BLOCK_LENGTH = BlockHeader.LENGTH + 32768 * Transaction.LENGTH + BlockTrailer.LENGTH;
    private final BlockHeader header;
    private final BlockTrailer trailer;
    /**
     * The count of transactions in this block
     */
    private final long transactionCount;
    /**
     * The total length of this block (header + transactions + trailer)
     */
    private final long rawLength;

    /**
     * Creates a block with the given header, trailer and transaction count
     * @param header            the header (null for a pseudo block)
     * @param trailer           the trailer
     * @param transactionCount  the transaction count
     */
    public Block(BlockHeader header, BlockTrailer trailer, long transactionCount) {
      this.header = header;
      this.trailer = trailer;
      this.transactionCount = transactionCount;

      // A pseudo block has a null header and a pseudo trailer, and a regular block has both real
      // parts. The XOR rejects either half without the other.
      if (trailer.isPseudoBlockTrailer() ^ (this.header == null)) {
        throw new IllegalArgumentException("Block header and trailer must be pseudo block");
      }

      // A pseudo block carries no transactions, so any nonzero count is rejected here rather than
      // producing a wrong rawLength.
      if ((this.header == null && transactionCount != 0)) {
        throw new IllegalArgumentException("Transaction count must be zero for pseudo block");
      }

      final long headerLength = this.header == null ? BlockHeader.PSEUDO_LENGTH : this.header.getHeaderLength();
      // Each transaction is 8824 bytes and the trailer 160. One transaction gives 2220 + 8824 +
      // 160 = 11204, and a pseudo block gives 4 + 0 + 160 = 164.
      this.rawLength = headerLength + this.transactionCount * Transaction.LENGTH + BlockTrailer.LENGTH;
    }

    /**
     * Gets the header of this block
     * @return the header of this block, may be null for a pseudo block
     */
    public BlockHeader getHeader() {
      return header;
    }

    /**
     * Gets the trailer of this block
     * @return the trailer of this block
     */
    public BlockTrailer getTrailer() {
      return trailer;
    }

    /**
     * Returns true if the block is actually a pseudo block
     * @return  true for pseudo block, false for regular block
     */
    public boolean isPseudoBlock() {
      return trailer.isPseudoBlockTrailer();
    }

    /**
     * Gets the total length of the block
     * @return the total length of the block
     */
    public long getRawLength() {
      return this.rawLength;
    }

    /**
     * Serializes this block in memory.
     *
     * @param transactionIterator a transaction iterator (the iterator will be read in a forward manner)
     * @return the serialized block
     * @throws Exception
     */
    public byte[] serializeInMemory(TransactionIterator transactionIterator) throws Exception {
      final long blockLength = getRawLength();
      // Java arrays are int-indexed, so the whole block must fit below Integer.MAX_VALUE.
      // MAX_BLOCK_LENGTH (289147212) fits.
      if (blockLength >= Integer.MAX_VALUE) {
        throw new RuntimeException("Block length is too large");
      }

      return serializeInMemory(new byte[(int) blockLength], 0, transactionIterator);
    }

    /**
     * Serializes this block in a given array.
     *
     * <p>The required size of the destination array can be obtained using {@link #getRawLength()}
     *
     * @param destination       an array in which this block is serialized
     * @param offset            the offset in the destination array from which the data will be written
     * @param transactionIterator a transaction iterator
     * @return                  the destination array
     * @throws Exception
     */
    public byte[] serializeInMemory(final byte[] destination, int offset, TransactionIterator transactionIterator) throws Exception {
      // The room left after offset must hold the whole block, or the copies below would run past
      // the array end.
      if (destination.length - offset < getRawLength()) {
        throw new RuntimeException("Destination array cannot be less than raw length");
      }

      if (isPseudoBlock()) {
        // pseudo-block header
        byte[] rawHeader = BlockHeader.getPseudoBlockHeaderSerial();
        System.arraycopy(rawHeader, 0, destination, offset, rawHeader.length);
        offset += rawHeader.length;
      } else {
        // Regular block header
        byte[] rawHeader = header.getRaw();
        System.arraycopy(rawHeader, 0, destination, offset, rawHeader.length);
        offset += rawHeader.length;

        // Regular block transactions
        transactionIterator.rewind();
        byte[] tx;
        while (transactionIterator.hasNext()) {
          tx = transactionIterator.next();
          System.arraycopy(tx, 0, destination, offset, tx.length);
          offset += tx.length;
        }
      }

      // trailer
      byte[] rawTrailer = trailer.getRaw();
      // The trailer always comes last, directly after the header or the last transaction.
      System.arraycopy(rawTrailer, 0, destination, offset, rawTrailer.length);

      return destination;
    }

    @Override
    public String toString() {
      return getHeader() + ", " + getTrailer();
    }

    /**
     * Creates a block from an input stream and a length.
     *
     * @param inputStream the input stream to read from
     * @param length      the length of data to read from the input stream
     * @return a block read from the given input stream
     * @throws IOException if the given data is invalid
     */
    public static Block of(InputStream inputStream, long length) throws IOException {
      final BlockHeader header = BlockHeader.of(inputStream);
      // The count comes from the stated length, and integer division drops leftover bytes. For
      // example, (11204 - 2220 - 160) / 8824 = 1.
      final long transactionCount = (length - BlockHeader.LENGTH - BlockTrailer.LENGTH) / Transaction.LENGTH;

      long i;
      byte[] rawTransaction = new byte[Transaction.LENGTH];
      for (i = 0; i < transactionCount; ++i) {
        // Transaction bytes are read only to advance the stream to the trailer. Reading goes on
        // until 8824 bytes are in, so only a stream that ends early is treated as invalid data.
        int read = inputStream.readNBytes(rawTransaction, 0, rawTransaction.length);
        if (read != rawTransaction.length) {
          throw new IOException("Invalid transaction length");
        }
      }

      byte[] rawTrailer = new byte[BlockTrailer.LENGTH];
      // As with transactions, a stream that ends within the trailer is reported as invalid.
      int read = inputStream.readNBytes(rawTrailer, 0, rawTrailer.length);
      if (read != rawTrailer.length) {
        throw new IOException("Invalid trailer length");
      }
      BlockTrailer trailer = BlockTrailer.copyOf(new ByteArrayInputStream(rawTrailer));

      return new Block(header, trailer, transactionCount);
    }

    /**
     * Reads a block from a random access file. The file's position is moved past the trailer
     * in the process.
     *
     * @param randomAccessFile the random access file to read from
     * @return                  a block that can be used to iterate over random access file
     * @throws IOException
     */
    public static Block of(final RandomAccessFile randomAccessFile) throws IOException {
      // The origin is kept so the seek below is relative to where the header began.
      final long origin = randomAccessFile.getFilePointer();
      final BlockHeader header = BlockHeader.of(randomAccessFile);
      final long headerLength = header == null ? BlockHeader.PSEUDO_LENGTH : header.getHeaderLength();
      // The count uses the file length from the origin on, so the block must run to the end of
      // the file.
      final long transactionCount = (randomAccessFile.length() - origin - headerLength - BlockTrailer.LENGTH) / Transaction.LENGTH;

      // skip the transactions up to the trailer
      randomAccessFile.seek(origin + headerLength + transactionCount * Transaction.LENGTH);
      final BlockTrailer trailer = BlockTrailer.copyOf(randomAccessFile);

      return new Block(header, trailer, transactionCount);
    }

    /**
     * Creates a block from a buffer.
     *
     * @param raw   the buffer containing the block
     * @return      the block
     * @throws IOException if the block length is invalid
     */
    public static Block of(byte[] raw) throws IOException {
      try (
              ByteArrayInputStream bais = new ByteArrayInputStream(raw)) {
        return of(bais);
      }
    }

    /**
     * Creates a block from an input stream.
     *
     * <p>This method reads the full stream; the last 160 bytes are taken as the block trailer.
     *
     * @param inputStream the input stream to read from
     * @return                      a block instance
     * @throws IOException          for a I/O error or invalid block data
     */
    public static Block of(final InputStream inputStream) throws IOException {

      final BlockHeader header = BlockHeader.of(inputStream);
      if (header == null) {
        // pseudo block
        BlockTrailer pseudoBlockTrailer = BlockTrailer.copyOf(inputStream);
        // A pseudo block is its 4-byte header followed directly by the trailer.
        return new Block(null, pseudoBlockTrailer, 0l);
      } else {
        // Counting starts at the header length, because the header has already been consumed from
        // the stream.
        long dataLength = BlockHeader.LENGTH;
        // search for trailer
        final LinkedList<Byte> buffer = new LinkedList<>();
        int b;
        // The stream is read to its end, keeping only the last 160 bytes. The trailer is located
        // by position from the end, not by parsing transactions, and memory stays bounded.
        while ((b = inputStream.read()) > -1) {
          buffer.add((byte) b);
          if (buffer.size() > BlockTrailer.LENGTH) {
            buffer.removeFirst();
          }
          ++dataLength;
        }
        // Fewer than 160 bytes after the header means the stream ended within the trailer.
        if (buffer.size() < BlockTrailer.LENGTH) {
          throw new IOException("Invalid trailer length");
        }
        byte[] rawTrailer = new byte[BlockTrailer.LENGTH];
        b = 0;
        for (Byte bb : buffer) {
          rawTrailer[b++] = bb;
        }

        final long transactionCount = (dataLength - BlockHeader.LENGTH - BlockTrailer.LENGTH) / Transaction.LENGTH;
        BlockTrailer trailer = BlockTrailer.copyOf(new ByteArrayInputStream(rawTrailer));

        return new Block(header, trailer, transactionCount);
      }
    }

    /**
     * Validates a block.
     *
     * <p>This method performs all validation checks (balance, transaction fee, signature, hash...) and ensures
     * the block trailer is consistent with a previous block trailer (block height + prev block hash).</p>
     *
     * <p>If needed a successful validation will update the validationLedger according to the contract defined
     * in {@link ValidationLedger#transact(BigInteger, Transaction)}.</p>
     *
     * @param expectedHeight          a integer representing the next expected block height.
     * @param block                   the block to validate
     * @param transactionIterator     the transaction iterator
     * @param previousBlockTrailer    the previous block trailer
     * @param ledger                  the ledger for fee payment
     * @param validationLedger        a ValidationLedger
     * @return                        an explanation message when the this block is invalid or null when this block is valid
     * @throws Exception              on I/O errors
     */
    public static String validate(BigInteger expectedHeight,
                                  Block block,
                                  TransactionIterator transactionIterator,
                                  BlockTrailer previousBlockTrailer,
                                  Ledger ledger,
                                  ValidationLedger validationLedger) throws Exception {
      return validate(expectedHeight, block, transactionIterator, previousBlockTrailer, ledger, validationLedger, false);
    }

    /**
     * Validates a block but transactions are not validated.
     *
     * <p>This method performs all validation checks related to the block header/trailer (hash...) and ensures
     * the block trailer is consistent with a previous block trailer (block height + prev block hash).</p>
     * <p>The ledger, if given, is updated with the block transactions and the mining credit.</p>
     *
     * @param expectedHeight          a integer representing the next expected block height.
     * @param block                   the block to validate
     * @param transactionIterator     the transaction iterator
     * @param previousBlockTrailer    the previous block trailer
     * @param ledger                  the ledger to update
     * @return                        an explanation message when the this block is invalid or null when this block is valid
     * @throws Exception              on I/O errors
     */
    public static String validateWithoutTransactionCheck(BigInteger expectedHeight,
                                  Block block,
                                  TransactionIterator transactionIterator,
                                  BlockTrailer previousBlockTrailer,
                                  Ledger ledger) throws Exception {
      return validate(expectedHeight, block, transactionIterator, previousBlockTrailer, ledger, null, true);
    }

    private static String validate(BigInteger expectedHeight,
                                  Block block,
                                  TransactionIterator transactionIterator,
                                  BlockTrailer previousBlockTrailer,
                                  Ledger ledger,
                                  ValidationLedger validationLedger,
                                  final boolean skipTransactionValidation) throws Exception {

      // The neo genesis height is refused with an exception rather than an error message, so
      // callers must handle it separately.
      if (NeoGenesisBlock.isNeoGenesis(block.getTrailer().getHeight())) {
        throw new IllegalArgumentException("Neo Genesis block");
      }
      // Full validation needs both ledgers. validateWithoutTransactionCheck passes a null
      // validationLedger.
      if (!skipTransactionValidation && validationLedger == null) {
        throw new IllegalArgumentException("Cannot validate transactions without a validation ledger");
      }
      if (!skipTransactionValidation && ledger == null) {
        throw new IllegalArgumentException("Cannot validate transactions without a ledger (use ReadOnlyLedger to keep the ledger unchanged)");
      }

      // Block trailer checks
      String trailerError = BlockTrailer.validate(expectedHeight, block.trailer, previousBlockTrailer);
      if (trailerError != null) {
        return trailerError;
      }

      final long transactionCount;
      if (block.isPseudoBlock()) {
        transactionCount = 0;
      } else {
        // Block header checks
        byte[] rawHeader = block.getHeader().getRaw();
        // Only the 2220-byte header is accepted: 4-byte length, 2208-byte address, 8-byte reward.
        if (rawHeader.length != BlockHeader.LENGTH) {
          return "Invalid header length";
        }

        // The mining address cannot be tagged
        if (Tag.isTagged(block.getHeader().getMiningAddress())) {
          return "Reward address is tagged";
        }
        // reward
        BigInteger expectedReward = Draderen.reward(block.getTrailer().getHeight());
        // The header reward must equal the protocol reward for this height exactly.
        if (block.getHeader().getReward().compareTo(expectedReward) != 0) {
          return "Invalid mining credit (expected " + expectedReward + " but was " + block.getHeader().getReward() + ")";
        }

        // Transaction count checks
        transactionCount = transactionIterator.size();
        // The transaction count must match the trailer and lie in 1..32768, the same bound used by
        // MAX_BLOCK_LENGTH.
        if (transactionCount != block.getTrailer().getTransactionCount()) {
          return "Invalid transaction count (expected " + block.getTrailer().getTransactionCount() + " but was " + transactionCount + ")";
        }
        if (transactionCount == 0) {
          return "No transaction in block";
        }
        if (transactionCount > 32768) {
          return "Too many transactions (max transactions is 32768 but found " + transactionCount + ")";
        }
      }

      // One hasher produces the block hash and the other the merkel root. They receive different
      // ranges of the same bytes.
      final DraderenHasher blockHasher = Draderen.getHasher(), merkelRootHasher = Draderen.getHasher();
      final List<Transaction> transactions = new ArrayList<>();
      // Rolled tags are keyed by tag hex, so a later key-roll for the same tag in this block
      // replaces an earlier one.
      final Map<String, Transaction> rolledTransactions = new LinkedHashMap<>();
      byte[] buffer;
      if (block.isPseudoBlock()) {
        // pseudo-block header
        byte[] pseudoHeader = BlockHeader.getPseudoBlockHeaderSerial();
        blockHasher.update(pseudoHeader);
      } else {
        // Regular block header
        buffer = block.getHeader().getRaw();

        // The merkel root includes the block header only from the V23 trigger height on
        if (block.getTrailer().getHeight().compareTo(Draderen.V23_TRIGGER_HEIGHT) >= 0) {
          merkelRootHasher.update(buffer);
        }

        blockHasher.update(buffer);

        // Regular block transactions
        Transaction previousTransaction = null;
        transactionIterator.rewind();
        // Transaction.validate sees the ledger only through a ReadOnlyLedger view. The real ledger
        // changes only in the update step at the end.
        ReadOnlyLedger readOnlyLedger = ledger == null ? null : new ReadOnlyLedger(ledger);
        List<Transaction> mtxs = new ArrayList<>();
        while (transactionIterator.hasNext()) {
          buffer = transactionIterator.next();
          blockHasher.update(buffer);
          merkelRootHasher.update(buffer);
          Transaction transaction = Transaction.of(buffer);

          if (!skipTransactionValidation) {

            // MTX minimum fee is (number of destinations)*(protocol fee)
            BigInteger minFee;
            if (transaction.isMTX()) {
              // An MTX pays the trailer fee once per destination. For example, a fee of 500 with 3
              // destinations gives a minimum of 1500.
              minFee = block.getTrailer().getTransactionFee().multiply(BigInteger.valueOf(transaction.getMultiDestinationEntries().size()));
            } else {
              minFee = block.getTrailer().getTransactionFee();
            }
            String transactionError = Transaction.validate(transaction,
                    minFee,
                    readOnlyLedger,
                    previousTransaction);
            if (transactionError != null) {
              return "Invalid transaction [" + transaction + "] -> " + transactionError;
            }
            // MTXs are held back and applied after all regular transactions. The ledger update
            // below uses the same order, so both ledgers see transactions in the same sequence.
            if (transaction.isMTX()) {
              mtxs.add(transaction);
            } else {
              try {
                // validationLedger is updated here, before the block hash and merkel root are
                // checked, so a later error return leaves these changes in place.
                validationLedger.transact(block.getTrailer().getHeight(), transaction);
              } catch (Exception e) {
                return "Invalid transaction [" + transaction + "] -> validationLedger.transact() failed - " + e.getMessage();
              }
            }
          }
          transactions.add(transaction);

          // Key-Rolled Tag identification
          final byte[] srcTag = Tag.getTag(transaction.getSourceAddress());
          // A key-roll is a transaction whose source is tagged and whose change address carries
          // the same tag. Its change address becomes the tag's new address.
          if (Tag.isValid(srcTag)) {
            final byte[] chg = transaction.getChangeAddress();
            final byte[] chgTag = Tag.getTag(chg);
            if (Arrays.equals(srcTag, chgTag)) {
              rolledTransactions.put(Utils.bytesToHex(srcTag), transaction);
            }
          }

          // Each transaction is validated against the one before it in block order.
          previousTransaction = transaction;
        }

        if (!skipTransactionValidation) {
          // transact MTX at the end
          for (Transaction mtx : mtxs) {
            try {
              validationLedger.transact(block.getTrailer().getHeight(), mtx);
            } catch (Exception e) {
              return "Invalid MTX transaction [" + mtx + "] -> validationLedger.transact() failed - " + e.getMessage();
            }
          }
        }
      }

      // Block trailer (without block hash)
      buffer = block.getTrailer().getRaw();
      // The merkel root includes the first 60 trailer bytes only from the V23 trigger height on
      if (block.getTrailer().getHeight().compareTo(Draderen.V23_TRIGGER_HEIGHT) >= 0) {
        // Only the first 60 trailer bytes go into the merkel root, and only from the V23 trigger
        // height on.
        merkelRootHasher.update(buffer, 0, 60);
      }
      // The last 32 trailer bytes are the block hash itself, so they are left out of the hash
      // input.
      blockHasher.update(buffer, 0, buffer.length - 32);

      // Block hash check
      byte[] blockHash = blockHasher.digest();
      if (!Arrays.equals(blockHash, block.getTrailer().getBlockHash())) {
        return "Expected hash " + block.getTrailer().getBlockHashHex() + " but found " + Utils.bytesToHex(blockHash);
      }

      // Check block length against transactions count
      long expectedBlockLength = (block.isPseudoBlock() ? BlockHeader.PSEUDO_LENGTH : BlockHeader.LENGTH) + transactionCount * Transaction.LENGTH + BlockTrailer.LENGTH;
      if (expectedBlockLength != block.getRawLength()) {
        return "Invalid block length (expected " + expectedBlockLength +
                " but was " + block.getRawLength() + ")";
      }

      // Merkel root is computed over the block header + transactions + first 60 bytes of the block trailer
      final byte[] merkelRoot = block.isPseudoBlock() ? new byte[32] : merkelRootHasher.digest();
      if (!Arrays.equals(merkelRoot, block.getTrailer().getMerkelRoot())) {
        return "Expected merkel root " + Utils.bytesToHex(merkelRoot) + " but found " + block.getTrailer().getMerkelRootHex();
      }

      // No ledger was given or it's a pseudo block, so Ledger update is not necessary.
      if (!block.isPseudoBlock() && ledger != null) {
        // Key-rolled Tag -> update the destination using the new public WOTS+ key
        List<Transaction> consolidatedTransactions = new ArrayList<>(), consolidatedMTX = new ArrayList<>();
        for (Transaction transaction : transactions) {
          if (transaction.isMTX()) {
            consolidatedMTX.add(transaction);
            continue;
          }
          byte[] destinationAddress = transaction.getDestinationAddress();
          final String destinationTag = Tag.getTag(transaction.getDestinationAddressHex());
          // A transaction sent to a tag rolled in this same block is redirected to the roll's new
          // change address. MTXs are not redirected.
          if (Tag.isValid(destinationTag)) {
            Transaction rolled = rolledTransactions.get(destinationTag);
            if (rolled != null) {
              byte[] newDestination = rolled.getChangeAddress();
              if (!Arrays.equals(destinationAddress, newDestination)) {
                // A new Transaction is built only when the destination actually differs. All other
                // fields, including fee and id, are kept.
                transaction = new Transaction(transaction.getSourceAddress(),
                        newDestination,
                        transaction.getChangeAddress(),
                        transaction.getTotalSend(),
                        transaction.getTotalChange(),
                        transaction.getFee(),
                        transaction.getSignature(),
                        transaction.getId());
              }
            }
          }
          consolidatedTransactions.add(transaction);
        }

        // Total reward: mining reward plus all transaction fees
        BigInteger totalReward = block.getHeader().getReward();
        // The miner receives the reward plus every fee. For example, a reward of 5 and two fees of
        // 500 give 1005.
        for (Transaction transaction : consolidatedTransactions) {
          ledger.transact(block.getTrailer().getHeight(), transaction);
          totalReward = totalReward.add(transaction.getFee());
        }
        // transact MTX at the end
        for (Transaction transaction : consolidatedMTX) {
          ledger.transact(block.getTrailer().getHeight(), transaction);
          totalReward = totalReward.add(transaction.getFee());
        }

        // The miner is credited only after all transactions, MTXs last, have been applied.
        ledger.credit(block.getTrailer().getHeight(), block.getHeader().getMiningAddressHex(), totalReward);
      }

      // null is the success value; every failure returns a message.
      return null;// OK !
    }

  }
