/*
 * Computes a 16-bit CRC over a string of hex digits: hexToBytes turns each digit pair into a value
 * from 0 to 255, crc16 runs the bitwise CRC loop over those values, and crc16Hex renders the
 * result as four lowercase hex digits with the low byte first.
 */
package smit.sdk.libs;

public class Crc16Util
{
	public static String crc16Hex(String hexStr)
	{
		String crc16 = "";
		// Spaces are stripped here and again in hexToBytes. Example: input "01" gives 0x807E,
		// which is returned as "7e80".
		long governor = Crc16Util.crc16(hexStr.replace(" ", ""));
		int hiCrc16 = (int) governor / 256 % 256;
		int loCrc16 = (int) governor % 256;

		if (Integer.toHexString(loCrc16).length() < 2)
		{
			// Adding the int 0 to a string prepends "0", so 0x0A becomes "0a" and every byte takes
			// two digits.
			crc16 += 0 + Integer.toHexString(loCrc16);
		}
		else
		{
			crc16 += Integer.toHexString(loCrc16);
		}
		if (Integer.toHexString(hiCrc16).length() < 2)
		{
			crc16 += 0 + Integer.toHexString(hiCrc16);
		}
		else
		{
			crc16 += Integer.toHexString(hiCrc16);
		}
		return crc16;
	}

	/**
	 * HEX字符串转int[]
	 *
	 * @return int[]
	 */
	private static int[] hexToBytes(String hexString)
	{
		int[] retData;
		hexString = hexString.replace(" ", "");
		if (!(hexString.length() % 2 == 0))
		{
			hexString = hexString + " ";
		}
		retData = new int[hexString.length() / 2];
		for (int i = 0; i < retData.length; i++ )
		{
			String _str = hexString.substring(i * 2, i * 2 + 2);
			retData[i] = (Integer.parseInt(_str, 16) & 0xFF);
		}
		return retData;
	}

	/**
	 * CRC16 计算16进制字符串
	 */
	public static long crc16(String hexString)
	{
		int [] bytes = Crc16Util.hexToBytes(hexString);
		long key = 0xA001;
		long n = 0xFFFF;
		long x = 0;
		// Starting from 0xFFFF, each value is XORed into the register, which is then shifted right
		// eight times, with 0xA001 XORed in after any shift that drops a 1 bit; the % 65536 steps
		// keep the register within 16 bits.
		for (long i = 0; i <= bytes.length - 1; i ++)
		{
			long of = (n / 256) * 256;
			n = ((n % 256 + of) ^ bytes[(int) i]) % 65536;
			for (long j = 0; j <= 7; j ++)
			{
				x = (n % 2) % 65536;
				n = (n / 2) % 65536;
				if (x == 1)
				{
					n = (n ^ key) % 65536;
				}
			}
		}
		return n % 65536;
	}

}
