/*
 * Models a LENGTH-byte field made by repeating a seed, stored as one seed copy per full sector
 * plus a seed prefix for the remainder, so byte o of the field is seed[o % seed.length]. build
 * creates the instance. check hashes a trailer's first 124 bytes to derive eight offsets. It feeds
 * the hasher those bytes and the 32-byte window at each offset, then tests the final digest
 * against the trailer's difficulty. clear empties the sectors, after which check must not be
 * called.
 */
package org.draderen.protocol.algo.v24;

import java.util.ArrayList;
import java.util.List;

import org.draderen.protocol.Draderen;
import org.draderen.protocol.DraderenHasher;
import org.draderen.protocol.Utils;
import org.draderen.protocol.algo.trigg.Trigg;
import org.draderen.protocol.block.BlockTrailer;

public class Workfield {
    public static final long LENGTH = 1073725440L;
    /**
     * Highest start offset whose 32-byte window still ends inside the field, since UPPER_BOUND +
     * 32 = LENGTH.
     */
    public static final long UPPER_BOUND = LENGTH - 32L;

    private final List<Sector> sectors;
    private final int sectorLength;
    private final Sector partialSector;

    /**
     * Only its length is read, as the 32-byte window size in updateHash.
     */
    private final byte[] buffer = new byte[32];

    private Workfield(List<Sector> sectors, int sectorLength, Sector partialSector) {
        this.sectors = sectors;
        this.sectorLength = sectorLength;
        this.partialSector = partialSector;
    }

    public static Workfield build(byte[] seed) {
        // An empty seed throws ArithmeticException here. Example: a 1000-byte seed gives 1073725
        // full sectors and a 440-byte partial sector, since 1073725 × 1000 = 1073725000.
        long sectorCount = LENGTH / seed.length;
        if (sectorCount >= Integer.MAX_VALUE - 1) throw new RuntimeException("Sector count is too large");
        int lastSectorLength = (int) (LENGTH % seed.length);
        int fullSectorCount = (int) sectorCount;

        // Each full sector gets its own copy of the seed, so the list holds about LENGTH bytes in
        // total.
        List<Sector> sectors = new ArrayList<>(fullSectorCount + ((lastSectorLength > 0) ? 1 : 0));
        for (int i = 0; i < fullSectorCount; i++) {
            byte[] buffer = new byte[seed.length];
            System.arraycopy(seed, 0, buffer, 0, seed.length);
            sectors.add(new Sector(buffer));
        }

        Sector leftover;
        if (lastSectorLength > 0) {
            byte[] buffer = new byte[lastSectorLength];
            System.arraycopy(seed, 0, buffer, 0, lastSectorLength);
            leftover = new Sector(buffer);
        } else {
            leftover = null;
        }
        return new Workfield(sectors, seed.length, leftover);
    }

    public String check(BlockTrailer blockTrailer) {
        try {
            DraderenHasher hasher = Draderen.getHasher();
            // indexHash is the digest of bytes 0 to 123 of the raw trailer; the same bytes are
            // then fed again to begin the solution hash.
            byte[] indexHash = hasher.digest(blockTrailer.getRaw(), 0, 124);
            hasher.update(blockTrailer.getRaw(), 0, 124);
            long index = 0L;
            // Each of the eight little-endian 32-bit words of indexHash is added to a running
            // index, and once the sum passes UPPER_BOUND it is reduced modulo UPPER_BOUND, so no
            // window starts beyond UPPER_BOUND. Example: a first word of 1073741824 exceeds
            // 1073725408 and becomes 16416.
            for (int i = 0; i < 32; i+=4) {
                index += Utils.readLittleEndianUnsigned(indexHash, i, 4).longValueExact();
                if (index > UPPER_BOUND) index %= UPPER_BOUND;
                updateHash(index, hasher);
            }
            byte[] solution = hasher.digest();
            if(!v24_eval(solution, (byte) blockTrailer.getDifficulty())){//DEBUG
                System.out.println();//DEBUG
            }
            // Returns null when trigg_eval gives NIL, otherwise the string trigg_expand2 builds
            // from the nonce; any exception from hashing or a sector read is rethrown wrapped in
            // RuntimeException.
            if (Trigg.trigg_eval(solution, blockTrailer.getDifficulty()) == Trigg.NIL) return null;
            return Trigg.trigg_expand2(blockTrailer.getNonce());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts the leading zero bits of bp and reports whether they reach d; for example 00 00 1F
     * gives 8 + 8 + 3 = 19. A byte with its high bit set is negative and stays negative under >>=,
     * so the inner loop ends having added nothing, which matches zero leading bits.
     */
    private boolean v24_eval(byte []bp, byte d) {
        byte n, j, i, x;
        for (n = i = 0; i < 32; ++i) {
            if ((x = bp[i]) != 0) {
                for (j = 7; j > 0; --j) {
                    x >>= 1;
                    if (x == 0) {
                        n += j;
                        break;
                    }
                }
                break;
            }
            n += 8;
        }
        if (n >= d) return true;
        return false;
    }

    /**
     * Feeds the hasher the 32 bytes starting at offset and moves into the next sector when the
     * window crosses a sector end. With sectorLength 1000 and offset 990, 10 bytes come from
     * sector 0 at 990 and 22 from sector 1 at 0. Index sectors.size() is the partial sector.
     */
    private void updateHash(long offset, DraderenHasher hasher) {
        long sectorIndexLong = offset / sectorLength;
        if (sectorIndexLong >= Integer.MAX_VALUE - 1) throw new RuntimeException("Index overflow");
        int sectorIndex = (int) sectorIndexLong;
        for (int i = 0; i < buffer.length; ) {
            byte[] data;
            if (sectorIndex < sectors.size()) {
                data = sectors.get(sectorIndex).getData();
            } else if (sectorIndex == sectors.size()) {
                if (partialSector == null) throw new IllegalStateException("Partial sector is empty");
                data = partialSector.getData();
            } else {
                throw new IndexOutOfBoundsException("Sector index out of bound");
            }
            // After the first pass offset sits on a sector boundary, so sectorOffset is 0 from
            // then on.
            int sectorOffset = (int) (offset - (sectorIndex * sectorLength));
            int length = Math.min(buffer.length - i, data.length - sectorOffset);
            hasher.update(data, sectorOffset, length);
            i += length;
            offset += length;
            sectorIndex++;
        }
    }

    /**
     * Afterwards index 0 falls through to the partial sector or throws, so check must not be
     * called on this instance again.
     */
    public void clear() {
        sectors.clear();
    }

    public int getSectorLength() {
        return sectorLength;
    }
}
