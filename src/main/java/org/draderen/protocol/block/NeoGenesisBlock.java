/*
 * Summarises a neo-genesis block, laid out as a 4-byte little-endian length prefix, a run of
 * fixed-size ledger entries and a closing block trailer. The two of() factories read that layout
 * from a file or a stream; they count the entries without parsing them and build only the trailer.
 * validate then checks the height, the prefix value, the trailer against its predecessor and the
 * index order of ledger entries supplied by a separate iterator. The static isNeoGenesis helpers
 * test whether a height falls on the neo-genesis cycle.
 */
package org.draderen.protocol.block;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.draderen.protocol.Draderen;
import org.draderen.protocol.Utils;
import org.draderen.protocol.ledger.LedgerRawEntry;
import org.draderen.protocol.storage.LedgerEntryIterator;

public class NeoGenesisBlock {
	
	private final long headerLength;
	private final BlockTrailer trailer;
	private final long entryCount;
	private final long rawLength;
	
	public NeoGenesisBlock(long headerLength, BlockTrailer trailer, long entryCount, long rawLength) {
		super();
		this.headerLength = headerLength;
		this.trailer = trailer;
		this.entryCount = entryCount;
		this.rawLength = rawLength;
	}

	public long getHeaderLength() {
		return headerLength;
	}

	public BlockTrailer getTrailer() {
		return trailer;
	}

	public long getEntryCount() {
		return entryCount;
	}

	public long getRawLength() {
		return rawLength;
	}

	@Override
	public String toString() {
		return "total ledger entries="+entryCount+", "+trailer;
	}
	
	/**
	 * Rounds a height down to the nearest multiple of NEO_GENESIS_CYCLE; for a cycle c, height
	 * 3c+7 gives 3c, and 3c gives itself.
	 */
	public static BigInteger getNeoGenesisHeight(BigInteger height) {
		return height.subtract(height.mod(Draderen.NEO_GENESIS_CYCLE));
	}
	
	public static boolean isNeoGenesis(BigInteger height) {
		return height.mod(Draderen.NEO_GENESIS_CYCLE).signum()==0;
	}
	
	public static boolean isNeoGenesis(byte[] blockTrailer) {
		return isNeoGenesis(blockTrailer, 0);
	}
	
	/**
	 * Looks only at the lowest byte of the little-endian height at offset+32 and reports true when
	 * that byte is zero, without building a BigInteger.
	 */
	public static boolean isNeoGenesis(byte[] blockTrailer, int offset) {
		return blockTrailer[offset+BlockTrailer.BNUM_OFFSET] == 0;
	}
	
	public static NeoGenesisBlock of(RandomAccessFile randomAccessFile) throws IOException {
		final long origin = randomAccessFile.getFilePointer();
		byte[] headerLengthBuffer = new byte[4];
		// readFully throws EOFException when the file has fewer than 4 bytes.
		randomAccessFile.readFully(headerLengthBuffer);
		int headerLength = Utils.readLittleEndianUnsigned(headerLengthBuffer).intValueExact();
		
		// Ledger entries are 2216 bytes each, sitting between the 4-byte length prefix and the
		// trailer at the end of the file.
		long ledgerEntryCount = (randomAccessFile.length() - origin - headerLengthBuffer.length - BlockTrailer.LENGTH) / LedgerRawEntry.LENGTH;

		randomAccessFile.seek(origin + headerLengthBuffer.length + ledgerEntryCount*LedgerRawEntry.LENGTH);
		
		byte[] rawTrailer = new byte[BlockTrailer.LENGTH];
		randomAccessFile.readFully(rawTrailer);
		BlockTrailer trailer = BlockTrailer.referenceOf(rawTrailer);
		
		// rawLength is rebuilt from the whole-entry count, so any leftover bytes after the trailer
		// are not counted.
		return new NeoGenesisBlock(headerLength, trailer, ledgerEntryCount, headerLengthBuffer.length + ledgerEntryCount*LedgerRawEntry.LENGTH + BlockTrailer.LENGTH);
	}
	
