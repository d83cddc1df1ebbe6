/*
 * Holds the tone settings used by the encoder and decoder: the two tone frequencies, sample rate,
 * symbol rate, an extra auxValue and a CommandType.
 */
package com.soldania.android.data;

public final class SampleParameters
{
  /**
   * ToneEncoder uses this frequency for a 0 bit and freqOne for a 1 bit.
   */
  private int freqZero = 0;

  private int freqOne = 0;

  /**
   * Divided by symbolRate to give the number of samples in each symbol.
   */
  private int sampleRate = 0;

  private int bitsPerSymbol = 0;

  private int symbolRate = 0;

  private int auxValue = 0;

  private CommandType commandType;

  // bitsPerSymbol is ignored; it is always 2
  public SampleParameters(int freqZero, int freqOne, int sampleRate, int bitsPerSymbol, int symbolRate, CommandType commandType)
  {
    this.freqZero = freqZero;
    this.freqOne = freqOne;
    this.sampleRate = sampleRate;
    this.bitsPerSymbol = 2;
    this.symbolRate = symbolRate;
    this.commandType = commandType;
  }

  public final int getAuxValue()
  {
    return auxValue;
  }

  public final void setAuxValue(int value)
  {
    auxValue = value;
  }

  public final int getFreqZero()
  {
    return freqZero;
  }

  public final void setFreqZero(int value)
  {
    freqZero = value;
  }

  public final int getFreqOne()
  {
    return freqOne;
  }

  public final void setFreqOne(int value)
  {
    freqOne = value;
  }

  public final int getSampleRate()
  {
    return sampleRate;
  }

  public final void setSampleRate(int value)
  {
    sampleRate = value;
  }

  public final int getBitsPerSymbol()
  {
    return bitsPerSymbol;
  }

  public final void setSymbolRate(int value)
  {
    symbolRate = value;
  }

  public final int getSymbolRate()
  {
    return symbolRate;
  }

  public final CommandType getCommandType()
  {
    return commandType;
  }

  /**
   * Equal when both tone frequencies, sample rate, bitsPerSymbol and symbolRate all match;
   * auxValue and commandType are ignored, and any other type, null included, gives false.
   */
  @Override
  public final boolean equals(Object other)
  {
    boolean flag = false;
    if (other instanceof SampleParameters)
    {
      SampleParameters params = (SampleParameters)other;
      if ((freqZero == params.freqZero) && (freqOne == params.freqOne) && (sampleRate == params.sampleRate) && (bitsPerSymbol == params.bitsPerSymbol) && (symbolRate == params.symbolRate))
        flag = true;
    }
    return flag;
  }
}
