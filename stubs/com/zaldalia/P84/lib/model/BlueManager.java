// Stand-in for the zaldalia P84 SDK's BlueManager (closed vendor library: the BLE link and the reader's
// command set). Each command blocks like the real one and answers from the test reader at the connected
// address (standin.reader.TestReader) with the SDK's map of tags, status under "0000" ("0000" ok, "0001" failed,
// "0002" timeout, "0003" card error, "0005" chip card must be inserted, "0008" already present).
package com.zaldalia.P84.lib.model;

import android.content.Context;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;
import com.zaldalia.P84.lib.inter.BlueStateListener;

import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.reader.TestReader;

public class BlueManager {

    private final BlueStateListener listener;
    private List<String> nameFilter;
    private final List<DcBleDevice> found = new ArrayList<>();
    private volatile boolean scanning;
    private volatile TestReader reader;
    private int upgradeTotal;
    private int upgradeGot;

    private BlueManager(Context context, BlueStateListener listener) {
        this.listener = listener;
    }

    public static BlueManager creatBlueManager(Context context, BlueStateListener listener) {
        return new BlueManager(context, listener);
    }

    public void onDestroy() {
        stopDiscovery();
        TestReader r = reader;
        reader = null;
        if (r != null) {
            r.disconnect();
        }
    }

    // ---------------- scan / link ----------------

    public void setNameFilter(List<String> names) {
        this.nameFilter = names;
    }

