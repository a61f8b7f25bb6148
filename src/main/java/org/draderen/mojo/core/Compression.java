/*
 * Converts byte arrays between raw and compressed form for one of two algorithms, chosen by name
 * through CompressionAlgorithm.from. deflate and inflate both switch on the algorithm. Gzip runs
 * the data through the JDK GZIP streams entirely in memory, while Raw passes the bytes through.
 */
package org.draderen.mojo.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class Compression {

    public static enum CompressionAlgorithm {
        Gzip,
        Raw;

        public static CompressionAlgorithm from(String algo) {
            if (algo == null)
                return null;
            // Matching ignores case, so "gzip" and "GZIP" both give Gzip. A null or unknown name
            // returns null, and switching on that null in deflate or inflate throws a
            // NullPointerException.
            algo = algo.toUpperCase(Locale.ENGLISH);
            for (CompressionAlgorithm ca : CompressionAlgorithm.values()) {
                if (ca.name().toUpperCase(Locale.ENGLISH).equals(algo))
                    return ca;
            }
            return null;
        }
    }

    public static byte[] deflate(CompressionAlgorithm algorithm, byte[] rawData)
            throws IOException {
        byte[] compressed;
        switch (algorithm) {
            case Gzip:
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                GZIPOutputStream gos = new GZIPOutputStream(baos);
                gos.write(rawData);
                gos.flush();
                // Closing finishes the GZIP stream and writes its trailer; the bytes must be taken
                // only after this, since flush alone leaves the output incomplete.
                gos.close();
                compressed = baos.toByteArray();
                break;

            case Raw:
                // deflate returns a copy in Raw mode.
                compressed = Arrays.copyOf(rawData, rawData.length);
                break;

            default:
                throw new IllegalArgumentException("Unhandled compression " + algorithm);
        }
        return compressed;
    }

    public static byte[] inflate(CompressionAlgorithm algorithm, byte[] compressedData)
            throws IOException {
        byte[] raw;
        switch (algorithm) {
            case Gzip:
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ByteArrayInputStream bais = new ByteArrayInputStream(compressedData);
                GZIPInputStream gis = new GZIPInputStream(bais);
                try {
                    int read;
                    byte[] buffer = new byte[4096];
                    // Reads in 4096-byte chunks until the stream reports -1, so output of any size
                    // is gathered.
                    while ((read = gis.read(buffer)) > -1) {
                        baos.write(buffer, 0, read);
                    }
                } finally {
                    // Closed even when corrupt input throws partway through reading.
                    gis.close();
                }
                raw = baos.toByteArray();
                break;

            case Raw:
                // Unlike deflate, Raw inflate returns the input array itself, so changes to either
                // are seen through the other.
                raw = compressedData;
                break;

            default:
                throw new IllegalArgumentException("Unhandled compression " + algorithm);
        }
        return raw;
    }
}
