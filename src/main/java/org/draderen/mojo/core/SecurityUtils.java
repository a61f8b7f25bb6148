package org.draderen.mojo.core;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.draderen.mojo.core.wallet.WalletFile;

public abstract class SecurityUtils {
    /**
     * Wallet encryption algorithm.
     */
    static public final String ENCRYPTION_ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * Key algorithm for wallet encryption.
     */
    static public final String KEY_ALGORITHM = "AES";
    /**
     * Minimum PBKDF2 iteration count.
     */
    static public final int MIN_PBKDF2_ITERATION = 10000;
    /**
     * Length of the salt used for the encryption.
     */
    static public final int SALT_LENGTH = 64;
    /**
     * Length of the IV used for the encryption.
     */
    static public final int IV_LENGTH = 16;
    /**
     * Hash length.
     */
    static public final int HASH_LENGTH = 32;

    /**
     * Random generator used to generate salts.
     */
    private static final SecureRandom SALTING_SECURE_RANDOM = new SecureRandom();

    /**
     * Derives a BIP39 deterministic seed from a mnemonic and an optional passphrase.
     *
     * @return seed hash
     */
    public static byte[] bip39DeterministicSeed(char[] mnemonic, char[] passphrase)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The BIP39 salt is "mnemonic" followed by the passphrase. A null passphrase gives just
        // "mnemonic".
        final String saltheader = "mnemonic";
        CharBuffer saltPhrase;
        if (passphrase == null) {
            saltPhrase = CharBuffer.wrap(saltheader);
        } else {
            saltPhrase = CharBuffer.allocate(saltheader.length() + passphrase.length)
                    .append(saltheader)
                    .append(CharBuffer.wrap(passphrase));
        }
        // The appends leave the position at the end of the buffer. Without this reset the encoder
        // would see no characters and the salt would be only what the position allows.
        saltPhrase.position(0);
        ByteBuffer bb = StandardCharsets.UTF_8.encode(saltPhrase);
        bb.position(0);
        // The limit is the UTF-8 byte count, which can exceed the char count for non-ASCII
        // passphrases.
        byte[] salt = new byte[bb.limit()];
        bb.get(salt);
        // 2048 iterations of PBKDF2-HMAC-SHA512 with a 512-bit output give the 64-byte BIP39 seed.
        PBEKeySpec spec = new PBEKeySpec(mnemonic, salt, 2048, 512);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
        return skf.generateSecret(spec).getEncoded();
    }

    /**
     * Compute a key for wallet encryption. The password and the intermediate key bytes are cleared.
     */
    public static Key key(char[] password, int pbkdf2Iteration, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // A 128-bit output gives a 16-byte AES-128 key.
        PBEKeySpec spec = new PBEKeySpec(password, salt, pbkdf2Iteration, 128);
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        byte[] key = skf.generateSecret(spec).getEncoded();
        SecretKeySpec keySpec = new SecretKeySpec(key, KEY_ALGORITHM);
        // The caller's password array is overwritten with '?' and cannot be reused. SecretKeySpec
        // keeps its own copy of the key bytes, so clearing key does not affect the returned key.
        clear(password);
        clear(key);
        return keySpec;
    }

    public static byte[] salt(SecureRandom secureRandom) {
        // Each call gives a fresh 64-byte salt.
        byte[] salt = new byte[SALT_LENGTH];
        secureRandom.nextBytes(salt);
        return salt;
    }

    public static IvParameterSpec generateIV(SecureRandom secureRandom) {
        byte[] iv = new byte[IV_LENGTH];
        secureRandom.nextBytes(iv);
        return new IvParameterSpec(iv);
    }

    public static IvParameterSpec readIV(WalletFile raf) throws IOException {
        // Reads exactly 16 bytes, or throws IOException if the file ends first.
        byte[] buffer = Utils.read(raf, new byte[IV_LENGTH]);
        return new IvParameterSpec(buffer);
    }

    public static Cipher getCipher()
            throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Returns a new instance on every call, since Cipher objects hold per-operation state.
        return Cipher.getInstance(ENCRYPTION_ALGORITHM);
    }

    public static SecureRandom getSaltingSecureRandom() {
        return SALTING_SECURE_RANDOM;
    }

    /**
     * Does nothing: strings are immutable and cannot be erased.
     */
    public static void clear(String string) {
        if (string == null)
            return;
    }

    /**
     * Overwrites the chars once they are no longer needed.
     */
    public static void clear(char[] chars) {
        if (chars == null)
            return;
        for (int i = 0; i < chars.length; i++)
            chars[i] = '?';
    }


    /**
     * Zeroes the bytes once they are no longer needed.
     */
    public static void clear(byte[] bytes) {
        if (bytes == null)
            return;
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = 0;
    }
}
