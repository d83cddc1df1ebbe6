/*
 * The two command kinds a SampleParameters can carry.
 */
package com.soldania.android.data;

public enum CommandType
{
  FSKTYPE, F2FTYPE;

}
