/*
 * Pairs a name with a byte array; the constructor stores the same array reference that getBytes
 * returns, so a change made to it through either side is seen by the other.
 */
package com.norlemex.device;

public class NamedData {
    private String name;
    private byte[] bytes;

    public NamedData(String name, byte[] bytes) {
        this.name = name;
        this.bytes = bytes;
    }

    public String getName() {
        return name;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
