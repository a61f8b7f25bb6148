package org.draderen.protocol.ledger;

import java.io.Closeable;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import org.draderen.protocol.Tag;
import org.draderen.protocol.Utils;
import org.draderen.protocol.storage.LedgerEntryIterator;
import org.draderen.protocol.transaction.MultiDestinationEntry;
import org.draderen.protocol.transaction.Transaction;

/**
 * A draderen ledger stores balances for every individual draderen address.
 * Additionally, it utilizes a directory to store addresses with a tag.
 */
public class InMemoryLedger implements Ledger, Closeable {
    /**
     * Keyed by full address hex; every entry in tagDirectory is also reachable here, and both maps
     * are only changed while holding lock.
     */
    private final Map<String, LedgerEntry> book = new HashMap<>();
    /**
     * Keyed by tag; only entries whose address yields a valid tag are indexed, so an address
     * without one is reachable only through book.
     */
    private final Map<String, LedgerEntry> tagDirectory = new HashMap<>();
    /**
     * One monitor guards both maps so that an entry and its tag index are added or removed
     * together; it is reentrant, so credit and transact can call create under it.
     */
    private final Object lock = new Object();
    private boolean closed = false;

    /**
     * Create a ledger entry in ledger book.
     * @param address the address as hex characters
     * @param height block height
     * @param balance initial balance, {@code null} is stored as zero
     * @return created a ledger entry
     */
    public LedgerEntry create(final String address, final BigInteger height, final BigInteger balance) {
        LedgerEntry le;
        synchronized (lock) {
            // A duplicate address is rejected instead of overwritten, because replacing it would
            // leave a stale tag index and drop the stored balance and height.
            if (book.containsKey(address)) throw new IllegalArgumentException("Address " + address + " already exists");
            le = new LedgerEntry(address, height, balance);
            // A later address with the same tag replaces the earlier one in the directory, while
            // both remain in book.
            if (le.getTag() != null) tagDirectory.put(le.getTag(), le);
            book.put(address, le);
        }
        return le;
    }

    /**
     * Delete the specified ledger entry from the ledger
     * @param ledgerEntry a ledger entry
     */
    public void delete(final LedgerEntry ledgerEntry) {
        synchronized (lock) {
            book.remove(ledgerEntry.getAddress());
            // The tag is removed only while it still indexes this entry, so deleting one holder of
            // a shared tag leaves the other indexed.
            if (ledgerEntry.getTag() != null) tagDirectory.remove(ledgerEntry.getTag(), ledgerEntry);
        }
    }

    /**
     * Clears the contents of this ledger and marks it as closed
     */
    @Override
    public void close() throws IOException {
        synchronized (lock) {
            book.clear();
            tagDirectory.clear();
            // The flag is only set here; the methods shown do not consult it, so a closed ledger
            // still accepts calls and starts out empty.
            closed = true;
        }
    }

    /**
     * Credit funds to an address. If the account does not exists, one will be created
     * @param height the height for the credit
     * @param address the address hex to be credited
     * @param amount the amount of credit for the address
     */
    @Override
    public void credit(BigInteger height, String address, BigInteger amount) {
        synchronized (lock) {
            LedgerEntry entry = book.get(address);
            if (entry == null) {
                // create takes the same lock again, which is allowed because Java monitors are
                // reentrant.
                create(address, height, BigInteger.ZERO);
                entry = book.get(address);
            }
            entry.credit(height, amount);
        }
    }

