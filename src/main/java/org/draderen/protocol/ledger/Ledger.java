package org.draderen.protocol.ledger;

import java.math.BigInteger;
import java.util.function.BiFunction;

import org.draderen.protocol.transaction.Transaction;

/**
 * The interface of an ledger
 */
public interface Ledger {
    /**
     * Get the balance for an address
     */
    BigInteger getBalance(final String address) throws Exception;

    /**
     * Get the ledger entry from a tag
     * @param tag the tag
     */
    LedgerEntry getEntryFromTag(final String tag) throws Exception;

    /**
     * Get the ledger entry from an address
     * @param address the address
     */
    LedgerEntry getEntryFromAddress(final String address) throws Exception;

    /**
     * Get the ledger entry from address head. An address head is the beginning part of an address. Whenever 
     * multiple addresses match the address head, the first one will to be returned
     * @param addressHead the beginning part of an address
     */
    LedgerEntry getEntryFromAddressHead(final String addressHead) throws Exception;

    /**
     * Transact changes the balances in address book according to the specified transaction
     * @param transaction a draderen transaction (mtx | tx)
     */
    void transact(final BigInteger height, final Transaction transaction) throws Exception;

    /**
     * Credit funds to an address
     * @param address the address to be credited
     * @param amount the amount of credit for the address
     */
    void credit(final BigInteger height, final String address, final BigInteger amount) throws Exception;

    /**
     * Trim the ledger by using a trimming function. The function accept address and balance as parameters
     * @param trimFunction accepts hex address and it's balance. If it returns {@code true}, the address
     * shall be trimmed out from the ledger
     * @return the number of trimmed entries
     */
    BigInteger trim(final BiFunction<String, BigInteger, Boolean> trimFunction) throws Exception;
}
