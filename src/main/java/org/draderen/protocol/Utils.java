/*
 * Stateless helpers used across the protocol: hex and byte conversions, unsigned and little-endian
 * number parsing, SHA-256 hashing, and text formatting for addresses, sizes, durations, exceptions
 * and stack traces. Most numeric conversions pass through hexToBytes and fit, which together give
 * each result an exact byte length. The address formatters rely on Tag for the tag position and
 * validity rule. One shared SecureRandom backs getRandomId and the default ID_SUPPLIER.
 */
package org.draderen.protocol;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Supplier;

/**
 * This class helps to handle specifics code or helpers.
 */
public class Utils {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Not final, so it can be reassigned; by default each call draws a fresh id from getRandomId.
     */
    public static Supplier<Short> ID_SUPPLIER = new Supplier<Short>() {
        @Override
        public Short get() {
            return Utils.getRandomId();
        }
    };

    /**
     * 2208 zero bytes, rendered as 4416 '0' characters; its tag bytes are zero, so Tag treats it
     * as untagged.
     */
    public static final String DUMMY_ADDRESS =
            Utils.bytesToHex(new byte[2208]);

    public static RandomAccessFile openFile(Path path) throws IOException {
        // Opens the file read-only; the caller owns the returned handle and must close it.
        return new RandomAccessFile(path.toFile(), "r");
    }

    public static byte[] sha256(byte[] data) {
        return sha256(data, 0, data.length);
    }

    public static byte[] sha256(byte[] data, int offset, int length) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // Copies only when a sub-range is requested; hashing the whole array needs no copy.
            if ((offset != 0) || (length != data.length))
                data = Arrays.copyOfRange(data, offset, offset + length);

