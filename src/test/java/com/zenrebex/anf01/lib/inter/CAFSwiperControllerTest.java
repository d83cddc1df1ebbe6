package com.zenrebex.anf01.lib.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;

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

/** The AFV-106 (type 10) and AFV-205 (type 11, PIN on the reader) through the vendor's CAFSwiperController. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CAFSwiperControllerTest {

    static final String MAC = "00:0A:22:33:44:66";
    // the adapters pass one session key for all three slots (PIN, track, MAC)
    static final String KEY = "0123456789ABCDEF0123456789ABCDEF";

    final List<String> events = new CopyOnWriteArrayList<>();
    volatile Map<String, String> data;
    volatile String text;
    CAFSwiperController controller;
    TestReader reader;

    @Before
    public void setUp() {
        TestReader.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = TestReader.of(MAC);
        controller = new CAFSwiperController(RuntimeEnvironment.getApplication(), new Recorder());
    }

    @After
    public void tearDown() {
        if (controller.isConnected()) {
            controller.disconnectDevice();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void findsConnectsLoadsSessionKeyAndReadsDeviceInfo() {
        controller.startScanDevice(new String[] {"MPOS"});
        await("scanning");
        await("list:" + MAC);
        await("scanStopped");
        connectWithKeys();
        controller.getDeviceInfo();
        await("deviceInfo:0");
        assertEquals("01", data.get("INIT"));
        assertNotNull(data.get("KSN"));
    }

    @Test
    public void icCardPaymentWithReaderPinMacAndSecondAuthorisation() throws Exception {
        connectWithKeys();
        controller.setTradeParam(1, 2);
        reader.presentCard(TestReader.Card.IC);
        controller.startPos("100", 5);
        await("detected:IC_CARD");
        await("card:0");
        assertEquals(TestReader.CHIP_PAN, data.get("CARDNUMBER"));
        assertEquals("01", data.get("ICCARDFLAG"));
        assertTrue(data.get("ICDATA").contains("9F0206000000000100"));

        controller.getPinBlock(10);
        await("pin:0");
        assertEquals(pinField("123456", TestReader.CHIP_PAN), decrypt(data.get("PINBLOCK")));

        Map<String, String> mac = controller.getMac("0200702404C030C09811");
        assertEquals("0", mac.get("code"));
        assertEquals(TestReader.toHex(TestReader.x919(TestReader.hex(KEY),
                TestReader.hex("0200702404C030C09811"))), mac.get("data"));

        controller.sendOnlineTransResult(0, "8A023030" + "910A0102030405060708");
        // the reader is busy with the online result until it answers
        assertEquals(String.valueOf(CAFSwiperController.AF_ERRORCODE_TRANSMITING), controller.getMac("0200702404C030C09811").get("code"));
        await("pboc2:1");
        assertTrue(text.contains("9F270140"));

        controller.transSuccess(new FinalPBOCListener() {
            public void onPBOCStopSuccess() { events.add("stopped"); }
            public void onError(int code, String msg) { events.add("stopError:" + code); }
        });
        await("stopped");
    }

    @Test
    public void magneticCardGivesCipherTracks() throws Exception {
        connectWithKeys();
        controller.setTradeParam(1, 2);
        reader.presentCard(TestReader.Card.MAGNETIC);
        controller.startPos("100", 5);
        await("detected:MAGNETIC_CARD");
        await("card:0");
        assertEquals(TestReader.STRIPE_PAN, data.get("CARDNUMBER"));
        assertTrue(decrypt(data.get("TRACK2")).startsWith(TestReader.STRIPE_PAN + "D2512101"));
    }

    @Test
    public void readerTimeoutCancelAndFallbackReachTheListener() {
        connectWithKeys();
        controller.setTradeParam(1, 2);
        controller.startPos("100", 1);
        await("card:" + CAFSwiperController.AF_TIMEOUTCODE_SEARCH_CARD);
        // a reader PIN with no card yet is refused, and leaves the controller free for the next trade
        controller.getPinBlock(10);
        await("pin:" + CAFSwiperController.AF_ERRORCODE_NEED_SWIPER);

        reader.pressCancel();
        controller.startPos("100", 5);
        await("card:" + CAFSwiperController.AF_ERRORCODE_SWIPER_DEV_CANCLE);

        controller.startPos("100", 5);
        await("waitingSwipe");
        waitUntilReaderWaits();
        controller.cancleSwipe();
        await("card:" + CAFSwiperController.AF_ERRORCODE_SWIPER_APP_CANCLE);

        reader.presentCard(TestReader.Card.CHIP_SWIPED);
        controller.startPos("100", 5);
        await("needIC");
        await("card:0");
        assertEquals(AFCardType.COMPOSITE_CARD, controller.getCardType());

        reader.holdPin();
        controller.getPinBlock(1);
        await("pin:" + CAFSwiperController.AF_TIMEOUTCODE_GET_PINBLOCK_FROM_KB);
    }

    @Test
    public void lostLinkAndRequestedDisconnectReachTheListener() {
        connectWithKeys();
        controller.disconnectDevice();
        await("disconnected:1");

        controller.connectDevice(MAC, 1);
        await("connected");
        controller.startPos("100", 5);
        await("waitingSwipe");
        waitUntilReaderWaits();
        reader.dropLink();
        await("disconnected:0");
        await("card:" + CAFSwiperController.AF_ERRORCODE_FAILED);

        controller.connectDevice(MAC, 0);
        await("connectFailed:0");
    }

    // ---------------------------------------------------------------

    private void connectWithKeys() {
        controller.connectDevice(MAC, 1);
        await("connected");
        // the session keys as the server sends them: under the reader's master key
        String enc = TestReader.toHex(TestReader.des(TestReader.hex(TestReader.TEST_MASTER_KEY),
                TestReader.hex(KEY), true));
        assertEquals(CAFSwiperController.AF_ERRORCODE_OK, controller.importSessionKey(enc, enc, enc));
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

    static String decrypt(String dataHex) throws Exception {
        byte[] k = TestReader.hex(KEY + KEY.substring(0, 16));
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

    class Recorder implements AFSwiperControllerListener {
        public void onDeviceScanning() { events.add("scanning"); }
        public void onDeviceScanStopped() { events.add("scanStopped"); }
        public void onDeviceListRefresh(int code, List<AFBleDevice> list) {
            for (AFBleDevice d : list) {
                events.add("list:" + d.getAddress());
            }
        }
        public void onDeviceConnected() { events.add("connected"); }
        public void onDeviceConnectedFailed(int code) { events.add("connectFailed:" + code); }
        public void onDeviceDisconnected(int reason) { events.add("disconnected:" + reason); }
        public void onDetectedCard(AFCardType type) { events.add("detected:" + type); }
        public void onReturnDeviceInfo(int code, Map<String, String> info) { data = info; events.add("deviceInfo:" + code); }
        public void onWaitingForCardSwipe() { events.add("waitingSwipe"); }
        public void onReturnCardInfo(int code, Map<String, String> info) { data = info; events.add("card:" + code); }
        public void onNeedInsertICCard() { events.add("needIC"); }
        public void onPBOCTwo(int code, String result) { text = result; events.add("pboc2:" + code); }
        public void onReturnPinBlock(int code, Map<String, String> pin) { data = pin; events.add("pin:" + code); }
    }
}
