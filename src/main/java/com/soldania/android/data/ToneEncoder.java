/*
 * Turns bytes into 16-bit little-endian PCM for a two-tone square wave. Each byte becomes ten
 * symbols, each symbol a run of samples at freqZero or freqOne, and a tail of 1 symbols follows
 * the data. generateHeadTone makes a lead-in of 1 symbols and saves the phase and sample
 * remainder; encode restores them, so the data continues the lead-in without a jump only when the
 * head tone is generated first. The rate and frequency fields are static, so constructing or
 * configuring any ToneEncoder changes them for every instance.
 */
package com.soldania.android.data;

import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;

import java.util.ArrayList;

public class ToneEncoder
{
  private static int sampleRate = 16000;
  
  private static int symbolRate = 1000;
  
  private static int freqOne = 1000;
  
  private static int freqZero = 2000;
  private Logger logger = Logger.getInstance(ToneEncoder.class);
  private SampleParameters samplePara = null;
  private boolean withChecksum = false;
  /**
   * Fraction of a sample carried from one symbol to the next.
   */
  private double sampleRemainder = 0.01D;
  private double phase = 0.0D;
  private int sampleCount = 0;
  /**
   * Remainder and phase at the end of the last head tone, restored by encode.
   */
  private double savedRemainder = 0.01D;
  private double savedPhase = 0.0D;
  /**
   * One short[] per symbol for the current encode or head tone, cleared at each start.
   */
  private ArrayList samples = new ArrayList();
  private int pendingCount = 0;
  public int headCount;
  private int endCount;

  public ToneEncoder(SampleParameters samplePara, boolean withChecksum, int headLength)
  {
    this.samplePara = samplePara;
    this.withChecksum = withChecksum;
    sampleRate = samplePara.getSampleRate();
    symbolRate = samplePara.getSymbolRate();
    freqOne = samplePara.getFreqOne();
    freqZero = samplePara.getFreqZero();
    // Symbols in headLength milliseconds: at 1000 symbols/s, 200 ms gives 200 symbols.
    this.headCount = (symbolRate * headLength / 1000);
    // Each tail unit adds three 1 symbols; at 1000 symbols/s this is 1000*50/3000 = 16 units, or
    // 48 symbols.
    this.endCount = (symbolRate * 50 / 3000);
    logger.error("head length is "+headLength+"\t  count1=   "+headCount+"   countend= "+endCount);
  }

  private short[] toneSamples(int bit)
  {
    double remainder = this.sampleRemainder;
    
    // Samples per symbol is sampleRate/symbolRate plus the carried fraction, truncated; at 44100
    // and 1200 (36.75) the counts run 36, 37, 37, 37 and repeat, averaging 36.75.
    int count = (int)(this.sampleRemainder + (double) sampleRate / symbolRate);
    this.sampleRemainder = (this.sampleRemainder + (double) sampleRate / symbolRate - count);
    short[] tone = new short[count];
    this.sampleCount += count;
    
    int freq = freqZero;
    if (bit == 1)
      freq = freqOne;
    for (int i = 0; i < count; i++)
    {
      // Phase steps by 2π·freq/sampleRate per sample; the first step is shortened by the fraction
      // carried in, and the fraction carried out is added after the loop, which keeps the phase
      // continuous across symbols.
      this.phase += (1.0D - remainder) * (6.283185307179586D * freq) / sampleRate;
      remainder = 0.0D;
      // Square wave: +32760 where the sine is positive, otherwise -32760.
      tone[i] = ((int)(32760.0D * Math.sin(this.phase)) > 0 ? (short)32760 : -32760);
    }
    this.phase += 6.283185307179586D * freq * this.sampleRemainder / sampleRate;
    return tone;
  }

  /**
   * Frame is a 77 header byte, the payload length as high byte then low byte, the payload, and an
   * XOR of all earlier bytes; a 2-byte payload gives a 6-byte frame with length bytes 0 and 2.
   */
  private byte[] buildFrame(byte[] data, int start, int length)
  {
    byte checksum = 0;
    byte[] frame = new byte[length + 3 + 1];
    System.arraycopy(data, start, frame, 3, length);
    frame[0] = 77;
    frame[1] = (byte)((-4 + frame.length) / 256);
    frame[2] = (byte)((-4 + frame.length) % 256);

    int last = -1 + frame.length;
    for (int j = 0; j < last + 0; j++)
      checksum = (byte)(checksum ^ frame[j]);
    frame[(-1 + frame.length)] = checksum;
    return frame;
  }
  
