/*
 * Empty marker interface for device listeners; it declares no methods.
 */
package com.soldania.android.bluetooth;

public abstract interface DeviceListener
{
}
