/*
 * Keeps a process-wide record of block trailers and checks a trailer against a workfield built
 * from that record. update must be called before check: it stores the latest trailer and appends
 * that trailer's raw bytes to the stream. check derives the seed length from the latest trailer's
 * height, rebuilds the cached workfield only when that length changes, and passes the trailer to
 * it.
 */
package org.draderen.protocol.algo.v24;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.draderen.protocol.block.BlockTrailer;
import org.draderen.protocol.block.NeoGenesisBlock;

public class V24 {
    /**
     * Grows with every update and is never reset; the seed is taken from its start, so the order
     * of update calls fixes the seed bytes.
     */
    private static final ByteArrayOutputStream tfile = new ByteArrayOutputStream();
    private static BlockTrailer lastTrailer;
    private static WorkfieldHack workfield;

    public static void update(BlockTrailer blockTrailer) {
        try {
            lastTrailer = blockTrailer;
            tfile.write(blockTrailer.getRaw());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String check(BlockTrailer blockTrailer) {
        build();
        return workfield.check(blockTrailer);
    }

    /*
     * The seed is made of the 160-byte trailers up to the neo-genesis block
     * preceding the latest one; the workfield is rebuilt only when that length changes.
     */
    private static void build() {
        int length = 160 * NeoGenesisBlock.getNeoGenesisHeight(NeoGenesisBlock.getNeoGenesisHeight(lastTrailer.getHeight()).subtract(BigInteger.ONE)).intValueExact();
        if(workfield != null && workfield.getSectorLength() == length) {
            return;
        } else if(workfield != null){
            workfield.clear();
        }
        byte[] seed = new byte[length];
        // The stream must already hold at least length bytes, or arraycopy throws
        // IndexOutOfBoundsException; toByteArray copies the whole stream on each rebuild.
        System.arraycopy(tfile.toByteArray(), 0, seed, 0, seed.length);
        workfield = WorkfieldHack.build(seed);
        System.gc();
    }
}
