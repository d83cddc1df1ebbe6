// Stand-in for the soldania SDK's audio input stream (com.soldania.android.audio, closed vendor
// code decoding the microphone signal): it hands out the bytes the reader on the jack answered,
// waiting up to the wait time for them. No bytes in time is a CommandTimeoutException; a stream
// closed while a read waits is a UserCancelException; no reader in the jack, an AudioReadException.
package com.soldania.android.audio;

import com.soldania.android.data.SampleParameters;
import com.soldania.android.exception.CommandTimeoutException;
import com.soldania.android.exception.UserCancelException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WaitAckResult {

    private final LinkedBlockingQueue<Byte> bytes = new LinkedBlockingQueue<Byte>();
    private final ReadResult result = new ReadResult();
    private volatile int waitTime = 5000;
    private volatile boolean closed;
    private volatile boolean paused;
    private SampleParameters params;
    private File recordFile;
    private boolean recordEnabled;

    WaitAckResult() {
    }

    /** Called by the link with the reader's reply bytes. */
    void received(byte[] data) {
        for (byte b : data) {
            bytes.offer(b);
        }
        record(data);
    }

    void dropUnread() {
        bytes.clear();
    }

    /** Reads len bytes into buf from off; returns how many came before the stream ended. */
    public int read(byte[] buf, int off, int len) throws IOException {
        result.status = 0;
        int n = 0;
        long deadline = System.currentTimeMillis() + waitTime;
        while (n < len) {
            if (closed) {
                throw new UserCancelException("read stopped");
            }
            if (StandInAudioReader.plugged() == null) {
                throw new AudioReadException("reader pulled out");
            }
            Byte b;
            try {
                b = bytes.poll(20, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new UserCancelException("read interrupted");
            }
            if (b != null) {
                buf[off + n++] = b;
                deadline = System.currentTimeMillis() + waitTime;
            } else if (System.currentTimeMillis() > deadline) {
                if (n > 0) {
                    result.status = 2;
                    return n;
                }
                throw new CommandTimeoutException("no reply in " + waitTime + " ms");
            }
        }
        return n;
    }

    public ReadResult getReadResult() {
        return result;
    }

    public void setWaitTime(int ms) {
        waitTime = ms;
        closed = false;
    }

    /** Pauses the decoding between commands; the bytes stay queued. */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** CommandController's name for setPaused. */
    public void setReading(boolean reading) {
        setPaused(reading);
    }

    /** F2FCommandController's name for setPaused. */
    public void setActive(boolean active) {
        setPaused(active);
    }

    /** CommandController's name for closeStream. */
    public void reset() {
        closeStream();
    }

    /** F2FCommandController's name for closeStream. */
    public void cancel() {
        closeStream();
    }

    public void closeStream() {
        closed = true;
        bytes.clear();
    }

    public void setCodeParams(SampleParameters params) {
        this.params = params;
    }

    public void setRecordFile(String dir, String name) {
        recordFile = new File(dir, name);
    }

    public void setRecordEnabled(boolean enabled) {
        recordEnabled = enabled;
    }

    private synchronized void record(byte[] data) {
        if (recordEnabled && recordFile != null) {
            recordFile.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(recordFile, true)) {
                out.write(data);
            } catch (IOException e) {
                recordEnabled = false;
            }
        }
    }
}
