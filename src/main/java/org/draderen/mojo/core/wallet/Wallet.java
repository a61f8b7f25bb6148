/*
 * Keeps a password-protected collection of account entries in one file, and rewrites that file
 * whenever entries are added or updated. init() creates a file that holds only the hash and the
 * two headers. open() reads the public header to derive the key from the password, then of()
 * decrypts the private header and every entry while it recomputes the SHA-256 integrity hash. Each
 * change runs under one lock and installs a new sorted list through setEntries(). write() then
 * builds a temp file, reloads it through of(), compares it with this instance, and only then rolls
 * it over the live file. Deterministic entries get their secrets from the private header's seed
 * and the entry id through deterministicAccount(), while sign() is a standalone static helper that
 * builds and validates a transaction.
 */
package org.draderen.mojo.core.wallet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;
import org.draderen.mojo.core.Account;
import org.draderen.mojo.core.Compression;
import org.draderen.mojo.core.SHA256;
import org.draderen.mojo.core.SecurityUtils;
import org.draderen.mojo.core.TransactionException;
import org.draderen.mojo.core.Utils;
import org.draderen.mojo.core.Version;
import org.draderen.protocol.transaction.Transaction;

/**
 * Wallet file formatted as following
 * <ol>
 *  <li>32 bytes SHA-256 hash (public header, private header and compressed entries)</li>
 *  <li>4 bytes public header size</li>
 *  <li>Public header</li>
 *  <li>Encryption IV (Initialization Vector)</li>
 *  <li>4 bytes encrypted header size</li>
 *  <li>Encrypted header</li>
 *  <li>Entries (repeated as many times as required)</li>
 *      <ul>
 *          <li>Encryption IV (Initialization Vector)</li>
 *          <li>4 bytes encrypted entry size</li>
 *          <li>Encrypted compressed entry</li>
 *      </ul>
 * </ol>
 */

public class Wallet implements Closeable, Destroyable {

    /**
     * Shared Gson that also writes null fields; init() uses it to store the salt as JSON text in
     * the public header.
     */
    public static final Gson GSON = new GsonBuilder().serializeNulls().create();
    public static final Type MAP_STRING_STRING_TYPE = new TypeToken<Map<String, String>>() {}.getType();
    public static final Type BYTE_ARRAY_TYPE = new TypeToken<byte[]>() {}.getType();

    /**
     * Key derived from the password, the public header's salt and its PBKDF2 iteration count; it
     * encrypts the private header and every entry, each with its own IV.
     */
    private final Key key;
    /**
     * Fixed-size buffer that setHash() overwrites in place, so the array object never changes;
     * equals() compares its contents.
     */
    private final byte hash[] = new byte[SecurityUtils.HASH_LENGTH]; // FULL SHA-256 hash
    private final WalletPublicHeader publicHeader;
    private final WalletPrivateHeader privateHeader;
    /**
     * Live list, always sorted by id; only setEntries() changes it, and it is never handed out,
     * since getEntries() copies its references into a caller's collection.
     */
    private final List<WalletEntry> entries;
    /**
     * Handle on the current wallet file; privateAdd() and update() refuse to run once it is
     * closed, and write() rolls the temp file onto it.
     */
    private final WalletFile file;
    /**
     * Supplies the temp path that write() builds into and the backup path, possibly null, for the
     * replaced file.
     */
    private final WalletFileStrategy walletFileStrategy;
    
    /**
     * Guards entries, hash and hashHex; locked methods call each other (privateAdd calls maxIndex,
     * setEntries and write), which works because Java monitors are reentrant.
     */
    private final Object lock = new Object();
    /**
     * Hex form of hash, recomputed in setHash() so getHashHex() returns it without formatting.
     */
    private String hashHex;
    
    /**
     * Copies the hash through setHash(), which throws on a wrong length, and validates the entries
     * through setEntries(); the empty list must exist before setEntries() fills it.
     */
    private Wallet(Key key, byte[] hash, WalletPublicHeader publicHeader, WalletPrivateHeader privateHeader, List<WalletEntry> entries, WalletFile file, WalletFileStrategy walletFileStrategy) throws IOException {
        this.key = key;
        setHash(hash);
        this.publicHeader = publicHeader;
        this.privateHeader = privateHeader;
        this.entries = new ArrayList<>();
        setEntries(entries);
        this.file = file;
        this.walletFileStrategy = walletFileStrategy;
    }
    