    public void startDiscovery(final long ms) {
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
                        DcBleDevice d = new DcBleDevice(r.name, r.address, -60);
                        synchronized (found) {
                            found.add(d);
                        }
                        listener.scanDeviceState(1, d);
                    }
                }
                sleep(Math.min(ms, 500));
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

    public List<DcBleDevice> getDeviceList() {
        synchronized (found) {
            return new ArrayList<>(found);
        }
    }

    public void startConnect(final String address, final long ms) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final TestReader r = TestReader.of(address);
                final DcBleDevice d = new DcBleDevice(r.name, address, -60);
                if (r.connect(new Runnable() {
                    @Override
                    public void run() {
                        if (reader == r) {
                            reader = null;
                            listener.conDeviceState(2, d);
                        }
                    }
                })) {
                    reader = r;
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
        if (r != null) {
            r.disconnect();
            listener.conDeviceState(2, new DcBleDevice(r.name, r.address, -60));
        }
    }

    public boolean isConnected() {
        TestReader r = reader;
        return r != null && r.isConnected();
    }

    public DcBleDevice getConnectedDevice() {
        TestReader r = reader;
        return r == null ? null : new DcBleDevice(r.name, r.address, -60);
    }

    /** Drops commands queued but not yet sent; this link sends each at once, so none are queued. */
    public void deleteRun() {
    }

    public Map<String, String> cancelTrans() {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        r.cancelFromApp();
        return status("0000");
    }

    // ---------------- device ----------------

    public Map<String, String> getDeviceInfo() {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        Map<String, String> m = status("0000");
        m.put("01", r.p84Serial);
        m.put("06", r.p84Serial.substring(r.p84Serial.length() - 8) + r.address.replace(":", "").substring(4));
        m.put("07", "P84V200");
        m.put("08", "13");
        m.put("0C", "");
        m.put("0E", "00010000");
        return m;
    }

    public Map<String, String> getBatteryStatus() {
        return link() == null ? status("0001") : put(status("0000"), "01", "0103");
    }

    public Map<String, String> setRID(String rid) {
        return addParam(link() == null ? null : link().rids, rid);
    }

    public Map<String, String> setAID(String aid) {
        return addParam(link() == null ? null : link().aids, aid);
    }

    public Map<String, String> GetRID(String index) {
        return getParam(link() == null ? null : link().rids, index);
    }

    public Map<String, String> GetAID(String index) {
        return getParam(link() == null ? null : link().aids, index);
    }

    public Map<String, String> removeRID(String rid) {
        return removeParam(link() == null ? null : link().rids, rid);
    }

    public Map<String, String> removeAID(String aid) {
        return removeParam(link() == null ? null : link().aids, aid);
    }

    private Map<String, String> addParam(List<String> list, String value) {
        if (list == null) {
            return status("0001");
        }
        synchronized (list) {
            if (list.contains(value)) {
                return status("0008");
            }
            list.add(value);
        }
        return status("0000");
    }

    private Map<String, String> getParam(List<String> list, String index) {
        if (list == null) {
            return status("0001");
        }
        synchronized (list) {
            for (String v : list) {
                if (v.startsWith(index) || v.contains(index)) {
                    return put(status("0000"), "01", v);
                }
            }
        }
        return status("0003");
    }

    private Map<String, String> removeParam(List<String> list, String value) {
        if (list == null) {
            return status("0001");
        }
        synchronized (list) {
            if (value == null) {
                list.clear();
            } else if (!list.remove(value)) {
                return status("0003");
            }
        }
        return status("0000");
    }

    // ---------------- card ----------------

    /**
     * Opens the reader for the kinds in type (bit 1 stripe, 2 contact chip, 4 contactless) for timeout
     * seconds. "01" holds the kind found as a raw char: 1 stripe, 2 chip inserted, 3 chip tapped, 4
     * cancelled. (2 and 3 as SimpleDeviceImpl reads them, 2 to IC and 3 to contactless, and as the AF
     * twin SDK sends them; the controller's own notes name them the other way round.)
     */
    public Map<String, String> startCSwiper(int transType, String amount, char type, int timeout) {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        switch (r.await(false, type, timeout)) {
            case CARD:
                TestReader.Card c = r.currentCard();
                char kind = c == TestReader.Card.IC ? (char) 2 : c == TestReader.Card.RF ? (char) 3 : (char) 1;
                return put(status("0000"), "01", String.valueOf(kind));
            case APP_CANCEL:
            case DEVICE_CANCEL:
                return put(status("0000"), "01", String.valueOf((char) 4));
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
        if (c == TestReader.Card.CHIP_SWIPED) {
            return status("0005");
        }
        if (c != TestReader.Card.MAGNETIC) {
            return status("0003");
        }
        String t2 = r.track2(TestReader.EXPIRY_P84);
        String t3 = r.track3(TestReader.EXPIRY_P84);
        Map<String, String> m = status("0000");
        m.put("01", "00");
        m.put("04", random());
        m.put("05", r.pan());
        m.put("06", TestReader.EXPIRY_P84);
        m.put("08", String.format("%02X", t2.length()));
        m.put("09", String.format("%02X", t3.length()));
        m.put("0A", r.trackOut(t2));
        m.put("0B", r.trackOut(t3));
        return m;
    }

    /** PBOC transaction on the chip card found as kind 2 (inserted). */
    public Map<String, String> dealPBOCStandTrans(int transType, String amount) {
        return pboc(TestReader.Card.IC, transType, amount);
    }

    /** PBOC transaction on the chip card found as kind 3 (tapped). */
    public Map<String, String> dealPBOCStandTransEMV(int transType, String amount) {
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
        m.put("02", random());
        m.put("DF75", transType == 2 || transType == 4 ? "09" : "03");
        m.put("55", r.field55(amount, transType));
        return m;
    }

    /** Second authorisation with the issuer's answer: "01" holds the card's result data. */
    public Map<String, String> dealPBOCStandTrans_Two(String tag, byte[] data) {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        String online = TestReader.toHex(data);
        if (TestReader.parseTlv(online).get("8A") == null && tag != null) {
            // the answer code came as the tag text: "00" → 8A 02 3030
            online = "8A" + String.format("%02X", tag.length() / 2) + tag + online;
        }
        String[] res = r.secondGacTlv(online);
        Map<String, String> m = status("0000");
        m.put("DF75", res[0]);
        m.put("01", res[1]);
        return m;
    }

    /** Field 59 parts: terminal serial, a random number, the serial enciphered under the track key. */
    public Map<String, String> get59() {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        Map<String, String> m = status("0000");
        String rnd = random();
        m.put("01", r.p84Serial);
        m.put("02", rnd);
        m.put("03", r.trackKey == null ? "" : TestReader.toHex(TestReader.des(r.trackKey,
                TestReader.hex(TestReader.toHex(r.p84Serial.substring(r.p84Serial.length() - 8).getBytes())), true)));
        return m;
    }

    // ---------------- keys, PIN, MAC ----------------

    public boolean loadMainKey(int index, byte[] key, byte[] checkValue) {
        TestReader r = link();
        byte[] k = TestReader.checkedKey(key);
        if (r == null || k == null) {
            return false;
        }
        r.masterKey = k;
        return true;
    }

    /** Index "02" PIN key, "04" track (data) key, "01" MAC key; keys under the master key, optionally with their check value. */
    public Map<String, String> loadWorkKey(String index, byte[] key, byte[] checkValue) {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        byte[] k = r.unwrap(key);
        if (k == null) {
            return status("0001");
        }
        if ("02".equals(index)) {
            r.pinKey = k;
        } else if ("04".equals(index)) {
            r.trackKey = k;
        } else if ("01".equals(index)) {
            r.macKey = k;
        } else {
            return status("0001");
        }
        return status("0000");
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
    public Map<String, String> getPinBlock(byte[] pinField, int type) {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        String pb = r.pinBlock(pinField, r.pan());
        return pb == null ? status("0001") : put(status("0000"), "01", pb);
    }

    /** PIN typed on the reader: "01" is "01" with the block in "02", or "00" when cancelled. */
    public Map<String, String> getPinBlock(int type, int transType, String amount, int timeout) {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        switch (r.await(true, 0, timeout)) {
            case PIN:
                String pb = r.pinBlock();
                if (pb == null) {
                    return status("0001");
                }
                Map<String, String> m = put(status("0000"), "01", "01");
                m.put("02", pb);
                return m;
            case APP_CANCEL:
            case DEVICE_CANCEL:
                return put(status("0000"), "01", "00");
            case TIMEOUT:
                return status("0002");
            default:
                return status("0001");
        }
    }

    public Map<String, String> displayLines(byte[] text, int seconds) {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        r.show(new String(text, Charset.forName("GBK")));
        return status("0000");
    }

    // ---------------- firmware ----------------

    public Map<String, String> get1F01() {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        Map<String, String> m = status("0000");
        m.put("01", r.p84Serial);
        m.put("02", TestReader.toHex(r.p84Serial.getBytes()));
        m.put("03", random());
        m.put("04", "P84V200");
        return m;
    }

    public Map<String, String> get1F02(int length, long dataLength, String signData, String version, String sha1) {
        if (link() == null) {
            return status("0001");
        }
        upgradeTotal = length;
        upgradeGot = 0;
        return status("0000");
    }

    public Map<String, String> sendBinData(String hex) {
        TestReader r = link();
        if (r == null) {
            return status("0001");
        }
        upgradeGot += hex.length() / 2;
        if (upgradeGot > upgradeTotal) {
            return status("4130");
        }
        Map<String, String> m = status("0000");
        if (upgradeGot == upgradeTotal) {
            m.put("02", "00");
            m.put("03", random());
        }
        return m;
    }

    // ---------------- helpers ----------------

    private TestReader link() {
        TestReader r = reader;
        if (r == null || !r.isConnected()) {
            listener.deviceNoConnect();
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

    private static String random() {
        byte[] b = new byte[8];
        new SecureRandom().nextBytes(b);
        return TestReader.toHex(b);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