  public final Packet encode(byte[] data, int offset, int length)
  {
    logger.debug("HEAND COUNT=" + this.headCount);
    byte[] frame = null;
    int frameLength;
    if (this.withChecksum)
    {
      frame = buildFrame(data, offset, length);
      frameLength = 4 + length;
    }else{
    frameLength=length;
    }
    
    byte[] tail = { 127, 127, 127, 127, 127, 127, 127, 127 };
    byte[] bytes = null;
    if (this.withChecksum)
    {
      bytes = new byte[frameLength + 8];
      System.arraycopy(frame, 0, bytes, 0, frame.length);
      System.arraycopy(tail, 0, bytes, frame.length, 8);
    }else{
    	bytes = new byte[frameLength + 8];
        System.arraycopy(data, offset, bytes, 0, frameLength);
        System.arraycopy(tail, 0, bytes, frameLength, 8);
    }
    logger.debug("_______________________ send f2f:" + Util.BinToHex(bytes, 0, bytes.length));
    // With the saved remainder and phase restored, this output continues from the last head tone;
    // if no head tone was made, they are the initial 0.01 and 0.
    this.sampleCount = 0;
    this.sampleRemainder = this.savedRemainder;
    this.phase = this.savedPhase;
    this.samples.clear();
    if (bytes.length != 0)
    {
      // start bit, 8 data bits (LSB first), stop bit
      for (int i = 0; i < bytes.length; i++)
      {
        this.samples.add(toneSamples(0));
        for (int bit = 0; bit < 8; bit++)
        {
          if ((1 & bytes[i] >> bit) == 1)
            this.samples.add(toneSamples(1));
          else
            this.samples.add(toneSamples(0));
        }
        this.samples.add(toneSamples(1));
      }
    }
    // Tail of three times endCount 1 symbols after the last stop bit.
    for (int i = 0; i < endCount; i++)
    {
      this.samples.add(toneSamples(1));
      this.samples.add(toneSamples(1));
      this.samples.add(toneSamples(1));
    }
    
    // Two bytes per sample, low byte first; 2 data bytes with a checksum make 14 bytes, or 140
    // symbols and 2240 samples at 16 per symbol, plus 48 tail symbols (768 samples), giving 6016
    // bytes.
    byte[] pcm = new byte[this.sampleCount << 1];
    int index = 0;
    for (int i = 0; i < this.samples.size(); i++)
      for (int j = 0; j < ((short[])this.samples.get(i)).length; j++)
      {
        pcm[(index * 2)] = ((byte)((short[])this.samples.get(i))[j]);
        pcm[(1 + index * 2)] = ((byte)(((short[])this.samples.get(i))[j] >> 8));
        index++;
      }
    Packet packet = new Packet();
    packet.data = pcm;
    packet.length = (this.sampleCount << 1);
    return packet;
  }

  /**
   * Same setup as the constructor apart from withChecksum and logging; the phase and remainder
   * saved by an earlier head tone are kept.
   */
  public final void configure(SampleParameters samplePara, int headLength)
  {
    this.samplePara = samplePara;
    sampleRate = samplePara.getSampleRate();
    symbolRate = samplePara.getSymbolRate();
    freqOne = samplePara.getFreqOne();
    freqZero = samplePara.getFreqZero();
    this.headCount = (symbolRate * headLength / 1000);
    this.endCount = (symbolRate * 50 / 3000);
  }

  /**
   * Returns headCount 1 symbols as PCM after resetting phase and remainder, and saves their end
   * state for encode; a headCount of 0 gives an empty array.
   */
  public final byte[] generateHeadTone()
  {
    sampleCount = 0;
    sampleRemainder = 0.01D;
    phase = 0.0D;
    samples.clear();
    if (headCount != 0)
    {
      int i = 0;
      try
      {
        for (; i < headCount; i++)
          samples.add(toneSamples(1));
      }catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    byte[] pcm = new byte[sampleCount << 1];
    int index = 0;
    for (int k = 0; k < samples.size(); k++)
      for (int l = 0; l < ((short[])samples.get(k)).length; l++)
      {
        try
        {
          pcm[(index * 2)] = ((byte)((short[])samples.get(k))[l]);
          pcm[(1 + index * 2)] = ((byte)(((short[])samples.get(k))[l] >> 8));
        }catch (Exception e)
        {
        }
        index++;
      }
    savedRemainder = sampleRemainder;
    savedPhase = phase;
    return pcm;
  }
}
