/*
 * Converts bytes into 16-bit little-endian PCM audio using continuous-phase FSK, with one sine run
 * per bit: the mark frequency for 1 and the space frequency for 0. encodeLeader emits alternating
 * 0/1 pairs followed by mark bits, then saves the phase and the fractional-sample carry. encode
 * restores that saved state, frames each byte as 10 bits and appends mark padding. Both methods
 * share generateTone, the chunk list and the sample counter without synchronization.
 */
package com.soldania.android.data;

import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;

import java.util.ArrayList;

public class FskEncoder {
    private Logger logger=Logger.getInstance(FskEncoder.class);
    /**
     * These are static, so every constructor or reconfigure call replaces them for all instances.
     */
    private static int sampleRate= 16000;
    private static int baudRate= 1200;
    private static int markFrequency=1200;
    private static int spaceFrequency=2200;
    private SampleParameters config=null;
    private boolean withHeader=false;
    private double sampleCarry = 0.0;
    /**
     * Sine phase in radians, carried across bits and calls so the waveform never jumps at a bit
     * boundary.
     */
    private double phase = 0.0;
    private int sampleCount=0;
    /**
     * Carry and phase saved by encodeLeader and restored by encode; both are zero until then.
     */
    private double savedSampleCarry=0.0;
    private double savedPhase=0.0;
    private ArrayList chunks= new ArrayList();
    private int leaderCount;
    private int tailCount=80;
    /** 导频最短长度*/
    private int minLeaderCount=80;
    /** 数据流后追加的非通话数据组数 */
    private int pauseCount;


    public FskEncoder(SampleParameters config,boolean withHeader,int leaderCount)
    {
        this.config=config;

        this.withHeader=withHeader;
        sampleRate= this.config.getSampleRate();
        baudRate= this.config.getSymbolRate();
        markFrequency=this.config.getFreqOne();
        spaceFrequency=this.config.getFreqZero();

        // At 1200 baud this is 1200*50/3000 = 20 rounds, which is 60 trailing mark bits per
        // encode.
        pauseCount=FskEncoder.baudRate*50/3000;
        // Floor of 80 pairs: at 1200 baud an argument of 100 gives 60, which is raised to 80,
        // while 500 gives 300.
        if ((FskEncoder.baudRate*leaderCount)/2000<minLeaderCount)
            this.leaderCount=minLeaderCount;
        else
            this.leaderCount=(FskEncoder.baudRate*leaderCount)/2000;

    }





    private short[] generateTone(int bit)
    {
        // Shadows the field and holds the carry on entry; only the first sample uses it.
        double savedSampleCarry=this.sampleCarry;
        // 每个比特的采样点数，小数部分累计到下一个比特
        double bitSamples = this.sampleCarry + (double) FskEncoder.sampleRate / FskEncoder.baudRate;

        // At 16000 Hz and 1200 baud (13.33 samples per bit), carries of 0, 0.33 and 0.67 give 13,
        // 13 and 14 samples, so three bits take 40.
        int count=(int)bitSamples;
        this.sampleCarry = bitSamples-count;
        short[] wave=new short[count];
        double phaseinc;
        sampleCount+=wave.length;
        int freq=0;
        if (bit==1)
            freq= markFrequency;
        else
            freq= spaceFrequency;

        for (int i=0;i<wave.length;i++)
        {
            // The first sample advances only (1 - carry) of a step at this frequency; the previous
            // bit's final phase update added the rest at its own frequency.
            phaseinc = (1.0 - savedSampleCarry) * (freq * (2.0 * Math.PI));
            savedSampleCarry=0.0;
            this.phase = phaseinc / FskEncoder.sampleRate + this.phase;
            double v = Math.sin(this.phase);
            wave[i]=(short)(32760.0*(v));

        }



        // Advances through the leftover fraction at this bit's frequency, so the phase ends
        // exactly at the bit boundary.
        this.phase = freq * (2.0 * Math.PI) * this.sampleCarry / sampleRate + this.phase;



        return wave;
    }

