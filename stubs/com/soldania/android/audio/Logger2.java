// Stand-in for the soldania SDK's audio-jack link (com.soldania.android.audio, closed vendor code
// over AudioTrack/AudioRecord and the tone/FSK codecs): it carries the command frames the phone
// plays to the reader plugged into the jack (StandInAudioReader) and hands the reader's reply
// bytes back to the input stream, byte for byte instead of as sound.
package com.soldania.android.audio;

import com.soldania.android.data.SampleParameters;
import com.soldania.android.db.PhoneParameter;

import java.io.IOException;

public class Logger2 {

    private WaitAckResult in;
    private SignalOutputStream out;

    public Logger2(boolean duplex, SampleParameters inParams, SampleParameters outParams, PhoneParameter phone)
            throws IOException {
        if (StandInAudioReader.plugged() == null) {
            throw new AudioReadException("no reader on the audio jack");
        }
    }

    public WaitAckResult openInput(boolean soundEffect) {
        in = new WaitAckResult();
        return in;
    }

    public SignalOutputStream openOutput(Boolean soundEffect, Integer headLength) {
        out = new SignalOutputStream(in, headLength);
        return out;
    }

    public void close() throws IOException {
        if (in != null) {
            in.closeStream();
        }
        if (out != null) {
            out.close();
        }
    }
}
