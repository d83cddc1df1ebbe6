/*
 * Maps a numeric device type to a device object obtained from that SDK class's getInstance, then
 * runs initSDK on it before returning it. Types 13 to 16 each pick one implementation, and for 14
 * and 15 debug output is switched on when LogUtil's logger reports Level.OFF as loggable. Any
 * other type leaves posDevice null when initSDK is reached.
 */
package com.norlemex.device;

import android.content.Context;

import com.dralero.mpos.command.DraleroC35EDeviceImpl;
import com.dralero.mpos.util.Logger;
import com.norlemex.cnepayinterfacelib.IMposDevice;
import com.norlemex.device.bluetooth.LogUtil;
import com.zaldalia.P84.lib.xingzhe.interf.SimpleDeviceImpl;
import com.melvelia.zh.MelveliaM2DeviceImpl;
import com.ixbebex.pos.AcM7DeviceImpl;

import java.util.logging.Level;

public class DeviceFactory {
    public static IMposDevice createDevice(int deviceType, Context context) {
        IMposDevice posDevice = null;
        switch (deviceType) {
            case 16:
                posDevice = MelveliaM2DeviceImpl.getInstance(context);
                break;

            case 14:
                posDevice = AcM7DeviceImpl.getInstance(context);
                // Type 14 turns on debug on the device object itself, while type 15 does so
                // through its SDK's static Logger.
                if(LogUtil.getLogger().isLoggable(Level.OFF)){
                    posDevice.setDebug(true);
                }
                break;

            case 15:
                posDevice = DraleroC35EDeviceImpl.getInstance(context);
                if(LogUtil.getLogger().isLoggable(Level.OFF)){
                    Logger.setLogDebug(true);
                }
                break;

            case 13:
                posDevice = SimpleDeviceImpl.getInstance(context);
                break;

            default:
                break;
        }
        posDevice.initSDK(context);
        return posDevice;
    }
}
