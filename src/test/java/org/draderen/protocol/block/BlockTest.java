/*
 * Writes block files byte by byte into a temporary directory and reads them back through Block,
 * NeoGenesisBlock, BlockHeader and the file-system iterators. The main test builds a one-entry
 * neo-genesis block, loads its ledger, then mines a one-transaction block on top by trying nonces
 * until the trailer has a haiku. It checks block validation, the resulting balances, the trailer
 * chain's weight and a forged previous hash. The other tests cover chunked and buffered streams,
 * reads from the middle of a file, truncated input and skipping far into a sparse trailer file.
 */
package org.draderen.protocol.block;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;

import org.draderen.protocol.Draderen;
import org.draderen.protocol.DraderenHasher;
import org.draderen.protocol.Fixtures;
import org.draderen.protocol.Fixtures.Account;
import org.draderen.protocol.Utils;
import org.draderen.protocol.ledger.InMemoryBackedLedger;
import org.draderen.protocol.ledger.InMemoryLedger;
import org.draderen.protocol.ledger.ValidationLedger;
import org.draderen.protocol.storage.FileSystemBlockTrailerChainIterator;
import org.draderen.protocol.storage.FileSystemLedgerEntryIterator;
import org.draderen.protocol.storage.FileSystemTransactionIterator;
import org.draderen.protocol.transaction.Transaction;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockTest {

	/** Neo-genesis height at the V23 trigger, so the mined block after it follows the V23 rules. */
	private static final long NG_HEIGHT = Draderen.V23_TRIGGER_HEIGHT.longValueExact();
	/**
	 * The difficulty written into every trailer here; with one mined trailer in the chain, the
	 * expected chain weight is 2 to this power, 64.
	 */
	private static final int DIFFICULTY = 6;

	@TempDir
	Path dir;

	/**
	 * Trailer times are offsets back from this value, so they all lie before the time the test
	 * runs.
	 */
	private final long now = Draderen.timestamp();
	private final Account source = Fixtures.account(null);
	private final Account miner = Fixtures.account(null);

	@Test
	void minedBlockAfterNeoGenesisParsesAndValidates() throws Exception {
		// neo-genesis block: length prefix, one ledger entry (source holds 10000), trailer
		byte[] entry = ByteBuffer.allocate(2216).order(ByteOrder.LITTLE_ENDIAN).put(source.address).putLong(10_000).array();
		byte[] ngTrailer = trailer(new byte[32], NG_HEIGHT, 0, 0, now - 3000, new byte[32], now - 2000);
		// The neo-genesis block hash is set to the hash of its entry bytes, which validate checks
		// below.
		System.arraycopy(Draderen.hash(entry), 0, ngTrailer, BlockTrailer.BLOCK_HASH_OFFSET, 32);
		// The 4-byte little-endian prefix is 4 + 2216 = 2220: its own four bytes plus the entries,
		// without the trailer.
		Path ngPath = write("ng.bc", le(4 + 2216, 4), entry, ngTrailer);

		NeoGenesisBlock ng;
		try (RandomAccessFile raf = new RandomAccessFile(ngPath.toFile(), "r")) {
			ng = NeoGenesisBlock.of(raf);
		}
		assertEquals(1, ng.getEntryCount());
		assertNull(NeoGenesisBlock.validate(BigInteger.valueOf(NG_HEIGHT), ng, null, new FileSystemLedgerEntryIterator(ngPath)));
		// The ledger is loaded from the same file the block was parsed from, at the neo-genesis
		// height.
		InMemoryLedger ledger = InMemoryLedger.of(BigInteger.valueOf(NG_HEIGHT), new FileSystemLedgerEntryIterator(ngPath));

		// mined block: header, one transaction, trailer solved for the difficulty
		Transaction tx = Fixtures.pay(source, 10_000, Fixtures.account(null).address, Fixtures.account(null).address, 1_000, Fixtures.FEE);
		// The header starts with its own length, then holds the miner address and the reward for
		// the next height.
		byte[] header = ByteBuffer.allocate(BlockHeader.LENGTH).order(ByteOrder.LITTLE_ENDIAN)
				.putInt(BlockHeader.LENGTH).put(miner.address).putLong(Draderen.reward(BigInteger.valueOf(NG_HEIGHT + 1)).longValueExact()).array();
		// mine links the new trailer to the neo-genesis trailer and fills in the merkle root and
		// block hash.
		byte[] trailer = mine(header, tx.serialize(), ng.getTrailer());
		Path blockPath = write("b.bc", header, tx.serialize(), trailer);

		Block block;
		try (RandomAccessFile raf = new RandomAccessFile(blockPath.toFile(), "r")) {
			block = Block.of(raf);
		}
		// Parsing from a RandomAccessFile and parsing from the whole byte array must give equal
		// trailers.
		assertEquals(block.getTrailer(), Block.of(Files.readAllBytes(blockPath)).getTrailer());
		assertNotNull(block.getTrailer().getHaiku());

		// validate returns null on success and, as the balance checks below show, leaves its
		// changes in ledger.
		String error = Block.validate(BigInteger.valueOf(NG_HEIGHT + 1), block, new FileSystemTransactionIterator(blockPath),
				ng.getTrailer(), ledger, new ValidationLedger(new InMemoryBackedLedger(ledger)));
		assertNull(error);
		// The miner gets the reward for the block height plus the single transaction's fee; the
		// change holds 10000 − 1000 − 500 = 8500.
		assertEquals(Draderen.reward(block.getTrailer().getHeight()).add(Fixtures.FEE), ledger.getBalance(miner.hex()));
		assertEquals(BigInteger.valueOf(8_500), ledger.getBalance(tx.getChangeAddressHex()));

		// the trailer chain: neo-genesis then the mined trailer
		Path chain = write("tfile.dat", ngTrailer, trailer);
		try (FileSystemBlockTrailerChainIterator iterator = new FileSystemBlockTrailerChainIterator(chain)) {
			BlockTrailerChainValidation validation = BlockTrailer.validateBlockTrailerChain(BigInteger.ZERO, BigInteger.valueOf(NG_HEIGHT),
					(long) DIFFICULTY, BigInteger.valueOf(NG_HEIGHT + 1), null, iterator);
			assertNull(validation.getError());
			// Only the mined trailer adds weight: 1 shifted left by 6 is 64.
			assertEquals(BigInteger.ONE.shiftLeft(DIFFICULTY), validation.getWeight());
		}

		// a trailer that does not point at the neo-genesis hash is refused
		byte[] forged = trailer.clone();
		// Flipping one bit of the previous hash's first byte is enough for the link check to fail.
		forged[BlockTrailer.PREVIOUS_HASH_OFFSET] ^= 0x01;
		String forgedError = BlockTrailer.validate(BigInteger.valueOf(NG_HEIGHT + 1), BlockTrailer.copyOf(forged), ng.getTrailer());
		assertTrue(forgedError.startsWith("Invalid previous hash"), forgedError);
	}

	@Test
	void blocksReadFromChunkedStreamsAndFromTheMiddleOfAFile() throws Exception {
		// This header holds only its length field; the remaining header bytes are zero.
		byte[] header = ByteBuffer.allocate(BlockHeader.LENGTH).order(ByteOrder.LITTLE_ENDIAN).putInt(BlockHeader.LENGTH).array();
		// Height NG_HEIGHT + 1, the minimum fee and one transaction; the merkle root and block
		// hash stay zero because this block is only parsed, not validated.
		byte[] trailer = trailer(new byte[32], NG_HEIGHT + 1, Fixtures.FEE.longValueExact(), 1, now - 2000, null, now - 1000);
		// 8824 zero bytes fill the transaction area between header and trailer.
		byte[] block = Files.readAllBytes(write("b.bc", header, new byte[8824], trailer));

		// a stream that hands the block over in two chunks
		InputStream chunks = new SequenceInputStream(new ByteArrayInputStream(block, 0, 5000), new ByteArrayInputStream(block, 5000, block.length));
		assertEquals(BlockTrailer.copyOf(trailer), Block.of(chunks, block.length).getTrailer());

		// the second block of a file
		try (RandomAccessFile raf = new RandomAccessFile(write("two.bc", block, block).toFile(), "r")) {
			// Seeking to the second copy checks that Block.of reads from the current file position
			// and that getRawLength covers only one block.
			raf.seek(block.length);
			Block second = Block.of(raf);
			assertEquals(BlockTrailer.copyOf(trailer), second.getTrailer());
			assertEquals(block.length, second.getRawLength());
		}

		// a neo-genesis block of four entries through a buffered stream, whose skips stop at its buffer end
		byte[] ngTrailer = trailer(new byte[32], NG_HEIGHT, 0, 0, now - 3000, new byte[32], now - 2000);
		// The prefix is 4 + 4 × 2216 = 8868; the entries are all zero bytes.
		Path ngPath = write("ng.bc", le(4 + 4 * 2216, 4), new byte[4 * 2216], ngTrailer);
		try (InputStream in = new BufferedInputStream(Files.newInputStream(ngPath))) {
			// A BufferedInputStream may skip fewer bytes than asked, so the reader must keep
			// skipping to reach the trailer; the raw length then equals the file size.
			NeoGenesisBlock ng = NeoGenesisBlock.of(in);
			assertEquals(4, ng.getEntryCount());
			assertEquals(Files.size(ngPath), ng.getRawLength());
		}
	}

	@Test
	void truncatedBlockDataIsRefused() throws Exception {
		byte[] header = ByteBuffer.allocate(BlockHeader.LENGTH).order(ByteOrder.LITTLE_ENDIAN).putInt(BlockHeader.LENGTH).array();
		byte[] ng = Files.readAllBytes(write("ng.bc", le(4 + 4 * 2216, 4), new byte[4 * 2216]));
		Path shortFile = write("short.bc", new byte[2]);
		// Each reader must fail with EOFException on short input; the preemptive timeout turns a
		// read loop that never ends into a failure instead of a hang.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
			// Only the first 1000 bytes of the header are offered.
			assertThrows(EOFException.class, () -> BlockHeader.of(new ByteArrayInputStream(header, 0, 1000)));
			// The neo-genesis bytes are cut at 3000 of 8868 and have no trailer at all.
			assertThrows(EOFException.class, () -> NeoGenesisBlock.of(new ByteArrayInputStream(ng, 0, 3000)));
			try (RandomAccessFile raf = new RandomAccessFile(shortFile.toFile(), "r")) {
				// A two-byte file is shorter than the four-byte length prefix.
				assertThrows(EOFException.class, () -> NeoGenesisBlock.of(raf));
			}
		});
	}

	@Test
	void trailerChainSkipsFurtherThanOneJump() throws Exception {
		// The number of whole trailers that fit in the byte count the test takes as one jump of
		// the iterator.
		long trailersPerJump = 2147483520L / BlockTrailer.LENGTH;
		byte[] marker = new byte[BlockTrailer.LENGTH];
		Arrays.fill(marker, (byte) 7);
		Path chain = dir.resolve("big.dat");
		try (RandomAccessFile raf = new RandomAccessFile(chain.toFile(), "rw")) {
			// a sparse file: only the marker trailer takes room on disk
			raf.setLength((trailersPerJump + 3) * BlockTrailer.LENGTH);
			// The marker sits at index trailersPerJump + 1, one trailer past the end of the first
			// jump.
			raf.seek((trailersPerJump + 1) * BlockTrailer.LENGTH);
			raf.write(marker);
		}
		try (FileSystemBlockTrailerChainIterator iterator = new FileSystemBlockTrailerChainIterator(chain)) {
			// Skipping trailersPerJump + 1 trailers must land on the marker, which takes more than
			// one jump.
			iterator.skip(trailersPerJump + 1);
			assertArrayEquals(marker, iterator.next());
		}
	}

	/**
	 * Builds the trailer after previous, filling merkle root and block hash, and tries nonces until
	 * the proof-of-work check gives a haiku.
	 */
	private byte[] mine(byte[] header, byte[] tx, BlockTrailer previous) throws Exception {
		// The trailer sits at the height after neo-genesis, with one transaction at the minimum
		// fee; its start time is the previous trailer's solve time.
		byte[] raw = trailer(previous.getBlockHash(), NG_HEIGHT + 1, Fixtures.FEE.longValueExact(), 1, previous.getSolveTime(), null, now - 1000);
		DraderenHasher merkle = Draderen.getHasher();
		merkle.update(header);
		merkle.update(tx);
		// The merkle root hashes the header, the transaction and the first 60 trailer bytes: 32
		// previous hash + 8 height + 8 fee + 4 count + 4 time + 4 difficulty, everything before
		// the root.
		merkle.update(raw, 0, 60);
		System.arraycopy(merkle.digest(), 0, raw, BlockTrailer.MERKEL_ROOT_OFFSET, 32);
		for (int nonce = 0; nonce < 100_000; nonce++) {
			// The nonce is rewritten in place each round, before the block hash is recomputed.
			ByteBuffer.wrap(raw, BlockTrailer.NONCE_OFFSET, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(nonce);
			DraderenHasher block = Draderen.getHasher();
			block.update(header);
			block.update(tx);
			// The block hash covers the header, the transaction and every trailer byte before the
			// hash field.
			block.update(raw, 0, BlockTrailer.BLOCK_HASH_OFFSET);
			System.arraycopy(block.digest(), 0, raw, BlockTrailer.BLOCK_HASH_OFFSET, 32);
			// A non-null haiku means the trailer passes the proof-of-work check at DIFFICULTY; the
			// loop gives up after 100000 nonces.
			if (BlockTrailer.copyOf(raw).getHaiku() != null) {
				return raw;
			}
		}
		throw new AssertionError("no nonce found");
	}

	private static byte[] trailer(byte[] previousHash, long height, long fee, long count, long time0, byte[] merkleRoot, long solveTime) {
		ByteBuffer bb = ByteBuffer.allocate(BlockTrailer.LENGTH).order(ByteOrder.LITTLE_ENDIAN);
		// Fields go in this order: previous hash, height, fee, transaction count, start time and
		// difficulty; the count and the time are cut to 32 bits.
		bb.put(previousHash).putLong(height).putLong(fee).putInt((int) count).putInt((int) time0).putInt(DIFFICULTY);
		bb.put(merkleRoot == null ? new byte[32] : merkleRoot);
		// Next come 32 zero bytes after the merkle root, then the solve time; a null merkle root
		// also becomes 32 zeros.
		bb.put(new byte[32]).putInt((int) solveTime);
		return bb.array();
	}

	private static byte[] le(long value, int length) {
		return Utils.toLittleEndian(value, length);
	}

	private Path write(String name, byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part);
		}
		// Joins the parts in order into one file in the test's temporary directory and returns its
		// path; an existing file of that name is overwritten.
		return Files.write(dir.resolve(name), out.toByteArray());
	}
}
