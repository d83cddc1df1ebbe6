// Stand-in for the audio link's read outcome (com.soldania.android.audio, closed vendor code):
// status 0 when the bytes read decoded, 2 when the signal held a frame that did not.
package com.soldania.android.audio;

public class ReadResult {
    volatile int status;

    public int getStatus() {
        return status;
    }
}
