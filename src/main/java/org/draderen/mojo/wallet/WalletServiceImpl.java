/*
 * Implements the wallet service: it creates and opens encrypted wallet files, keeps one loaded
 * wallet model with an optional background updater, and converts WOTS addresses, secrets and
 * transactions between memory, JSON, legacy binary, Base32 QR images and hex. The constructor
 * fixes the compression names and loads the mnemonic word list once, and randomMnemonic and
 * validateMnemonic depend on that list and the two minimum constants. Only loadWallet and
 * getWallet touch the shared wallet state, both under the lock, while init and read open their own
 * Wallet and close it before returning. The JSON and legacy exports clear the caller's WOTS, and
 * most converters pass their temporary buffers to SecurityUtils.clear.
 */
package org.draderen.mojo.wallet;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base32;
import org.draderen.mojo.MojoApp;
import org.draderen.mojo.QRCodeService;
import org.draderen.mojo.WalletEntryStatus;
import org.draderen.mojo.api.Mojo;
import org.draderen.mojo.api.wallet.TransactionModel;
import org.draderen.mojo.api.wallet.WOTS;
import org.draderen.mojo.api.wallet.WalletEntryModel;
import org.draderen.mojo.api.wallet.WalletModel;
import org.draderen.mojo.api.wallet.WalletService;
import org.draderen.mojo.api.wallet.WalletUpdateStrategy;
import org.draderen.mojo.api.wallet.mtx.MTXDestination;
import org.draderen.mojo.api.wallet.mtx.MTXDestinationEntry;
import org.draderen.mojo.beans.WOTSBean;
import org.draderen.mojo.beans.transaction.TransactionBean;
import org.draderen.mojo.core.Account;
import org.draderen.mojo.core.Compression;
import org.draderen.mojo.core.SecurityUtils;
import org.draderen.mojo.core.legacy.LegacyAccountBean;
import org.draderen.mojo.core.wallet.Wallet;
import org.draderen.mojo.core.wallet.WalletEntry;
import org.draderen.mojo.core.wallet.WalletEntryParam;
import org.draderen.mojo.core.wallet.WalletEntryType;
import org.draderen.mojo.core.wallet.WalletFileStrategy;
import org.draderen.mojo.wallet.updater.WalletUpdater;
import org.draderen.protocol.Datagram;
import org.draderen.protocol.Draderen;
import org.draderen.protocol.Tag;
import org.draderen.protocol.Utils;
import org.draderen.protocol.transaction.MultiDestinationEntry;
import org.draderen.protocol.transaction.Transaction;

/**
 * {@link WalletService} implementation backed by {@link Wallet}. The loaded
 * wallet and its updater are guarded by the {@link WalletServiceImpl#lock} object.
 */
public class WalletServiceImpl implements WalletService {
    
    /**
     * Lower bounds that validateMnemonic enforces: at least this many words and, checked
     * separately, this many letters summed over all words.
     */
    public static final int MNEMONIC_MIN_WORDS = 12;
    public static final int MNEMONIC_MIN_CHARACTERS = 32;

    /**
     * Shared pretty-printing Gson used for every JSON export and for reading a single WOTS file
     * back.
     */
    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Base32 codec for the QR payloads; its output is padded to a multiple of eight characters,
     * which fixes the exact lengths deserializeQRWOTS switches on.
     */
    private static final Base32 BASE32 = new Base32();
    /**
     * Colour given to QR images that carry a secret, so they look different from address-only or
     * tag-only codes, which pass a null colour.
     */
    private static final Color COLOR_QR_WITH_SECRET = new Color(0, 89, 255);

    private final WalletFileStrategy walletFileStrategy;
    private final WalletUpdateStrategy walletUpdateStrategy;
    private final Mojo mojo;
    private final Supplier<LocalDateTime> clock;
    private final Logger log;
    private final List<String> compressions;
    private final List<String> seedWords;
    /**
     * One SecureRandom serves tags and WOTS secrets, and through randomConsumer supplies the extra
     * random bytes Account.create asks for; randomMnemonic uses its own instance instead.
     */
    private final SecureRandom random = new SecureRandom();
    private final Consumer<byte[]> randomConsumer = random::nextBytes;
    /**
     * Guards wallet and walletUpdater; loadWallet and getWallet are the only methods that take it.
     */
    private final Object lock = new Object();