	public static NeoGenesisBlock of(InputStream inputStream) throws IOException {

		ByteBuffer bb = ByteBuffer.allocate(4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		// readNBytes returns fewer than 4 bytes only at end of stream, which leaves the buffer
		// position short.
		bb.put(inputStream.readNBytes(4));
		if(bb.position() < 4) {
			throw new EOFException("Neo genesis header length ended after "+bb.position()+" of 4 bytes");
		}
		bb.rewind();
		
		long headerLength = Utils.readLittleEndianUnsigned(bb, new byte[4]).longValueExact();
		
		// Starts at 4 because the prefix value counts itself. For example, prefix 4436 gives two
		// 2216-byte skips and a count of 2, while prefix 4 gives no entries.
		long headerRead = 4;
		
		long count = 0;
		// Counts whole entries; skipNBytes goes on after a short skip and throws EOFException when
		// the stream ends first.
		while(headerRead < headerLength) {
			// A final chunk shorter than an entry is still skipped and counted as one entry.
			long entryLength = Math.min(LedgerRawEntry.LENGTH, headerLength-headerRead);
			inputStream.skipNBytes(entryLength);
			headerRead += entryLength;
			count += 1;
		}
		
		byte[] rawTrailer = new byte[BlockTrailer.LENGTH];
		int read;
		int total = 0;
		// A stream that ends before the 160 bytes are in is an error.
		while(total < rawTrailer.length && (read = inputStream.read(rawTrailer, total, rawTrailer.length-total)) > -1) {
			total += read;
		}
		if(total < rawTrailer.length) {
			throw new EOFException("Neo genesis trailer ended after "+total+" of "+BlockTrailer.LENGTH+" bytes");
		}
		BlockTrailer trailer = BlockTrailer.referenceOf(rawTrailer);
		
		return new NeoGenesisBlock(headerLength, trailer, count, 4 + count*LedgerRawEntry.LENGTH + BlockTrailer.LENGTH);
	}

	/**
	 * Returns the first failure message, or null. The iterator is read to the end, and each
	 * entry's index must be strictly higher than the one before, so duplicates fail; an empty
	 * iterator passes.
	 */
	public static String validate(BigInteger expectedHeight, NeoGenesisBlock neoGenesisBlock, BlockTrailer previousBlockTrailer, LedgerEntryIterator ledgerEntryIterator) throws Exception {
		
		if(!isNeoGenesis(neoGenesisBlock.getTrailer().getHeight())) {
			return "Invalid Neo Genesis block height";
		}
		
		if(neoGenesisBlock.headerLength < 2220L) {
			return "Not a neo genesis block";
		}
		
		if(expectedHeight != null && neoGenesisBlock.getTrailer().getHeight().compareTo(expectedHeight) != 0) {
			return "Height mismatch (expected "+expectedHeight+" ("+expectedHeight.toString(16)+") but found "+neoGenesisBlock.trailer.getHeight()+" ("+neoGenesisBlock.trailer.getHeight().toString(16)+"))";
		}
		
		// The height was already checked above, so the trailer check runs without an expected
		// height and links the trailer to previousBlockTrailer when that is non-null.
		String trailerError = BlockTrailer.validate(neoGenesisBlock.trailer, previousBlockTrailer);
		if(trailerError != null) {
			return trailerError;
		}
		
		LedgerRawEntry previous = null;
		while(ledgerEntryIterator.hasNext()) {
			byte[] raw = ledgerEntryIterator.next();
			LedgerRawEntry le = LedgerRawEntry.from(raw);
			if(previous != null) {
				if(le.getIndex().compareTo(previous.getIndex()) <= 0) {
					return "Ledger not sorted";
				}
			}
			previous = le;
		}
		
		return null;
	}
}
