/*
 * Renders bytes as uppercase two-digit hex: {0x0A, 0xFF} gives "0AFF", or "0A FF " with spacing,
 * trailing space included. Null input returns null.
 */
package smit.sdk.libs;

public class HexUtil2
{

	public static String toHexString(byte[] data)
	{
		return toSpacedHexString(data, false);
	}

	public static String toSpacedHexString(byte[] data, boolean isSpace)
	{
		String hex = null;

		if (data != null)
		{
			hex = "";
			for (int i = 0; i < data.length; i++ )
			{
				String temp = Integer.toHexString(data[i] & 0xFF);

				if (temp.length() == 1)
				{
					temp = "0" + temp;
				}
				if (isSpace)
				{
					hex += temp.toUpperCase() + " ";
				}
				else
				{
					hex += temp.toUpperCase();
				}
			}
		}

		return hex;
	}
}
