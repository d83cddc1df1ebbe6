package com.dralero.mpos.bluetooth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.dralero.mpos.command.ReportUploader;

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

    /** Waits (20 s at most) until the reader has taken this many resets (INIT_DEVICE) in all. */
    public void awaitResets(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (reader.getResets() < count && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("resets: " + reader.getResets() + " of " + count, reader.getResets() >= count);
    }

    /** Waits (20 s at most) until the SDK waits for the reader's report of the card wait it started. */
    public static void awaitCardWait() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!ReportUploader.uploading && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("no card wait", ReportUploader.uploading);
    }
}
