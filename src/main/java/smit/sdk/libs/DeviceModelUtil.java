/*
 * Provides two device checks: whether Build.MODEL exactly matches one of the supportedModels
 * names, and whether a byte payload, rendered as hex, contains none of the ignoredCodes at a
 * byte-aligned position.
 */
package smit.sdk.libs;

import android.os.Build;

import smit.app.lib.TypeConvert;

public class DeviceModelUtil
{

    public static String[] supportedModels = new String[]{
            "Mi-4c",
            "MI 4S",
            "vivo X5L",
            "vivo X5Pro D",
    };

    public static String[] ignoredCodes = new String[]{
            "D101",
            "D10E",
            "D107",
            "D10A",
            "D401",
            "D502",
            "D801",
            "DB04",
            "D503",
            "DA05",
            "DB01",
    };

    public static String getModel()
    {
        return Build.MODEL;
    }

    public static boolean isSupportedModel()
    {
        boolean supported = false;
        for (int i = 0; i < supportedModels.length; i++ )
        {
            // The match is exact and case-sensitive, so a model name that differs only in spacing
            // or case counts as unsupported.
            if (getModel().equals(supportedModels[i]))
            {
                supported = true;
                break;
            }
        }

        return supported;
    }

    public static boolean passesCodeFilter(byte[] data)
    {
        boolean passes = true;

        for (int i = 0; i < ignoredCodes.length; i++ )
        {
            if (containsAtByteBoundary(TypeConvert.bytesToHexString(data), ignoredCodes[i]))
            {
                passes = false;
                break;
            }
        }

        return passes;
    }

    private static boolean containsAtByteBoundary(String hex, String code)
    {
        // Only even offsets count, so a code must start on a two-character boundary. In "0D101F"
        // the "D101" found at offset 1 is skipped and the result is false; "AAD101" matches at
        // offset 2.
        int idx = hex.indexOf(code);
        while (idx >= 0)
        {
            if (idx % 2 == 0)
            {
                return true;
            }
            idx = hex.indexOf(code, idx + 1);
        }
        return false;
    }
}