    // Touch only in a synchronized lock.
    private WalletModel wallet;
    /**
     * Created only when an update strategy was given, and started on the model at load time.
     */
    private WalletUpdater walletUpdater;

    /**
     * @param walletFileStrategy mandatory
     * @param walletUpdateStrategy optional (can be null)
     * @param mojo the core {@link Mojo} api
     */
    public WalletServiceImpl(WalletFileStrategy walletFileStrategy, WalletUpdateStrategy walletUpdateStrategy, Mojo mojo, Supplier<LocalDateTime> clock, Logger log) throws IOException {
        this.walletFileStrategy = walletFileStrategy;
        this.walletUpdateStrategy = walletUpdateStrategy;
        this.mojo = mojo;
        this.clock = clock;
        this.log = log;
        
        // Compression
        List<String> compressions = new ArrayList<>();
        // Names of every compression algorithm in enum order, exposed read-only through
        // getCompressions.
        for (Compression.CompressionAlgorithm ca : Compression.CompressionAlgorithm.values())
            compressions.add(ca.name());
        this.compressions = Collections.unmodifiableList(compressions);
        
        // Mnemonic words
        List<String> localWords = new ArrayList<>();
        // Reads the bundled word list from the classpath, one word per line; if the resource is
        // absent the stream is null and the reader constructor throws, so the service cannot be
        // constructed without it.
        try (
            InputStream inputStream = getClass().getResourceAsStream("/mnemomic-english.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        ) {
            // Lines are trimmed and blank ones skipped, so the list holds only non-empty words in
            // file order; randomMnemonic indexes straight into it.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String w = line.trim();
                if (w.length() > 0)
                    localWords.add(w);
            }
        }
        this.seedWords = Collections.unmodifiableList(localWords);
    }

    @Override
    public List<String> getCompressions() {
        return compressions;
    }
    
    /**
     * These getters return application-wide settings from MojoApp rather than anything stored in
     * this service.
     */
    @Override
    public BigInteger getDefaultTransactionFee() {
        return MojoApp.getTransactionFee();
    }
    
    @Override
    public BigInteger getMinBalance() {
        return MojoApp.getMinBalance();
    }

    @Override
    public String getWalletFileExtension() {
        return MojoApp.getWalletExtension();
    }

    @Override
    public String getAccountFileExtension() {
        return MojoApp.getAccountExtension();
    }
    
    @Override
    public String getLegacyAccountFileExtension() {
        return MojoApp.getLegacyAccountExtension();
    }

    @Override
    public String getTransactionFileExtension() {
        return MojoApp.getTransactionExtension();
    }

