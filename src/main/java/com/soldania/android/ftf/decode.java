/*
 * Demodulates an FSK audio stream into checked byte frames. After setSamplePara derives the timing
 * limits and sizes the buffers, each chunk is loaded with inputsample and processed by getsamples.
 * getsamples keeps an 80-sample history and feeds every new sample to decode, a carrier-detect
 * state machine that reports the length of each half-wave between zero crossings. getsamples
 * merges low-amplitude half-waves, decodebyte finds the preamble and turns half-wave lengths into
 * bits, and at carrier loss getrecdata frames the bits into bytes that CheckMAC validates.
 * Finished frames queue as DecodeList entries that GetFskData pops in arrival order, and the
 * state, thresholds and timing limits are static, so all instances share them.
 */
package com.soldania.android.ftf;

import com.soldania.android.data.SampleParameters;
import com.soldania.android.db.PhoneParameter;
import com.soldania.android.lib.Logger;
import com.soldania.android.lib.TypeConversion;

import java.util.ArrayList;

public class decode {
    Logger logger = Logger.getInstance(decode.class);
    static final int DELAY1 = 3;
    static final int DELAY2 = 4;
    static final int DELAY3 = 5;
    static final int Divisor = 1;
    /**
     * Floor for the carrier-detect amplitude threshold; ThredShould is reset to it whenever a
     * transmission ends or is rejected.
     */
    static final double ThredShouldint = 500;
    static int startPoint = 0;
    static double ThredShould = ThredShouldint;
    /**
     * Amplitude below which a half-wave counts as low; it is set only at the preamble measurement
     * in decode, at 2.5 times the threshold before the floor is applied.
     */
    static double LowWaveThredSHould = 0;
    private static int F0SamplePoint = 2;
    private static int F1SamplePoint = 4;
    private static int F0SampleMaxPoint = 3;
    private static int F0SampleMinPoint = 1;
    private static int F1SampleMaxPoint = 5;
    private static int F1SampleMinPoint = 3;
    private static int CriticalPoint = 3;
    private static int HighFPoint = 2;
    /**
     * Half-wave length in samples at or above which decodebyte emits a single 1 bit; setSamplePara
     * recomputes it.
     */
    private static int End_CriticalPoint = 50;
    /**
     * Range of summed half-wave samples accepted as one bit period; only setSamplePara sets these.
     */
    private static int OneBitMinPoint;
    private static int OneBitMaxPoint;
    private static final int CriticalPointORG = 3;
    private static final int End_CriticalPointORG = 10;


    /**
     * Values of STATUS; DELAY1 (3) also serves as a state, between START and SINGLE.
     */
    static final int IDLE = 0;
    static final int START = 1;
    static final int SINGLE = 2;
    /**
     * Values of DecodeFlag and of DecodeList_flag.
     */
    public static final int DECODING = 1;
    public static final int DECODEOK = 2;
    public static final int DECODEERR = 3;
    public static final int WAIT = 0;
    static final int SINGLENONE = 0;
    static final int SINGLESTART = 1;
    static final int SINGLEEND = 2;
    int Position;
    int diff;
    int checkPosition;
    /**
     * Current decode state, static and therefore shared by all instances.
     */
    static int STATUS = IDLE;
    public static String ErrDesc = "";
    private byte out;

    /**
     * FIFO of finished DecodeList results, appended by getsamples and drained by GetFskData.
     */
    private ArrayList DecodeArrayList = new ArrayList();

    public String DecodeResult = "";
    public int DecodeFlag = WAIT;

    public Boolean InDataPrepare = false;
    /**
     * Handshake between decode and getsamples: 1 while half-waves are being collected, 2 when the
     * carrier has ended, 0 once getsamples has handled the end.
     */
    static int flag = 0;


    /**
     * Selects the decode branch that zeroes small samples and marks low-amplitude half-waves.
     */
    private Boolean DecodeZero;
    /**
     * Sample count of the previous chunk, used to locate the 80-sample tail that is kept as
     * history.
     */
    private int lastdeclength;