    /**
     * Validates the whole input before it touches the live list: each id must lie in 0 to
     * Integer.MAX_VALUE - 1 and appear once, or an IllegalArgumentException leaves the live
     * entries unchanged. Example: ids [2, 0, 1] are stored as [0, 1, 2], while [0, 0] throws
     * "Duplicate index 0".
     */
    private void setEntries(List<WalletEntry> entries) {
        synchronized(lock) {
            List<WalletEntry> buffer = new ArrayList<>();
            List<Integer> indexes = new ArrayList<>();
            for (WalletEntry we : entries) {
                if (we.getId() >= Integer.MAX_VALUE || we.getId() < 0)
                    throw new IllegalArgumentException("Invalid index " + we.getId());
                // Check uniqueness
                if (indexes.contains(we.getId()))
                    throw new IllegalArgumentException("Duplicate index " + we.getId());
                indexes.add(we.getId()); // Add to list
                buffer.add(we);
            }
            // The live list is replaced only after every entry has passed, so a failing input
            // never leaves it half filled.
            this.entries.clear();
            this.entries.addAll(buffer);
            // Sort is important before concurrency lock is released
            this.entries.sort(WalletEntry.INDEX_COMPARATOR);
        }
    }

    /**
     * Copies rather than keeps the caller's array, so later changes to it do not reach this
     * wallet; a length other than HASH_LENGTH throws before anything changes.
     */
    private void setHash(byte[] hash) {
        synchronized(lock) {
            if (hash.length != this.hash.length)
                throw new IllegalArgumentException("Invalid hash length");
            System.arraycopy(hash, 0, this.hash, 0, this.hash.length);
            hashHex = Utils.bytesToHex(this.hash);
        }
    }
    
    public WalletPublicHeader getPublicHeader() { return publicHeader; }
    public WalletPrivateHeader getPrivateHeader() { return privateHeader; }
    
    /**
     * Linear scan under the lock; returns null when no entry has the id, and a negative id throws
     * before the lock is taken.
     */
    public WalletEntry getWalletEntry(int id) {
        if (id < 0) throw new IllegalArgumentException("Invalid id");
        synchronized(lock) {
            for (WalletEntry we : entries) {
                if (we.getId() == id) return we;
            }
        }
        return null;
    }
    
    /**
     * Deterministic entries need a seed in the private header, Random entries need nothing; any
     * other constant falls through to the RuntimeException.
     */
    public boolean isSupported(WalletEntryType walletEntryType) {
        switch (walletEntryType) {
            case Deterministic:
                return (privateHeader.getDeterministicSeed() != null);
            case Random:
                return true;
        }
        throw new RuntimeException("Unhandled wallet entry type "+walletEntryType);
    }
    
    /**
     * Returns -1 for an empty wallet so that maxIndex() + 1 gives 0 as the first id. Example: ids
     * 0, 1 and 4 give 4, and the next entry gets 5.
     */
    public int maxIndex() {
        synchronized(lock) {
            int max = -1;
            for (WalletEntry we : entries)
                max = Math.max(max, we.getId());
            return max;
        }
    }
    
    /**
     * Wraps one parameter set in a one-element list and returns the first, and only, entry
     * created; as with the bulk methods, the file is rewritten before it returns.
     */
    public WalletEntry newWalletEntry(WalletEntryType type, String name, byte[] tag, String status, LocalDateTime statusUpdateTime, Logger log) throws Exception {
        switch (type) {
            case Deterministic: {
                    List<WalletEntryParam> weps = new LinkedList<>();
                    weps.add(new WalletEntryParam(name, tag, status, statusUpdateTime));
                    return newDeterministicWalletEntries(weps, new LinkedList<>(), log).getFirst();
                }
            case Random: {
                    List<WalletEntryParam> weps = new LinkedList<>();
                    weps.add(new WalletEntryParam(name, tag, status, statusUpdateTime));
                    return newRandomWalletEntries(weps, new LinkedList<>(), log).getFirst();
                }
            default:
                throw new RuntimeException("Unhandled wallet entry type "+type);
        }
    }
    
    /**
     * Each entry gets a fresh 32-byte secret from one SecureRandom, which also supplies any
     * further bytes Account.create asks for. The ids set here are replaced by privateAdd(), which
     * numbers from the same maxIndex() + 1 start.
     */
    public <W extends Collection<WalletEntryParam>, D extends Collection<WalletEntry>> D newRandomWalletEntries(W walletEntryParams, D destination, Logger log) throws Exception {
        SecureRandom secureRandom = new SecureRandom();
        List<WalletEntry> wes = new ArrayList<>();
        // Holding the lock from the id count through privateAdd() keeps another thread from adding
        // entries in between; privateAdd() re-enters the same lock.
        synchronized(lock) {
            int index = maxIndex() + 1;
            for (WalletEntryParam wep : walletEntryParams) {
                byte[] secret = new byte[32];
                secureRandom.nextBytes(secret);
                Account account = Account.create(wep.getName(), wep.getTag(), secret, secureRandom::nextBytes);
                WalletEntry we = new WalletEntry(index, WalletEntryType.Random, account, wep.getStatus(), wep.getStatusUpdateTime(), null);
                wes.add(we);
                index++;
            }
            privateAdd(wes, destination, log);
        }
        return destination;
    }
    
