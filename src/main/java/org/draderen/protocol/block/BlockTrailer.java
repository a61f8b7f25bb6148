/*
 * Parses, holds and checks the fixed 160-byte block trailer. The static factories wrap or copy
 * bytes from an array, file or stream and pass them to from(), which reads the fields in layout
 * order and hands them to the constructor. The constructor also flags pseudo trailers and runs the
 * Trigg or Peach proof check, storing its result as the haiku. The public validate overloads all
 * funnel into one private method that compares a trailer with an expected height, an expected
 * difficulty and its predecessor. validateBlockTrailerChain runs that check over an iterator of
 * raw trailers while summing their weight.
 */
package org.draderen.protocol.block;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.draderen.protocol.Draderen;
import org.draderen.protocol.Utils;
import org.draderen.protocol.algo.peach.Peach;
import org.draderen.protocol.algo.trigg.Trigg;
import org.draderen.protocol.storage.BlockTrailerChainIterator;

public class BlockTrailer {
	
	/**
	 * Total trailer size, which the offsets below add up to: 32+8+8+4+4+4+32+32+4+32 = 160, with
	 * the block hash ending the layout at offset 128.
	 */
	public final static int LENGTH = 160;
	
	public final static int PREVIOUS_HASH_OFFSET = 0;
	public final static int PREVIOUS_HASH_LENGTH = 32;
	
	public final static int BNUM_OFFSET = PREVIOUS_HASH_OFFSET + PREVIOUS_HASH_LENGTH;
	public final static int BNUM_LENGTH = 8;
	
	/**
	 * Skips the 8 bytes after the height, which hold the transaction fee that from() reads but
	 * that has no offset constant here, so the count sits at 48.
	 */
	public final static int TRANSACTION_COUNT_OFFSET = BNUM_OFFSET + BNUM_LENGTH + 8;
	public final static int TRANSACTION_COUNT_LENGTH = 4;
	
	/**
	 * Skips the 4-byte time0 after the count, which puts the difficulty at 56.
	 */
	public final static int DIFFICULTY_OFFSET = TRANSACTION_COUNT_OFFSET + TRANSACTION_COUNT_LENGTH + 4;
	public final static int DIFFICULTY_LENGTH = 4;
	
	public final static int MERKEL_ROOT_OFFSET = DIFFICULTY_OFFSET + DIFFICULTY_LENGTH;
	public final static int MERKEL_ROOT_LENGTH = 32;
	
	public final static int NONCE_OFFSET = MERKEL_ROOT_OFFSET + MERKEL_ROOT_LENGTH;
	public final static int NONCE_LENGTH = 32;
	
	public final static int SOLVE_TIME_OFFSET = NONCE_OFFSET + NONCE_LENGTH;
	public final static int SOLVE_TIME_LENGTH = 4;
	
	public final static int BLOCK_HASH_OFFSET = SOLVE_TIME_OFFSET + SOLVE_TIME_LENGTH;
	public final static int BLOCK_HASH_LENGTH = 32;
	
	/**
	 * Freshly allocated, so every byte is zero; the merkel root and nonce are compared against it
	 * to spot pseudo trailers.
	 */
	private final static byte[] PSEUDO_BLOCK_HASH = new byte[BLOCK_HASH_LENGTH];
	
	private final byte[] previousHash = new byte[PREVIOUS_HASH_LENGTH];
	private final String previousHashHex;
	
	private final BigInteger height;
	private final String heightHex;
	
	private final BigInteger transactionFee;
	
	private final long transactionCount;
	
	private final long time0;
	
	private final long difficulty;
	
	private final byte[] merkelRoot = new byte[MERKEL_ROOT_LENGTH];
	private final String merkelRootHex;
	
	private final byte[] nonce = new byte[NONCE_LENGTH];
	private final String nonceHex;
	
	private final long solveTime;
	
	private final byte[] blockHash = new byte[BLOCK_HASH_LENGTH];
	private final String blockHashHex;
	
	/**
	 * Kept as passed, not copied; when the trailer is built through referenceOf, this is the
	 * caller's own array.
	 */
	private final byte[] raw;
	
	/**
	 * Result of the proof check. It is null for pseudo and neo-genesis trailers, and also whenever
	 * the check itself returns null, which validate treats as a failed proof on mined trailers.
	 */
	private final String haiku;
	private final boolean pseudoBlockTrailer;
	
