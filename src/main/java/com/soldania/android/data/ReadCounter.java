/*
 * Count shared by an InputBuffer and its ReadTimeoutThread, which resets it.
 */
package com.soldania.android.data;

final class ReadCounter
{
  int count = 0;
}
