// Stand-in for the TY SDK's ICBC audio-jack driver: the reader in the headset jack is the
// stand-in reader registered under the address "AUDIO".
package com.cylalix.audio.manager;

import android.content.Context;

import com.cylalix.driver.TyTestReader;
import com.cylalix.driver.api.Device;

public class IcbcAudioDevice implements Device<Boolean, Context, Object> {

    private TyTestReader reader;

    @Override
    public int transceive(byte[] txCmd, int txCmdLen, byte[] rxCmd, long waitSeconds) {
        return reader == null ? TyTestReader.LINK_DOWN : reader.transceive(txCmd, txCmdLen, rxCmd, waitSeconds);
    }

    @Override
    public Boolean open(Context context, Object... d) {
        reader = TyTestReader.at("AUDIO");
        return reader.connect();
    }

    @Override
    public boolean setCommandFormat(Object obj) {
        return false;
    }

    @Override
    public boolean close() {
        if (reader == null) {
            return false;
        }
        reader.disconnect();
        return true;
    }

    @Override
    public boolean isConnected() {
        return reader != null && reader.isLinked();
    }
}