	/**
	 * Each array argument must be at least as long as its field, or arraycopy throws
	 * IndexOutOfBoundsException; longer arrays are cut to the field length. The raw length check
	 * comes after the field copies, so a wrong-length raw still fails, just later.
	 */
	public BlockTrailer(byte[] previousHash, BigInteger height, BigInteger transactionFee, long transactionCount, long time0, long difficulty, byte[] merkelRoot, byte[] nonce, long solveTime, byte[] blockHash, byte[] raw) {
		super();
		
		System.arraycopy(previousHash, 0, this.previousHash, 0, this.previousHash.length);
		this.previousHashHex = Utils.bytesToHex(this.previousHash);
		
		this.height = height;
		this.heightHex = this.height.toString(16);
		
		this.transactionFee = transactionFee;
		
		this.transactionCount = transactionCount;
		
		this.time0 = time0;
		
		this.difficulty = difficulty;
		
		System.arraycopy(merkelRoot, 0, this.merkelRoot, 0, this.merkelRoot.length);
		this.merkelRootHex = Utils.bytesToHex(this.merkelRoot);
		
		System.arraycopy(nonce, 0, this.nonce, 0, this.nonce.length);
		this.nonceHex = Utils.bytesToHex(this.nonce);
		
		this.solveTime = solveTime;
		
		System.arraycopy(blockHash, 0, this.blockHash, 0, this.blockHash.length);
		this.blockHashHex = Utils.bytesToHex(this.blockHash);
		
		if(raw.length != LENGTH) {
			throw new IllegalArgumentException("Byte length must be "+LENGTH);
		}
		this.raw = raw;
		
		// A pseudo trailer is a non-neo-genesis trailer with an all-zero merkel root, an all-zero
		// nonce and no transactions; only trailers that are neither get a proof check.
		boolean ng = NeoGenesisBlock.isNeoGenesis(this.height);
		this.pseudoBlockTrailer = !ng && Arrays.equals(PSEUDO_BLOCK_HASH, this.merkelRoot) && Arrays.equals(PSEUDO_BLOCK_HASH, this.nonce) && transactionCount==0;
		
		if(!pseudoBlockTrailer && !ng) {
			
			// Up to and including V24_TRIGGER_HEIGHT, Trigg gets the low byte of the little-endian
			// difficulty, the 8 height bytes and the 100 bytes from offset 60 to the end: merkel
			// root, nonce, solve time and block hash. Later heights pass the whole trailer to
			// Peach.
			if(height.compareTo(Draderen.V24_TRIGGER_HEIGHT) <= 0) {
				byte[] diff = new byte[DIFFICULTY_LENGTH];
				System.arraycopy(raw, DIFFICULTY_OFFSET, diff, 0, diff.length);
				
				byte[] bnum = new byte[BNUM_LENGTH];
				System.arraycopy(raw, BNUM_OFFSET, bnum, 0, bnum.length);
				
				byte[] data = new byte[100];
				System.arraycopy(this.raw, MERKEL_ROOT_OFFSET, data, 0, data.length);
					
				this.haiku = Trigg.trigg_check(data, diff[0], bnum);
			} else {
				this.haiku = Peach.check(this.raw);
			}
		} else {
			this.haiku = null;
		}
	}

	public BigInteger getHeight() {
		return height;
	}
	
	public String getHeightHex() {
		return heightHex;
	}
	
	/**
	 * Array getters return copies, so changes made by callers don't reach the trailer's fields.
	 */
	public byte[] getBlockHash() {
		return Arrays.copyOf(blockHash, blockHash.length);
	}
	
	public String getBlockHashHex() {
		return blockHashHex;
	}

	public BigInteger getTransactionFee() {
		return transactionFee;
	}

	public long getTransactionCount() {
		return transactionCount;
	}

	public long getTime0() {
		return time0;
	}

	public long getDifficulty() {
		return difficulty;
	}

	public byte[] getMerkelRoot() {
		return Arrays.copyOf(merkelRoot, merkelRoot.length);
	}
	
	public String getMerkelRootHex() {
		return merkelRootHex;
	}
	
	public byte[] getNonce() {
		return Arrays.copyOf(nonce, nonce.length);
	}
	
	public String getNonceHex() {
		return nonceHex;
	}
	
	public long getSolveTime() {
		return solveTime;
	}
	
	public byte[] getPreviousHash() {
		return Arrays.copyOf(previousHash, previousHash.length);
	}
	
	public String getPreviousHashHex() {
		return previousHashHex;
	}
	
	public byte[] getRaw() {
		return Arrays.copyOf(raw, raw.length);
	}
	
	public String getHaiku() {
		return haiku;
	}
	
	public boolean isPseudoBlockTrailer() {
		return pseudoBlockTrailer;
	}
	
