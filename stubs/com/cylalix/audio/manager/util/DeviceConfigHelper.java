// Stand-in for the obfuscated configuration helper of the TY audio-jack SDK: the reader
// models the SDK ships settings for, and look-up of a model's configuration.
package com.cylalix.audio.manager.util;

import android.content.Context;
import android.os.Build;

import com.cylalix.audio.manager.model.DeviceConfig;
import com.cylalix.audio.manager.model.WaitAckResult;

import java.util.ArrayList;
import java.util.List;

public class DeviceConfigHelper {

    private static final String[] PNS = { "D20063240", "A10071623", "P20071220", "A100071142", "D60063314", "D100" };
    private static final String[] DRIVERS = { "VI", "I", "II", "III", "IV", "V" };

    /** Models with shipped settings. */
    public static List<WaitAckResult> a(Context context) {
        List<WaitAckResult> list = new ArrayList<WaitAckResult>();
        for (String pn : PNS) {
            list.add(new WaitAckResult(pn, 3));
        }
        return list;
    }

    /** Configurations for this phone, one per model, then the default driver. */
    public static List<DeviceConfig> a(Context context, List<WaitAckResult> models) {
        List<DeviceConfig> list = new ArrayList<DeviceConfig>();
        for (WaitAckResult m : models) {
            DeviceConfig config = new DeviceConfig();
            config.deviceType = m.pn;
            config.factory = Build.MANUFACTURER;
            config.model = Build.MODEL;
            config.setBaudrate(m.baudrate);
            int i = indexOf(m.pn);
            String driver = i < 0 ? "D" : DRIVERS[i];
            config.setTargetClass("com.cylalix.audio.driver." + driver + ".DovilaSDKInterface");
            config.setConfigClass("com.cylalix.audio.config." + driver + ".DovilaConfig");
            config.setMobileConfigClass("com.cylalix.audio.config." + driver + ".MobileConfig");
            list.add(config);
        }
        DeviceConfig def = new DeviceConfig();
        def.setDefaultSDK(true);
        def.setTargetClass("com.cylalix.audio.driver.D.DovilaSDKInterface");
        def.setConfigClass("com.cylalix.audio.config.D.DovilaConfig");
        def.setMobileConfigClass("com.cylalix.audio.config.D.MobileConfig");
        list.add(def);
        return list;
    }

    /** Drops configurations of models the SDK no longer ships. */
    public static void a(Context context, List<WaitAckResult> models, List<DeviceConfig> configs) {
        for (int i = configs.size() - 1; i >= 0; i--) {
            DeviceConfig c = configs.get(i);
            if (c.getDeviceType() != null && indexOf(c.getDeviceType()) < 0 && !known(models, c.getDeviceType())) {
                configs.remove(i);
            }
        }
    }

    /** Configuration for pn, or the default driver's. */
    public static DeviceConfig a(List<DeviceConfig> configs, String pn) {
        DeviceConfig config = b(configs, pn);
        if (config == null && configs != null) {
            for (DeviceConfig c : configs) {
                if (c.isDefaultSDK()) {
                    return c;
                }
            }
        }
        return config;
    }

    /** Configuration for pn, or null. */
    public static DeviceConfig b(List<DeviceConfig> configs, String pn) {
        if (configs == null || pn == null) {
            return null;
        }
        for (DeviceConfig c : configs) {
            if (c != null && pn.equalsIgnoreCase(c.getDeviceType())) {
                return c;
            }
        }
        return null;
    }

    private static int indexOf(String pn) {
        for (int i = 0; i < PNS.length; i++) {
            if (PNS[i].equalsIgnoreCase(pn)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean known(List<WaitAckResult> models, String pn) {
        for (WaitAckResult m : models) {
            if (m.pn.equalsIgnoreCase(pn)) {
                return true;
            }
        }
        return false;
    }
}