    @Override
    public void init(Path path, String name, char[] password, int pbkdf2Iteration, byte[] deterministicSeed, String compression, Integer expand) throws Exception {
        // An empty compression name is treated like no name, so "" and null reach
        // CompressionAlgorithm.from the same way; a null result means the name is unknown and init
        // stops before Wallet.init runs.
        if (compression != null && compression.length() < 1)
            compression = null;
        Compression.CompressionAlgorithm compressionAlgorithm = Compression.CompressionAlgorithm.from(compression);
        if (compressionAlgorithm == null)
            throw new IllegalArgumentException("Compression '" + compression + "' not supported");
        // The new wallet is closed on exit; init does not load it into this service, so loadWallet
        // is needed afterwards to work with it.
        try (Wallet wallet = Wallet.init(path, name, password, pbkdf2Iteration, deterministicSeed, compressionAlgorithm, walletFileStrategy, log)) {
            // Deterministic entries are used whenever the wallet reports support for them,
            // otherwise random entries.
            WalletEntryType type = wallet.isSupported(WalletEntryType.Deterministic) ? WalletEntryType.Deterministic : WalletEntryType.Random;
            String status = WalletEntryStatus.Unused.name();
            LocalDateTime updateTime = clock.get();
            // A null or non-positive expand creates no entries; otherwise, e.g. expand = 5 builds
            // five parameter objects, each with the Unused status and the same timestamp, and
            // passes them in one batch.
            if (expand != null && expand > 0) {
                log.info("Expanding wallet with " + expand + " address(es)");
                List<WalletEntryParam> weps = new ArrayList<>();
                for (int i = 0; i < expand; i++)
                    weps.add(new WalletEntryParam(null, null, status, updateTime));
                switch (type) {
                case Deterministic: {
                    log.info("Expand type '" + type + "' ");
                    wallet.newDeterministicWalletEntries(weps, null, log);
                    break;
                }
                case Random : {
                    log.info("Expand type '" + type + "' ");
                    wallet.newRandomWalletEntries(weps, null, log);
                    break;
                }
                // Cannot be reached with the two types chosen above, but makes any other type fail
                // loudly.
                default:
                    throw new Exception("Unhandled wallet entry type " + type);
                }
            }
        }
    }
    
    @Override
    public byte[] randomTag() {
        // Draws random tags until Tag.isValid accepts one, forcing the first byte to 1 on each
        // draw; after 1000 rejected draws it throws a RuntimeException instead of looping on.
        byte[] tag = new byte[Tag.LENGTH];
        for (int i = 0; i < 1000; i++) {
            random.nextBytes(tag);
            tag[0] = 1;
            if (Tag.isValid(tag))
                return tag;
        }
        throw new RuntimeException("Could not generate a tag after 1000 try");
    }

    @Override
    public WalletModel loadWallet(Path path, char[] password) throws Exception {
        synchronized (lock) {
            // Only one wallet can be loaded per service instance; a second call fails without
            // touching the current one.
            if (wallet != null)
                throw new Exception("Wallet have already been loaded");
            Wallet openedWallet;
            // Any failure from Wallet.open is rewrapped with its cause kept, and the wallet field
            // stays null so a later call can try again.
            try {
                openedWallet = Wallet.open(path, password, walletFileStrategy, false, log);
            } catch (Exception e) {
                throw new Exception("Error while opening wallet (wrong password ?)", e);
            }
            // Model and updater are both set inside the lock, so getWallet, which also locks,
            // never returns the model before its updater has been started.
            wallet = new WalletModelImpl(openedWallet, mojo.getNetworkService(), clock, log);
            if (walletUpdateStrategy != null) {
                walletUpdater = new WalletUpdater(mojo.getNetworkService(), walletUpdateStrategy, clock, log);
                walletUpdater.start(wallet);
            }
            return wallet;
         }
    }

    @Override
    public WOTS generateWOTS(byte[] tag) {
        // A fresh 32-byte random secret is drawn per call, and the returned WOTS carries the
        // address, tag and secret of the Account built from it.
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        Account account = Account.create(null, tag, secret, randomConsumer);
        return new WOTS(account.getAddress(), account.getTag(), account.getSecret());
    }
    
    @Override
    public <D extends Collection<WalletEntryModel>> D read(Path path, char[] password, D destination) throws Exception {
        // Opens the file independently of any loaded wallet, copies its entries out and closes it
        // before building models, so the file is not held open while the destination fills.
        List<WalletEntry> entries = new ArrayList<>();
        try (Wallet wallet = Wallet.open(path, password, walletFileStrategy, false, log)) {
            wallet.getEntries(entries);
        }
        // Each model gets its own new Object as second argument, so no two returned entries share
        // it; the caller's collection is filled and returned.
        for (WalletEntry we : entries)
            destination.add(new WalletEntryModelImpl(we, new Object()));
        return destination;
    }

    @Override
    public WalletModel getWallet() {
        synchronized (lock) {
            return wallet;
        }
    }

