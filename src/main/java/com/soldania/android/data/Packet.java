/*
 * Encoded output: a byte array and the number of valid bytes.
 */
package com.soldania.android.data;

public class Packet
{
  public byte[] data = null;

  public int length = 0;
}
