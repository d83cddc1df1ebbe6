// Stand-in for the obfuscated connector of the TY audio-jack SDK: asks the reader in the jack
// for its PN and builds sessions from configurations.
package com.cylalix.audio.manager.util;

import com.cylalix.audio.driver.core.SdkDriver;
import com.cylalix.audio.manager.DeviceSession;
import com.cylalix.audio.manager.model.DeviceConfig;
import com.cylalix.driver.TyTestReader;

public class DeviceConnector {

    private static DeviceSession session;

    /** PN of the reader in the jack at the open baud mode, or null. */
    public static String a() {
        if (SdkDriver.c() < 0) {
            return null;
        }
        return d((DeviceSession) null);
    }

    public static void a(DeviceSession s) {
        session = s;
    }

    public static DeviceSession a(DeviceConfig config, int baudOrTimeout) {
        return new DeviceSession(config);
    }

    /** Makes s the session in use and starts it. */
    public static void b(DeviceSession s) {
        session = s;
        if (s != null) {
            s.a();
        }
    }

    /** Starts s and checks the reader answers. */
    public static boolean c(DeviceSession s) {
        s.a();
        return d(s) != null;
    }

    /** PN reported through s (or directly when s is null). */
    public static String d(DeviceSession s) {
        byte[] cmd = TyTestReader.hex("FE01010300");
        byte[] reply = new byte[300];
        TyTestReader reader = TyTestReader.at("AUDIO");
        if (s == null) {
            reader.connect();
        }
        int n = s == null ? reader.transceive(cmd, cmd.length, reply, SdkDriver.timeout())
                : s.a(cmd, cmd.length, reply, SdkDriver.timeout());
        if (n < 4 || reply[n - 2] != (byte) 0x90 || reply[n - 1] != 0x00) {
            return null;
        }
        return new String(reply, 2, reply[1] & 0xff);
    }
}