    @Override
    public boolean isMatch(byte[] address, byte[] tag) {
        // A null tag matches only an untagged address; every other case, including a null tag with
        // a tagged address, is decided by Tag.isTagMatch.
        if (tag == null && !Tag.isTagged(address))
            return true; // Address is untagged and tag is null
        return Tag.isTagMatch(tag, address);
    }
    
    @Override
    public void jsonTransaction(TransactionModel transaction, Path destination) throws Exception {
        // Round-trips the model through its serialized bytes into a protocol Transaction, so the
        // JSON bean reflects what those bytes decode to.
        TransactionBean bean = new TransactionBean(Transaction.of(transaction.serialize()));
        String json = GSON.toJson(bean);

        // Existing files are never overwritten; the check runs after the JSON is built, so a
        // refused write still pays for the conversion.
        if (Files.exists(destination))
            throw new IOException("File '" + destination + "' already exists");
        byte[] serial = json.getBytes(StandardCharsets.UTF_8);
        Files.write(destination, serial);
    }
    
    @Override
    public void jsonWOTSs(Integer startIndex, List<WOTS> wotss, Path destination) throws Exception {
        List<WOTSBean> beans = new ArrayList<>();
        byte[] serial = null;
        try {
            // Indices count up from startIndex in list order, e.g. startIndex 10 with three WOTS
            // gives 10, 11, 12; a null startIndex leaves every bean without an index.
            Integer index = startIndex;
            for (WOTS wots : wotss) {
                WOTSBean bean = new WOTSBean(index, wots);
                // Each caller WOTS is cleared as soon as its bean is built, so the list passed in
                // cannot be reused afterwards even if writing fails.
                wots.clear();
                beans.add(bean);
                if (index != null)
                    index++;
            }
            String json = GSON.toJson(beans);
            if (Files.exists(destination))
                throw new IOException("File '" + destination + "' already exists");
            serial = json.getBytes(StandardCharsets.UTF_8);
            Files.write(destination, serial);
        } finally {
            SecurityUtils.clear(serial);
            for (WOTSBean bean : beans)
                bean.clear();
        }
    }
    
    @Override
    public void serializeWOTS(WOTS wots, Path destination) throws Exception {
        // The caller's WOTS is cleared right after the bean copies it, before the existence check,
        // so it cannot be reused even when the write is refused.
        WOTSBean bean = new WOTSBean(null, wots);
        wots.clear();
        String json = GSON.toJson(bean);
        if (Files.exists(destination))
            throw new IOException("File '" + destination + "' already exists");
        byte[] serial = json.getBytes(StandardCharsets.UTF_8);
        try {
            // Only the encoded bytes are needed from here, so the bean is cleared before writing
            // and the bytes in finally.
            bean.clear();
            Files.write(destination, serial);
        } finally {
            SecurityUtils.clear(serial);
        }
    }
    
    @Override
    public WOTS deserializeWOTS(Path filePath) throws Exception {
        // Expects one JSON WOTS object such as serializeWOTS writes; the raw bytes and text are
        // passed to SecurityUtils.clear once parsed.
        byte[] serial = Files.readAllBytes(filePath);
        String json = new String(serial, StandardCharsets.UTF_8);
        WOTSBean bean = GSON.fromJson(json, WOTSBean.class);
        SecurityUtils.clear(serial);
        SecurityUtils.clear(json);
        WOTS wots = bean.toWOTS();
        bean.clear();
        return wots;
    }
    
    @Override
    public WOTS deserializeStringWOTS(String wots) throws Exception {
        // Builds the bean straight from the text form with null first and third arguments, then
        // converts and clears it.
        WOTSBean bean = new WOTSBean(null, wots, null);
        WOTS w = bean.toWOTS();
        bean.clear();
        return w;
    }

