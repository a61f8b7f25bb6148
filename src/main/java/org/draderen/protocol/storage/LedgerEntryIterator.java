/*
 * Declares a closable, rewindable cursor that yields ledger entries as raw byte arrays and reports
 * their count.
 */
package org.draderen.protocol.storage;

import java.io.Closeable;

public interface LedgerEntryIterator extends Closeable {

    boolean hasNext() throws Exception;

    byte[] next() throws Exception;

    long size() throws Exception;

    void rewind() throws Exception;

}
