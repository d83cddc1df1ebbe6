package com.landicorp.file;

/**
 * Test data for the transfer tests.
 */
public class FileCfg {

    /**
     * size bytes counting up from start (wrapping at 256), e.g. (4, 1) gives 01 02 03 04.
     */
    public static byte[] createBuf(int size, int start) {
        byte[] buf = new byte[size];
        for (int i = 0; i < size; i++) {
            buf[i] = (byte) (start + i);
        }
        return buf;
    }
}
