package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Simple class which contains support for some hidden parts of the Android
 * Bluetooth API and wraps them in an implementation-agnostic way.
 * 
 */
public class BluetoothReflector {
	/**
	 * Lookups run once at class load. A method or constructor that cannot be found leaves its
	 * field null, so check for null before invoking.
	 */
	private static final Method createRfcommSocketMethod = findMethod(
			BluetoothDevice.class, "createRfcommSocket", int.class);
	private static final Method createInsecureRfcommSocketMethod = findMethod(
			BluetoothDevice.class, "createInsecureRfcommSocket", int.class);
	private static final Method setPinMethod = findMethod(
			BluetoothDevice.class, "setPin", byte[].class);
	private static final Method setPasskeyMethod = findMethod(
			BluetoothDevice.class, "setPasskey", int.class);
	private static final Constructor<?> socketConstructor = findConstructor(
			BluetoothSocket.class,
			// int type, int fd, boolean auth, boolean encrypt,
			// BluetoothDevice device, int port, ParcelUuid uuid
			int.class, int.class, boolean.class, boolean.class,
			BluetoothDevice.class, int.class, ParcelUuid.class);

	private static Method findMethod(Class<?> refClass, String methodName,
			Class<?>... parameterTypes) {
		try {
			// getMethod finds only public methods. The constructor lookup below also reaches
			// non-public constructors and makes them accessible.
			return refClass.getMethod(methodName, parameterTypes);
		} catch (Exception e) {
		}
		return null;
	}

	private static Constructor<?> findConstructor(Class<?> clz,
			Class<?>... args) {
		try {
			Constructor<?> c = clz.getDeclaredConstructor(args);
			if (!c.isAccessible())
				c.setAccessible(true);
			return c;
		} catch (Exception e) {
		}
		return null;
	}

	public final BluetoothDevice device;

	/**
	 * Create a new reflector for the given device
	 * 
	 * @param dev
	 */
	public BluetoothReflector(BluetoothDevice dev) {
		if (dev == null)
			throw new NullPointerException();
		this.device = dev;
	}

}
