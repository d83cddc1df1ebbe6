package com.cylalix.bluetooth.protocol;

/**
 * CCID framing of the BLE reader: a 10-byte header (message type, 4-byte little-endian data
 * length, slot, sequence, 3 parameter bytes) and the APDU. EMPTY asks for the slot status.
 */
public class ApduFramer {

	private static final byte XFR_BLOCK = 0x6F;
	private static final byte GET_SLOT_STATUS = 0x65;

	public static final byte[] EMPTY = { GET_SLOT_STATUS, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private static byte sequence = 0;

	/** Frames the first len bytes of apdu as one XfrBlock. */
	public static synchronized byte[] frame(byte[] apdu, int len) {
		byte[] frame = new byte[10 + len];
		frame[0] = XFR_BLOCK;
		frame[1] = (byte) len;
		frame[2] = (byte) (len >> 8);
		frame[3] = (byte) (len >> 16);
		frame[4] = (byte) (len >> 24);
		frame[5] = 0;
		frame[6] = sequence++;
		System.arraycopy(apdu, 0, frame, 10, len);
		return frame;
	}
}
