/*
 * Drives BLECommandController over BluetoothIO to an Stv211Reader reached through an Stv211Link.
 * setUp grants the Bluetooth permissions, turns the adapter on and marks the reader's address as
 * bonded. It also clears the SDK's static controller and link and registers a Recorder, which
 * queues each listener callback as an array of its name and arguments. Tests connect, load three
 * work keys built by block, then start card reads, PIN entry or resets. They read the queue with
 * next, which requires the very next event, or until, which skips events until one matches.
 * tearDown waits half a second before closing the link, so SDK threads still sending finish on it.
 */
package com.dralero.mpos.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dralero.mpos.exception.MPOSException;
import com.dralero.mpos.model.CardInfo;
import com.dralero.mpos.util.StringUtil;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Rules the type-15 driver rests on, in BLECommandController and MposCommand over BluetoothIO's
 * socket with the STV-211 stand-in at its far end (the driver's payments: DraleroC35EDeviceImplTest).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BLECommandControllerTest {
    /**
     * TMK wraps the three work keys. PIK, MAK and TDK are the clear keys loaded through updateKey.
     */
    private static final byte[] TMK = hex("0123456789ABCDEFFEDCBA9876543210");
    private static final byte[] PIK = hex("11223344556677888877665544332211");
    private static final byte[] MAK = hex("2233445566778899AABBCCDDEEFF0011");
    private static final byte[] TDK = hex("0102030405060708090A0B0C0D0E0F10");

    /**
     * Unbounded queue shared by the Recorder, which adds from SDK threads, and the test thread,
     * which polls it with an 8-second limit.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private Stv211Reader reader;
    private Stv211Link link;
    private BLECommandController controller;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // Bluetooth is on and the phone was paired with the reader before.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Stv211Reader.ADDRESS);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // The SDK keeps its controller and link in statics; each test starts with new ones.
        ReflectionHelpers.setStaticField(BLECommandController.class, "mController", null);
        ReflectionHelpers.setStaticField(BluetoothIO.class, "mBluetoothIO", null);
        reader = new Stv211Reader();
        link = new Stv211Link(reader);
        controller = BLECommandController.getInstance(app);
        // The Recorder replaces any listener an earlier test left. Callbacks still arriving from
        // that test's threads land in this queue, which is why the helpers often use until.
        controller.setListenerr(new Recorder());
    }

    @After
    public void tearDown() throws InterruptedException {
        // The SDK ends a step with commands on threads of its own (end PBOC, reset); they run
        // out on this link before it goes, not on the next test's.
        Thread.sleep(500);
        link.close();
    }

    @Test
    public void contactlessCardRead() throws Exception {
        connectWithKeys();
        reader.setCard(Stv211Reader.CARD_CONTACTLESS);
        controller.statEmvSwiper(3, 5000, null, "000000000100");
        assertEvent("onNFCinsert");
        // onReadCard must be the very next event after onNFCinsert, with card type 2 and the
        // expected card number.
        CardInfo card = (CardInfo) next("onReadCard")[1];
        assertEquals(2, card.getCardType());
        assertEquals("6212340000000000012", card.getReturn_CardNo());
        assertTrue(StringUtil.byte2HexStr(card.getEmvDataInfo()).startsWith("9F2608"));
    }

    @Test
    public void pinEntryTimesOut() throws Exception {
        connectWithKeys();
        reader.setPin(null);
        controller.startInputPINCMD(1, 4, 6, null, "000000000100");
        // onTimeout must be the next event and must carry the value 2.
        assertEvent("onTimeout", 2);
    }

    @Test
    public void workKeyWithAWrongCheckValueIsRefused() throws Exception {
        connect();
        byte[] bad = block(MAK);
        // Flipping the low bit of byte 19, the last check-value byte, leaves the wrapped MAK
        // intact but its check value wrong. updateKey then throws with the SDK's check-value
        // message.
        bad[19] ^= 1;
        try {
            controller.updateKey(block(PIK), bad, block(TDK));
            fail();
        } catch (MPOSException e) {
            assertEquals("CHECKVALUE错误", e.getMessage());
        }
    }

    @Test
    public void resetEndsACardWaitSoTheNextSwipeRuns() throws Exception {
        connectWithKeys();
        reader.setCard(Stv211Reader.CARD_NONE);
        // The reset count is read before the swipe so the wait below counts only the two resets
        // this test causes.
        int resets = reader.getResets();
        controller.statEmvSwiper(1, 60000, null, "000000000100");
        // The reset is sent only once the reader is waiting for a card, so this reset is the one
        // that ends that wait.
        Stv211Link.awaitCardWait();
        controller.reset();
        // the reset, and the one the SDK sends on a thread of its own once that reset has ended the
        // card wait: the next swipe starts after both, so neither ends it
        link.awaitResets(resets + 2);
        reader.setCard(Stv211Reader.CARD_MAGNETIC);
        controller.statEmvSwiper(4, 5000, null, "000000000100");
        // until skips any events left over from the cancelled swipe and returns the magnetic
        // card's read.
        assertEquals("6212340000000000020", ((CardInfo) until("onReadCard")[1]).getReturn_CardNo());
    }

    /**
     * Connects by address, then waits for a STATE_CONNECTED state event followed by
     * onConnectSuccess. Other events before them are skipped.
     */
    private void connect() throws InterruptedException {
        assertTrue(controller.connectBlueDevice(Stv211Reader.ADDRESS, null));
        assertEquals(Arrays.asList("onStateChange", BLECommandController.STATE_CONNECTED),
                Arrays.asList(until("onStateChange", BLECommandController.STATE_CONNECTED)));
        until("onConnectSuccess");
    }

    private void connectWithKeys() throws Exception {
        connect();
        controller.updateKey(block(PIK), block(MAK), block(TDK));
        // until: an earlier test's SDK threads may still report into this listener (it is static)
        assertEquals(Arrays.asList("onDidUpdateKey", 0), Arrays.asList(until("onDidUpdateKey")));
    }

    private void assertEvent(Object... expected) throws InterruptedException {
        assertEquals(Arrays.asList(expected), Arrays.asList(next((String) expected[0])));
    }

    /** The first event that starts with the given values; the ones before it are passed over. */
    private Object[] until(Object... head) throws InterruptedException {
        while (true) {
            // Each poll waits at most 8 seconds, so a missing event fails through assertNotNull
            // instead of hanging the test.
            Object[] e = events.poll(8, TimeUnit.SECONDS);
            assertNotNull("no " + head[0], e);
            // Only the first head.length values are compared, so an event with fewer values than
            // head never matches.
            if (Arrays.asList(e).subList(0, Math.min(e.length, head.length)).equals(Arrays.asList(head))) {
                return e;
            }
        }
    }

    /** The next event, which must be the one named. */
    private Object[] next(String name) throws InterruptedException {
        Object[] e = events.poll(8, TimeUnit.SECONDS);
        assertNotNull("no " + name, e);
        assertEquals(name, e[0]);
        return e;
    }

    /** A work key as the server sends it: 3DES-ECB under the master key + check value. */
    private static byte[] block(byte[] key) {
        // 20 bytes: the 16 key bytes wrapped under TMK, then the first 4 bytes of the key applied
        // to 8 zero bytes.
        byte[] b = new byte[20];
        System.arraycopy(tdes(TMK, key, true), 0, b, 0, 16);
        System.arraycopy(tdes(key, new byte[8], true), 0, b, 16, 4);
        return b;
    }

    private static byte[] tdes(byte[] key, byte[] data, boolean encrypt) {
        try {
            // A 16-byte key is widened to the 24 bytes DESede takes by copying its first 8 bytes
            // to the end, giving K1 K2 K1. The zeros copyOf adds are overwritten.
            byte[] k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hex(String s) {
        return StringUtil.hexStr2Bytes(s);
    }

    private class Recorder implements CommunicationListener {
        private void add(Object... e) {
            events.add(e);
        }

        /**
         * A state of 0 is not queued. Every other state is queued with its value.
         */
        @Override public void onStateChange(int state) { if (state != 0) add("onStateChange", state); }
        @Override public void onIcinsert() { add("onIcinsert"); }
        @Override public void onNFCinsert() { add("onNFCinsert"); }
        @Override public void onReadCard(CardInfo cardInfo) { add("onReadCard", cardInfo); }
        @Override public void onGetCardNoExpiryDate(String pan, String expiry) { add("onGetCardNoExpiryDate", pan, expiry); }
        @Override public void onGetCardNoExpiryDate(String pan, String serial, String expiry) { add("onGetCardNoExpiryDate", pan, serial, expiry); }
        @Override public void onCancleStatEmvSwiper() { add("onCancleStatEmvSwiper"); }
        @Override public void onAgainSwiper() { add("onAgainSwiper"); }
        @Override public void onGetKsn(String ksn, String sn, String pwr) { add("onGetKsn", ksn, sn, pwr); }
        @Override public void onInputPin(CardInfo cardInfo) { add("onInputPin", cardInfo); }
        @Override public void onPinEnterDetected(int digit) { add("onPinEnterDetected", digit); }
        @Override public void onCalculateMac(byte[] mac) { add("onCalculateMac", mac); }
        @Override public void onDisplay(int codeType) { add("onDisplay", codeType); }
        @Override public void onWaitingcard() { add("onWaitingcard"); }
        @Override public void onTimeout(int time) { add("onTimeout", time); }
        @Override public void onDidUpdateKey(int result) { add("onDidUpdateKey", result); }
        /**
         * pairResult is deliberately not queued.
         */
        @Override public void pairResult(int resultCode) { }
        @Override public void isSetMkey(int i) { add("isSetMkey", i); }
        @Override public void OnError(int errCode, String errMsg) { add("OnError", errCode, errMsg); }
        @Override public void onConnectErr() { add("onConnectErr"); }
        @Override public void onConnectSuccess() { add("onConnectSuccess"); }
        @Override public void onCallbackPBOCData(String data) { add("onCallbackPBOCData", data); }
        @Override public void onEndPBOCSucceeded() { add("onEndPBOCSucceeded"); }
        @Override public void onICAfterInputPin() { add("onICAfterInputPin"); }
    }
}
