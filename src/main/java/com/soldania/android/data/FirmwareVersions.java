/*
 * Checks a version against a fixed list; each entry is a regular expression matched against the
 * whole string, so its '.' matches any character.
 */
package com.soldania.android.data;

public final class FirmwareVersions
{
  private static String[] supportedVersions = { "vAC3.00", "vAC3.01", "TAC3.00" };

  public static boolean isSupported(String version)
  {
    boolean flag = false;
    int count = supportedVersions.length;
    for (int i = 0; i < count; i++)
    {
      if (version.matches(supportedVersions[i]))
      {
        flag = true;
        break;
      }
    }
    return flag;
  }
}
