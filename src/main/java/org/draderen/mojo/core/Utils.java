/*
 * Helpers used by the wallet code on top of the protocol Utils. They do exact-length reads and
 * SHA-256 digests of a section of a WalletFile, produce UTC timestamps formatted to the
 * millisecond, and render an exception together with its causes as text.
 */
package org.draderen.mojo.core;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.time.Clock;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.draderen.mojo.core.wallet.WalletFile;

public abstract class Utils
        extends org.draderen.protocol.Utils {

    private static final DateTimeFormatter DATETIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    public static byte[] read(WalletFile walletFile, byte[] destination)
            throws IOException {
        // Partial reads are added up until the array is full. For a 16-byte array, reads of 10
        // bytes and then -1 leave the total at 10, and an IOException is thrown.
        int read, total = 0;
        while (total < destination.length
                && (read = walletFile.read(destination, total, destination.length - total)) > -1) {
            total += read;
        }
        if (total < destination.length) {
            throw new IOException("End of file");
        }
        return destination;
    }

    /**
     * LocalDateTime carries no zone; the value is the current UTC wall-clock time.
     */
    public static LocalDateTime getUTCTime() {
        return LocalDateTime.now(Clock.systemUTC());
    }

    public static String format(LocalDateTime localDateTime) {
        return localDateTime.format(DATETIME_FORMATTER);
    }

    public static String getUTCTimeString() {
        return format(getUTCTime());
    }

    /**
     * Compute an SHA256 hash on a file section.
     *
     * @return the digested file section
     * @throws java.io.IOException if the file ends before the section does
     */
    public static byte[] sha256(WalletFile wf, int offset, long length, byte[] buffer)
            throws IOException, NoSuchAlgorithmException {
        // Seeks first, so the digest covers the section starting at offset whatever the current
        // file position is.
        wf.seek(offset);
        int read;
        SHA256 sha256 = new SHA256();
        long remaining = length;
        // Each read is capped by the bytes left. With a 4096-byte buffer and length 10000, the
        // reads request 4096, 4096 and 1808 bytes, so nothing past the section is hashed.
        while (remaining > 0 && (read = wf.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > -1) {
            sha256.update(buffer, 0, read);
            remaining -= read;
        }
        if (remaining > 0)
            throw new IOException("End of file");
        return sha256.digest();
    }

    public static String formatException(Throwable t) {
        if (t == null)
            return null;
        Throwable cause = t.getCause();
        // Recurses through the cause chain, so each nested cause is rendered with its own stack
        // and its own cause.
        String msg = cause == null ? null : formatException(cause);
        return formatException(t.getClass(), msg, t.toString(), t.getStackTrace());
    }

    private static String formatException(Class<?> exceptionClass, String cause, String msg, StackTraceElement[] exceptionStack) {
        StringBuilder builder = new StringBuilder();
        if (msg != null) {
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
            // The already formatted cause text is appended after the stack lines, giving one block
            // per exception.
            builder.append("Caused by " + cause);
        }
        return builder.toString();
    }
}
