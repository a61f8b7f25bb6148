package org.draderen.mojo.api.wallet;

import java.math.BigInteger;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.draderen.mojo.api.wallet.mtx.MTXDestination;

/**
 * Wallet operations: creating and loading the single wallet of the service, account files,
 * mnemonics, deterministic WOTS and transactions.
 */
public interface WalletService {

	/**
	 * Names accepted as the compression argument of init.
	 */
	public List<String> getCompressions();

	/**
	 * The fee that getMinBalance is measured against.
	 */
	public BigInteger getDefaultTransactionFee();

	/**
	 * The smallest balance an address can hold and still pay the default fee.
	 */
	public BigInteger getMinBalance();

	public String getWalletFileExtension();

	public String getAccountFileExtension();

	public String getLegacyAccountFileExtension();

	public String getTransactionFileExtension();

	/**
	 * Creates a new encrypted wallet file; a null seed makes a random wallet, and expand adds that
	 * many unused entries.
	 */
	public void init(Path path, String name, char[] password, int pbkdf2Iteration, byte[] deterministicSeed, String compression, Integer expand) throws Exception;

	public byte[] randomTag();

	/**
	 * Opens the wallet of this service; only one wallet can be loaded per service.
	 */
	public WalletModel loadWallet(Path path, char[] password) throws Exception;

	public WOTS generateWOTS(byte[] tag);

	/**
	 * Reads the entries of a wallet file into destination without loading it as the wallet of the
	 * service.
	 */
	public <D extends Collection<WalletEntryModel>> D read(Path path, char[] password, D destination) throws Exception;

	/**
	 * The loaded wallet, or null before {@link #loadWallet(Path, char[])}.
	 */
	public WalletModel getWallet();

	public boolean isMatch(byte[] address, byte[] tag);

	public void jsonTransaction(TransactionModel transaction, Path destination) throws Exception;

	public void jsonWOTSs(Integer startIndex, List<WOTS> wotss, Path destination) throws Exception;

	/**
	 * Each serialize method writes what the matching deserialize method reads.
	 */
	public void serializeWOTS(WOTS wots, Path destination) throws Exception;

	public WOTS deserializeWOTS(Path filePath) throws Exception;

	/**
	 * Builds a WOTS, without secret, from an address in hexadecimal.
	 */
	public WOTS deserializeStringWOTS(String wots) throws Exception;

	public void serializeLegacyWOTS(WOTS wots, Path destination) throws Exception;

	public WOTS deserializeLegacyWOTS(Path filePath) throws Exception;

	public void serializeQRWOTS(WOTS wots, Path destination) throws Exception;

	public WOTS deserializeQRWOTS(Path filePath) throws Exception;

	public byte[] serializeMTXDestination(MTXDestination mtxDestination) throws Exception;

	/**
	 * Reads bytes in the form that sign returns.
	 */
	public TransactionModel parseTransaction(byte[] serial) throws Exception;

	public byte[] getTag(byte[] address);

	public byte[] tag(byte[] address, byte[] tag);

	public boolean isValidTag(String tag);

	public String randomMnemonic();

	/**
	 * Returns null when the mnemonic is acceptable, otherwise the reason it is not.
	 */
	public String validateMnemonic(String mnemonic);

	/**
	 * Gives the seed that init and deterministicWOTS take.
	 */
	public byte[] deterministicSeed(String mnemonic, char[] passphrase) throws Exception;

	/**
	 * Fills destination with size WOTS from id fromId onward, keyed by id, and returns it.
	 */
	public <D extends Map<Integer, WOTS>> D deterministicWOTS(byte[] deterministicSeed, int fromId, int size, D destination) throws Exception;

	/**
	 * Signs a transaction and returns it serialized.
	 */
	public byte[] sign(byte[] sourceWots, byte[] sourceSecret, BigInteger sourceBalance, byte[] destinationWots, byte[] changeWots, BigInteger payment, BigInteger fee, BigInteger changeAmount) throws Exception;

	/**
	 * Returns null when the transaction is valid, otherwise the reason it is not.
	 */
	public String validateTransaction(TransactionModel transaction) throws Exception;

	public String getTxId(String wots) throws Exception;
}
