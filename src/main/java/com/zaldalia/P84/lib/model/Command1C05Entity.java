/*
 * Builds a string of tag-length-value elements from a map of tag values, with the tag set chosen
 * by a numeric type. get55Reg reads each tag through getTagValue, pads 9F41 for types 4 and 2, and
 * appends one element per tag in a fixed order through pack55PartTlv. Types 4 and 2 give the same
 * output; type 3 drops 9F35 and 9F41, adds 9F74 and leaves off the trailing fixed string.
 */
package com.zaldalia.P84.lib.model;

import com.zaldalia.P84.lib.util.DCCharUtils;
import com.zaldalia.P84.lib.util.Global;

import java.util.Map;

public class Command1C05Entity {
	/**
	 * Lookups use the exact tag text such as "9F02", so a key written in another case counts as
	 * missing; any type other than 2, 3 or 4 returns the empty string.
	 */
	public static String get55Reg(Map<String, String> mapTags, int type) {
		String tag_82 = "";
		String tag_84 = "";
		String tag_95 = "";
		String tag_9A = "";
		String tag_9C = "";

		String tag_5F2A = "";
		String tag_9F02 = "";
		String tag_9F03 = "";
		String tag_9F10 = "";
		String tag_9F1A = "";

		String tag_9F26 = "";
		String tag_9F27 = "";
		String tag_9F33 = "";
		String tag_9F34 = "";
		String tag_9F35 = "";

		String tag_9F36 = "";
		String tag_9F37 = "";
		String tag_9F41 = "";

		String tag_9F74 = "";

		// Values that Global.isEmpty reports as empty become ""; such a tag is still emitted, with
		// a byte count of 0, rather than left out.
		tag_82 = getTagValue(mapTags.get("82"));
		tag_84 = getTagValue(mapTags.get("84"));
		tag_95 = getTagValue(mapTags.get("95"));
		tag_9A = getTagValue(mapTags.get("9A"));
		tag_9C = getTagValue(mapTags.get("9C"));

		tag_5F2A = getTagValue(mapTags.get("5F2A"));
		tag_9F02 = getTagValue(mapTags.get("9F02"));
		tag_9F03 = getTagValue(mapTags.get("9F03"));
		tag_9F10 = getTagValue(mapTags.get("9F10"));
		tag_9F1A = getTagValue(mapTags.get("9F1A"));

		tag_9F26 = getTagValue(mapTags.get("9F26"));
		tag_9F27 = getTagValue(mapTags.get("9F27"));
		tag_9F33 = getTagValue(mapTags.get("9F33"));
		tag_9F34 = getTagValue(mapTags.get("9F34"));
		tag_9F35 = getTagValue(mapTags.get("9F35"));

		tag_9F36 = getTagValue(mapTags.get("9F36"));
		tag_9F37 = getTagValue(mapTags.get("9F37"));
		tag_9F41 = getTagValue(mapTags.get("9F41"));

		String str55 = "";

		if (type == 4) {
			String use9F41Tag = "00000000";
			// Left-pads 9F41 with zeros to 8 characters: "123" takes substring(0, 5) = "00000" and
			// gives "00000123". This relies on the value having at most 8 characters.
			use9F41Tag = use9F41Tag.substring(0, 8 - tag_9F41.length())
					+ tag_9F41;
			tag_9F41 = use9F41Tag;

			str55 += pack55PartTlv("9F33", tag_9F33);
			str55 += pack55PartTlv("95", tag_95);
			str55 += pack55PartTlv("9F1A", tag_9F1A);
			str55 += pack55PartTlv("9A", tag_9A);
			str55 += pack55PartTlv("9F37", tag_9F37);
			str55 += pack55PartTlv("82", tag_82);
			str55 += pack55PartTlv("9F36", tag_9F36);
			str55 += pack55PartTlv("9F26", tag_9F26);

			str55 += pack55PartTlv("9F10", tag_9F10);
			str55 += pack55PartTlv("9C", tag_9C);
			str55 += pack55PartTlv("9F02", tag_9F02);
			str55 += pack55PartTlv("5F2A", tag_5F2A);
			str55 += pack55PartTlv("9F03", tag_9F03);

			str55 += pack55PartTlv("9F34", tag_9F34);
			str55 += pack55PartTlv("9F27", tag_9F27);
			str55 += pack55PartTlv("84", tag_84);
			str55 += pack55PartTlv("9F35", tag_9F35);
			str55 += pack55PartTlv("9F41", tag_9F41);

			// A fixed string follows the per-tag elements and is not built by pack55PartTlv.
			str55 += "9F090200019F1E083132333435363738";

		} else if (type == 2) {
			String use9F41Tag = "00000000";
			use9F41Tag = use9F41Tag.substring(0, 8 - tag_9F41.length())
					+ tag_9F41;
			tag_9F41 = use9F41Tag;

			str55 += pack55PartTlv("9F33", tag_9F33);
			str55 += pack55PartTlv("95", tag_95);
			str55 += pack55PartTlv("9F1A", tag_9F1A);
			str55 += pack55PartTlv("9A", tag_9A);
			str55 += pack55PartTlv("9F37", tag_9F37);
			str55 += pack55PartTlv("82", tag_82);
			str55 += pack55PartTlv("9F36", tag_9F36);
			str55 += pack55PartTlv("9F26", tag_9F26);

			str55 += pack55PartTlv("9F10", tag_9F10);
			str55 += pack55PartTlv("9C", tag_9C);
			str55 += pack55PartTlv("9F02", tag_9F02);
			str55 += pack55PartTlv("5F2A", tag_5F2A);
			str55 += pack55PartTlv("9F03", tag_9F03);

			str55 += pack55PartTlv("9F34", tag_9F34);
			str55 += pack55PartTlv("9F27", tag_9F27);
			str55 += pack55PartTlv("84", tag_84);
			str55 += pack55PartTlv("9F35", tag_9F35);
			str55 += pack55PartTlv("9F41", tag_9F41);

			str55 += "9F090200019F1E083132333435363738";

		} else if (type == 3) {
			// 9F74 bypasses getTagValue and is read straight from the map, with only null mapped
			// to the empty string.
			tag_9F74 = mapTags.get("9F74") == null ? "" : mapTags.get("9F74");
			str55 += pack55PartTlv("9F33", tag_9F33);
			str55 += pack55PartTlv("95", tag_95);
			str55 += pack55PartTlv("9F1A", tag_9F1A);
			str55 += pack55PartTlv("9A", tag_9A);
			str55 += pack55PartTlv("9F37", tag_9F37);
			str55 += pack55PartTlv("82", tag_82);
			str55 += pack55PartTlv("9F36", tag_9F36);
			str55 += pack55PartTlv("9F26", tag_9F26);

			str55 += pack55PartTlv("9F10", tag_9F10);
			str55 += pack55PartTlv("9C", tag_9C);
			str55 += pack55PartTlv("9F02", tag_9F02);
			str55 += pack55PartTlv("5F2A", tag_5F2A);
			str55 += pack55PartTlv("9F03", tag_9F03);

			str55 += pack55PartTlv("9F34", tag_9F34);
			str55 += pack55PartTlv("9F27", tag_9F27);
			str55 += pack55PartTlv("84", tag_84);
			str55 += pack55PartTlv("9F74", tag_9F74);

		}

		return str55;
	}

	private static String getTagValue(String value) {
		return Global.isEmpty(value) ? "" : value;
	}

	private static String pack55PartTlv(String tag, String value) {
		// The byte count is half the character count, so "000000001000" gives 6; an odd count
		// drops the last half byte, so "123" gives 1.
		int dataBcdLen = value.length() / 2;
		char ch = (char) dataBcdLen;
		String strChar = "" + ch;
		// The count passes through a one-character string and DCCharUtils, and the returned text
		// forms the length field between tag and value; the char cast keeps only the low 16 bits
		// of the count.
		String tempValue = DCCharUtils.showResult16Str(DCCharUtils.StringToByteArray(strChar));
		return tag + tempValue + value;
	}
}
