/*
 * Stand-in for com.landicorp.robert.comm.api.CommunicationManagerBase of Landi's closed
 * communication library, the Bluetooth link to an M35 / M18 reader. There is no radio here: the
 * link reaches the LandiTestReader known under the MAC (one is made on first use), which answers
 * each command on the link's own thread. Only the members BasicReader calls.
 */
package com.landicorp.robert.comm.api;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommunicationManagerBase {

    public enum CommunicationMode {
        MODE_DUPLEX,

        MODE_MASTERSLAVE;
    }

    public enum DeviceCommunicationChannel {
        BLUETOOTH,

        AUDIOJACK;
    }

    public interface DeviceSearchListener {
        void discoverOneDevice(DeviceInfo deviceInfo);

        void discoverComplete();
    }

    /** A Bluetooth connect takes a moment; breakOpenProcess can stop it meanwhile. */
    private static final long CONNECT_MS = 100;

    private static CommunicationManagerBase instance;

    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(daemon("landi-link-timer"));
    private volatile LandiTestReader reader;
    private volatile ExecutorService link;
    private volatile Exchange pending;
    private volatile boolean breakOpen;
    private volatile boolean searching;

    public static synchronized CommunicationManagerBase getInstance(Context context) {
        if (instance == null) {
            instance = new CommunicationManagerBase();
        }
        return instance;
    }

    public void startSearchDev(final DeviceSearchListener listener, boolean isDoubleMode, boolean is2C, long delayTime) {
        searching = true;
        new Thread("landi-search") {
            @Override
            public void run() {
                for (LandiTestReader r : LandiTestReader.all()) {
                    if (!searching) {
                        break;
                    }
                    if (r.isInRange()) {
                        DeviceInfo info = new DeviceInfo();
                        info.setName(r.getName());
                        info.setIdentifier(r.getMac());
                        info.setDevChannel(DeviceCommunicationChannel.BLUETOOTH);
                        listener.discoverOneDevice(info);
                    }
                }
                searching = false;
                listener.discoverComplete();
            }
        }.start();
    }

    public void stopSearchDev() {
        searching = false;
    }

    /**
     * Blocks while connecting; 0 when the link is up, -1 when broken off, -2 when the reader
     * does not answer (out of range or already linked elsewhere).
     */
    public int openDevice(DeviceInfo deviceInfo, CommunicationMode mode) {
        breakOpen = false;
        closeResource();
        LandiTestReader r = LandiTestReader.at(deviceInfo.getIdentifier(), deviceInfo.getName());
        long end = System.currentTimeMillis() + CONNECT_MS;
        while (System.currentTimeMillis() < end) {
            if (breakOpen) {
                return -1;
            }
            sleep(10);
        }
        if (breakOpen) {
            return -1;
        }
        if (!r.connect()) {
            return -2;
        }
        reader = r;
        link = Executors.newSingleThreadExecutor(daemon("landi-link"));
        return 0;
    }

    public void breakOpenProcess() {
        breakOpen = true;
    }

    public boolean isConnected() {
        LandiTestReader r = reader;
        return r != null && r.isLinkUp();
    }

    public void closeResource() {
        LandiTestReader r = reader;
        reader = null;
        Exchange p = pending;
        if (p != null) {
            p.done.set(true);
        }
        if (r != null) {
            r.disconnect();
        }
        if (link != null) {
            link.shutdown();
            link = null;
        }
    }

    /**
     * Tells the reader to drop the command it is working on.
     */
    public void cancelExchange() {
        LandiTestReader r = reader;
        if (r != null) {
            r.cancel();
        }
    }

    /**
     * Sends data; the reader's answer, a timeout after timeoutMs, or a link error reaches
     * callback once. Returns 0, or -1 when no link is open.
     */
    public int exchangeData(final byte[] data, long timeoutMs, CommunicationCallBack callback) {
        final LandiTestReader r = reader;
        ExecutorService l = link;
        if (r == null || l == null) {
            return -1;
        }
        final Exchange exchange = new Exchange(callback);
        pending = exchange;
        l.execute(new Runnable() {
            @Override
            public void run() {
                byte[] answer = r.handle(data);
                if (answer == null) {
                    exchange.error(CommunicationCallBack.ERROR_LINK_LOST, "link lost");
                } else {
                    exchange.receive(answer);
                }
            }
        });
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                exchange.timeout();
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
        return 0;
    }

    private static class Exchange {
        final CommunicationCallBack callback;
        final AtomicBoolean done = new AtomicBoolean();

        Exchange(CommunicationCallBack callback) {
            this.callback = callback;
        }

        void receive(byte[] answer) {
            if (done.compareAndSet(false, true)) {
                callback.onReceive(answer);
            }
        }

        void timeout() {
            if (done.compareAndSet(false, true)) {
                callback.onTimeout();
            }
        }

        void error(int code, String msg) {
            if (done.compareAndSet(false, true)) {
                callback.onError(code, msg);
            }
        }
    }

    private static java.util.concurrent.ThreadFactory daemon(final String name) {
        return new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread t = new Thread(runnable, name);
                t.setDaemon(true);
                return t;
            }
        };
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
