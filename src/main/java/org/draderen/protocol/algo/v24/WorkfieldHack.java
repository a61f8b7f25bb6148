/*
 * Models the same repeated-seed field as Workfield, but one shared copy of the seed serves every
 * full sector, so memory is about one seed length rather than LENGTH bytes. In both types byte o
 * of the field is seed[o % seed.length], so updateHash feeds the hasher the same bytes as
 * Workfield for any window inside LENGTH, and check gives the same result. check derives eight
 * offsets from a hash of the trailer's first 124 bytes, hashes the 32-byte window at each offset,
 * and tests the final digest against the trailer's difficulty.
 */
package org.draderen.protocol.algo.v24;

import org.draderen.protocol.Draderen;
import org.draderen.protocol.DraderenHasher;
import org.draderen.protocol.Utils;
import org.draderen.protocol.algo.trigg.Trigg;
import org.draderen.protocol.block.BlockTrailer;

public class WorkfieldHack {
    public static final long LENGTH = 1073725440L;
    public static final long UPPER_BOUND = LENGTH - 32L;

    private final Sector sector;
    /**
     * Counts the full sectors plus one when there is a remainder, unlike Workfield, whose list
     * holds only full sectors.
     */
    private final int sectorCount;
    private final int sectorLength;
    private final Sector partialSector;

    /**
     * Only its length is read, as the window size in updateHash.
     */
    private final byte[] buffer = new byte[32];

    private WorkfieldHack(Sector sector, int sectorCount, int sectorLength, Sector partialSector) {
        this.sector = sector;
        this.sectorCount = sectorCount;
        this.sectorLength = sectorLength;
        this.partialSector = partialSector;
    }

    public static WorkfieldHack build(byte[] seed) {
        // An empty seed throws ArithmeticException; a seed longer than LENGTH gives zero full
        // sectors and a partial sector of LENGTH bytes.
        long sectorCount = LENGTH / seed.length;
        if (sectorCount >= Integer.MAX_VALUE - 1) throw new RuntimeException("Sector count is too large");
        int lastSectorLength = (int) (LENGTH % seed.length);
        int fullSectorCount = (int) sectorCount;

        // Every full sector holds the same bytes, so a single copy is shared by all of them
        byte[] buffer = new byte[seed.length];
        System.arraycopy(seed, 0, buffer, 0, seed.length);
        Sector sector = new Sector(buffer);

        Sector leftover;
        if (lastSectorLength > 0) {
            byte[] partialBuffer = new byte[lastSectorLength];
            System.arraycopy(seed, 0, partialBuffer, 0, lastSectorLength);
            leftover = new Sector(partialBuffer);
        } else {
            leftover = null;
        }
        return new WorkfieldHack(sector, fullSectorCount+((lastSectorLength > 0) ? 1 : 0), seed.length, leftover);
    }

    public String check(BlockTrailer blockTrailer) {
        try {
            DraderenHasher hasher = Draderen.getHasher();
            byte[] indexHash = hasher.digest(blockTrailer.getRaw(), 0, 124);
            hasher.update(blockTrailer.getRaw(), 0, 124);
            long index = 0L;
            // The running sum of the little-endian words, reduced modulo UPPER_BOUND whenever it
            // exceeds it, gives the window starts; for example, words 1000 and 2000 give offsets
            // 1000 and 3000.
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
            // from the nonce.
            if (Trigg.trigg_eval(solution, blockTrailer.getDifficulty()) == Trigg.NIL) return null;
            return Trigg.trigg_expand2(blockTrailer.getNonce());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Counts the leading zero bits of bp and compares them with d; for example 00 80 gives 8 + 0 =
     * 8, because the negative byte stays negative under >>= and adds nothing.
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
     * Feeds 32 bytes from offset and splits the window at sector ends: with sectorLength 1000 and
     * offset 990, 10 bytes come from offset 990 of the shared copy and 22 from its start.
     */
    private void updateHash(long offset, DraderenHasher hasher) {
        long sectorIndexLong = offset / sectorLength;
        if (sectorIndexLong >= Integer.MAX_VALUE - 1) throw new RuntimeException("Index overflow");
        int sectorIndex = (int) sectorIndexLong;
        for (int i = 0; i < buffer.length; ) {
            byte[] data;
            // sectorCount counts a partial sector too, so its index sectorCount - 1 is served by
            // the shared copy, whose leading bytes are the partial sector's.
            if (sectorIndex < sectorCount) {
                data = sector.getData();
            } else if (sectorIndex == sectorCount) {
                if (partialSector == null) throw new IllegalStateException("Partial sector is empty");
                data = partialSector.getData();
            } else {
                throw new IndexOutOfBoundsException("Sector index out of bound");
            }
            // sectorIndex * sectorLength never exceeds offset, which stays below LENGTH, so this
            // int product stays in range.
            int sectorOffset = (int) (offset - (sectorIndex * sectorLength));
            int length = Math.min(buffer.length - i, data.length - sectorOffset);
            hasher.update(data, sectorOffset, length);
            i += length;
            offset += length;
            sectorIndex++;
        }
    }

    /**
     * There is nothing to empty, since there is no per-sector list; the shared copy stays
     * referenced by this instance.
     */
    public void clear() {
    }

    public int getSectorLength() {
        return sectorLength;
    }
}