    @Override
    public void serializeLegacyWOTS(WOTS wots, Path destination) throws Exception {
        // The legacy format receives address and secret with a null middle field;
        // deserializeLegacyWOTS recovers the tag from the address bytes instead.
        LegacyAccountBean bean = new LegacyAccountBean(wots.getAddress(), null, wots.getSecret());
        wots.clear();
        if (Files.exists(destination))
            throw new IOException("File '" + destination + "' already exists");
        byte[] serial = bean.serialize();
        try {
            bean.clear();
            Files.write(destination, serial);
        } finally {
            SecurityUtils.clear(serial);
        }
    }
    
    @Override
    public WOTS deserializeLegacyWOTS(Path filePath) throws Exception {
        byte[] serial = Files.readAllBytes(filePath);
        LegacyAccountBean bean = LegacyAccountBean.from(serial);
        SecurityUtils.clear(serial);
        // The tag is read from the address itself and kept only when Tag.isValid accepts it, else
        // null.
        byte[] tag = Tag.getTag(bean.getAddress());
        // The address is copied so the returned WOTS holds its own array rather than the one
        // bean.clear() works on.
        WOTS wots = new WOTS(Arrays.copyOf(bean.getAddress(), bean.getAddress().length), Tag.isValid(tag) ? tag : null, bean.getSecret());
        bean.clear();
        return wots;
    }
    
    @Override
    public void serializeQRWOTS(WOTS wots, Path destination) throws Exception {
        // Chooses one of three payloads. With a secret, 2208 address bytes plus 32 secret bytes
        // make 2240 bytes, which Base32 encodes to exactly 3584 characters, and the image gets the
        // secret colour.
        boolean secret = wots.getSecret() != null;
        byte[] data = null;
        String text = null;
        try {
            if (secret) {
                data = new byte[2240];
                System.arraycopy(wots.getAddress(), 0, data, 0, 2208);
                System.arraycopy(wots.getSecret(), 0, data, 2208, 32);
                data = BASE32.encode(data);
                text = new String(data);
            }
            else {
                // Without a secret or address, only the hex tag is encoded; with an address, a
                // 2210-byte buffer whose last two bytes stay zero encodes to exactly 3536
                // characters, the length deserializeQRWOTS reads as address-only.
                if (wots.getAddressHex() == null) {
                    text = wots.getTagHex();
                } else {
                    data = new byte[2210];
                    System.arraycopy(wots.getAddress(), 0, data, 0, 2208);
                    data = BASE32.encode(data);
                    text = new String(data);
                }
            }
            // A null colour leaves the choice of colour to QRCodeService.
            QRCodeService.encode(text, secret ? COLOR_QR_WITH_SECRET : null, destination);
        } finally {
            SecurityUtils.clear(data);
            SecurityUtils.clear(text);
        }
    }
    
    @Override
    public WOTS deserializeQRWOTS(Path filePath) throws Exception {
        String data = null;
        byte[] buffer = null;
        byte[] bAddress = null;
        byte[] bSecret = null;
        
        try {
            data = QRCodeService.decode(filePath.toUri().toURL());
            // The payload kind is chosen by text length: a hex tag, 3536 Base32 characters for an
            // address alone, or 3584 for address then secret; any other length throws. For example
            // a 3584-character text decodes to 2240 bytes, split into bytes 0 to 2207 as address
            // and 2208 to 2239 as secret.
            switch (data.length()) {
            case Tag.STRING_LENGTH : { // Hex tag only
                byte[] tag = Utils.hexToBytes(data);
                // A tag that Tag.isValid rejects yields a WOTS with no address, tag or secret.
                return new WOTS(null, Tag.isValid(tag) ? tag : null, null);
            }
            case 3536 : { // Base32 address
                buffer = BASE32.decode(data);
                bAddress = new byte[2208];
                System.arraycopy(buffer, 0, bAddress, 0, 2208);
                // An invalid embedded tag becomes null rather than an error, as in the legacy
                // reader.
                byte[] tag = Tag.getTag(bAddress);
                return new WOTS(bAddress, Tag.isValid(tag) ? tag : null, null);
            }
            case 3584 : { // Base32 address followed by secret
                buffer = BASE32.decode(data);
                bAddress = new byte[2208];
                System.arraycopy(buffer, 0, bAddress, 0, 2208);
                byte[] tag = Tag.getTag(bAddress);
                bSecret = new byte[32];
                System.arraycopy(buffer, 2208, bSecret, 0, 32);
                return new WOTS(bAddress, Tag.isValid(tag) ? tag : null, bSecret);
            }
            default:
                throw new Exception("Unhandled data length " + data.length());
            }
        } finally {
            SecurityUtils.clear(data);
            SecurityUtils.clear(buffer);
            SecurityUtils.clear(bAddress);
            SecurityUtils.clear(bSecret);
        }
    }
    
