// Stand-in for the soldania SDK's audio output stream (com.soldania.android.audio, closed vendor
// code playing the tone/FSK signal): each flushed frame goes to the reader on the jack (whichever
// is plugged in now: the phone's audio outlives a reader pulled out), whose reply comes back
// through the input stream.
package com.soldania.android.audio;

import com.soldania.android.data.SampleParameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignalOutputStream {

    private final WaitAckResult in;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private int preambleLength;
    private SampleParameters params;
    private File recordFile;
    private boolean recordEnabled;

    SignalOutputStream(WaitAckResult in, Integer headLength) {
        this.in = in;
        this.preambleLength = headLength == null ? 0 : headLength;
    }

    public synchronized void write(byte[] data) throws IOException {
        pending.write(data);
    }

    public synchronized void flush() throws IOException {
        byte[] frame = pending.toByteArray();
        pending.reset();
        if (frame.length == 0) {
            return;
        }
        if (recordEnabled && recordFile != null) {
            recordFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(recordFile, true)) {
                out.write(frame);
            }
        }
        // a new command: what the reader answered to earlier ones, unread, is no longer listened for
        in.dropUnread();
        StandInAudioReader reader = StandInAudioReader.plugged();
        if (reader != null) {
            reader.play(frame, in);
        }
    }

    public void setCodeParams(SampleParameters params, int headLength) {
        this.params = params;
        this.preambleLength = headLength;
    }

    /** The preamble (lead-in tone) length played before each frame. */
    public int getPreambleLength() {
        return preambleLength;
    }

    public void setRecordFile(String dir, String name) {
        recordFile = new File(dir, name);
    }

    public void setRecordEnabled(boolean enabled) {
        recordEnabled = enabled;
    }

    void close() {
        pending.reset();
    }
}
