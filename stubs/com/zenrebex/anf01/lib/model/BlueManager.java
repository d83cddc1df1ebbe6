// Stand-in for the zenrebex AF SDK's BlueManager (closed vendor library: the reader's command set over its
// Bluetooth classic link). The link goes through the SDK's own bluetooth3.ConnectDevice (over the BlueSocket
// stand-in); each command blocks like the real one and answers from the test reader at that address
// (standin.reader.TestReader) with the SDK's map of tags, status under "0000" ("0000" ok,
// "0001" failed or no link, "0002" timeout, "0003" card error, "0005" chip card swiped, "0006" cancelled on the reader,
// "0008" cancelled by the app).
package com.zenrebex.anf01.lib.model;

import android.content.Context;

import com.zenrebex.anf01.lib.bluetooth3.ConnectDevice;
import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.inter.BlueStateListener;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.reader.TestReader;

public class BlueManager {

    private final Context context;
    private final BlueStateListener listener;
    private final ConnectDevice connectDevice = new ConnectDevice();
    private List<String> nameFilter;
    private final List<AFBleDevice> found = new ArrayList<>();
    private volatile boolean scanning;
    private volatile TestReader reader;

    private BlueManager(Context context, BlueStateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static BlueManager creatBlueManager(Context context, BlueStateListener listener) {
        return new BlueManager(context, listener);
    }

    public void onDestroy() {
        stopDiscovery();
        reader = null;
        connectDevice.disconnectDevice();
    }

    // ---------------- scan / link ----------------

    public void setNameFilter(List<String> names) {
        this.nameFilter = names;
    }

    public void startDiscovery() {
        scanning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (found) {
                    found.clear();
                }
                for (TestReader r : TestReader.all()) {
                    if (!scanning) {
                        return;
                    }
                    if (r.inRange && matches(r.name)) {
                        AFBleDevice d = new AFBleDevice(r.name, r.address, -60);
                        synchronized (found) {
                            found.add(d);
                        }
                        listener.scanDeviceState(1, d);
                    }
                }
                sleep(500);
                if (scanning) {
                    scanning = false;
                    listener.scanDeviceState(0, null);
                }
            }
        }).start();
    }

    private boolean matches(String name) {
        if (nameFilter == null) {
            return true;
        }
        for (String n : nameFilter) {
            if (name.startsWith(n)) {
                return true;
            }
        }
        return false;
    }

    public void stopDiscovery() {
        if (scanning) {
            scanning = false;
            listener.scanDeviceState(0, null);
        }
    }

    public List<AFBleDevice> getDeviceList() {
        synchronized (found) {
            return new ArrayList<>(found);
        }
    }

    public void startConnect(final String address, final long ms) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                connectDevice.connectDevice(address, context, 0);
                final TestReader r = TestReader.of(address);
                final AFBleDevice d = new AFBleDevice(r.name, address, -60);
                if (connectDevice.isDeviceConnected()) {
                    reader = r;
                    r.setOnLinkLost(new Runnable() {
                        @Override
                        public void run() {
                            if (reader == r) {
                                reader = null;
                                listener.conDeviceState(2, d);
                            }
                        }
                    });
                    listener.conDeviceState(1, d);
                } else {
                    sleep(ms);
                    listener.conDeviceState(0, d);
                }
            }
        }).start();
    }

    public void disconnectDevice() {
        TestReader r = reader;
        reader = null;
        connectDevice.disconnectDevice();
        if (r != null) {
            listener.conDeviceState(2, new AFBleDevice(r.name, r.address, -60));
        }
    }

    public boolean isConnected() {
        return reader != null && connectDevice.isDeviceConnected();
    }

    /** Cancels the pending operation and waits for the reader's answer. */
    public Map<String, String> cancleTrans() {
        TestReader r = link();
        if (r == null) {
            return null;
        }
        r.cancelFromApp();
        return status("0000");
    }

    /** Sends the cancel command without waiting; the pending operation answers "0008". */
    public boolean cancleTrans_onlySend() {
        TestReader r = link();
        return r != null && r.cancelFromApp();
    }

    // ---------------- device ----------------

    public Map<String, String> getDeviceInfo() {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        Map<String, String> m = status("0000");
        m.put("01", r.p84Serial);
        m.put("02", r.pinKey != null && r.macKey != null ? "01" : "00");
        m.put("06", r.p84Serial.substring(r.p84Serial.length() - 8) + r.address.replace(":", "").substring(4));
        return m;
    }

    // ---------------- card ----------------

    /** Waits timeout seconds for a card; "01" holds its kind as a raw char: 1 stripe, 2 chip, 3 contactless. */
    public Map<String, String> startCSwiper(int mode, String amount, int timeout, int transType) {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        switch (r.await(false, 7, timeout)) {
            case CARD:
                TestReader.Card c = r.currentCard();
                char kind = c == TestReader.Card.IC ? (char) 2 : c == TestReader.Card.RF ? (char) 3 : (char) 1;
                return put(status("0000"), "01", String.valueOf(kind));
            case APP_CANCEL:
                return status("0008");
            case DEVICE_CANCEL:
                return status("0006");
            case TIMEOUT:
                return status("0002");
            default:
                return status("0001");
        }
    }

    public Map<String, String> getCardNumber() {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        TestReader.Card c = r.currentCard();
        if (c != TestReader.Card.MAGNETIC && c != TestReader.Card.CHIP_SWIPED) {
            return status("0003");
        }
        String t2 = r.track2(TestReader.EXPIRY_P84);
        String t3 = r.track3(TestReader.EXPIRY_P84);
        Map<String, String> m = status(c == TestReader.Card.CHIP_SWIPED ? "0005" : "0000");
        m.put("01", "00");
        m.put("05", r.pan());
        m.put("06", TestReader.EXPIRY_P84);
        m.put("08", String.format("%02X", t2.length()));
        m.put("0A", r.trackOut(t2));
        m.put("0B", r.trackOut(t3));
        return m;
    }

    public Map<String, String> dealPBOCStandTrans(int transType, String amount) {
        return pboc(TestReader.Card.IC, transType, amount);
    }

    public Map<String, String> dealPBOCStandTrans_RFCard(int transType, String amount) {
        return pboc(TestReader.Card.RF, transType, amount);
    }

    private Map<String, String> pboc(TestReader.Card kind, int transType, String amount) {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        if (r.currentCard() != kind) {
            return status("0003");
        }
        Map<String, String> m = status("0000");
        m.put("57", r.trackOut(r.track2(TestReader.EXPIRY_P84)));
        m.put("5A", r.pan());
        m.put("5F34", "01");
        m.put("5F24", TestReader.EXPIRY_P84 + "31");
        m.put("DF75", transType == 2 ? "09" : "03");
        m.put("55", r.field55(amount, transType));
        return m;
    }

    /** Second authorisation with the issuer's answer (TLV hex holding 8A): "cardReturn" and DF75 01/02. */
    public Map<String, String> dealPBOCStandTrans_Two(int onlineResult, String onlineData) {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        String[] res = r.secondGacTlv(onlineData);
        Map<String, String> m = status("0000");
        m.put("DF75", res[0]);
        m.put("cardReturn", res[1]);
        return m;
    }

    /** Shows the result on the reader and ends the card session. */
    public Map<String, String> displayTransResult() {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        r.show("交易成功");
        return status("0000");
    }

    // ---------------- keys, PIN, MAC ----------------

    /**
     * Index 1: PIN key, track key and MAC key joined (16+16+8 bytes, or three equal parts), each
     * under the master key, optionally with its check value.
     */
    public boolean loadWorkKey(int index, byte[] keys, byte[] checkValue) {
        TestReader r = link();
        if (r == null || index != 1 || keys == null) {
            return false;
        }
        int a;
        int b;
        if (keys.length == 40) {
            a = 16;
            b = 16;
        } else if (keys.length % 3 == 0) {
            a = keys.length / 3;
            b = a;
        } else {
            return false;
        }
        byte[] pin = r.unwrap(part(keys, 0, a));
        byte[] track = r.unwrap(part(keys, a, b));
        byte[] mac = r.unwrap(part(keys, a + b, keys.length - a - b));
        if (pin == null || track == null || mac == null) {
            return false;
        }
        r.pinKey = pin;
        r.trackKey = track;
        r.macKey = mac;
        return true;
    }

    private static byte[] part(byte[] b, int off, int len) {
        byte[] out = new byte[len];
        System.arraycopy(b, off, out, 0, len);
        return out;
    }

    public Map<String, String> calcMac(int mode, byte[] data, boolean full) {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        byte[] mac = r.mac(data);
        return mac == null ? status("0001") : put(status("0000"), "01", TestReader.toHex(mac));
    }

    /** PIN given by the app (its plain PIN field): enciphered with the card's PAN under the PIN key. */
    public Map<String, String> getPinBlock(byte[] pinField, int cardType) {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        String pb = r.pinBlock(pinField, r.pan());
        return pb == null ? status("0001") : put(status("0000"), "01", pb);
    }

    /** PIN typed on the reader's keypad within timeout seconds: block in "01". */
    public Map<String, String> getPinBlock(int timeout, int cardType, int transType, String amount) {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        switch (r.await(true, 0, timeout)) {
            case PIN:
                String pb = r.pinBlock();
                return pb == null ? status("0001") : put(status("0000"), "01", pb);
            case APP_CANCEL:
                return status("0008");
            case DEVICE_CANCEL:
                return status("0006");
            case TIMEOUT:
                return status("0002");
            default:
                return status("0001");
        }
    }

    // ---------------- helpers ----------------

    private TestReader link() {
        TestReader r = reader;
        if (r == null || !connectDevice.isDeviceConnected()) {
            return null;
        }
        return r;
    }

    private static Map<String, String> status(String code) {
        Map<String, String> m = new HashMap<>();
        m.put("0000", code);
        return m;
    }

    private static Map<String, String> put(Map<String, String> m, String k, String v) {
        m.put(k, v);
        return m;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