    @Override
    public byte[] serializeMTXDestination(MTXDestination mtxDestination) throws Exception {
        List<MultiDestinationEntry> multiDestinationEntries = new ArrayList<>();
        // Each destination's hex tag becomes bytes paired with its amount, in the order getEntries
        // returns them.
        for (MTXDestinationEntry mde : mtxDestination.getEntries())
            multiDestinationEntries.add(new MultiDestinationEntry(Utils.hexToBytes(mde.getTag()), mde.getAmount()));
        return Transaction.serializeMTXDestinationAddress(multiDestinationEntries);
    }

    @Override
    public TransactionModel parseTransaction(byte[] serial) throws Exception {
        // Decoding goes bytes, then Datagram, then Transaction, so malformed input fails in
        // whichever parser rejects it first.
        Datagram datagram = Datagram.of(serial);
        Transaction transaction = Transaction.of(datagram);
        return new TransactionModelImpl(transaction);
    }

    @Override
    public byte[] getTag(byte[] address) {
        return Tag.getTag(address);
    }
    
    @Override
    public byte[] tag(byte[] address, byte[] tag) {
        return Tag.tag(address, tag);
    }

    @Override
    public boolean isValidTag(String tag) {
        return Tag.isValid(tag);
    }
    
    @Override
    public String randomMnemonic() {
        // Draws 24 distinct word indices, skipping repeats, and joins the words with single
        // spaces, trimming the trailing one. The 10000-draw cap only bites when the list holds
        // fewer than 24 words, where the loop cannot finish and throws; an empty list makes
        // nextInt throw at once.
        SecureRandom secureRandom = new SecureRandom();
        StringBuilder mnemonic = new StringBuilder();
        List<Integer> picked = new ArrayList<>();
        for (int i = 0; i < 10000; i++) {
            if (picked.size() >= 24)
                return mnemonic.toString().trim();
            int index = secureRandom.nextInt(seedWords.size());
            if (!picked.contains(index)) {
                picked.add(index);
                mnemonic.append(seedWords.get(index)).append(" ");
            }
        }
        throw new RuntimeException("Could not generate secured mnemonic after 10000 try");
    }
    
