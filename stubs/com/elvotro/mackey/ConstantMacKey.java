// Stand-in for the reader vendor's table of per-customer frame MAC keys (com.elvotro.mackey, closed
// vendor data that can't be had). Without it no customer has a key, so frames between the SDK and
// the reader go without the 4-byte MAC and random.
package com.elvotro.mackey;

public class ConstantMacKey {

    /** The 32-hex frame MAC key of a customer (by Customer ordinal), or null when it has none. */
    public static String getMacKey(int customer) {
        return null;
    }
}