    /**
     * Throws IllegalStateException before locking when there is no seed. Each account is derived
     * from the seed and its expected id, and privateAdd() re-derives it at the id it assigns and
     * rejects a mismatch; both start from maxIndex() + 1 under the same lock, so the ids agree.
     */
    public <W extends Collection<WalletEntryParam>, D extends Collection<WalletEntry>> D newDeterministicWalletEntries(W walletEntryParams, D destination, Logger log) throws Exception {
        byte[] deterministicSeed = privateHeader.getDeterministicSeed();
        if (deterministicSeed == null) throw new IllegalStateException("Deterministic seed not found");
        List<WalletEntry> wes = new ArrayList<>();
        synchronized(lock) {
            int index = maxIndex() + 1;
            for (WalletEntryParam wep : walletEntryParams) {
                Account account = deterministicAccount(deterministicSeed, index, wep.getName(), wep.getTag());
                WalletEntry we = new WalletEntry(index, WalletEntryType.Deterministic, account, wep.getStatus(), wep.getStatusUpdateTime(), null);
                wes.add(we);
                index++;
            }
            privateAdd(wes, destination, log);
        }
        return destination;
    }
    
    /**
     * The id and IV of newEntry are not kept; the returned entry carries the id and fresh IV that
     * privateAdd() assigns.
     */
    public WalletEntry add(WalletEntry newEntry, Logger log) throws Exception {
        List<WalletEntry> weps = new ArrayList<>();
        weps.add(newEntry);
        return privateAdd(weps, new LinkedList<>(), log).getFirst();
    }
    
    /**
     * destination receives the stored copies, with their new ids and IVs, not the objects passed
     * in.
     */
    public <E extends Collection<WalletEntry>, D extends Collection<WalletEntry>> void add(E newEntries, D destination, Logger log) throws Exception {
        privateAdd(newEntries, destination, log);
    }
    
    /**
     * Rebuilds each new entry with the next free id and a freshly generated IV, and drops the
     * caller's id and IV. A Deterministic entry is accepted only if the account derived from the
     * seed at its new id equals the one supplied, and a mismatch throws before the live list or
     * file changes. Then setEntries() installs the list and write() persists it, closing the
     * wallet if writing fails. destination may be null.
     */
    @SuppressWarnings("resource")
    private <E extends Collection<WalletEntry>, D extends Collection<WalletEntry>> D privateAdd(E newEntries, D destination, Logger log) throws Exception {
        synchronized(lock) {
            if (file.isClosed()) throw new IllegalStateException("Wallet file is closed");
            if (log != null) log.finer("Searching last index");
            int max = maxIndex();
            int index = max + 1;
            // A copy, so an exception in the loop leaves the live entries untouched.
            List<WalletEntry> entries = getEntries(new ArrayList<>());
            // One salting generator supplies the IV of every entry added in this call, so each
            // gets its own IV.
            SecureRandom saltingSecureRandom = SecurityUtils.getSaltingSecureRandom();
            for (WalletEntry wep : newEntries) {
                WalletEntry newEntry = new WalletEntry(index, wep.getType(), wep.getAccount(), wep.getStatus(), wep.getStatusUpdateTime(), SecurityUtils.generateIV(saltingSecureRandom));
                if (wep.getType() == WalletEntryType.Deterministic) {
                    Account account = deterministicAccount(privateHeader.getDeterministicSeed(), index, newEntry.getAccount().getName(), newEntry.getAccount().getTag());
                    if (!account.equals(newEntry.getAccount()))
                        throw new Exception("Deterministic account mismatch - Expected [" + newEntry.getAccount() + "] but found [" + account + "]");
                }
                if (log != null) log.fine("Adding new entry [" + newEntry + "]");
                // New entries are appended to a copy; the live list changes only in setEntries(),
                // which validates ids and sorts.
                entries.add(newEntry);
                if (destination != null) destination.add(newEntry);
                index++;
            }
            // Sort is important before concurrency lock is released
            setEntries(entries);
            if (log != null) log.fine("Writing new wallet file to " + file);
            write(log);
            // index advances once per new entry, so this is the number added. Example: max 4 and
            // three entries leave index at 8, and 8 - 4 - 1 = 3.
            int count = index - max - 1;
            if (log != null) {
                if (count > 1)
                    log.finer(count + " new entries has been added");
                else
                    log.finer(count + " new entry has been added");
            }
        }
        return destination;
    }
    
