/*
 * Reads a file of fixed-length block trailer records through a RandomAccessFile that init opens
 * lazily on first use, caching the file length and the whole-record count at the same time. The
 * file pointer is the cursor: hasNext compares it to the cached length, next and skip advance it,
 * and position and rewind seek it. Both next variants share unsafeNext, which fills the array in a
 * loop because one read may return fewer bytes than asked. A missing file makes size and hasNext
 * report empty and rewind do nothing, while the next and skip calls throw IllegalStateException.
 */
package org.draderen.protocol.storage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.draderen.protocol.Utils;
import org.draderen.protocol.block.BlockTrailer;

public class FileSystemBlockTrailerChainIterator implements BlockTrailerChainIterator {

    private final Path trailerChainPath;
    /**
     * Reused by next(), and every call overwrites it, so callers must copy the returned array
     * before calling next() again.
     */
    private final byte[] buffer = new byte[BlockTrailer.LENGTH];

    private RandomAccessFile tFile;
    private long fileLength;
    /**
     * Counts whole records only, so a file of two full records plus half of a third gives 2.
     */
    private long entryCount;

    public FileSystemBlockTrailerChainIterator(Path trailerChainPath) {
        this.trailerChainPath = trailerChainPath;
    }

    /**
     * Returns false and leaves tFile null when the file does not exist, so every later call checks
     * for the file again.
     */
    private boolean init() throws IOException {
        if (tFile == null) {
            if (!Files.exists(trailerChainPath))
                return false;
            tFile = Utils.openFile(trailerChainPath);
            fileLength = tFile.length();
            entryCount = fileLength / BlockTrailer.LENGTH;
        }

        return true;
    }

    @Override
    public long size() throws Exception {
        if (!init())
            return 0;
        return entryCount;
    }

    @Override
    public boolean hasNext() throws IOException {
        if (!init())
            return false;
        return tFile.getFilePointer() < fileLength;
    }

    @Override
    public byte[] next(byte[] destination) throws IOException {
        // Rejects arrays of any other length so that a caller's array holds exactly one whole
        // trailer.
        if (destination.length != buffer.length) {
            throw new IllegalArgumentException(
                    "Destination length must be " + buffer.length);
        }
        if (!init()) {
            throw new IllegalStateException(
                    "File " + trailerChainPath + " not found");
        }
        return unsafeNext(destination);
    }

    @Override
    public byte[] next() throws Exception {
        if (!init()) {
            throw new IllegalStateException(
                    "File " + trailerChainPath + " not found");
        }
        return unsafeNext(buffer);
    }

    private byte[] unsafeNext(byte[] destination) throws IOException {
        byte[] raw = null;
        if (hasNext()) {
            int read = 0;
            for (int offset = 0;
                    offset < destination.length &&
                    (read = tFile.read(
                            destination,
                            offset,
                            destination.length - offset)) > -1;
                    offset += read) {
                // keep reading until the destination is full or EOF
            }
            // If the file ends partway through a record, the loop stops early and the tail of
            // destination keeps its earlier bytes.
            raw = destination;
        } else {
            throw new IndexOutOfBoundsException("All trailers have been read");
        }
        return raw;
    }

    @Override
    public void skip() throws Exception {
        skip(1);
    }

    @Override
    public void skip(long count) throws Exception {
        if (count == 0)
            return;
        if (count < 0)
            throw new IllegalArgumentException("Negative skip");
        if (!init()) {
            throw new IllegalStateException(
                    "File " + trailerChainPath + " not found");
        }
        // Converts records to bytes, e.g. skipping 3 records moves 3 * BlockTrailer.LENGTH bytes.
        long skipLength = count * BlockTrailer.LENGTH;
        // Caps one skipBytes request below Integer.MAX_VALUE; 2147483520 is a multiple of 160, so
        // each full jump keeps record alignment, and the last jump takes only what remains.
        int jumpLength = skipLength >= Integer.MAX_VALUE
                ? 2147483520
                : (int)skipLength;

        if (hasNext()) {
            long remaining = skipLength;
            long skept = 0;
            while (remaining > 0 &&
                    (skept = tFile.skipBytes((int) Math.min(jumpLength, remaining))) > -1) {
                remaining -= skept;
                // skipBytes returns 0 at end of file, so a skip past the last record throws here
                // instead of looping forever, and records passed before that point stay skipped.
                if (skept <= 0) {
                    throw new IndexOutOfBoundsException(
                            "All trailers have been read");
                }
            }
        } else {
            throw new IndexOutOfBoundsException("All trailers have been read");
        }
    }

    @Override
    public void position(long index) throws Exception {
        long size = size();
        // size() also runs init, so a missing file gives size 0 and every index throws here before
        // tFile is touched.
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException(
                    "index=" + index + ", size=" + size);
        }
        long pointer = index * BlockTrailer.LENGTH;
        tFile.seek(pointer);
    }

    @Override
    public void rewind() throws Exception {
        if (!init()) {
            return;
        }
        tFile.seek(0);
    }

    @Override
    public void close() throws IOException {
        if (tFile != null) {
            tFile.close();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } catch (Exception e) {
            // ignore
        }
    }

}
