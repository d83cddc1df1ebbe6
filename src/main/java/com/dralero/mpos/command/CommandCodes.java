/*
 * Holds the two-byte command codes used by the command layer, each array being a group byte
 * followed by an index byte, plus named aliases and a table from some codes to integer indexes.
 * Other classes match a code by array identity, not content, so every check and map lookup needs
 * the very array object stored here. Static fields initialise in textual order, so the aliases and
 * the map below only see arrays that have already been created.
 */
package com.dralero.mpos.command;

import java.util.HashMap;
import java.util.Map;

/**
 * 指令码常量
 * 
 */
public class CommandCodes {
	/**
	 * Most codes are public, static and not final, so any class can reassign them or change their
	 * bytes. Reassigning one later would not move an alias below, because each alias copied the
	 * reference when the class loaded.
	 */
	public static byte[] CODE_1_13 = { 0x01, 0x0D };
	public static byte[] CODE_1_14 = { 0x01, 0x0E };

	public static byte[] CODE_5_14 = { 0x05, 0x0E };
	public static byte[] CODE_5_15 = { 0x05, 0x0F };
	public static byte[] CODE_5_16 = { 0x05, 0x10 };

	public static byte[] CODE_0_1 = { 0x00, 0x01 };
	public static byte[] CODE_0_2 = { 0x00, 0x02 };

	public static byte[] CODE_1_1 = { 0x01, 0x01 };
	public static byte[] CODE_1_2 = { 0x01, 0x02 };
	public static byte[] CODE_1_3 = { 0x01, 0x03 };
	public static byte[] CODE_1_4 = { 0x01, 0x04 };
	public static byte[] CODE_1_5 = { 0x01, 0x05 };
	public static byte[] CODE_1_7 = { 0x01, 0x07 };
	public static byte[] CODE_1_8 = { 0x01, 0x08 };
	public static byte[] CODE_1_9 = { 0x01, 0x09 };
	public static byte[] CODE_1_11 = { 0x01, 0x0B };
	public static byte[] CODE_1_12 = { 0x01, 0x0C };
	public static byte[] CODE_1_10 = { 0x01, 0x0A };
	public static byte[] CODE_2_1 = { 0x02, 0x01 };
	public static byte[] CODE_2_2 = { 0x02, 0x02 };
	public static byte[] CODE_2_3 = { 0x02, 0x03 };
	public static byte[] CODE_2_4 = { 0x02, 0x04 };
	public static byte[] CODE_2_5 = { 0x02, 0x05 };
	/**
	 * Only the 2_6 to 2_8 codes and CODE_7_1_ALT are declared final, so only those four references
	 * cannot be replaced.
	 */
	public static final byte[] CODE_2_6 = { 0x02, 0x06 };
	public static final byte[] CODE_2_7 = { 0x02, 0x07 };
	public static final byte[] CODE_2_8 = { 0x02, 0x08 };
	public static byte[] CODE_3_1 = { 0x03, 0x01 };
	public static byte[] CODE_3_2 = { 0x03, 0x02 };
	public static byte[] CODE_3_3 = { 0x03, 0x03 };
	public static byte[] CODE_3_4 = { 0x03, 0x04 };
	public static byte[] CODE_3_5 = { 0x03, 0x05 };
	public static byte[] CODE_4_1 = { 0x04, 0x01 };
	public static byte[] CODE_4_2 = { 0x04, 0x02 };
	public static byte[] CODE_4_3 = { 0x04, 0x03 };
	public static byte[] CODE_4_4 = { 0x04, 0x04 };
	public static byte[] CODE_4_5 = { 0x04, 0x05 };
	public static byte[] CODE_4_6 = { 0x04, 0x06 };
	public static byte[] CODE_4_7 = { 0x04, 0x07 };
	public static byte[] CODE_7_1 = { 0x07, 0x01 };
	/**
	 * Same bytes as CODE_7_1 but a separate array, so it is neither equal to CODE_7_1 nor
	 * interchangeable with it as a map key.
	 */
	public static final byte[] CODE_7_1_ALT = { 0x07, 0x01 };
	