	public boolean isHashEqual(String hash) {
		return blockHashHex.equals(hash);
	}
	
	public boolean isHashEqual(byte[] hash) {
		return Arrays.equals(blockHash, hash);
	}
	
	/**
	 * Compares against the 32 bytes of hash that start at offset; an array shorter than offset+32
	 * throws ArrayIndexOutOfBoundsException once a matching prefix runs past its end.
	 */
	public boolean isHashEqual(byte[] hash, int offset) {
		for(int i=0;i<blockHash.length;i++) {
			if(blockHash[i] != hash[offset+i]) {
				return false;
			}
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		return height.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(o instanceof BlockTrailer) {
			BlockTrailer bt = (BlockTrailer)o;
			return height.equals(bt.height) && Arrays.equals(raw, bt.raw);
		}
		return false;
	}
	
	@Override
	public String toString() {
		return "height="+height+" ("+heightHex+"), phash="+previousHashHex+", hash="+blockHashHex+", merkel root="+merkelRootHex+", transactions="+transactionCount+", fee="+transactionFee+", diff="+difficulty+", haiku="+Utils.sanitizeHaiku(haiku);
	}
	
	/**
	 * Uses the whole of data as raw without copying, so data must be exactly 160 bytes or the
	 * constructor throws IllegalArgumentException.
	 */
	public static BlockTrailer referenceOf(byte[] data) throws IOException {
		return from(ByteBuffer.wrap(data), false);
	}
	
	public static BlockTrailer copyOf(byte[] data) throws IOException {
		return copyOf(data, 0);
	}
	
	/**
	 * Copies 160 bytes starting at offset into a new array; data needs at least offset+160 bytes,
	 * or wrap throws IndexOutOfBoundsException.
	 */
	public static BlockTrailer copyOf(byte[] data, int offset) throws IOException {
		return from(ByteBuffer.wrap(data, offset, LENGTH), true);
	}
	
	public static BlockTrailer copyOf(RandomAccessFile raf) throws IOException {
		byte[] data = new byte[LENGTH];
		// readFully throws EOFException when the file ends before 160 bytes are in.
		raf.readFully(data);
		return from(ByteBuffer.wrap(data), false);
	}
	
	public static BlockTrailer copyOf(InputStream inputStream) throws IOException {
		ByteBuffer raw = ByteBuffer.allocate(LENGTH);
		raw.order(ByteOrder.LITTLE_ENDIAN);
		
		int total = 0;
		byte[] array = raw.array();
		int read;
		// Stops at end of stream; a stream that ends before 160 bytes is an error.
		while( (read = inputStream.read(array, total, array.length-total)) > -1 ) {
			total += read;
			if(total >= array.length) {
				break;
			}
		}
		if(total < array.length) {
			throw new EOFException("Block trailer ended after "+total+" of "+LENGTH+" bytes");
		}
	
		raw.rewind();
		return from(raw, true);
	}
	
	/**
	 * The copy path takes 160 bytes into a new array and rewinds to start, so field parsing reads
	 * the same bytes. The non-copy path takes the buffer's entire backing array, which lines up
	 * with the fields only when the buffer starts at 0 and holds exactly 160 bytes. Fields are
	 * then read in layout order: a 32-byte previous hash; 8-byte height and fee; 4-byte count,
	 * time0 and difficulty; 32-byte merkel root and nonce; a 4-byte solve time; and a 32-byte
	 * block hash.
	 */
	private static BlockTrailer from(ByteBuffer buffer, boolean copy) {
		
		int start = buffer.position();
		buffer.position(start);
		
		byte[] raw;
		if(copy) {
			raw = new byte[BlockTrailer.LENGTH];
			buffer.get(raw);
			buffer.position(start);
		}
		else {
			raw = buffer.array();
		}
		
		byte[] phash = new byte[PREVIOUS_HASH_LENGTH];
		buffer.get(phash);
		
		byte[] unsignedBuffer = new byte[8];
		BigInteger bnum = Utils.readLittleEndianUnsigned(buffer, unsignedBuffer);
		BigInteger mfee = Utils.readLittleEndianUnsigned(buffer, unsignedBuffer);
		
		unsignedBuffer = new byte[4];
		long tcount = Utils.readLittleEndianUnsigned(buffer, unsignedBuffer).longValueExact();
		long time0 = Utils.readLittleEndianUnsigned(buffer, unsignedBuffer).longValueExact();
		long difficulty = Utils.readLittleEndianUnsigned(buffer, unsignedBuffer).longValueExact();
		
		byte[] mroot = new byte[MERKEL_ROOT_LENGTH];
		buffer.get(mroot);
		
		byte[] nonce = new byte[NONCE_LENGTH];
		buffer.get(nonce);
		
		long stime = Utils.readLittleEndianUnsigned(buffer, unsignedBuffer).longValueExact();
		
		byte[] bhash = new byte[BLOCK_HASH_LENGTH];
		buffer.get(bhash);
		
		return new BlockTrailer(phash, bnum, mfee, tcount, time0, difficulty, mroot, nonce, stime, bhash, raw);
	}
	
	public static BigInteger readHeight(byte[] bt) {
		return readHeight(bt, 0);
	}
	
	/**
	 * Reads the 8-byte little-endian height at offset+32 without parsing the rest of the trailer.
	 */
	public static BigInteger readHeight(byte[] data, int offset) {
		return Utils.readLittleEndianUnsigned(data, offset+BNUM_OFFSET, BNUM_LENGTH);
	}
	
	public static String validate(BigInteger expectedHeight, BlockTrailer trailer) {
		return validate(expectedHeight, null, trailer, null);
	}
	
	public static String validate(BigInteger expectedHeight, Long expectedDifficulty, BlockTrailer trailer) {
		return validate(expectedHeight, expectedDifficulty, trailer, null);
	}
	
	public static String validate(BigInteger expectedHeight, BlockTrailer trailer, BlockTrailer previousTrailer) {
		return validate(expectedHeight, null, trailer, previousTrailer);
	}
	
	public static String validate(BlockTrailer trailer, BlockTrailer previousTrailer) {
		return validate(null, null, trailer, previousTrailer);
	}
	
	/**
	 * Runs the checks in a fixed order and returns the first failure message, or null when all
	 * pass. A null expectedHeight, expectedDifficulty or previousTrailer skips the checks that
	 * need it.
	 */
	private static String validate(BigInteger expectedHeight, Long expectedDifficulty, BlockTrailer trailer, BlockTrailer previousTrailer) {
		
		if(expectedHeight != null && expectedHeight.compareTo(trailer.getHeight()) != 0) {
			return "Height mismatch (expected "+expectedHeight+" ("+expectedHeight.toString(16)+") but found "+trailer.getHeight()+" ("+trailer.getHeight().toString(16)+"))";
		}
		
		if(expectedDifficulty != null && trailer.getDifficulty() != expectedDifficulty) {
			return "Difficulty mismatch (expected "+expectedDifficulty+" but found "+trailer.getDifficulty()+")";
		}
		
		// The trailer must directly follow its predecessor: its height is one more, and its
		// previous hash equals the predecessor's block hash.
		if(previousTrailer != null && !trailer.getHeight().equals(previousTrailer.getHeight().add(BigInteger.ONE))) {
			return "Invalid ordering  (current was "+trailer.getHeight()+" but previous was "+previousTrailer.getHeight()+")";
		}
		
		if(previousTrailer != null && !Arrays.equals(trailer.getPreviousHash(), previousTrailer.getBlockHash())) {
			return "Invalid previous hash (expected "+previousTrailer.getBlockHashHex()+" but was "+trailer.getPreviousHashHex()+")";
		}
		
		boolean ng = NeoGenesisBlock.isNeoGenesis(trailer.getHeight());
		
		// Mined means neither neo-genesis nor pseudo; mined trailers must carry
		// MINIMUM_TRANSACTION_FEE, and all others a zero fee.
		boolean mined = !ng && !trailer.isPseudoBlockTrailer();
		
		BigInteger expectedFee;
		if(mined) {
			expectedFee = Draderen.MINIMUM_TRANSACTION_FEE;
		}
		else {
			expectedFee = BigInteger.ZERO;
		}
		if(trailer.getTransactionFee().compareTo(expectedFee) != 0) {
			return "Invalid transaction fee (expected "+expectedFee+" but was "+trailer.getTransactionFee()+")";
		}
		
		// From V23_TRIGGER_HEIGHT on, a non-neo-genesis trailer's time0 must equal the previous
		// trailer's solve time.
		if(!ng && trailer.getHeight().compareTo(Draderen.V23_TRIGGER_HEIGHT) >= 0) {
			if(previousTrailer != null && trailer.getTime0() != previousTrailer.getSolveTime()) {
				return "Invalid time0 (expected "+previousTrailer.getSolveTime()+" but was "+trailer.getTime0()+")";
			}
		}

		long now = Draderen.timestamp();
		if(trailer.getSolveTime() > now) {
			return "Solve time "+trailer.getSolveTime()+" is in the future (current time "+now+")";
		}
		
		// A pseudo trailer's solve time must be exactly 949 after its time0. Its time0 link to the
		// predecessor is checked here at every height, not only from V23_TRIGGER_HEIGHT.
		if(trailer.isPseudoBlockTrailer()) {
			long seconds = trailer.getSolveTime() - trailer.getTime0();
			if(seconds != 949) {
				return "Invalid bridge time (expected 949 but was "+seconds+")";
			}
			if(previousTrailer != null && trailer.getTime0() != previousTrailer.getSolveTime()) {
				return "Invalid time0 (expected "+previousTrailer.getSolveTime()+" but was "+trailer.getTime0()+")";
			}
		}
		else if(previousTrailer != null && mined) {
			if(trailer.getSolveTime() <= previousTrailer.getTime0()) {
				return "Solve time "+trailer.getSolveTime()+" is before previous Time0 "+previousTrailer.getTime0()+"";
			}
			
			long nextDifficulty = Draderen.nextDifficulty(previousTrailer);
			
			if(trailer.getDifficulty() != nextDifficulty) {
				return "Difficulty mismatch (expected "+nextDifficulty+" but found "+trailer.getDifficulty()+")";
			}
		}
		
		// A null haiku means the constructor's proof check did not pass.
		if(mined) {
			if(trailer.getHaiku()==null) {
				return "Peach check failed";
			}
		}
		
		return null;
	}
	
	public static BlockTrailerChainValidation validateBlockTrailerChain(BigInteger toHeight, BigInteger toWeight, BlockTrailerChainIterator trailerChain) throws Exception {
		// Starts at height 0 with zero weight and expects the first trailer's difficulty to be 0.
		return validateBlockTrailerChain(BigInteger.ZERO, BigInteger.ZERO, Long.valueOf(0), toHeight, toWeight, trailerChain);
	}

	public static BlockTrailerChainValidation validateBlockTrailerChain(BigInteger fromWeight, BigInteger fromHeight, Long fromDifficulty, BigInteger toHeight, BigInteger toWeight, BlockTrailerChainIterator trailerChain) throws Exception {
		
		// Expected height for the next trailer. It is advanced only when another trailer follows,
		// so it ends equal to the last trailer's height; for example, fromHeight 10 with three
		// trailers expects 10, 11 and 12.
		BigInteger trailerChainHeight = fromHeight;
		BigInteger trailerChainWeight = fromWeight;
		BlockTrailer previous = null;
		
		while(trailerChain.hasNext()) {
			
			byte[] raw = trailerChain.next();
			BlockTrailer bt = BlockTrailer.referenceOf(raw);
			// Only the first trailer is checked against fromDifficulty; each later one is checked
			// against the difficulty derived from its predecessor inside validate.
			String error = validate(trailerChainHeight, previous==null?fromDifficulty:null, bt, previous);
			if(error != null) {
				// The returned weight covers only the trailers before the failing one, because
				// weight is added only after a trailer passes.
				return new BlockTrailerChainValidation(bt, trailerChainWeight, "Invalid block trailer "+bt.getHeight()+" ("+bt.getHeightHex()+")  - "+error);
			}
			
			trailerChainWeight = trailerChainWeight.add(Draderen.weight(bt));
			if(trailerChain.hasNext()) {
				// don't increment if this is the last entry
				trailerChainHeight = trailerChainHeight.add(BigInteger.ONE);
			}
			
			previous = bt;
		}
		
		// An empty iterator returns a null trailer with fromWeight unchanged.
		if(previous==null) {
			return new BlockTrailerChainValidation(null, trailerChainWeight, "Trailer chain is empty");
		}
		
		// Both targets are minimums, and a null target skips its check.
		if(toHeight != null && previous.getHeight().compareTo(toHeight) < 0) {
			return new BlockTrailerChainValidation(previous, trailerChainWeight, "Low height (expected "+toHeight+" ("+toHeight.toString(16)+") but found "+previous.getHeight()+" ("+previous.getHeight().toString(16)+"))");
		}

		if(toWeight != null && trailerChainWeight.compareTo(toWeight) < 0) {
			return new BlockTrailerChainValidation(previous, trailerChainWeight, "Low fromWeight (expected "+toWeight+" ("+toWeight.toString(16)+") but found "+trailerChainWeight+" ("+trailerChainWeight.toString(16)+"))");
		}
		
		return new BlockTrailerChainValidation(previous, trailerChainWeight, null);
	}
}