            return sha256.digest(data);
        } catch (NoSuchAlgorithmException ex) {
            // SHA-256 is a required algorithm on every Java platform, so this wrap only turns the
            // checked exception into an unchecked one.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Parses a hexadecimal string to its binary representation in order of
     * appearance.
     **/
    public static byte[] hexToBytes(String hex) {
        StringBuilder sb = new StringBuilder(hex);
        if (hex.toUpperCase(Locale.ENGLISH).startsWith("0X")) {
            sb = sb.delete(0, 2);
        }
        // The parity test uses the original string, which gives the same result because the
        // removed "0x" prefix has even length. Padding one leading zero keeps the result at half
        // the digit count, e.g. "102" becomes "0102" and then {0x01, 0x02}.
        if (hex.length() % 2 != 0) {
            sb.insert(0, '0');
        }
        hex = sb.toString();
        // BigInteger.toByteArray may add a sign byte or drop leading zeros, so fit restores the
        // exact length: "ff" yields {0x00, 0xff} trimmed to {0xff}, and "0001" yields {0x01}
        // padded to {0x00, 0x01}.
        return fit(new BigInteger(hex, 16).toByteArray(), hex.length() >> 1);
    }

    public static String bytesToHex(byte[] bytes) {
        return bytesToHex(bytes, 0, bytes.length);
    }

    public static String bytesToHex(byte[] bytes, int offset, int length) {
        // Each byte becomes two lowercase hex digits, high nibble first.
        char[] hexChars = new char[length << 1];
        for (int j = 0, v; j < length; j++) {
            v = bytes[j + offset] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] toLittleEndian(byte[] value) {
        return toLittleEndian(value, 0, value.length);
    }

    /**
     * Reverse the order of a byte array
     **/
    public static byte[] toLittleEndian(byte[] buffer, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(buffer, offset, copy, 0, length);
        // Swaps mirrored pairs up to the midpoint; with an odd length the middle byte stays in
        // place.
        for (int i = 0; i < copy.length >> 1; i++) {
            byte temp = copy[i];
            copy[i] = copy[copy.length - i - 1];
            copy[copy.length - i - 1] = temp;
        }
        return copy;
    }

    public static BigInteger parseUnsignedBytes(byte[] value) {
        return parseUnsignedBytes(value, 0, value.length);
    }

    public static BigInteger parseUnsignedBytes(byte[] value, int offset, int length) {
        // 2^(8 * length), added below to turn a negative two's-complement reading into its
        // unsigned value.
        BigInteger bref = BigInteger.ONE.shiftLeft(length << 3);
        byte[] buffer;
        if (offset == 0 && value.length == length) {
            // The whole-array case reuses the caller's array, which BigInteger only reads.
            buffer = value;
        } else {
            buffer = new byte[length];
            System.arraycopy(value, offset, buffer, 0, length);
        }

        BigInteger bi = new BigInteger(buffer);
        if (bi.compareTo(BigInteger.ZERO) < 0) {
            // Example: {0xFF} reads as -1, and -1 + 256 gives 255.
            bi = bi.add(bref);
            if (bi.compareTo(bref) >= 0 || bi.compareTo(BigInteger.ZERO) < 0) {
                throw new RuntimeException("Out  of range");
            }
        }
        return bi;
    }

    public static byte[] toBytes(long value, int length) {
        // Long.toHexString renders negative values as 16 digits of two's complement, so a negative
        // value always decodes to 8 bytes and then needs fit to succeed at a smaller length.
        byte[] data = hexToBytes(Long.toHexString(value));
        if (data.length == length) {
            return data;
        }

        // Example: 258 with length 4 gives hex "102", then {0x01, 0x02}, padded to {0x00, 0x00,
        // 0x01, 0x02}.
        return fit(data, length);
    }

    /**
     * Converts a long value to a little-endian byte array of the given length.
     **/
    public static byte[] toLittleEndian(long value, int length) {
        byte[] data = hexToBytes(Long.toHexString(value));
        if (data.length != length) {
            data = fit(data, length);
        }
        // Same example reversed: 258 with length 4 gives {0x02, 0x01, 0x00, 0x00}.
        return toLittleEndian(data);
    }

    /**
     * Fits the given bin array to the specified size by removing or adding
     * the needed quantity of zeros at its head.
     **/
    public static byte[] fit(byte[] bytes, int length) {
        int diff = bytes.length - length;
        byte[] fit = new byte[length];
        if (diff > 0) {
            byte[] trim = new byte[diff];
            System.arraycopy(bytes, 0, trim, 0, diff);
            // The dropped head reads as zero only if every byte in it is 0x00, so trimming never
            // discards significant data.
            BigInteger bi = new BigInteger(trim);
            if (bi.compareTo(BigInteger.ZERO) == 0) {
                System.arraycopy(bytes, diff, fit, 0, length);
            } else {
                throw new IllegalArgumentException("Bytes array truncated (buffer overflow)");
            }
        } else {
            // A negative diff is the number of leading zero bytes added; a zero diff copies the
            // array unchanged.
            System.arraycopy(bytes, 0, fit, -diff, bytes.length);
        }
        return fit;
    }

    public static BigInteger readUnsigned(byte[] data) {
        return parseUnsignedBytes(data);
    }

    public static BigInteger readUnsigned(byte[] data, int offset, int length) {
        return parseUnsignedBytes(data, offset, length);
    }

    public static BigInteger readLittleEndianUnsigned(ByteBuffer bb, byte[] buffer) {
        bb.get(buffer);
        return readLittleEndianUnsigned(buffer);
    }

    public static BigInteger readLittleEndianUnsigned(byte[] value) {
        return readLittleEndianUnsigned(value, 0, value.length);
    }

    public static BigInteger readLittleEndianUnsigned(byte[] buffer, int offset, int length) {
        // The bytes are reversed into a fresh array first, so the caller's buffer is not modified.
        return parseUnsignedBytes(toLittleEndian(buffer, offset, length));
    }

    public static short byteToUnsigned(byte b) {
        return (short) Byte.toUnsignedInt(b);
    }

    public static short[] bytesToUnsigned(byte[] data) {
        return bytesToUnsigned(data, new short[data.length]);
    }

    public static short[] bytesToUnsigned(byte[] data, short[] destination) {
        if (data.length != destination.length) {
            throw new IllegalArgumentException("Different size");
        }
        for (int i = 0; i < data.length; i++) {
            destination[i] = (short) Byte.toUnsignedInt(data[i]);
        }
        return destination;
    }

    public static String sanitizeHaiku(String haiku) {
        if (haiku == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        int passed = 0;

        for (char c : haiku.toCharArray()) {
            // - stop after more than 10 consecutive rejected characters
            if (passed > 10) {
                break;
            }
            // - newlines and spaces become spaces
            if (c == '\n' || c == ' ') {
                sb.append(' ');
                passed = 0;
                continue;
            }
            // - alphabet exceptions
            if (c == '-' || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                sb.append(c);
                passed = 0;
            } else {
                ++passed;
            }
        }
        return sb.toString();
    }

    public static String trimAddress(String address) {
        if (address == null) {
            return null;
        }

        // The address must have at least 64 characters, and Tag.isTagged then needs the string to
        // decode to at least 2208 bytes, or it throws.
        StringBuilder sb = new StringBuilder(address.substring(0, 64)).append("...");
        if (Tag.isTagged(address)) {
            sb.append(Tag.getTag(address));
        }
        return sb.toString();
    }

    public static String trimHash(String hash) {
        if (hash == null) {
            return null;
        }
        return new StringBuilder(hash.substring(0, 16)).toString();
    }

    public static String getBlockFileName(BigInteger height) {
        // Example: height 255 gives "b00000000000000ff.bc"; heights with more than 16 hex digits
        // are not padded and give longer names.
        StringBuilder sb = new StringBuilder(height.toString(16));
        while (sb.length() < 16) {
            sb.insert(0, "0");
        }
        sb.insert(0, "b");
        sb.append(".bc");
        return sb.toString();
    }

    public static short getRandomId() {
        // The bound is exclusive, so ids fall in 0 to 32765 and the cast never wraps.
        int rand = Utils.RANDOM.nextInt(Short.MAX_VALUE - 1);
        return (short) rand;
    }

    public static BigInteger zeroIfNull(BigInteger bi) {
        return bi == null ? BigInteger.ZERO : bi;
    }

    public static String formatException(Throwable t) {
        if (t == null) {
            return null;
        }
        Throwable cause = t.getCause();
        // Causes are formatted first, recursively, so each level's text ends with "Caused by "
        // followed by the whole text of its cause.
        String msg = (cause == null) ? null : formatException(cause);
        return formatException(t.getClass(), msg, t.toString(), t.getStackTrace());
    }

    private static String formatException(
            Class<?> exceptionClass,
            String cause,
            String msg,
            StackTraceElement[] exceptionStack) {
        StringBuilder builder = new StringBuilder();
        // Throwable.toString normally supplies the message, so the class name is only a fallback.
        if (msg == null) {
            builder.append(exceptionClass.getName());
        } else {
            builder.append(msg);
        }
        if (exceptionStack != null) {
            builder.append(System.lineSeparator());
            for (int i = 0; i < exceptionStack.length; i++) {
                String stackElement = exceptionStack[i].toString();
                builder.append(stackElement + System.lineSeparator());
            }
        }
        if (cause != null) {
            builder.append("Caused by " + cause);
        }
        return builder.toString();
    }

    public static String simpleClassName(String fullName) {
        String[] buffer = fullName.split("\\.");
        return buffer[buffer.length - 1];
    }

    public static String formatStack(Thread thread) {
        StackTraceElement[] stack = thread.getStackTrace();
        return formatStack(stack, null);
    }

    public static String formatStack(Thread thread, int maxDepth) {
        if (maxDepth <= 0) {
            throw new IllegalArgumentException("Max depth must be positive");
        }
        StackTraceElement[] stack = thread.getStackTrace();
        return formatStack(stack, Integer.valueOf(maxDepth));
    }

    private static String formatStack(StackTraceElement[] stack, Integer maxDepth) {
        StringBuilder sb = new StringBuilder();
        // first 2 entries are Thread and Utils methods
        int upperBound = (maxDepth == null) ? stack.length : Math.min(stack.length, 2 + maxDepth);
        for (int i = 2; i < upperBound; i++) {
            StackTraceElement ste = stack[i];
            // Each frame is inserted at the front, so the output runs from the outermost caller to
            // the innermost, as "Class.method:line" joined by " -> ".
            sb.insert(0, ste.getLineNumber()).insert(0, ":")
                    .insert(0, ste.getMethodName()).insert(0, ".")
                    .insert(0, simpleClassName(ste.getClassName()));
            if (i + 1 < upperBound) {
                sb.insert(0, " -> ");
            }
        }
        return sb.toString();
    }

    public static String humanReadableAddress(String address) {
        if (address == null) {
            return null;
        }
        byte[] serial = Utils.hexToBytes(address);
        return humanReadableAddress(serial);
    }

    public static String humanReadableAddress(byte[] address) {
        return humanReadableAddress(address, 0, address.length);
    }

    public static String humanReadableAddress(byte[] address, int offset, int length) {
        if (address == null) {
            return null;
        }
        // A length of exactly 12 is taken as a bare tag. Any other length goes to Tag.isTagged,
        // which ignores length and needs 2208 bytes after the offset, or it throws.
        if (length == Tag.LENGTH) {
            return new StringBuilder("tag:").append(Utils.bytesToHex(address, offset, Tag.LENGTH)).toString();
        }
        if (Tag.isTagged(address, offset)) {
            return new StringBuilder("tag:").append(Utils.bytesToHex(address, offset + Tag.OFFSET, Tag.LENGTH)).toString();
        }
        // An untagged address is shown by its first 32 bytes only.
        return new StringBuilder("wots:").append(Utils.bytesToHex(address, offset, 32)).toString();
    }

    public static String humanReadableByteCount(long bytes) {
        return Utils.humanReadableByteCount(bytes, true);
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        // exp is the largest power of the unit not above bytes: 1500 in SI mode gives exp 1 and
        // "1.5 kB", and 2048 in binary mode gives "2.0 KiB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        // String.format uses the default locale, so the decimal separator can differ between
        // machines.
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String humanReadableDuration(Duration duration) {
        // Milliseconds below a whole second are truncated.
        long s = duration.toMillis() / 1000L;
        if (s >= 86400L) {
            // Example: 90061 seconds gives "1d 1h01m01s"; below a day, 3725 seconds gives
            // "1h02m05s".
            return String.format(
                    "%dd %dh%02dm%02ds",
                    s / 86400L,
                    (s % 86400L) / 3600L,
                    (s % 3600L) / 60L,
                    s % 60L
            );
        } else {
            return String.format("%dh%02dm%02ds",
                    s / 3600L,
                    (s % 3600L) / 60L,
                    s % 60L
            );
        }
    }

    public static boolean areEquals(byte[] bytes1, int offset1, byte[] bytes2, int offset2, int length) {
        // No bounds checks are made beyond Java's own, and a length of zero returns true.
        for (int i = 0; i < length; i++) {
            if (bytes1[offset1 + i] != bytes2[offset2 + i])
                return false;
        }
        return true;
    }

}
