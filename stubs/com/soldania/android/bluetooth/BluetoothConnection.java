// Stand-in for the soldania SDK's Bluetooth link to the card reader (closed vendor library, the
// radio). It carries the SDK's command frames to the reader end (StandInReader, registered under
// its MAC address) and hands the reader's reply frames, in Bluetooth-sized hex chunks, to the
// SDK's own BluetoothMessageHandler, which reassembles them into lastData for read().
package com.soldania.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;

import com.soldania.android.ftf.Util;
import com.soldania.android.lib.Logger;
import com.soldania.protol.android.BluetoothReceiveListener;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

public class BluetoothConnection {

    /** Bytes per received chunk, as a BLE notification carries them. */
    private static final int CHUNK = 20;

    private static BluetoothConnection instance;

    Logger logger = Logger.getInstance(BluetoothConnection.class);
    android.bluetooth.BluetoothDevice device;
    BluetoothReceiveListener listener;
    boolean connectingState;
    boolean keepConnect;
    boolean linkActive;
    boolean receiving;
    byte[] acceptData;
    volatile byte[] lastData;

    private volatile boolean connected;
    private boolean conectStyle;
    private volatile StandInReader reader;
    private volatile int readGeneration;
    /** Counts the commands sent; a reply to an earlier command than the last is not delivered. */
    private volatile int sendGeneration;
    private HandlerThread thread;
    private volatile BluetoothMessageHandler handler;
    private final LinkedBlockingQueue<Object[]> replies = new LinkedBlockingQueue<Object[]>();

    private BluetoothConnection(Context context, BluetoothReceiveListener listener) {
        this.listener = listener;
        startHandler();
        Thread dispatcher = new Thread("BluetoothConnection-rx") {
            @Override
            public void run() {
                dispatchReplies();
            }
        };
        dispatcher.setDaemon(true);
        dispatcher.start();
    }

    public static synchronized BluetoothConnection getInstance(Context context, BluetoothReceiveListener listener) {
        if (instance == null) {
            instance = new BluetoothConnection(context, listener);
        } else {
            instance.listener = listener;
        }
        return instance;
    }

    /** The SDK's frame handler runs on a thread of its own; a new one is started if it has ended. */
    private synchronized void startHandler() {
        if (thread == null || !thread.isAlive()) {
            thread = new HandlerThread("BluetoothConnection");
            thread.start();
            handler = new BluetoothMessageHandler(this, thread.getLooper());
        }
    }

    void setConnected(boolean connected) {
        this.connected = connected;
        this.linkActive = connected;
    }

    /** CRC-16/MODBUS over len bytes from offset; the frame check byte is its low byte. */
    int calc_crcmodbus(byte[] data, int offset, int len) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    public boolean connect(String mac) {
        StandInReader found = StandInReader.find(mac);
        if (found == null || !found.attach(this)) {
            logger.debug("connect " + mac + ": no reader answers");
            return false;
        }
        startHandler();
        reader = found;
        handler.obtainMessage(4, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).sendToTarget();
        postState(true);
        handler.sendEmptyMessage(2001);
        return true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConectStyle(boolean conectStyle) {
        this.conectStyle = conectStyle;
    }

    public void disconnect() {
        StandInReader r = reader;
        reader = null;
        if (r != null) {
            r.detach(this);
            postState(false);
        }
        abortRead();
    }

    public void close() {
        disconnect();
    }

    public void unregisterReceiver() {
    }

    public void send(byte[] command) {
        StandInReader r = reader;
        int generation = ++sendGeneration;
        replies.clear();
        lastData = null;
        if (r == null) {
            logger.error("send: not connected");
            return;
        }
        r.receive(command, generation);
    }

    public void sendTo(byte[] command, String mac) {
        send(command);
    }

    public void sendLarge(byte[] command) {
        send(command);
    }

    /** The older SDK's name for send (ITCommunicationManager). */
    public void write(byte[] command) {
        send(command);
    }

    /** The older SDK's name for sendAndReceive (ITCommunicationManager). */
    public byte[] exchange(byte[] command, int timeout) {
        return sendAndReceive(command, timeout);
    }

    /** The older SDK's end of the link: disconnects and ends the frame handler's thread. */
    public void destroy() {
        disconnect();
        HandlerThread t = thread;
        if (t != null) {
            t.quitSafely();
        }
    }

    public byte[] sendAndReceive(byte[] command, int timeout) {
        send(command);
        return read(timeout);
    }

    /**
     * Waits up to ms for the next reply payload and takes it. A negative time cancels a read that
     * is waiting and drops what has arrived but was not read.
     */
    public byte[] read(long ms) {
        if (ms < 0) {
            abortRead();
            return null;
        }
        int generation = readGeneration;
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            byte[] data = lastData;
            if (data != null) {
                lastData = null;
                return data;
            }
            if (generation != readGeneration || (reader == null && replies.isEmpty())) {
                return null;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    private void abortRead() {
        readGeneration++;
        replies.clear();
        lastData = null;
    }

    /** Called by the reader end: queues one reply payload for the phone. */
    void reply(StandInReader from, int generation, byte[] payload) {
        if (from != reader) {
            return;
        }
        byte[] frame = new byte[payload.length + 4];
        frame[0] = 'm';
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 1] = (byte) calc_crcmodbus(frame, 0, frame.length - 1);
        replies.offer(new Object[] {generation, frame});
    }

    /** Called by the reader end when the link drops (out of range, battery off). */
    void linkLost(StandInReader from) {
        if (from != reader) {
            return;
        }
        postState(false);
        // the SDK hears of the lost link before a read it waits on ends (a radio's read would run
        // out only later)
        handler.post(new Runnable() {
            @Override
            public void run() {
                reader = null;
                abortRead();
            }
        });
    }

    private void postState(boolean up) {
        Message msg = handler.obtainMessage(6);
        Bundle data = new Bundle();
        data.putBoolean("REQUEST_COMMAND_STATE", up);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    /** One frame at a time: the next goes out once the SDK has taken the previous payload. */
    private void dispatchReplies() {
        while (true) {
            try {
                Object[] reply = replies.take();
                if ((Integer) reply[0] != sendGeneration) {
                    continue;
                }
                byte[] frame = (byte[]) reply[1];
                for (int i = 0; i < frame.length; i += CHUNK) {
                    int n = Math.min(CHUNK, frame.length - i);
                    handler.obtainMessage(250, n, 0, Util.BinToHex(frame, i, n)).sendToTarget();
                }
                final CountDownLatch handled = new CountDownLatch(1);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        handled.countDown();
                    }
                });
                handled.await();
                while (lastData != null) {
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
