/*
 * Static UUID slots that must be set before service discovery reads them; until then each getter
 * returns null. Each setter parses its text with UUID.fromString, which throws
 * IllegalArgumentException on malformed input.
 */
package com.cylalix.bluetooth.config;

import java.util.UUID;

/**
 * GATT service, characteristic and descriptor UUIDs of the BLE reader.
 */
public class BleUuidConfig {
	private static UUID serviceUuid;
	private static UUID writeUuid;
	private static UUID readUuid;
	private static UUID notifyUuid;
	private static UUID descriptorUuid;

	public static UUID getServiceUuid() {
		return serviceUuid;
	}

	public static void setServiceUuid(String uuid) {
		serviceUuid = UUID.fromString(uuid);
	}

	public static UUID getWriteUuid() {
		return writeUuid;
	}

	public static void setWriteUuid(String uuid) {
		writeUuid = UUID.fromString(uuid);
	}

	public static UUID getReadUuid() {
		return readUuid;
	}

	public static void setReadUuid(String uuid) {
		readUuid = UUID.fromString(uuid);
	}

	public static void setNotifyUuid(String uuid) {
		notifyUuid = UUID.fromString(uuid);
	}

	public static UUID getDescriptorUuid() {
		return descriptorUuid;
	}

	public static void setDescriptorUuid(String uuid) {
		descriptorUuid = UUID.fromString(uuid);
	}
}