    //encode buffer and then get the length of the samples in the buffer
    public final Packet encode(byte[] buffer,int offset,int length) {

        byte[] data=null;

        if (this.withHeader) {

            byte[] head = new byte[3 + 1];
            // Frame layout: 77, the payload length as high byte then low byte, the payload, then
            // the XOR of all preceding bytes; 5 payload bytes give a 9-byte frame.
            data = new byte[length + head.length];
            System.arraycopy(buffer, offset, data, 3, length);
            //消息头及校验字节
            data[0] = 77;
            data[1] = (byte) ((data.length - 4) / 256);
            data[2] = (byte) ((data.length - 4) % 256);
            byte xor = 0;
            for (int i = 0; i < data.length - 1; i++)
                xor ^= data[i];
            data[data.length - 1] = xor;
            // Both branches append eight zero bytes, and each is sent as a full 10-bit character.
            byte[] SendData = new byte[data.length + 4 + 4];
            System.arraycopy(data, 0, SendData, 0, data.length);
            data = SendData;



        }
        else {
            data = new byte[length+8];
            System.arraycopy(buffer, offset, data, 0, length);
        }
        logger.debug("_______________________ send fsk:"+Util.BinToHex(data,0,data.length));
        //initialize to 0 at the head of each frame
        this.sampleCount=0;
        byte bit=0;
        chunks.clear();
        // Starts from the leader's end state; repeated encode calls all start from this same saved
        // state.
        sampleCarry=savedSampleCarry;
        phase=savedPhase;



        if (!(data.length==0))
        {

            //Each byte is sent as a start bit, 8 data bits (LSB first) and a stop bit
            for (int i = 0; i < data.length; i++)
            {

                chunks.add(generateTone( (byte) 0 ));

                for (int j = 0; j < 8; j++)
                {

                    bit =  (byte) ( (data[i] >> j) & 1);
                    if (bit==1)
                        //See generateTone for details - handles the production of a single bit
                        chunks.add(generateTone( (byte) 1));
                    else
                        chunks.add(generateTone( (byte) 0));
                }


                //stop bit
                chunks.add(generateTone( (byte) 1 ));
            }
        }

        // 在真正的数据流后面加一段非通话数据，
        for(int j=0;j<pauseCount;j++)
        {
            chunks.add(generateTone( (byte) 1 ));
            chunks.add(generateTone( (byte) 1 ));
            chunks.add(generateTone( (byte) 1 ));

        }
        // The low byte goes at the even index and the high byte at the odd one; the packet length
        // is this byte count.
        byte[] sampleBuffer=new byte[sampleCount<<1];
        int  basePos=0;
        for (int i=0;i<chunks.size();++i )
        {
            for (int j=0;j<((short[])chunks.get(i)).length;j++)
            {
                sampleBuffer[basePos++<<1]=(byte)((short[])chunks.get(i))[j];
                sampleBuffer[(basePos-1<<1)+1]=(byte)(((short[])chunks.get(i))[j]>>8);
            }
        }
        Packet pack=new Packet();
        pack.data=sampleBuffer;
        pack.length=sampleCount<<1;

        return pack;

    }
    public final void reconfigure(SampleParameters config,int leaderCount)
    {
        this.config=config;
        sampleRate= this.config.getSampleRate();
        baudRate= this.config.getSymbolRate();
        markFrequency=this.config.getFreqOne();
        spaceFrequency=this.config.getFreqZero();
        pauseCount=FskEncoder.baudRate*50/3000;
        if ((FskEncoder.baudRate*leaderCount)/2000<minLeaderCount)
            this.leaderCount=minLeaderCount;
        else
            this.leaderCount=(FskEncoder.baudRate*leaderCount)/2000;
    }

    /**
     * Continues from the live phase and carry, which after an encode call is that frame's end; 80
     * pairs plus 80 tail bits at 16000 Hz and 1200 baud make 240 bits, or 3200 samples.
     */
    public final byte[] encodeLeader()
    {
        //initialize to 0 at the head of each frame
        this.sampleCount=0;
        chunks.clear();
        if (!(leaderCount==0))
        {
            for (int i = 0; i < leaderCount; i++)
            {

                chunks.add(generateTone( (byte) 0 ));

                chunks.add(generateTone( (byte) 1));

            }
        }


// 前置头都是1
        if (!(tailCount==0))
        {
            for (int i = 0; i < tailCount; i++)
            {

                chunks.add(generateTone( (byte) 1 ));
            }
        }

        byte[] sampleBuffer=new byte[sampleCount<<1];
        int  basePos=0;
        for (int i=0;i<chunks.size();++i )
        {
            for (int j=0;j<((short[])chunks.get(i)).length;j++)
            {
                sampleBuffer[basePos++<<1]=(byte)((short[])chunks.get(i))[j];
                sampleBuffer[(basePos-1<<1)+1]=(byte)(((short[])chunks.get(i))[j]>>8);
            }
        }
        this.savedSampleCarry=this.sampleCarry;
        this.savedPhase=this.phase;
        return sampleBuffer;
    }




}