    /**
     * Transact changes the balances in address book according to the specified transaction
     * @param transaction a draderen transaction (mtx | tx)
     */
    @Override
    public void transact(BigInteger height, Transaction transaction) {
        synchronized (lock) {
            // get the source address and debit it
            LedgerEntry ledgerEntry = book.get(transaction.getSourceAddressHex());
            if (ledgerEntry == null) {
                throw new IllegalArgumentException("Source address " + transaction.getSourceAddressHex() + " not found");
            }
            // The source pays the amount sent, the fee and the change together, e.g. send 100, fee
            // 5, change 20 gives a debit of -125; LedgerEntry.credit throws if the balance would
            // go negative.
            BigInteger debit = transaction.getTotalSend().add(transaction.getFee()).add(transaction.getTotalChange()).negate();
            // The debit happens before any credit, so a failure further on leaves the source
            // already debited, as nothing here rolls it back.
            ledgerEntry.credit(height, debit);

            // get the destination address(es)
            BigInteger mtxMismatch = BigInteger.ZERO;
            if (transaction.isMTX()) {
                for (MultiDestinationEntry mde : transaction.getMultiDestinationEntries()) {
                    LedgerEntry le = getEntryFromTag(mde.getTagHex());
                    // A multi-destination amount only goes to a tag that exists and holds a
                    // positive balance; otherwise it is collected and sent to the change address,
                    // so the total debited is still credited somewhere.
                    if (le == null || le.getBalance() == null || le.getBalance().signum() <= 0)
                        mtxMismatch = mtxMismatch.add(mde.getAmount());
                    else
                        le.credit(height, mde.getAmount());
                }
            }
            else {
                // A plain transaction creates its destination on first use, unlike tagged
                // destinations, which are never created.
                LedgerEntry destinationEntry = getEntryFromAddress(transaction.getDestinationAddressHex());
                if (destinationEntry == null)
                    destinationEntry = create(transaction.getDestinationAddressHex(), height, BigInteger.ZERO);
                destinationEntry.credit(height, transaction.getTotalSend());
            }

            // explicitly get the changed amount and add to the address (or create it)
            LedgerEntry changeEntry = getEntryFromAddress(transaction.getChangeAddressHex());
            if (changeEntry == null)
                changeEntry = create(transaction.getChangeAddressHex(), height, BigInteger.ZERO);
            // Change and any undeliverable multi-destination amounts go in a single credit, so
            // nothing debited above is lost.
            changeEntry.credit(height, transaction.getTotalChange().add(mtxMismatch));
        }
    }

    /**
     * Size of ledger book (number of addresses)
     */
    public int size() {
        int size;
        synchronized (lock) {
            size = book.size();
        }
        return size;
    }

    /**
     * Get the ledger entry from a tag. A tag is 24 characters long
     * @param tag the tag
     */
    @Override
    public LedgerEntry getEntryFromTag(final String tag) {
        // Checked before taking the lock; a null tag throws NullPointerException here instead of
        // returning null.
        if (tag.length() != Tag.STRING_LENGTH) {
            throw new IllegalArgumentException("Invalid tag length");
        }
        LedgerEntry entry;
        synchronized (lock) {
            entry = tagDirectory.get(tag);
        }
        return entry;
    }

    /**
     * Get the ledger entry from an address
     * @param address the address
     */
    @Override
    public LedgerEntry getEntryFromAddress(final String address) {
        LedgerEntry entry;
        synchronized (lock) {
            entry = book.get(address);
        }
        return entry;
    }

    /**
     * Get the ledger entry from address head. An address head is the beginning part of an address. Whenever 
     * multiple addresses match the address head, the first one will to be returned
     * @param addressHead the beginning part of an address
     */
    @Override
    public LedgerEntry getEntryFromAddressHead(String addressHead) {
        // The limit of 4416 hex characters matches the 2208-byte address length in LedgerRawEntry,
        // so no longer head could match.
        if (addressHead.length() > 4416) {
            throw new IllegalArgumentException("Address head is too long");
        }
        synchronized (lock) {
            // "First" follows HashMap iteration order, which is unspecified, so with several
            // matches the entry returned is not guaranteed to be the same each time.
            for (Map.Entry<String, LedgerEntry> entry : book.entrySet())
                if (entry.getKey().startsWith(addressHead))
                    return entry.getValue();
        }
        return null;
    }

    /**
     * Take the current snapshot of the address book.
     * @param destination an instance or a sub-class of a map into which the snapshots are put
     * @param <D> extends a map and is used to store the results
     * @return the instance of {@code destination}
     */
    public <D extends Map<String, LedgerAddressSnapshot>> D snapshot(final D destination) {
        synchronized (lock) {
            for (LedgerEntry la : book.values()) 
                destination.put(la.getAddress(), new LedgerAddressSnapshot(la));
        }
        return destination;
    }

    /**
     * Get a list a ledger address snapshots from the ledger. Each individual snapshot has 
     * an address that starts with the {@code addressHead}. 
     * @param addressHead hex characters of address or the beginning part of an address
     * @param destination an instance or a sub-class of a list into which the snapshots are added
     * @param <D> extends a list is used to store the results
     * @return the instance of {@code destination}
     */
    public <D extends List<LedgerAddressSnapshot>> D match(final String addressHead, final D destination) {
        synchronized (lock) {
            for (LedgerEntry la : book.values()) {
                // An empty head matches every address.
                if (la.getAddress().startsWith(addressHead))
                    destination.add(new LedgerAddressSnapshot(la));
            }
        }
        return destination;
    }