    /**
     * Single-entry form that always writes the file afterwards.
     */
    public void update(WalletEntry updatedEntry, Logger log) throws Exception {
        List<WalletEntry> we = new ArrayList<>(); we.add(updatedEntry);
        update(we, true, log);
    }
    
    /**
     * Replaces each live entry that has the id of an updated entry and nulls that buffer slot, so
     * every update is consumed once. If two updates share an id, the later one is kept. Any slot
     * still non-null means its id is absent, and the update fails. With write false only memory
     * changes. Unlike privateAdd(), this method needs a non-null log, which it calls directly.
     */
    public void update(List<WalletEntry> updatedEntries, boolean write, Logger log) throws Exception {
        synchronized(lock) {
            if (file.isClosed()) throw new IllegalStateException("Wallet file is closed");
            List<WalletEntry> buffer = new ArrayList<>(updatedEntries);
            List<WalletEntry> entries = getEntries(new ArrayList<>());
            // The scan stops once every buffer slot is null. Example: entries 0 to 9 and one
            // update for id 2; at i = 2 the slot is nulled, and at i = 3 the inner loop sees only
            // nulls, leaves empty true and breaks.
            for (int i=0; i < entries.size(); i++) {
                boolean empty = true;
                for (int j=0; j < buffer.size(); j++) {
                    WalletEntry uwe = buffer.get(j);
                    if (uwe != null) {
                        if (entries.get(i).getId() == uwe.getId()) {
                            WalletEntry we = entries.get(i);
                            log.fine("Replacing [" + we + "] by [" + uwe + "]");
                            entries.set(i, uwe);
                            buffer.set(j, null);
                        }
                        empty = false;
                    }
                }
                if (empty) break;
            }
            // One unmatched id fails the whole update before setEntries(), so the live entries stay
            // as they were.
            for (WalletEntry we : buffer) {
                if (we != null)
                    throw new Exception("Updated entry [" + we + "] not found");
            }
            // Sort is important before concurrency lock is released
            setEntries(entries);
            if (write) write(log);
            // buffer keeps its size because slots are nulled, not removed, so this is the number
            // of entries passed in.
            if (buffer.size() > 1)
                log.finer(buffer.size() + " entries has been updated");
            else
                log.finer(buffer.size() + " entry has been updated");
        }
    }
    
    /**
     * Builds the whole file at the temp path in the layout of the class comment. The SHA-256
     * covers the plain public header, the plain private header and each entry's compressed bytes
     * before encryption, in file order, just as of() recomputes it. The temp file is reloaded with
     * ignoreError false and must equal this wallet before it replaces the live file. Any failure
     * closes this wallet and rethrows, so later add() or update() calls throw
     * IllegalStateException.
     */
    @SuppressWarnings("resource")
    private void write(Logger log) throws Exception {
        synchronized(lock) {
            // privateAdd() accepts a null logger; writing then logs to one without handlers.
            if (log == null) {
                log = Logger.getAnonymousLogger();
                log.setUseParentHandlers(false);
            }
            Path tempPath = walletFileStrategy.getTempPath();
            try (RandomAccessFile temp = new RandomAccessFile(tempPath.toFile(), "rw")) {
                log.info("Writing temp wallet " + tempPath);
                Cipher cipher = SecurityUtils.getCipher();
                SHA256 sha256 = new SHA256();
                // Leave room for the integrity hash, written once everything else is known
                temp.seek(SecurityUtils.HASH_LENGTH);
                
                byte[] rawPublicHeader = publicHeader.serialize();
                sha256.update(rawPublicHeader);
                // The length prefix lets of() read back exactly the header's bytes.
                temp.writeInt(rawPublicHeader.length);
                temp.write(rawPublicHeader);
                
                byte[] rawPrivateHeader = privateHeader.serialize();
                sha256.update(rawPrivateHeader);
                // The private header keeps the IV stored with it, so every rewrite encrypts it
                // under that same IV.
                cipher.init(Cipher.ENCRYPT_MODE, key, privateHeader.getIv());
                byte[] encryptedPrivateHeader = cipher.doFinal(rawPrivateHeader);
                // Each IV goes out in clear ahead of its ciphertext because of() must read it
                // before it can decrypt.
                temp.write(privateHeader.getIv().getIV());
                temp.writeInt(encryptedPrivateHeader.length);
                temp.write(encryptedPrivateHeader);
                List<WalletEntry> entries = getEntries(new ArrayList<>());
                for (WalletEntry we : entries) {
                    log.finer("Writing entry [" + we + "]");
                    cipher.init(Cipher.ENCRYPT_MODE, key, we.getIv());
                    // Serialize
                    log.finer("Serializing");
                    byte[] raw = we.serialize();
                    // Compress
                    log.finer("Deflating");
                    // Entries are compressed before encryption, and the hash covers these
                    // compressed bytes, which of() sees after decrypting and before inflating.
                    byte[] deflated = Compression.deflate(privateHeader.getCompressionAlgorithm(), raw);
                    sha256.update(deflated);
                    // Encrypt and save
                    log.finer("Encrypting");
                    byte[] encrypted = cipher.doFinal(deflated);
                    log.finer("Writing new entry to wallet file (" + encrypted.length + " bytes)");
                    temp.write(we.getIv().getIV());
                    temp.writeInt(encrypted.length);
                    temp.write(encrypted);
                }
                byte[] hash = sha256.digest();
                temp.seek(0);
                temp.write(hash);
                // Set before the reload so this.hash equals the hash the reloaded wallet reads
                // from the file; otherwise the equals() check below would fail on the hash.
                setHash(hash);
                log.finer("Wallet file writing completed");
                
                // Reload temp wallet file in order to check its integrity against entries
                log.finer("Reading wallet file");
                WalletFile tempWalletFile = new WalletFile(tempPath);
                Wallet tempWallet;
                try {
                    // ignoreError is false here, so a broken entry or hash mismatch in the temp
                    // file aborts the roll.
                    tempWallet = Wallet.of(tempWalletFile, key, walletFileStrategy, false, log);
                } catch (Exception e) {
                    tempWalletFile.close();
                    throw e;
                }
                if (!this.equals(tempWallet)) {
                    // Closing the temp wallet also closes tempWalletFile, since close() closes the
                    // wallet's file.
                    tempWallet.close();
                    throw new Exception("Wallet mismatch. The file might be corrupted");
                }
                log.finer("New wallet file is valid");
                tempWalletFile.close();
                // Closed before the roll so the temp file is released; the later close by
                // try-with-resources has no effect on an already closed RandomAccessFile.
                temp.close();
                
                log.info("Rolling temp wallet to current wallet");
                // A null backup path means the old wallet is deleted rather than kept, as the log
                // line states.
                Path backup = walletFileStrategy.getBackupPath(file.getPath());
                if (backup == null) log.info("No backup path - Deleting current wallet");
                else log.info("Backing up old wallet to " + backup);
                file.roll(tempPath, backup);
            } catch (Exception e) {
                // Clears the entries and closes the file, so a failed write leaves this wallet
                // unusable rather than out of step with the disk.
                this.close();
                throw e;
            }
        }
    }
    
