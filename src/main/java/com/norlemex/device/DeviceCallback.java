package com.norlemex.device;

/**
 * <p>
 * Bluetooth device scanner; ScannerFactory picks one
 */
public abstract class DeviceCallback {
    /**
     * Starts a search that reports to the listener and times out after the given milliseconds
     */
    public abstract void startSearch(int timeout, ScanCallback2 listener);

    /**
     * Stops the current search
     */
    public abstract void stopSearch();
}
