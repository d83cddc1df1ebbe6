/*
 * Exercises DeviceApi with the 63250 test reader over the BlueToothDevice type. Every test begins
 * with open, which clears the DeviceManager2 singleton and installs a new reader at a fixed MAC.
 * open also registers a delegate that appends each callback to events, with error reports kept in
 * a list of their own, then connects and loads one work key into all three slots. Tests then
 * present a card or none and check the map readCard returns, the delegate events, and the codes
 * for cancel and timeout. One test checks the MAC over sample data, and another checks a chip card
 * swiped with no delegate set.
 */
package com.cylalix.tymposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cylalix.driver.TyTestReader;
import com.cylalix.util.HexUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The TY 63250 through DeviceApi, as TY_63250_DeviceImpl (DevFactory type 8) drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeviceApiTest {

    static final String MAC = "00:11:22:33:44:66";
    static final String KEY = "22223333444455556666777788889999";

    /**
     * The list is synchronized because in one test readCard runs on a worker thread while this
     * thread reads the list.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    final List<HashMap> errors = new ArrayList<HashMap>();
    DeviceApi api;
    TyTestReader reader;

    void open(String model) throws Exception {
        // The singleton is cleared so that the DeviceApi built below gets a new manager for the
        // reader installed next, not one left from an earlier test.
        PosServiceTest.resetSingleton(DeviceManager2.class, "instance");
        reader = TyTestReader.install(MAC, model);
        api = new DeviceApi(RuntimeEnvironment.getApplication());
        api.setDelegate(new IDeviceDelegate() {
            public void onReadCard(HashMap out) { events.add("readCard:" + (out == null ? null : out.get("errorCode"))); }
            public void onReadCardData(HashMap data) { events.add("cardData"); }
            public void onUpdateWorkingKey(boolean[] r) { events.add("keys:" + r[0] + r[1] + r[2]); }
            public void onGetMacWithMKIndex(byte[] mac) { events.add("mac:" + HexUtils.toHex(mac)); }
            public void onWaitingcard() { events.add("waiting"); }
            public void onHandleError(HashMap info) { errors.add(info); }
            public void onConnectedDevice(boolean c) { events.add("connected:" + c); }
            public void onDisconnectedDevice(boolean d) { events.add("disconnected:" + d); }
            public void onDownGradeTransaction(HashMap ic) { events.add("downgrade"); }
        });
        assertTrue(api.initDevice("BlueToothDevice"));
        assertTrue(api.connectDevice(MAC));
        String key = PosServiceTest.workKey(KEY);
        // The same wrapped key and check value go into all three slots, and each slot must accept
        // it.
        assertArrayEquals(new boolean[] { true, true, true }, api.updateWorkingKey(key, key, key));
    }

    @Test
    public void connectsAndLoadsKeys() throws Exception {
        open(TyTestReader.MODEL_63250);
        // An exact match: opening gives exactly two callbacks, one for the connect and one for the
        // key load.
        assertEquals("[connected:true, keys:truetruetrue]", events.toString());
        assertEquals(reader.getSn(), api.getDeviceSN());
        assertTrue(api.updateAID("9F0608A000000333010101"));
        assertTrue(api.updateRID("9F0605A0000003339F220101"));
        assertTrue(api.disconnectDevice());
        assertEquals("disconnected:true", events.get(events.size() - 1));
    }

    @Test
    public void icCardPaymentWithOnlineAnswer() throws Exception {
        open(TyTestReader.MODEL_63250);
        reader.present(TyTestReader.Card.IC);
        HashMap card = api.readCard("1200", "261217120000", (byte) 0x00, (byte) 60);
        assertEquals("9000", card.get("errorCode"));
        assertEquals("01", card.get("cardType"));
        assertEquals(TyTestReader.PAN, card.get("cardNumber"));
        assertTrue(((String) card.get("icData")).contains("9F0206000000001200"));
        assertNull(card.get("pin"));
        String answer = api.ICTradeResponse("00", "910A11223344556677883030");
        assertTrue(answer.contains("9F270140"));
        assertTrue(api.confirmTransaction());
        // Events 0 and 1 come from open, so the waiting callback is the first one the card read
        // fires.
        assertEquals("waiting", events.get(2));
        assertEquals("readCard:9000", events.get(events.size() - 1));
    }

    @Test
    public void magneticCardAndMac() throws Exception {
        open(TyTestReader.MODEL_63250);
        reader.present(TyTestReader.Card.MAGNETIC);
        HashMap card = api.readCard("1200", "261217120000", (byte) 0x00, (byte) 60);
        assertEquals("00", card.get("cardType"));
        assertNotNull(card.get("encTrack3Ex"));
        byte[] data = HexUtils.fromHex("0200702406C020C09A11");
        String mac = api.getMacWithMKIndex(0, data);
        // The expected MAC is the first 8 bytes of the reader helper's x919 over the data. The key
        // is KEY, because open loaded it into every slot.
        assertEquals(TyTestReader.hexOf(TyTestReader.x919(TyTestReader.hex(KEY), data), 0, 8), mac);
    }

    @Test
    public void cancelAndTimeoutReachTheDelegate() throws Exception {
        open(TyTestReader.MODEL_63250);
        // No card is presented, so the read waits until it is cancelled or times out.
        reader.present(null);
        final HashMap[] result = new HashMap[1];
        Thread t = new Thread() {
            public void run() {
                result[0] = api.readCard("1200", "261217120000", (byte) 0x00, (byte) 60);
            }
        };
        t.start();
        // the swipe clears an earlier cancel as it starts, and the reader heeds only cancels made
        // once its card wait has begun
        for (long end = System.currentTimeMillis() + 20000; reader.getWaitCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        api.cancel();
        t.join(10000);
        // 0011 is the code a read returns when it is cancelled.
        assertEquals("0011", result[0].get("errorCode"));

        // A timeout argument of 1 lets the second read expire with no card, so it returns 0010
        // instead of 0011.
        HashMap card = api.readCard("1200", "261217120000", (byte) 0x00, (byte) 1);
        assertEquals("0010", card.get("errorCode"));
        // The main looper is idled so any error callback queued on it has run before errors is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("interaction timeout", errors.get(0).get("ERROR_SWIPECARD"));
    }

    @Test
    public void chipCardSwipedOnStripeIsDroppedWithoutDelegate() throws Exception {
        open(TyTestReader.MODEL_63250);
        // Removing the delegate checks that the rejected swipe still makes readCard return null.
        api.setDelegate(null);
        reader.setStripeServiceCode("201");
        reader.present(TyTestReader.Card.MAGNETIC);
        // a chip card must be read from its chip: the stripe read is dropped as with a delegate
        assertNull(api.readCard("1200", "261217120000", (byte) 0x00, (byte) 60));
    }
}