    @Override
    public String validateMnemonic(String mnemonic) {
        // Returns null when the phrase is acceptable, otherwise the first problem found, checked
        // in this order: empty, edge whitespace, characters, then words.
        if (mnemonic == null || mnemonic.isEmpty())
            return "Empty mnemonic";
        
        // Check for white space
        if (Character.isWhitespace(mnemonic.charAt(0)))
            return "Mnemonic cannot start with white space";
        if (Character.isWhitespace(mnemonic.charAt(mnemonic.length() - 1)))
            return "Mnemonic cannot end with white space";
        // Only single ASCII spaces between words and lowercase letters a to z pass; a tab, a
        // doubled space or an uppercase letter is reported with its index.
        for (int i = 0; i < mnemonic.length(); i++) {
            char c = mnemonic.charAt(i);
            if (Character.isWhitespace(c)) {
                if (c != ' ')
                    return "Invalid white space at index " + i;
                else if (i > 0 && Character.isWhitespace(mnemonic.charAt(i - 1)))
                    return "Mnemonic cannot have consecutive white space (index " + i + ")";
            } else if (c < 'a' || c > 'z')
                return "Invalid char '" + c + "' at index " + i;
        }
        
        // Check for words
        List<String> words = new ArrayList<>();
        // Words are collected and their letters summed; a repeated word is rejected even when
        // everything else is valid.
        String[] buffer = mnemonic.split("( )");
        int totalChar = 0;
        for (int i = 0; i < buffer.length; i++) {
            String word = buffer[i];
            for (int j = 0; j < word.length(); j++) {
                if (Character.isWhitespace(word.charAt(j)))
                    return "Words nº" + (i + 1) + " '" + word + "' contains a white space";
            }
            if (word.isEmpty())
                return "Words nº" + (i + 1) + " is empty";
            if (words.contains(word))
                return "Duplicate word '" + word + "'";
            words.add(word);
            totalChar += word.length();
        }
        // Letters are checked before words: twelve 2-letter words total 24 letters and fail here,
        // while twelve 3-letter words total 36 and pass both limits.
        if (totalChar < MNEMONIC_MIN_CHARACTERS)
            return "Mnemonic phrase must be a at least " + MNEMONIC_MIN_CHARACTERS + " character long";
        if (words.size() < MNEMONIC_MIN_WORDS)
            return "Mnemonic phrase must be a at least " + MNEMONIC_MIN_WORDS + " word long";
        
        return null;
    }
    
    @Override
    public byte[] deterministicSeed(String mnemonic, char[] passphrase) throws Exception {
        // A null mnemonic throws here; the passphrase is handed on unchanged.
        return SecurityUtils.bip39DeterministicSeed(mnemonic.toCharArray(), passphrase);
    }
    
    @Override
    public <D extends Map<Integer, WOTS>> D deterministicWOTS(byte[] deterministicSeed, int fromId, int size, D destination) throws Exception {
        // Fills ids fromId to fromId + size - 1, e.g. fromId 5 and size 3 gives 5, 6, 7; a size of
        // zero or less adds nothing, and an id already in the map is replaced.
        int id = fromId;
        for (int i = 0; i < size; i++) {
            log.info("Generating deterministic WOTS id " + id);
            Account account = Wallet.deterministicAccount(deterministicSeed, id, null, null);
            WOTS wots = new WOTS(account.getAddress(), account.getTag(), account.getSecret());
            destination.put(id, wots);
            id++;
        }
        return destination;
    }
    
    @Override
    public byte[] sign(byte[] sourceWots, byte[] sourceSecret, BigInteger sourceBalance, byte[] destinationWots, byte[] changeWots, BigInteger payment, BigInteger fee, BigInteger changeAmount) throws Exception {
        // The argument order differs from Transaction.sign, which takes the amounts first and the
        // WOTS and secret after; the signed transaction comes back in datagram byte form.
        return Transaction.sign(sourceBalance, payment, fee, changeAmount, sourceWots, sourceSecret, destinationWots, changeWots).toDatagram().serialize();
    }
    
    @Override
    public String validateTransaction(TransactionModel transaction) throws Exception {
        BigInteger minFee;
        // A multi-destination transaction owes the default fee once per destination, e.g. three
        // entries with a default fee of 500 need at least 1500; any other transaction needs the
        // default fee once.
        if (transaction.isMTX())
            minFee = getDefaultTransactionFee().multiply(BigInteger.valueOf(transaction.getMTXDestination().getEntries().size()));
        else
            minFee = getDefaultTransactionFee();
        return Transaction.validate(Transaction.of(transaction.serialize()), minFee);
    }

    @Override
    public String getTxId(String wots) throws Exception {
        // Rejects hex that does not decode to exactly 2208 bytes, the WOTS length used throughout
        // this class, then returns the hex of its Draderen.hash.
        byte[] bwots = Utils.hexToBytes(wots);
        if (bwots.length != 2208)
            throw new IllegalArgumentException("Invalid WOTS");
        return Utils.bytesToHex(Draderen.hash(bwots));
    }
}
