/*
 * Splits a comma-separated list of hex-encoded APDU records and picks 24-byte fields out of them
 * by the record's fourth byte, placing each in a five-slot array.
 */
package com.elvotro.android.hybean;

import com.soldania.android.ftf.Util;

public class ApduParser {

	/**
	 * Each record is converted from hex. When byte 3 matches one of five tag values, bytes 5
	 * through 28 are hex-encoded into slot 4, 0, 1, 2 or 3. A later match overwrites an earlier
	 * one, and slots with no match stay null. The last comma-separated element is never examined,
	 * so "A,B" parses only A.
	 */
	public static String[] parseApdu(String apduData) {
		String[] res = apduData.split(",");
		String[] byteLogicLayerDataAID = null;
		if (res != null && res.length > 0) {
			byteLogicLayerDataAID = new String[5];
			for (int i = 0; i < res.length - 1; i++) {
				byte[] tmp = Util.HexToBin(res[i]);
				if (tmp[3] == 0x20) {
					byte[] tmp1 = new byte[24];
					System.arraycopy(tmp, 5, tmp1, 0, tmp1.length);
					byteLogicLayerDataAID[4] = Util.BinToHex(tmp1);

				}
				if (tmp[3] == 0x13) {
					byte[] tmp1 = new byte[24];
					System.arraycopy(tmp, 5, tmp1, 0, tmp1.length);
					byteLogicLayerDataAID[0] = Util.BinToHex(tmp1);

				}
				if (tmp[3] == 0x14) {
					byte[] tmp1 = new byte[24];
					System.arraycopy(tmp, 5, tmp1, 0, tmp1.length);
					byteLogicLayerDataAID[1] = Util.BinToHex(tmp1);

				}
				if (tmp[3] == 0x15) {
					byte[] tmp1 = new byte[24];
					System.arraycopy(tmp, 5, tmp1, 0, tmp1.length);
					byteLogicLayerDataAID[2] = Util.BinToHex(tmp1);

				}
				if (tmp[3] == 0x16) {
					byte[] tmp1 = new byte[24];
					System.arraycopy(tmp, 5, tmp1, 0, tmp1.length);
					byteLogicLayerDataAID[3] = Util.BinToHex(tmp1);

				}

			}

		}
		return byteLogicLayerDataAID;
	}
}
