package com.cylalix.audio.manager;

import com.cylalix.driver.api.Device;

/**
 * An audio-jack reader, used by the transport as a Device: transceive is transmitFrame, open
 * is initialize followed by connect, close is release and isConnected probes the reader.
 */
public interface AudioDevice<T, V, D> extends Device<T, V, D> {

	int transmitFrame(byte[] input, int length, byte[] output, long timeout);

	T initialize(V context, D... args);

	boolean connect(D arg);

	boolean release();

	boolean probeDevice();

	@Override
	default int transceive(byte[] txCmd, int txCmdLen, byte[] rxCmd, long waitSeconds) {
		return transmitFrame(txCmd, txCmdLen, rxCmd, waitSeconds);
	}

	@Override
	default T open(V context, D... args) {
		T result = initialize(context, args);
		if (args != null && args.length > 0) {
			connect(args[0]);
		} else {
			connect(null);
		}
		return result;
	}

	@Override
	default boolean setCommandFormat(D obj) {
		return false;
	}

	@Override
	default boolean close() {
		return release();
	}

	@Override
	default boolean isConnected() {
		return probeDevice();
	}
}