    public Path getWalletPath() {
        return file.getPath();
    }
    
    @Override
    public void destroy() throws DestroyFailedException {
        synchronized(lock) {
            if (key == null) return;
        }
    }
    
    /**
     * Clears the entries, closes the file and calls destroy(); a DestroyFailedException is wrapped
     * in IOException to fit the Closeable signature.
     */
    @Override
    public void close() throws IOException {
        synchronized(lock) {
            entries.clear();
            file.close();
            try {
                this.destroy();
            } catch (DestroyFailedException e) {
                throw new IOException(e);
            }
        }
    }
    
    /**
     * Adds the entry references to the caller's collection under the lock and returns it, so
     * callers can iterate without the lock; the WalletEntry objects are shared, not cloned.
     */
    public <D extends Collection<WalletEntry>> D getEntries(D destination) {
        synchronized(lock) {
            destination.addAll(entries);
        }
        return destination;
    }
    
    public String getHashHex() { return hashHex; }
    
    @Override
    public int hashCode() { return file.hashCode(); }
    
    /**
     * The file and key are not compared, so the wallet that write() reloads from the temp path can
     * equal this one.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof Wallet) {
            Wallet wallet = (Wallet)o;
            // Entry lists compare in order, which holds because setEntries() always sorts by index.
            return (Arrays.equals(hash, wallet.hash) && publicHeader.equals(wallet.publicHeader) && privateHeader.equals(wallet.privateHeader) && entries.equals(wallet.entries));
        }
        return false;
    }

    /**
     * Reads only the public header first, since its salt and iteration count are needed to derive
     * the key; of() then rereads the file from offset 0. A missing file throws IOException, and on
     * any failure the file is closed before the exception is rethrown.
     */
    @SuppressWarnings("resource")
    public static Wallet open(Path walletPath, char[] password, WalletFileStrategy walletFileStrategy, boolean ignoreError, Logger log) throws IOException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, Exception {
        Wallet wallet = null;
        WalletFile walletFile = null;
        try {
            log.fine("Opening wallet file "+walletPath);
            if (!Files.exists(walletPath)) throw new IOException("File " + walletPath + " not found");
            walletFile = new WalletFile(walletPath);
            // Skips the stored hash; of() reads and checks it later.
            walletFile.seek(SecurityUtils.HASH_LENGTH);
            int headerLength = walletFile.readInt();
            byte[] rawHeader = Utils.read(walletFile, new byte[headerLength]);
            log.fine("Reading public header");
            WalletPublicHeader header = WalletPublicHeader.of(rawHeader);
            Key key = SecurityUtils.key(password, header.getPbkdf2Iteration(), header.getSalt());
            wallet = Wallet.of(walletFile, key, walletFileStrategy, ignoreError, log);
            return wallet;
        } catch (Exception e) {
            if (walletFile != null) walletFile.close();
            if (wallet != null) wallet.close();
            throw e;
        }
    }