	public static byte[] CODE_5_1 = { 0x05, 0x01 };
	public static byte[] CODE_5_2 = { 0x05, 0x02 };
	public static byte[] CODE_5_3 = { 0x05, 0x03 };
	public static byte[] CODE_5_4 = { 0x05, 0x04 };
	public static byte[] CODE_5_5 = { 0x05, 0x05 };
	public static byte[] CODE_5_6 = { 0x05, 0x06 };
	public static byte[] CODE_5_7 = { 0x05, 0x07 };
	public static byte[] CODE_5_8 = { 0x05, 0x08 };
	public static byte[] CODE_5_9 = { 0x05, 0x09 };
	public static byte[] CODE_5_10 = { 0x05, 0x0A };
	public static byte[] CODE_5_11 = { 0x05, 0x0B };
	public static byte[] CODE_5_12 = { 0x05, 0x0C };
	/**
	 * Holds the same bytes as CODE_1_13, as does CODE_1_13_ALT2 below, yet each is its own object;
	 * a check written against CODE_1_13 will not recognise either.
	 */
	public static byte[] CODE_1_13_ALT = { 0x01, 0x0D };
	public static byte[] CODE_16_1 = { 0x10, 0x01 };
	public static byte[] CODE_16_2 = { 0x10, 0x02 };
	public static byte[] CODE_16_3 = { 0x10, 0x03 };
	public static byte[] CODE_16_4 = { 0x10, 0x04 };
	public static byte[] CODE_17_1 = { 0x11, 0x01 };
	public static byte[] CODE_17_2 = { 0x11, 0x02 };
	public static byte[] CODE_17_3 = { 0x11, 0x03 };
	public static byte[] CODE_17_4 = { 0x11, 0x04 };
	
	public static byte[] CODE_1_13_ALT2 = { 0x01, 0x0D };
	
	public static byte[] CODE_3_7 = {0x03, 0x07};
	public static byte[] CODE_3_8 = {0x03, 0x08};
	
	/**
	 * Separate copies of the 5_14 to 5_16 codes, so the same identity rule applies to them.
	 */
	public static byte[] CODE_5_14_ALT = {0x05, 0x0E};
	
	public static byte[] CODE_5_15_ALT = {0x05, 0x0F};
	public static byte[] CODE_5_16_ALT = {0x05, 0x10};
	
	public static byte[] CODE_5_17 = {0x05, 0x11};
	public static byte[] CODE_5_18 = {0x05, 0x12};
	
	/**
	 * The commands MposCommand sends, by name. Each is the same array as its numbered code, so the
	 * identity checks above and in CorresponseUtil hold for it. A command followed by a report
	 * (swipe, PIN, PBOC, second issuance, qPBOC) is the first of its group, the report code the
	 * next and the read of its result the one after.
	 */
	public static byte[] CODE_INIT_DEVICE = CODE_0_1;
	/**
	 * An alias and its numbered code are one array, so changing a byte through either name changes
	 * both.
	 */
	public static byte[] CODE_RESET_DEVICE = CODE_1_1;
	public static byte[] CODE_HEX_COMMAND = CODE_1_4;
	public static byte[] CODE_MERCHANT_INFO = CODE_1_5;
	public static byte[] CODE_TAG_COMMAND = CODE_1_7;
	public static byte[] CODE_PREFIXED_DATA = CODE_1_8;
	public static byte[] CODE_SET_MODE = CODE_1_9;
	public static byte[] CODE_THREE_FIELDS = CODE_1_10;
	public static byte[] CODE_LOAD_KEYS = CODE_2_1;
	public static byte[] CODE_LOAD_KSN = CODE_2_2;
	public static byte[] CODE_READ_KEY_INFO = CODE_2_4;
	public static byte[] CODE_TRANSACTION = CODE_3_1;
	public static byte[] CODE_QUERY_STATUS = CODE_3_2;
	public static byte[] CODE_READ_BLOCK = CODE_3_3;
	public static byte[] CODE_SET_PIN_PARAMS = CODE_4_1;
	public static byte[] CODE_GET_FLAG = CODE_4_2;
	public static byte[] CODE_READ_INFO = CODE_4_3;
	public static byte[] CODE_WRITE_TLV = CODE_5_3;
	public static byte[] CODE_VERIFY_RESULT = CODE_5_4;
	public static byte[] CODE_READ_REPLY = CODE_5_5;
	public static byte[] CODE_WRITE_DATA = CODE_5_6;
	public static byte[] CODE_CONFIRM_CODE = CODE_5_7;
	public static byte[] CODE_READ_CARD_DATA = CODE_5_8;
	public static byte[] CODE_SEND_TLV = CODE_16_1;
	public static byte[] CODE_CHECK_ACK = CODE_16_2;

	/**
	 * Double-brace initialisation builds an anonymous HashMap subclass keyed by byte[]. Arrays use
	 * Object hashing and equality, so get(CODE_3_1) returns 21 while get(new byte[]{0x03, 0x01})
	 * returns null, and any code without an entry also returns null.
	 */
	public static Map<byte[], Integer> codeIndexMap = new HashMap<byte[], Integer>() {
		{
			put(CODE_1_1, 1);
			put(CODE_1_4, 4);
			put(CODE_1_5, 5);
			// Values do not follow the code bytes: CODE_0_1 maps to 7 and CODE_3_1 to 21.
			put(CODE_0_1, 7);
			put(CODE_3_1, 21);
			put(CODE_3_2, 22);
			put(CODE_3_3, 23);

			put(CODE_4_1, 31);
			put(CODE_4_2, 32);
			put(CODE_4_3, 33);
		}
	};
}