    /**
     * Half-wave lengths in samples; bit 7 set marks a low-amplitude half-wave that has not been
     * merged yet.
     */
    private ArrayList Decodebit = new ArrayList();
    /**
     * Bits produced by decodebyte, consumed and cleared when a transmission ends.
     */
    private ArrayList outbit = new ArrayList();
    /**
     * 80 samples of history followed by the current chunk, so decode can look back up to 20
     * samples.
     */
    private short[] sampleBuffer;
    VolumeBuff inputVolume;

    private static int DataFrequency = 1000;
    private static int DSampleFrequency = 8000;

    /**
     * Bytes framed by getrecdata; bufferlength holds how many of them are valid.
     */
    public byte[] Decodebuffer = new byte[1024];
    public int bufferlength = 0;

    public decode(PhoneParameter pparams) {
        ppm = pparams;
        // Only the exact string "0" enables the DecodeZero branch.
        DecodeZero = ppm.getDecodeprm().equals("0") ? true : false;
    }


    private PhoneParameter ppm;


    /**
     * Checks a frame laid out as a marker byte, a 16-bit length (high byte first), len payload
     * bytes and one XOR byte over everything before it. Example: len 5 needs at least 9 bytes;
     * bytes 0 to 7 are XORed and compared with byte 8, and on a match DecodeResult becomes the hex
     * of those 9 bytes.
     */
    private Boolean CheckMAC(byte[] Decodebuffer) {
        int len = Util.UnB(Decodebuffer[1]) * 256 + Util.UnB(Decodebuffer[2]);
        if (bufferlength >= (6 + len - 2)) {
            int i = 0;
            byte xor = 0;
            len += 3;
            for (i = 0; i < len; i++) {
                xor ^= Decodebuffer[i];
            }
            // After the loop, i equals len plus 3, the index of the checksum byte.
            if (xor == Decodebuffer[i]) {
                DecodeResult = Util.BinToHex(Decodebuffer, 0, i + 1);
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }


    /**
     * Removes and returns the oldest queued result, or null when none is waiting.
     */
    public DecodeList GetFskData() {
        DecodeList decodelist = null;
        if (DecodeArrayList.size() > 0) {
            decodelist = (DecodeList) DecodeArrayList.get(0);
            DecodeArrayList.remove(0);
        }

        return decodelist;
    }

    long average = 0;
    int ZeroPositon = 0;
    long tempaver = 0;
    long totalzero = 0;
    long totalone = 0;
    long squre = 0;
    int tempLow = 0;
    int tempHigh = 0;
    int delaycount = 0;
    int counttemp = 0;
    /**
     * Before the head is found this sums the preamble length in samples; afterwards it sums the
     * samples of the bit being assembled.
     */
    int count = 0;
    int countlen = 0;
    /**
     * Half-waves counted into the current bit.
     */
    int zerotime = 0;
    int temptimes = 0;
    /**
     * Decodebit size when decodebyte last ran, so a merge that does not grow the list cannot
     * decode an entry twice.
     */
    int lastSize = 0;

    /**
     * Set once decodebyte sees the preamble-to-data pattern; bits are emitted only after this.
     */
    private Boolean HasCodeHead = false;

    /**
     * Consecutive samples without a sign change while waiting for carrier.
     */
    int positiveZeroCount;
    int scanIndex;

    /**
     * Advances the carrier state machine by one sample and returns a half-wave length when a zero
     * crossing closes one, otherwise usually 0. It reads up to 20 earlier samples, which
     * getsamples provides by starting at index 80. IDLE needs 100 counted loud samples, START and
     * DELAY1 about 41 more, before SINGLE reports half-waves.
     */
    public byte decode(short[] samples, int index) {
        byte out = 0;
        if (STATUS == IDLE) {// check space
            // Cheap 3-sample average first; the 21-sample average below confirms the level.
            if ((Math.abs(samples[index - 2]) + Math.abs(samples[index - 1]) + Math.abs(samples[index])) / 3
                    < ThredShould) {
                ;
            }
            else {

                tempaver = 0;
                if (index - 20 >= 0) {
                    for (scanIndex = index - 20; scanIndex <= index; scanIndex++)
                        tempaver += Math.abs(samples[scanIndex]);
                    tempaver = tempaver / 21;
                    if (tempaver < ThredShould) ;
                    else {
                        if (delaycount < 100) {
                            // Holds only when both samples are nonzero with the same sign, i.e. no
                            // zero crossing. A run of 30 or more such samples restarts the
                            // 100-sample count, so only a signal that keeps crossing zero reaches
                            // START.
                            if (Math.abs(samples[index] - samples[index - 1]) < Math.abs(samples[index - 1]) + Math.abs(samples[index])) {
                                positiveZeroCount++;
                                if (positiveZeroCount >= 30) {
                                    delaycount = 0;
                                }
                            } else positiveZeroCount = 0;
                            delaycount++;
                        } else {
                            STATUS = START;
                            startPoint = index;
                        }
                    }
                }
            }

        } else if (STATUS == START) {
            // Ten samples later the 10-sample average must still exceed the threshold, or
            // detection starts over.
            if (index >= startPoint + 10) {
                tempaver = 0;
                for (scanIndex = index - 9; scanIndex <= index; scanIndex++)
                    tempaver += Math.abs(samples[scanIndex]);
                tempaver = tempaver / 10;
                if (tempaver < ThredShould) {
                    STATUS = IDLE;
                    delaycount = 0;
                    positiveZeroCount = 0;
                } else {
                    STATUS = DELAY1;
                    startPoint = index;
                }
            }
        } else if (STATUS == DELAY1) {
            if (index >= startPoint + 30) {
                if (index == startPoint + 30) {
                    // derive the thresholds from the peak-to-peak amplitude of the preamble
                    int minpos = 0;
                    int maxpos = 0;
                    // Both extremes start at 0, so the maximum never drops below 0 and the minimum
                    // never rises above 0.
                    for (int i = startPoint + 2; i <= startPoint + 30; i++) {
                        if (maxpos <= samples[i]) maxpos = samples[i];
                        if (minpos > samples[i]) minpos = samples[i];

                    }
                    // Example: a span of 40000 gives a threshold of 800 and a low-wave level of
                    // 2000; a span of 10000 gives 200, raised to the 500 floor, with a low-wave
                    // level of 500.
                    ThredShould = Math.abs(maxpos - minpos) * 0.02;
                    LowWaveThredSHould = ThredShould * 2.5;
                    if (ThredShould < ThredShouldint) ThredShould = ThredShouldint;

                } else {
                    tempaver = 0;
                    for (scanIndex = index - 9; scanIndex <= index; scanIndex++)
                        tempaver += Math.abs(samples[scanIndex]);

                    tempaver = tempaver / 10;
                    if (tempaver < ThredShould) {
                        STATUS = IDLE;
                        delaycount = 0;
                        positiveZeroCount = 0;
                    } else {
                        // flag 1 tells getsamples to start collecting half-waves; ZeroPositon is
                        // the reference for the first half-wave length.
                        STATUS = SINGLE;
                        flag = 1;
                        lastSize = 0;
                        startPoint = index;
                        ZeroPositon = index;
                    }
                }
            }
        } else if (STATUS == SINGLE) {
            // More than 60 samples without a crossing ends the transmission; the returned gap is
            // not collected because flag is already 2.
            if (index - ZeroPositon > 60) {
                STATUS = IDLE;
                positiveZeroCount = 0;
                delaycount = 0;
                flag = 2;
                ThredShould = ThredShouldint;
                out = (byte) (index - ZeroPositon);
            } else {
                tempaver = 0;
                // Loss of signal: both the 3- and the 21-sample averages below the threshold end
                // the transmission the same way.
                if ((Math.abs(samples[index - 2]) + Math.abs(samples[index - 1]) + Math.abs(samples[index])) / 3
                        < ThredShould) {
                    for (scanIndex = index - 20; scanIndex <= index; scanIndex++)
                        tempaver += Math.abs(samples[scanIndex]);
                    tempaver = tempaver / 21;
                    if (tempaver < ThredShould) {
                        STATUS = IDLE;
                        delaycount = 0;
                        positiveZeroCount = 0;
                        flag = 2;
                        ThredShould = ThredShouldint;
                        return out;
                    }
                }
                if (DecodeZero) {
                    // Writes back into the buffer, so later averages and crossings see the zeroed
                    // value; a zeroed sample next to a nonzero one then counts as a crossing.
                    if (Math.abs(samples[index]) < ThredShould) samples[index] = 0;

                    if (Math.abs(samples[index] - samples[index - 1]) == 0) out = 0;
                    else {
                        if (Math.abs(samples[index] - samples[index - 1]) < Math.abs(samples[index] + samples[index - 1])) return out;
                        Position = index;
                        diff = Position - ZeroPositon;
                        checkPosition = ZeroPositon;
                        ZeroPositon = Position;
                        // A half-wave shorter than half an F0 period is judged by its mean
                        // amplitude against twice the low-wave level; adding 128 sets bit 7 to
                        // flag it low.
                        if (diff < HighFPoint) {
                            tempaver = 0;
                            temptimes = 0;
                            while (checkPosition < Position)
                                tempaver += Math.abs(samples[checkPosition++]);

                            if (tempaver / diff < LowWaveThredSHould * 2)
                                out = (byte) (diff + 128);
                            else out = (byte) diff;
                            return out;
                        }

                        while (checkPosition < Position && Math.abs(samples[checkPosition]) < LowWaveThredSHould) {
                            checkPosition++;    // skip the low samples following the zero crossing
                        }
                        // Every sample of the half-wave was below the low-wave level, so it is
                        // flagged low with bit 7.
                        if (checkPosition == Position) {
                            out = (byte) (diff + 128);
                        } else {
                            out = (byte) diff;
                        }
                    }

                } else {
                    // Without DecodeZero there is no low-amplitude marking: same-sign pairs return
                    // 0 and a crossing from an exact 0 is ignored.
                    if (Math.abs(samples[index] - samples[index - 1]) < Math.abs(samples[index] + samples[index - 1])) return 0;
                    else if (samples[index - 1] == 0) out = 0;
                    else {
                        Position = index;
                        diff = Position - ZeroPositon;
                        checkPosition = ZeroPositon;
                        ZeroPositon = Position;
                        out = (byte) diff;
                    }
                }
            }
        }
        return out;
    }


    /**
     * Consumes the Decodebit entry at index i, reading up to four entries after it while searching
     * for the head. After the head, lengths add into count until it reaches OneBitMinPoint: two
     * half-waves give 1, four give 0, and three give 1 only when count already exceeds
     * OneBitMaxPoint. Example at 8000 samples/s and 1000 symbols/s (range 6 to 10): half-waves 4,4
     * give 1; 2,2,2,2 give 0.
     */
    public void decodebyte(ArrayList declist, int i)    //convert the input data to binary state
    {
        if (HasCodeHead) {
            // A half-wave this long emits one 1 bit whatever its length and leaves count
            // untouched.
            if (((Byte) declist.get(i)).byteValue() >= End_CriticalPoint) {//the count of the  "0" bigger than end-CriticalPoint
                outbit.add((byte) 1);
            } else {
                count = count + ((Byte) declist.get(i)).byteValue();
                zerotime = zerotime + 1;
                if (count >= OneBitMinPoint) {
                    if (count <= OneBitMaxPoint) {
                        if (zerotime == 2) {
                            outbit.add((byte) 1);
                            count = 0;
                            zerotime = 0;
                        } else if (zerotime >= 4) {
                            outbit.add((byte) 0);
                            count = 0;
                            zerotime = 0;
                        }
                    } else {
                        if (zerotime == 2) {
                            outbit.add((byte) 1);
                            count = 0;
                            zerotime = 0;
                        } else if (zerotime == 3) {
                            outbit.add((byte) 1);
                            count = 0;
                            zerotime = 0;
                        } else if (zerotime >= 4) {
                            outbit.add((byte) 0);
                            count = 0;
                            zerotime = 0;

                        }
                    }
                }
            }
        } else {
            // Short half-wave: the head is four short half-waves filling one bit period, followed
            // by one at least CriticalPoint long, after more than 20 bit periods of preamble.
            if (((Byte) declist.get(i)).byteValue() <= CriticalPoint) {
                counttemp = ((Byte) declist.get(i)).byteValue() + ((Byte) declist.get(i + 1)).byteValue() + ((Byte) declist.get(i + 2)).byteValue() + ((Byte) declist.get(i + 3)).byteValue();
                if (OneBitMinPoint <= counttemp && counttemp <= OneBitMaxPoint) {
                    if (((Byte) declist.get(i + 4)).byteValue() >= CriticalPoint) {
                        // Converts the preamble samples to bit periods, rounded. Example: 176
                        // samples at 8000/1000 gives 22.5, stored as 22, which exceeds 20.
                        countlen = (int) ((double) count * DataFrequency / DSampleFrequency + 0.5);
                        if (countlen > 20) {
                            count = ((Byte) declist.get(i)).byteValue();
                            zerotime = 1;
                            // The first short half-wave opens the first bit; with the three after
                            // it the head decodes as a 0, which getrecdata takes as a start bit.
                            HasCodeHead = true;
                            logger.debug("has catch data head , count=" + count);
                            return;
                        }
                    }
                    // A short group of four that is not a head adds nothing to count.
                    return;
                }
                counttemp = ((Byte) declist.get(i)).byteValue();
                counttemp = counttemp + ((Byte) declist.get(i + 1)).byteValue();
                // A short pair that does not span one bit period clears the preamble total.
                if (OneBitMinPoint > counttemp || counttemp > OneBitMaxPoint) {
                    count = 0;
                    return;
                }
            }
            count = count + ((Byte) declist.get(i)).byteValue();
        }
    }

    /**
     * Frames bits like a serial line: a 0 start bit, eight data bits least significant first, then
     * one stop bit whose value is not checked. Bytes fill Decodebuffer from index 0 and
     * bufferlength gives their number; a byte cut off by the end of input is dropped. The returned
     * array is the Decodebuffer field itself.
     */
    public byte[] getrecdata(byte[] recvtotalbuffer)   //assemble the bit stream into bytes
    {
        byte out = 0;
        int j = 0;
        int bitlen = 0;
        int trans = recvtotalbuffer.length;
        bufferlength = 0;
        while (trans > j) {
            if (recvtotalbuffer[j] == 0)//the start bit
            {
                if (bitlen >= 20) {  // a long run of idle bits restarts the buffer
                    out = 0;
                    bufferlength = 0;
                }
                j++;
                bitlen = 0;
                for (int i = 0; i < 8; ) //decode the byte data
                {
                    if (j >= trans)//the data is less than the set byte ,the need wait for the enxt data
                    {
                        return Decodebuffer;
                    }
                    {
                        // Each new bit enters at bit 7 and earlier ones shift down, so after eight
                        // bits the first one sits in bit 0. Example: 1,0,0,0,0,0,0,0 gives 0x01.
                        out = (byte) ((byte) (out >> 1 & 0x7F) | (byte) (recvtotalbuffer[j] << 7 & 0x80));
                        if (recvtotalbuffer[j] == 1) bitlen++;
                        else bitlen = 0;
                        j++;
                        i++;
                    }

                }
                // bitlen counts consecutive 1 bits across data and stop bits, so a run of 20 idle
                // bits is seen before the next start bit.
                if (j < trans) {
                    if (recvtotalbuffer[j] == 1) bitlen++;
                    else bitlen = 0;
                }
                j++; //the stop bit

                // Bytes beyond the 1024-byte buffer are dropped.
                if (bufferlength >= Decodebuffer.length) {
                    return Decodebuffer;
                }
                Decodebuffer[bufferlength] = out;
                bufferlength++;
                continue;
            } else {
                j++;
                bitlen++;
            }
        }

        return Decodebuffer;

    }

    /**
     * Needs setSamplePara to have run so the buffers exist. Half-wave lengths build Decodebit
     * while flag is 1; flag 2 flushes the bits, frames and checks them, and queues the result.
     */
    public void getsamples(Boolean ipportflag)     //decode the samples stored by inputsample
    {
        int sampleslen = lastdeclength + 80;
        // Keeps the last 80 samples of the previous chunk as history before appending the new
        // chunk at offset 80.
        System.arraycopy(sampleBuffer, sampleslen - 80, sampleBuffer, 0, 80);
        System.arraycopy(inputVolume.storebuffer, 0, sampleBuffer, 80, inputVolume.lenth);
        // Moves positions into the new buffer coordinates. Example: with a previous chunk of 100
        // samples, startPoint 150 becomes 80 - (180 - 150) = 50, the same sample shifted down by
        // 100.
        if (startPoint >= sampleslen - 80)
            startPoint = 80 - (sampleslen - startPoint);
        if (ZeroPositon >= sampleslen - 80)
            ZeroPositon = 80 - (sampleslen - ZeroPositon);

        int i = 80;
        sampleslen = inputVolume.lenth + 80;
        lastdeclength = inputVolume.lenth;

        InDataPrepare = false;
        while (i < sampleslen)
        {
            out = decode(sampleBuffer, i);

            if (flag == 1) {
                DecodeFlag = DECODING;
                if (out != 0) {
                    int lastcn = Decodebit.size();
                    // The first two half-waves are stored without the low-amplitude mark.
                    if (lastcn < 2)
                        Decodebit.add((byte) (out & 0x7F));
                    else if (((out & 0x80) == 128))//low-amplitude half wave
                    {
                        if (((((Byte) Decodebit.get(lastcn - 1)).byteValue() >> 7) & 1) == 1)//the last half wave is low-amplitude too
                        {
                            // Adjacent low half-waves merge into one low entry. Example: previous
                            // 128+2 and current 128+3 become 128+5.
                            out = (byte) (out + (((Byte) Decodebit.get(lastcn - 1)).byteValue() & 0x7F));
                            Decodebit.set(lastcn - 1, out);
                        } else {
                            try {
                                Decodebit.add(out);
                            } catch (Exception e) {
                                logger.debug("Decodebit.add(out)异常");
                            }
                        }
                    } else
                    {
                        if (((((Byte) Decodebit.get(lastcn - 1)).byteValue() >> 7) & 1) == 1)//the last half wave is low-amplitude
                        {
                            // A low half-wave after a normal one is split between its neighbours
                            // in proportion to their lengths, keeping the total. Example: entries
                            // 4 and 128+2 with current 4: the share 2*4/8 + 0.5 truncates to 1,
                            // the entries become 5 and 5, and the current half-wave is absorbed.
                            int out1 = (byte) (((Byte) Decodebit.get(lastcn - 1)).byteValue() - 128);
                            int out2 = ((Byte) Decodebit.get(lastcn - 2)).byteValue();
                            out2 = (byte) (0.5 + (out1 * 1.0 * out2 / (out2 + out)));             //怎么保留最后两个小数余数？？
                            Decodebit.set(lastcn - 2, (byte) (out2 + ((Byte) Decodebit.get(lastcn - 2)).byteValue()));
                            out1 = out1 + out - out2;
                            Decodebit.set(lastcn - 1, (byte) out1);
                        } else {
                            try {
                                Decodebit.add(out);
                            } catch (Exception e) {
                                logger.debug("Decodebit.add(out)异常");
                            }
                        }
                    }
                    // At six entries the first two only seed the preamble total; decodebyte then
                    // starts at entry 2.
                    if (Decodebit.size() == 6)//the first bit
                    {
                        count = ((Byte) Decodebit.get(0)).byteValue() + ((Byte) Decodebit.get(1)).byteValue();
                        lastSize = 5;
                    } else if (Decodebit.size() > 6)    //the other
                        if ((((((Byte) Decodebit.get(Decodebit.size() - 1)).byteValue() >> 7)) & 0x1) != 1)
                        {
                            if (Decodebit.size() > lastSize) {
                                // Processing lags five entries so decodebyte can read four ahead,
                                // and waits while the newest entry is still low and may yet merge.
                                decodebyte(Decodebit, Decodebit.size() - 5);

                                lastSize = Decodebit.size();
                            }
                        }
                }
            }

            if (flag == 2)
            {
                // Three or fewer half-waves are treated as noise: everything resets without
                // framing.
                if (Decodebit.size() <= 3) {

                    bufferlength = 0;
                    DecodeResult = null;
                    average = 0;
                    counttemp = 0;
                    count = 0;
                    countlen = 0;
                    Decodebit.clear();
                    flag = 0;
                    DecodeFlag = WAIT;
                    ThredShould = ThredShouldint;
                } else {

                    // Decodes three trailing entries; when the last one is not longer than
                    // End_CriticalPoint it is decoded too, followed by an appended long marker
                    // that yields a final 1 bit.
                    if (HasCodeHead) {
                        decodebyte(Decodebit, Decodebit.size() - 4);
                        decodebyte(Decodebit, Decodebit.size() - 3);
                        decodebyte(Decodebit, Decodebit.size() - 2);
                        if (((Byte) Decodebit.get(Decodebit.size() - 1)).byteValue() <= End_CriticalPoint) {
                            Decodebit.add((byte) (End_CriticalPoint + 1));
                            decodebyte(Decodebit, Decodebit.size() - 2);
                            decodebyte(Decodebit, Decodebit.size() - 1);
                        }
                        int outbitlen = outbit.size();
                        byte[] meg = new byte[outbitlen];
                        for (int i1 = 0; i1 < outbitlen; i1++) {
                            meg[i1] = (byte) outbit.get(i1);
                        }
                        outbit.clear();
                        getrecdata(meg);
                    }
                    logger.debug("recv fskbuf=" + Util.BinToHex(Decodebuffer, 0, bufferlength));
                    Decodebit.clear();
                    average = 0;
                    count = 0;
                    countlen = 0;
                    HasCodeHead = false;

                    flag = 0;
                    // Only frames of at least 10 bytes starting with 'm' are checked and queued;
                    // others are dropped.
                    if (bufferlength >= 10)
                    {

                        if (Decodebuffer[0] == 'm')
                        {
                            if (CheckMAC(Decodebuffer))

                            {
                                DecodeFlag = DECODEOK;
                                bufferlength = 0;
                                logger.debug("recv data=" + DecodeResult);

                            } else {
                                logger.error("校验和错误 ");
                                bufferlength = 0;
                                DecodeResult = null;
                                DecodeFlag = DECODEERR;
                            }
                            // The queued entry carries the flag and, only on success,
                            // Util.HexToBin applied to DecodeResult.
                            DecodeList decodelist = new DecodeList();
                            decodelist.DecodeList_flag = DecodeFlag;
                            if (DecodeFlag == DECODEOK) decodelist.DecodeList_result = Util.HexToBin(DecodeResult);
                            else
                                decodelist.DecodeList_result = null;
                            try {
                                DecodeArrayList.add(decodelist);
                            } catch (Exception e) {
                                logger.debug("DecodeArrayList.add(decodelist)异常");
                            }
                            DecodeFlag = WAIT;
                        }


                    }
                    bufferlength = 0;
                }
            }


            i++;

        }


    }


    /**
     * Converts datalen bytes, two per sample through TypeConversion.bytesToShort, into inputVolume
     * for the next getsamples call. datalen must be even and at most twice STORELENGTH; otherwise
     * nothing is stored and false is returned.
     */
    public boolean inputsample(byte[] recvtemppacket, int datalen)
    {

        int i = 0;
        if (datalen % 2 == 0 && datalen <= (STORELENGTH << 1)) {

            while (i < datalen) {
                inputVolume.storebuffer[i / 2] = TypeConversion.bytesToShort(recvtemppacket, i);
                i = i + 2;

            }
            inputVolume.lenth = datalen / 2;
            InDataPrepare = true;
            return true;
        }
        if (i != 0) return true;
        return false;
    }

    /**
     * Capacity in samples of one input chunk, set by setSamplePara; static, so shared by all
     * instances.
     */
    static public int STORELENGTH = 0;


    /**
     * Derives all timing limits from the sample and symbol rates and allocates the chunk buffers;
     * it must run before inputsample and getsamples.
     */
    public void setSamplePara(SampleParameters samplePara) {
        DSampleFrequency = samplePara.getSampleRate();
        logger.debug("current decode frequency=" + DSampleFrequency);
        logger.debug("fskCodeParams.getF0:" + samplePara.getFreqZero());
        logger.debug("fskCodeParams.getF1:" + samplePara.getFreqOne());
        logger.debug("fskCodeParams.getBoundRate():" + samplePara.getSymbolRate());
        DataFrequency = samplePara.getSymbolRate();
        if (DataFrequency == 3000) {
            // At 3000 symbols/s one bit may span 85% to 115% of its nominal length, otherwise 80%
            // to 120%. Example: 8000 samples/s at 1000 symbols/s gives 8 samples per bit and a
            // range of 6 to 10.
            OneBitMinPoint = (int) (0.85 * DSampleFrequency / DataFrequency);
            OneBitMaxPoint = (int) (1.15 * DSampleFrequency / DataFrequency + 0.5);

        } else {

            OneBitMinPoint = (int) (0.8 * DSampleFrequency / DataFrequency);
            OneBitMaxPoint = (int) (1.2 * DSampleFrequency / DataFrequency + 0.5);
        }
        if (DataFrequency < 3000) {
            // About a third of a bit period; example 8000/1000: 2 plus 1 gives 3.
            CriticalPoint = (int) (1.0 * DSampleFrequency / (DataFrequency * 3)) + 1;
        } else {
            CriticalPoint = (int) (1.0 * DSampleFrequency / (DataFrequency * 3) + 0.5);
        }
        logger.debug("point is " + OneBitMinPoint + "-" + OneBitMaxPoint + " critical point is " + CriticalPoint);
        // 1.25 bit periods in samples, truncated; example 8000/1000 gives 10.
        End_CriticalPoint = (int) (10.0 * DSampleFrequency / ((samplePara.getSymbolRate() / 1000.0) * 8000));
        // Integer division; example 8000 samples/s with a 2000 Hz F0 gives 2.
        HighFPoint=DSampleFrequency/samplePara.getFreqZero()/2;//the sample points in a half wave of F0
        logger.debug("high frequency point in half wave is " + HighFPoint);
        logger.debug("critical point is " + CriticalPoint);
        // Chunk size follows getAuxValue; sampleBuffer adds 80 samples for history.
        STORELENGTH = 100 + (samplePara.getAuxValue() / 2);
        inputVolume = new VolumeBuff();
        inputVolume.storebuffer = new short[STORELENGTH];
        sampleBuffer = new short[STORELENGTH + 80];


        lastdeclength = 0;
        // Resets DecodeFlag to WAIT (0).
        DecodeFlag = DecodeFlag & 0;

    }

    /**
     * Queued result: DecodeList_flag is DECODEOK or DECODEERR, and DecodeList_result is null
     * unless decoding succeeded.
     */
    public class DecodeList {
        public int DecodeList_flag;
        public byte[] DecodeList_result;
    }

    /**
     * One chunk of samples from inputsample; lenth is the number of valid samples.
     */
    public class VolumeBuff {
        public short[] storebuffer;
        public int lenth;
    }

}
