/*
 * Declares a closable cursor over fixed-size trailer records that can be read into new or supplied
 * arrays, skipped, positioned by index, counted and rewound.
 */
package org.draderen.protocol.storage;

import java.io.Closeable;

public interface BlockTrailerChainIterator extends Closeable {

    boolean hasNext() throws Exception;

    byte[] next() throws Exception;

    byte[] next(byte[] destination) throws Exception;

    void skip() throws Exception;

    void skip(long count) throws Exception;

    void position(long pos) throws Exception;

    long size() throws Exception;

    void rewind() throws Exception;

}
