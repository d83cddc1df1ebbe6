// Stand-in for the obfuscated core of the TY audio-jack SDK (the FSK/F2F modem driver). It
// keeps the baud mode and the audio settings the manager chooses; frames go through
// DeviceSession to the stand-in reader in the jack (TyTestReader "AUDIO").
package com.cylalix.audio.driver.core;

import com.cylalix.driver.TyTestReader;

public class SdkDriver {

    private static int baudMode = -1;
    private static int timeout = 3000;
    private static boolean immediate = true;
    private static boolean volumeMax = false;

    /** Opens the modem at baud mode (3 = 14700, 0 = 3675); true when the jack holds a reader. */
    public static boolean a(int mode) {
        baudMode = mode;
        return TyTestReader.at("AUDIO").connect();
    }

    /** Releases the modem. */
    public static void b() {
        baudMode = -1;
    }

    public static void b(boolean maxVolume) {
        volumeMax = maxVolume;
    }

    /** Baud mode in use. */
    public static int c() {
        return baudMode;
    }

    public static void c(boolean sendImmediately) {
        immediate = sendImmediately;
    }

    /** Query timeout in ms. */
    public static void d(int millis) {
        timeout = millis;
    }

    /** Response timeout in ms. */
    public static void e(int millis) {
        timeout = millis;
    }

    public static int timeout() {
        return timeout;
    }
}
