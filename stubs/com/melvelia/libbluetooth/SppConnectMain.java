/*
 * Stand-in for com.melvelia.libbluetooth.SppConnectMain, the Melvelia SDK's closed Bluetooth SPP
 * (RFCOMM) link to the M2 reader. Instead of a socket it opens a link to M2TestReader, an in-memory
 * M2 reader holding a test card, and posts the same link events the real library posts:
 * Event.SPPInitOutStream and Event.BTConnected on connect, EventRead.L0ReadDone for each chunk read,
 * Event.Disconnected when the link fails, is closed, or the reader goes away.
 */
package com.melvelia.libbluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.melvelia.common.LogUtils;
import com.melvelia.org.scf4a.Event;
import com.melvelia.org.scf4a.EventRead;

import de.greenrobot.event.EventBus;

public class SppConnectMain {
    private static SppConnectMain instance;

    private Context context;
    private M2TestReader.Link link;
    /** A link closed because a new connect replaced it: its end is not reported. */
    private M2TestReader.Link replaced;

    private SppConnectMain() {
    }

    public static synchronized SppConnectMain getInstance() {
        if (instance == null) {
            instance = new SppConnectMain();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    public void unRegister() {
        disconnect();
        context = null;
    }

    /**
     * Opens the link to the reader at mac. An address that is not a Bluetooth address, or a reader
     * that is switched off, fails the connection.
     */
    public synchronized void connect(final String mac) {
        if (mac == null || !BluetoothAdapter.checkBluetoothAddress(mac.toUpperCase())) {
            EventBus.getDefault().post(new Event.Disconnected(Event.ErrorCode.ConnectFail));
            return;
        }
        if (link != null) {
            replaced = link;
            link = null;
            replaced.close();
        }
        final M2TestReader.Link opened = M2TestReader.getInstance().open(mac);
        if (opened == null) {
            EventBus.getDefault().post(new Event.Disconnected(Event.ErrorCode.ConnectFail));
            return;
        }
        link = opened;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    byte[] chunk = opened.read();
                    if (chunk == null) {
                        break;
                    }
                    EventBus.getDefault().post(new EventRead.L0ReadDone(chunk));
                }
                boolean byUs;
                synchronized (SppConnectMain.this) {
                    if (replaced == opened) {
                        replaced = null;
                        return;
                    }
                    byUs = link != opened;
                    if (!byUs) {
                        link = null;
                    }
                }
                LogUtils.debug("spp link closed, by host: {}", byUs);
                EventBus.getDefault().post(new Event.Disconnected(byUs
                        ? Event.ErrorCode.UserDisConnected : Event.ErrorCode.DeviceDisConnected));
            }
        }, "spp-read-" + mac);
        reader.setDaemon(true);
        reader.start();
        EventBus.getDefault().post(new Event.SPPInitOutStream(opened.getOutputStream()));
        EventBus.getDefault().post(new Event.BTConnected(M2TestReader.getInstance().getName(), mac));
    }

    public synchronized void disconnect() {
        M2TestReader.Link cur = link;
        link = null;
        if (cur != null) {
            cur.close();
        }
    }
}
