// Stand-in for the obfuscated audio session of the TY audio-jack SDK: one configured modem
// link to the reader in the jack. Frames go to the stand-in reader (TyTestReader "AUDIO").
package com.cylalix.audio.manager;

import android.content.Context;

import com.cylalix.audio.manager.model.DeviceConfig;
import com.cylalix.driver.TyTestReader;

public class DeviceSession {

    private final DeviceConfig config;
    private boolean open = false;
    private boolean retry = true;

    public DeviceSession(DeviceConfig config) {
        this.config = config;
    }

    /** Sends a frame; returns the reply length, or below 2 without a reply. */
    public int a(byte[] input, int length, byte[] output, long timeout) {
        if (!open) {
            return -11;
        }
        int ret = TyTestReader.at("AUDIO").transceive(input, length, output, timeout);
        if (ret < 2 && retry) {
            ret = TyTestReader.at("AUDIO").transceive(input, length, output, timeout);
        }
        return ret;
    }

    /** Starts playing and recording. */
    public void a() {
        open = TyTestReader.at("AUDIO").connect();
    }

    /** Stops after the current frame. */
    public void a(boolean stop) {
        if (stop) {
            open = false;
        }
    }

    /** Frees the audio resources; true when done. */
    public boolean a(Context context) {
        open = false;
        return true;
    }

    public void a(long delay) {
    }

    public void a(int volume) {
    }

    /** Retry a frame once when no reply comes. */
    public void b(boolean retry) {
        this.retry = retry;
    }

    /** Powers the reader from the audio carrier. */
    public void c() {
        open = TyTestReader.at("AUDIO").connect();
    }

    public void c(boolean immediate) {
    }

    /** Stops the carrier. */
    public void d() {
    }

    /** Stops recording. */
    public void e() {
    }
}
