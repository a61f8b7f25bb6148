/*
 * Serves transactions from an in-memory list of serialized byte arrays through the same cursor
 * interface as the file-backed iterators. The list is copied on construction, rewind just starts a
 * new java.util.Iterator over it, and of serializes Transaction objects first.
 */
package org.draderen.protocol.storage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.draderen.protocol.transaction.Transaction;

public class InMemoryTransactionIterator implements TransactionIterator {

    private final List<byte[]> transactions;
    private Iterator<byte[]> iterator;

    public InMemoryTransactionIterator(List<byte[]> transactions) {
        this.transactions = new ArrayList<>(transactions);
        this.iterator = this.transactions.iterator();
    }

    @Override
    public long size() {
        return transactions.size();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public byte[] next() {
        return iterator.next();
    }

    @Override
    public void rewind() {
        iterator = transactions.iterator();
    }

    @Override
    public void close() {
        // After close, hasNext and next throw NullPointerException until rewind creates a new
        // iterator.
        iterator = null;
    }

    public static InMemoryTransactionIterator of(List<Transaction> txs) {
        List<byte[]> serials = new ArrayList<>();
        for (Transaction tx : txs) {
            serials.add(tx.serialize());
        }
        return new InMemoryTransactionIterator(serials);
    }

}