    /**
     * Reads the layout in the order write() produces it and recomputes the hash over the plain
     * public header, the decrypted private header and each decrypted, still compressed entry, then
     * compares it with the stored hash. With ignoreError, broken entries and a hash mismatch are
     * only logged. The returned wallet owns walletFile.
     */
    @SuppressWarnings("resource")
    private static Wallet of(WalletFile walletFile, Key key, WalletFileStrategy fileStrategy, boolean ignoreError, Logger log) throws Exception {
        Cipher cipher = SecurityUtils.getCipher();
        walletFile.seek(0);
        byte[] fileHash = new byte[SecurityUtils.HASH_LENGTH];
        walletFile.read(fileHash);
        SHA256 sha256 = new SHA256();

        // Public header section
        log.fine("Reading public header");
        int publicHeaderLength = walletFile.readInt();
        byte[] rawPublicHeader = Utils.read(walletFile, new byte[publicHeaderLength]);
        sha256.update(rawPublicHeader);
        WalletPublicHeader publicHeader = WalletPublicHeader.of(rawPublicHeader);
        
        // Private header section
        log.fine("Reading private header");
        // The IV comes before the length field, the same order write() uses.
        IvParameterSpec privateHeaderIV = SecurityUtils.readIV(walletFile);
        int encryptedPrivateHeaderLength = walletFile.readInt();
        byte[] encryptedPrivateHeader = Utils.read(walletFile, new byte[encryptedPrivateHeaderLength]);
        cipher.init(Cipher.DECRYPT_MODE, key, privateHeaderIV);
        byte[] rawPrivateHeader = cipher.doFinal(encryptedPrivateHeader);
        sha256.update(rawPrivateHeader);
        WalletPrivateHeader privateHeader = WalletPrivateHeader.of(rawPrivateHeader, privateHeaderIV);

        // A compression name that from() does not recognise yields null and is rejected, since
        // entries could not be inflated.
        Compression.CompressionAlgorithm compressionAlgorithm = Compression.CompressionAlgorithm.from(privateHeader.getProperty(WalletPrivateHeader.COMPRESSION_LABEL));
        if (compressionAlgorithm == null) throw new Exception("Invalid compression algorithm");

        List<WalletEntry> entries = new ArrayList<>();
        int index = 0;
        // Entries run to end of file with no count stored, so each pass reads IV, length and
        // ciphertext until the file pointer reaches the file length; the index counts the entries
        // loaded so far, not a value stored in the entry.
        while (walletFile.getFilePointer() < walletFile.length()) {
            try {
                IvParameterSpec iv = SecurityUtils.readIV(walletFile);
                cipher.init(Cipher.DECRYPT_MODE, key, iv);
                int length = walletFile.readInt();
                log.finer("Reading wallet entry (" + length + " bytes)");
                byte[] buffer = Utils.read(walletFile, new byte[length]);
                log.finer("Decrypting");
                byte[] deflated = cipher.doFinal(buffer);
                sha256.update(deflated);
                log.finer("Inflating");
                byte[] raw = Compression.inflate(compressionAlgorithm, deflated);
                // The id is the entry's position among loaded entries, so a file read back gets
                // ids 0, 1, 2 and so on.
                WalletEntry walletEntry = WalletEntry.of(raw, index, iv);
                log.fine("Wallet entry [" + walletEntry + "] loaded");
                entries.add(walletEntry);
                SecurityUtils.clear(buffer);
                index++;
            } catch (Exception e) {
                // With ignoreError the broken entry is logged and skipped and the index does not
                // advance, so the ids stay gapless, as they are when the file is rewritten without
                // the broken entry and reloaded.
                if (!ignoreError) throw e;
                log.severe("Error while loading entry " + index + " - " + Utils.formatException(e));
            }
        }
        byte[] hash = sha256.digest();
        // A skipped entry may be missing from the digest, so under ignoreError the mismatch it
        // causes is only logged.
        if (!Arrays.equals(fileHash, hash)) {
            if (!ignoreError) throw new Exception("Wallet file integrity check failed ! The wallet might be corrupted");
            else log.severe("Wallet file integrity check failed ! The wallet might be corrupted");
        }
        log.fine("Wallet has been fully loaded");
        // The stored hash is kept, not the recomputed one, so under ignoreError the wallet carries
        // the file's hash.
        return new Wallet(key, fileHash, publicHeader, privateHeader, entries, walletFile, fileStrategy);
    }
    
