/*
 * Walks fixed-length ledger entries stored after a 4-byte leading field in one file, returning
 * each as raw bytes. init opens the file lazily, seeks past those 4 bytes and counts whole
 * entries, and a missing file makes every public method except close throw IOException. An index
 * counter, not the file pointer, decides hasNext, so next and rewind must keep it in step with the
 * file position.
 */
package org.draderen.protocol.storage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.draderen.protocol.Utils;
import org.draderen.protocol.ledger.LedgerRawEntry;

public class FileSystemLedgerEntryIterator
        implements LedgerEntryIterator {

    private final Path neoGenesisBlockPath;
    private RandomAccessFile neoGenesisBlockFile;
    private long fileLength;
    private long entryCount;
    /**
     * Counts the entries returned since the last rewind and is compared with entryCount to end
     * iteration.
     */
    private long index = 0;

    /**
     * Shared by every next() call and overwritten each time, so copy the returned array to keep
     * it.
     */
    private final byte[] buffer = new byte[LedgerRawEntry.LENGTH];

    public FileSystemLedgerEntryIterator(Path neoGenesisBlockPath) {
        this.neoGenesisBlockPath = neoGenesisBlockPath;
    }

    private void init() throws IOException {
        if (neoGenesisBlockFile == null) {
            if (!Files.exists(neoGenesisBlockPath)) {
                throw new IOException(
                        "File " + neoGenesisBlockPath + " not found");
            }
            neoGenesisBlockFile = Utils.openFile(neoGenesisBlockPath);
            neoGenesisBlockFile.seek(4L);
            fileLength = neoGenesisBlockFile.length();
            // Subtracts the 4 leading bytes before dividing, e.g. a file of 4 + 3 *
            // LedgerRawEntry.LENGTH bytes holds 3 entries.
            entryCount = (fileLength - 4L)
                    / LedgerRawEntry.LENGTH;
        }
    }

    @Override
    public long size() throws Exception {
        init();
        return entryCount;
    }

    @Override
    public boolean hasNext() throws IOException {
        init();
        return index < entryCount;
    }

    @Override
    public byte[] next() throws IOException {
        init();
        byte[] raw = null;
        if (hasNext()) {
            int read = 0;
            for (int offset = 0;
                    offset < buffer.length &&
                    (read = neoGenesisBlockFile.read(
                            buffer,
                            offset,
                            buffer.length - offset)) > -1;
                    offset += read) {
                // keep reading until the buffer is full or EOF
            }
            raw = buffer;
            ++index;
        } else {
            throw new IndexOutOfBoundsException("All entries have been read");
        }
        return raw;
    }

    @Override
    public void rewind() throws Exception {
        init();
        // Seeks back past the leading field and resets index together, so hasNext matches the
        // pointer again.
        neoGenesisBlockFile.seek(4L);
        index = 0;
    }

    @Override
    public void close() throws IOException {
        if (neoGenesisBlockFile != null) {
            neoGenesisBlockFile.close();
        }
    }

}
