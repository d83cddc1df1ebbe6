package smit.sdk.libs;

import smit.app.lib.TypeConvert;

public class ByteCodec {

    public static String toHex(byte[] data) {
        return TypeConvert.bytesToHexString(data);
    }

    public static byte[] fromHex(String hex) {
        return TypeConvert.hexStringToBytes(hex);
    }

    /**
     * Hex text of a BLE notification to bytes.
     */
    public static byte[] decode(String hex) {
        return fromHex(hex);
    }
}