    /**
     * Checks the iteration count and seed length before touching the disk and refuses a path that
     * already exists. The public header stores version, salt and iteration count; the private
     * header stores name, UTC creation time, compression, optional seed in hex, random data and
     * its IV. With no entries yet, the hash covers only the two plain headers. The finally block
     * zeroes the password and both seed arrays on success and failure alike.
     */
    public static Wallet init(Path walletPath, String walletName, char[] password, int pbkdf2Iteration, byte[] deterministicSeed, Compression.CompressionAlgorithm compressionAlgorithm, WalletFileStrategy walletFileStrategy, Logger log) throws Exception {
        if (pbkdf2Iteration < SecurityUtils.MIN_PBKDF2_ITERATION) throw new IllegalArgumentException("PBKDF2 iteration must be at least 10000");
        // User defensive copy in oder to avoid caller's edition of arrays
        byte[] localDeterministicSeed = deterministicSeed == null ? null : Arrays.copyOf(deterministicSeed, deterministicSeed.length);
        if (localDeterministicSeed != null && localDeterministicSeed.length < WalletPrivateHeader.DETERMINISTIC_SEED_MIN_LENGTH)
            throw new IllegalArgumentException("Deterministic seed must be at least 64 byte long");
        WalletFile walletFile = null;
        Wallet wallet = null;
        Key key = null;
        try {
            if (Files.exists(walletPath)) throw new IOException("File " + walletPath + " already exists");
            walletFile = new WalletFile(walletPath);
            SecureRandom saltingSecureRandom = SecurityUtils.getSaltingSecureRandom();
            byte salt[] = SecurityUtils.salt(saltingSecureRandom);
            key = SecurityUtils.key(password, pbkdf2Iteration, salt);
            
            // Create the public header
            Map<String, String> publicProperties = new LinkedHashMap<>();
            publicProperties.put(WalletPublicHeader.VERSION_LABEL, Version.VERSION);
            // The salt is stored as Gson's JSON text for a byte array.
            publicProperties.put(WalletPublicHeader.PBKDF2_SALT_LABEL, GSON.toJson(salt));
            publicProperties.put(WalletPublicHeader.PBKDF2_ITERATION_LABEL, Integer.toString(pbkdf2Iteration));
            for (Map.Entry<String, String> property : publicProperties.entrySet())
                log.fine("Public property " + property.getKey() + " -> " + property.getValue());
            WalletPublicHeader publicHeader = new WalletPublicHeader(publicProperties);
            log.finer("Serializing public header");
            byte[] publicRaw = publicHeader.serialize();
            
            // Create the private header
            Map<String, String> privateProperties = new LinkedHashMap<>();
            privateProperties.put(WalletPrivateHeader.WALLET_NAME_LABEL, walletName);
            privateProperties.put(WalletPrivateHeader.CREATION_TIME_LABEL, Utils.getUTCTimeString());
            privateProperties.put(WalletPrivateHeader.COMPRESSION_LABEL, compressionAlgorithm.name());
            if (localDeterministicSeed != null) {
                privateProperties.put(WalletPrivateHeader.DETERMINISTIC_SEED_LABEL, Utils.bytesToHex(localDeterministicSeed));
            }
            byte[] randomData = new byte[WalletPrivateHeader.RANDOM_DATA_LENGTH];
            saltingSecureRandom.nextBytes(randomData);
            String randomDataHex = Utils.bytesToHex(randomData);
            privateProperties.put(WalletPrivateHeader.RANDOM_DATA_LABEL, randomDataHex);
            for (Map.Entry<String, String> property : privateProperties.entrySet()) log.fine("Private property " + property.getKey());
            IvParameterSpec privateheaderIv = SecurityUtils.generateIV(saltingSecureRandom);
            WalletPrivateHeader privateHeader = new WalletPrivateHeader(privateProperties, privateheaderIv);
            log.finer("Serializing private header");
            byte[] privateRaw = privateHeader.serialize();
            
            // Write the entire wallet
            log.fine("Computing integrity hash");
            SHA256 sha256 = new SHA256();
            sha256.update(publicRaw);
            sha256.update(privateRaw);
            // Computed over the plain headers before encryption, the same inputs write() and of()
            // hash when there are no entries.
            byte hash[] = sha256.digest();
            log.fine("Writing");
            walletFile.write(hash);
            walletFile.writeInt(publicRaw.length);
            walletFile.write(publicRaw);
            Cipher cipher = SecurityUtils.getCipher();
            cipher.init(Cipher.ENCRYPT_MODE, key, privateHeader.getIv());
            walletFile.write(privateHeader.getIv().getIV());
            byte[] encryptedPrivateHeader = cipher.doFinal(privateRaw);
            walletFile.writeInt(encryptedPrivateHeader.length);
            walletFile.write(encryptedPrivateHeader);
            
            // The returned wallet takes over walletFile, which stays open.
            wallet = new Wallet(key, hash, publicHeader, privateHeader, new ArrayList<>(), walletFile, walletFileStrategy);
            return wallet;

        } catch (Exception e) {
            // The key is destroyed when it supports it, and cleanup errors are swallowed so the
            // original exception is the one rethrown.
            if (key != null && (key instanceof Destroyable)) try { ((Destroyable) key).destroy(); } catch (Exception e1) {}
            if (walletFile != null) try { walletFile.close(); } catch (IOException e1) {}
            if (wallet != null) try { wallet.close(); } catch (IOException e1) {}
            throw e;
        } finally {
            // Password is cleared before throwing any eventual exception in order to avoid risk leak
            SecurityUtils.clear(password);
            SecurityUtils.clear(localDeterministicSeed);
            // The caller's seed array is zeroed too, so it holds no seed once init() returns.
            SecurityUtils.clear(deterministicSeed);
        }
    }
    
