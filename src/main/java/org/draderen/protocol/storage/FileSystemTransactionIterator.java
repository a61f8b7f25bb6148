/*
 * Reads the fixed-length transactions stored between a block file's header and its trailer,
 * returning each as raw bytes. init opens the file lazily, seeks past BlockHeader.LENGTH bytes and
 * records where the trailer begins, and a missing file makes every public method except close
 * throw IOException. The file pointer is the cursor, and hasNext turns false once the pointer
 * reaches the trailer, so trailer bytes are never handed out as a transaction.
 */
package org.draderen.protocol.storage;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.draderen.protocol.Utils;
import org.draderen.protocol.block.BlockHeader;
import org.draderen.protocol.block.BlockTrailer;
import org.draderen.protocol.transaction.Transaction;

public class FileSystemTransactionIterator implements TransactionIterator {

    private final Path blockPath;
    private RandomAccessFile blockFile;
    /**
     * Byte offset where the trailer starts, equal to the file length minus BlockTrailer.LENGTH,
     * where reading stops.
     */
    private long transactionEndIndex;
    private long transactionCount;

    /**
     * next() returns this same array every time, so its contents change on the following call.
     */
    private final byte[] buffer = new byte[Transaction.LENGTH];

    public FileSystemTransactionIterator(Path blockFilePath) {
        this.blockPath = blockFilePath;
    }

    private void init() throws IOException {
        if (blockFile == null) {
            if (!Files.exists(blockPath)) {
                throw new IOException("File " + blockPath + " not found");
            }
            blockFile = Utils.openFile(blockPath);
            blockFile
                    .seek(BlockHeader.LENGTH);
            transactionEndIndex = blockFile.length() - BlockTrailer.LENGTH;
            // size() is the bytes before the trailer, less 4, divided by Transaction.LENGTH and
            // rounded down, and does not depend on the file pointer.
            transactionCount = (transactionEndIndex
                    - 4L) / Transaction.LENGTH;
        }
    }

    @Override
    public long size() throws Exception {
        init();
        return transactionCount;
    }

    @Override
    public boolean hasNext() throws IOException {
        init();
        return blockFile.getFilePointer() < transactionEndIndex;
    }

    @Override
    public byte[] next() throws IOException {
        init();
        byte[] raw = null;
        if (hasNext()) {
            int read = 0;
            for (int offset = 0;
                    offset < buffer.length &&
                    (read = blockFile.read(
                            buffer,
                            offset,
                            buffer.length - offset)) > -1;
                    offset += read) {
                // keep reading until the buffer is full or EOF
            }
            raw = buffer;
        } else {
            throw new IndexOutOfBoundsException(
                    "All transactions have been read");
        }
        return raw;
    }

    @Override
    public void rewind() throws IOException {
        init();
        blockFile.seek(BlockHeader.LENGTH);
    }

    @Override
    public void close() throws IOException {
        if (blockFile != null) {
            blockFile.close();
        }
    }

}
