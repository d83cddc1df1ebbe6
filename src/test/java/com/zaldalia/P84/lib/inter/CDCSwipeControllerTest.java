package com.zaldalia.P84.lib.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;
import com.zaldalia.P84.lib.util.RIDaidrequest;
import com.zaldalia.P84.lib.xingzhe.interf.BackSuess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import standin.reader.TestReader;

/** The P84 ("xingzhe" 208, type 13) reader through the vendor's CDCSwipeController. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CDCSwipeControllerTest {

    static final String MAC = "00:13:22:33:44:55";
    static final String PIN_KEY = "11111111111111112222222222222222";
    static final String TRACK_KEY = "33333333333333334444444444444444";
    static final String MAC_KEY = "55555555555555556666666666666666";

    final List<String> events = new CopyOnWriteArrayList<>();
    volatile Map<String, String> card;
    volatile String pinBlock;
    volatile String back;
    CDCSwipeController controller;
    TestReader reader;

    @Before
    public void setUp() {
        TestReader.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = TestReader.of(MAC);
        controller = new CDCSwipeController(RuntimeEnvironment.getApplication());
        controller.setM_swiperControllerListener(new Recorder());
    }

    @After
    public void tearDown() {
        controller.disconnectDevice();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findsConnectsLoadsKeysAndReadsDeviceInfo() {
        controller.startScan(new String[] {"MPOS"}, 1);
        await("list:" + MAC);
        await("scanStopped");
        connectWithKeys();
        controller.getDeviceInfo();
        await("deviceInfo");
    }

    @Test
    public void icCardPaymentWithPinMacSecondAuthorisationAndDisplay() throws Exception {
        connectWithKeys();
        controller.setSwiperParameters(1, 2);
        reader.presentCard(TestReader.Card.IC);
        controller.startSwiper("1.00", 5, 7);
        await("waiting:2");
        controller.startPBOCReadCipherData();
        await("card");
        assertEquals(TestReader.CHIP_PAN, card.get("CARDNUMBER"));
        assertEquals("01", card.get("NEEDPIN"));
        assertTrue(card.get("ICDATA").startsWith("9F2608"));
        assertTrue(card.get("ICDATA").contains("9F0206000000000100"));
        assertEquals(TestReader.CHIP_PAN + "D2512201", decrypt(TRACK_KEY, card.get("TRACK2")).substring(0, 24));
        assertTrue(card.get("TAG59").startsWith("A2"));

        controller.getPinBlock(10);
        await("pin");
        assertEquals(pinField("123456", TestReader.CHIP_PAN), decrypt(PIN_KEY, pinBlock));

        controller.calcMac("0200302004C030C09811", result -> { back = result; events.add("mac"); });
        await("mac");
        assertEquals(16, back.length());
        assertEquals(back, TestReader.toHex(TestReader.x919(TestReader.hex(MAC_KEY),
                TestReader.hex("0200302004C030C09811"))));

        controller.dealPBOCStandTrans_Two("3030", TestReader.hex("910A0102030405060708"),
                result -> { back = result; events.add("online"); });
        await("online");
        assertTrue(back.contains("9F270140"));

        controller.displayLines(TestReader.toHex("交易成功".getBytes("GBK")), 2, result -> events.add("shown"));
        await("shown");
        assertEquals("交易成功", reader.display());
    }

    @Test
    public void magneticCardGivesCipherTracks() throws Exception {
        connectWithKeys();
        controller.setSwiperParameters(1, 2);
        reader.presentCard(TestReader.Card.MAGNETIC);
        controller.startSwiper("", 5, 7);
        await("waiting:1");
        controller.startPBOCReadCipherData();
        await("card");
        assertEquals(TestReader.STRIPE_PAN, card.get("CARDNUMBER"));
        assertEquals("2512", card.get("EXPIRED"));
        assertTrue(decrypt(TRACK_KEY, card.get("TRACK2")).startsWith(TestReader.STRIPE_PAN + "D2512101"));
        assertNotNull(card.get("TRACK3"));
    }

    @Test
    public void readerTimeoutCancelAndFallbackReachTheListener() {
        connectWithKeys();
        controller.startSwiper("1.00", 1, 7);
        await("timeout");

        reader.pressCancel();
        controller.startSwiper("1.00", 5, 7);
        await("cancelKey");

        controller.startSwiper("1.00", 5, 7);
        waitUntilReaderWaits();
        controller.cancelOperation(result -> events.add("cancelled"));
        await("cancelled");
        await("cancelKey");

        reader.presentCard(TestReader.Card.CHIP_SWIPED);
        controller.startSwiper("1.00", 5, 7);
        await("waiting:1");
        controller.startPBOCReadCipherData();
        await("needIC");
    }

    @Test
    public void pinWithoutCardAndOddMacDataAreRefused() {
        connectWithKeys();
        assertNull(controller.encryptPin("123456"));
        await("error:1010");
        controller.calcMac("0200302", result -> events.add("mac"));
        await("error:1009");
    }

    @Test
    public void lostLinkReachesTheListener() {
        connectWithKeys();
        controller.startSwiper("1.00", 5, 7);
        waitUntilReaderWaits();
        reader.dropLink();
        await("disconnected");
        controller.getDeviceInfo();
        await("error:2005");
    }

    @Test
    public void unreachableReaderFailsToConnect() {
        reader.inRange = false;
        controller.connectDevice(MAC, 0);
        await("connectFailed");
    }

    // ---------------------------------------------------------------

    private void connectWithKeys() {
        controller.connectDevice(MAC, 1);
        await("connected");
        loadKey(underMainKey(PIN_KEY), null, null);
        loadKey(null, underMainKey(TRACK_KEY), null);
        loadKey(null, null, underMainKey(MAC_KEY));
    }

    /** A work key as the server sends it: under the reader's master key. */
    private static byte[] underMainKey(String key) {
        return TestReader.des(TestReader.hex(TestReader.TEST_MASTER_KEY), TestReader.hex(key), true);
    }

    private void loadKey(byte[] pin, byte[] data, byte[] mac) {
        events.remove("keyLoaded");
        controller.importWorkingKey(pin, data, mac, () -> events.add("keyLoaded"));
        await("keyLoaded");
        events.remove("keyLoaded");
    }

    private void waitUntilReaderWaits() {
        long end = System.currentTimeMillis() + 3000;
        while (!reader.isPrompting() && System.currentTimeMillis() < end) {
            sleep(10);
        }
    }

    private void await(String event) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (events.remove(event)) {
                return;
            }
            sleep(10);
        }
        throw new AssertionError("no " + event + " in " + events);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static String decrypt(String keyHex, String dataHex) throws Exception {
        byte[] k = TestReader.hex(keyHex + keyHex.substring(0, 16));
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        return TestReader.toHex(c.doFinal(TestReader.hex(dataHex)));
    }

    static String pinField(String pin, String pan) {
        byte[] p = TestReader.hex(("0" + pin.length() + pin + "FFFFFFFFFFFFFFFF").substring(0, 16));
        byte[] a = TestReader.hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            p[i] ^= a[i];
        }
        return TestReader.toHex(p);
    }

    class Recorder implements DCSwiperControllerListener {
        public void onDeviceScanning() { events.add("scanning"); }
        public void onDeviceScanStopped() { events.add("scanStopped"); }
        public void onDeviceListRefresh(List<DcBleDevice> list) {
            for (DcBleDevice d : list) {
                events.add("list:" + d.getAddress());
            }
        }
        public void onDeviceConnected() { events.add("connected"); }
        public void onDeviceConnectedFailed() { events.add("connectFailed"); }
        public void onDeviceDisconnected() { events.add("disconnected"); }
        public void onWaitingForDevice(int status) { events.add("waiting:" + status); }
        public void onReturnDeviceInfo(Map<String, String> info) {
            assertNotNull(info.get("KSN"));
            events.add("deviceInfo");
        }
        public void onWaitingForCardSwipe() { events.add("waitingSwipe"); }
        public void onTimeout() { events.add("timeout"); }
        public void onError(int code) { events.add("error:" + code); }
        public void onReturnCardInfo(Map<String, String> info) { card = info; events.add("card"); }
        public void onNeedInsertICCard() { events.add("needIC"); }
        public void onReturnPinBlock(String pb) { pinBlock = pb; events.add("pin"); }
        public void onDetectedCard() { events.add("detected"); }
        public void onPressCancelKey() { events.add("cancelKey"); }
    }
}