    /**
     * Requires each address to be 2208 bytes long and the secret to be 32 bytes long, and the
     * three addresses to differ pairwise; these checks throw IllegalArgumentException directly.
     * The change is balance - fee - payment. Example: balance 100, payment 60 and fee 5 give
     * change 35. Any failure in signing or validation is wrapped in TransactionException.
     */
    public static Transaction sign(BigInteger balance, BigInteger payment, BigInteger fee, Account source, byte[] destinationAddress, byte[] changeAddress) throws TransactionException {
        byte[] sourceAddress = source.getAddress();
        if (sourceAddress.length != 2208) throw new IllegalArgumentException("Invalid source address length");
        if (source.getSecret() == null) throw new IllegalArgumentException("Source secret is null");
        if (source.getSecret().length != 32) throw new IllegalArgumentException("Invalid source secret length");
        if (destinationAddress.length != 2208) throw new IllegalArgumentException("Invalid destination address length");
        if (changeAddress.length != 2208) throw new IllegalArgumentException("Invalid change address length");
        if (Arrays.equals(sourceAddress, destinationAddress)) throw new IllegalArgumentException("Destination address must be different than source address");
        if (Arrays.equals(sourceAddress, changeAddress)) throw new IllegalArgumentException("Change address must be different than source address");
        if (Arrays.equals(changeAddress, destinationAddress)) throw new IllegalArgumentException("Destination address must be different than change address");
        BigInteger changeAmount = balance.subtract(fee).subtract(payment);
        try {
            Transaction tx = Transaction.sign(balance, payment, fee, changeAmount, sourceAddress, source.getSecret(), destinationAddress, changeAddress);
            String error = Transaction.validate(tx, fee);
            // validate() reports success with null and a failure with its message text, which
            // becomes the exception message.
            if ( error != null) throw new Exception("Invalid transaction - "+error);
            return tx;
        } catch (Exception e) {
            throw new TransactionException(e);
        }
    }
    
    /**
     * Hashes the seed, then the id as 4 big-endian bytes (id 5 gives 00 00 00 05), with SHA-512.
     * The 64-byte digest seeds a DigestRandomGenerator whose first 32 bytes become the secret, and
     * the same generator feeds Account.create. The secret and every generated byte therefore
     * depend only on seed and id; name and tag are only passed through. privateAdd() relies on
     * this when it re-derives and compares accounts.
     */
    public static Account deterministicAccount(byte[] deterministicSeed, int id, String name, byte[] tag) throws NoSuchAlgorithmException {
        // Create a hasher from SHA-512
        Digest hasher = new SHA512Digest();
        hasher.update(deterministicSeed, 0, deterministicSeed.length);
        // Hash the index
        hasher.update(ByteBuffer.allocate(Integer.BYTES).putInt(id).array(), 0, Integer.BYTES);
        byte localSeed[] = new byte[hasher.getDigestSize()];
        hasher.doFinal(localSeed, 0);
        // The same digest object goes to the generator, so it is reset to start from a clean
        // state.
        hasher.reset();
        DigestRandomGenerator prng = new DigestRandomGenerator(hasher);
        prng.addSeedMaterial(localSeed);
        byte[] secret = new byte[32];
        prng.nextBytes(secret);
        return Account.create(name, tag, secret, prng::nextBytes);
    }
}
