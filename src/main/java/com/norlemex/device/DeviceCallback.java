package com.norlemex.device;

/**
 * <p>
 * Driver callback
 */
public abstract class DeviceCallback {
    /**
     * Receives a result of the given type from the device
     */
    public abstract void onResult(int type, ScanCallback2 o);

    /**
     * Driver is ready to use
     */
    public abstract void onReady();
}
