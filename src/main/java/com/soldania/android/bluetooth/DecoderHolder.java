/*
 * Holds one SampleDecoder that anyone can read but only this package can set.
 */
package com.soldania.android.bluetooth;

import com.soldania.android.data.SampleDecoder;

final class DecoderHolder
{
  private SampleDecoder decoder;

  public final SampleDecoder getDecoder()
  {
    return this.decoder;
  }

  protected final void setDecoder(SampleDecoder decoder)
  {
    this.decoder = decoder;
  }
}
