/*
 * Wraps a byte array as one workfield sector, stored and returned without copying.
 */
package org.draderen.protocol.algo.v24;

public class Sector {
    private final byte[] data;

    public Sector(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