    /**
     * Trim the ledger by using a trimming function. The function accept address and balance as parameters
     * @param trimCondition accepts hex address and it's balance. If it returns {@code true}, the address
     * shall be trimmed out from the ledger
     * @return the number of trimmed entries
     */
    @Override
    public BigInteger trim(BiFunction<String, BigInteger, Boolean> trimCondition) {
        BigInteger trimed = BigInteger.ZERO;
        if (trimCondition != null) {
            synchronized (lock) {
                List<LedgerEntry> trims = new ArrayList<>();
                for (Map.Entry<String, LedgerEntry> entry : book.entrySet())
                    if (trimCondition.apply(entry.getKey(), entry.getValue().getBalance()))
                        trims.add(entry.getValue());
                // Removal is done in a second pass because removing from book while iterating its
                // entrySet would throw ConcurrentModificationException.
                for (LedgerEntry trim : trims) {
                    book.remove(trim.getAddress());
                    if (trim.getTag() != null) {
                        LedgerEntry tagEntry = getEntryFromTag(trim.getTag());
                        // When a tag now points at a different address, that other entry keeps its
                        // index and only this address is removed from book.
                        if (tagEntry != null && !tagEntry.getAddress().equals(trim.getAddress())) continue;
                        tagDirectory.remove(trim.getTag());
                    }
                }
                trimed = BigInteger.valueOf(trims.size());
            }
        }
        return trimed;
    }

    /**
     * Copy the contents of another ledger to self
     * @param ledger an {@code InMemoryLedger} instance
     */
    public void copy(final InMemoryLedger ledger) {
        synchronized (lock) {
            synchronized (ledger.lock) {
                book.clear();
                // The LedgerEntry objects are shared rather than duplicated, so crediting an entry
                // in either ledger changes both; the source ledger's lock is held while reading
                // its maps.
                book.putAll(ledger.book);
                tagDirectory.clear();
                tagDirectory.putAll(ledger.tagDirectory);
            }
        }
    }

    /**
     * Take a sorted copy of the ledger. The ledger gets sorted by using a {@link LedgerRawEntry#INDEX_COMPARATOR}
     * @param destination a collection into which the results will be added
     * @return a destination object 
     */
    public <D extends Collection<LedgerRawEntry>> D sortedCopy(D destination) {
        // book.size() is read before taking the lock and only sizes the buffer; the copy itself is
        // taken under the lock.
        List<LedgerRawEntry> buffer = new ArrayList<>(book.size());
        synchronized (lock) {
            for (Map.Entry<String, LedgerEntry> entry : book.entrySet()) {
                LedgerRawEntry le = new LedgerRawEntry(Utils.hexToBytes(entry.getValue().getAddress()), entry.getValue().getBalance());
                buffer.add(le);
            }
        }
        // Sorting and adding to destination happen outside the lock, so a slow destination does
        // not block other ledger calls.
        buffer.sort(LedgerRawEntry.INDEX_COMPARATOR);
        destination.addAll(buffer);
        return destination;
    }

    /**
     * Clear the entire ledger contents
     */
    public void clear() {
        synchronized (lock) {
            book.clear();
            tagDirectory.clear();
        }
    }

    /**
     * Resolve a tag to a full address. If tag is not found in directory this method
     * will return {@code null}
     * @param tag a draderen tag
     * @return a ledger entry address
     */
    public String resolve(final String tag) throws Exception {
        synchronized (lock) {
            LedgerEntry entry = getEntryFromTag(tag);
            if (entry == null)
                return null;
            return entry.getAddress();
        }
    }

    /**
     * Get the balance for a draderen address from the ledger
     * @param address the address as string hex characters
     */
    @Override
    public BigInteger getBalance(final String address) throws Exception {
        synchronized (lock) {
            LedgerEntry entry = getEntryFromAddress(address);
            if (entry == null)
                return null;
            return entry.getBalance();
        }
    }

    /**
     * Construct a new Ledger instance using a block height and a ledger iterator
     * @param height the block height
     * @param ledgerEntries a ledger iterator
     * @return an instance of {@code InMemoryLedger}
     * @throws Exception if the entries cannot be read
     */
    public static InMemoryLedger of(final BigInteger height, final LedgerEntryIterator ledgerEntries) throws Exception {
        InMemoryLedger ledger = new InMemoryLedger();
        while (ledgerEntries.hasNext()) {
            byte[] raw = ledgerEntries.next();
            LedgerRawEntry le = LedgerRawEntry.from(raw);
            // The same height is given to every entry; a duplicate address in the stream makes
            // create throw and aborts the load.
            ledger.create(le.getAddressHex(), height, le.getBalance());
        }
        return ledger;
    }
}
