package com.dralero.mpos.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The Bluetooth link to the stand-in reader: Robolectric's socket is a pair of pipes; when
 * BluetoothIO takes a new socket the reader is plugged into the pipes' far ends, and when the
 * phone closes that socket the reader's end of the link goes down, as a real link's would.
 */
public class Stv211Link extends Thread {
    private final Stv211Reader reader;
    private volatile boolean running = true;

    public Stv211Link(Stv211Reader reader) {
        this.reader = reader;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        BluetoothSocket plugged = null;
        while (running) {
            BluetoothSocket socket = BluetoothIO.getInstance().getSocket();
            if (socket != null && socket != plugged && socket.isConnected()) {
                ShadowBluetoothSocket pipes = shadowOf(socket);
                reader.attach(pipes.getOutputStreamSink(), pipes.getInputStreamFeeder());
                plugged = socket;
            } else if (plugged != null && !plugged.isConnected()) {
                reader.dropLink();
                plugged = null;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void close() {
        running = false;
        reader.dropLink();
    }
}
