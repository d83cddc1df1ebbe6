/*
 * Exercises PosService with the 71249 and 63250 test readers over classic Bluetooth. Each test
 * calls open, which clears the DeviceManager statics and installs a reader at a fixed MAC. open
 * also records every listener callback as a string in events, with status updates kept in errors.
 * It then connects, opens the device and, unless told not to, loads one work key into all three
 * slots through checkStatus. Tests present a card or none and check the result map, the PIN and
 * track blocks decrypted with the test key, the MAC, and the order of events. They also check the
 * error codes for timeout, cancel, lost link and refusal. workKey and resetSingleton are static so
 * the other tymposapi tests can reuse them.
 */
package com.cylalix.tymposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.cylalix.driver.TyTestReader;
import com.cylalix.util.HexUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The TY readers through PosService (type 9 BluetoothPosDevice, type 8 TymposBluetoothReader). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PosServiceTest {

    static final String MAC = "00:11:22:33:44:55";
    static final String PIK = "22223333444455556666777788889999";

    final List<String> events = java.util.Collections.synchronizedList(new ArrayList<String>());
    final List<HashMap> errors = new ArrayList<HashMap>();
    PosService pos;
    TyTestReader reader;

    /** Work key as the server sends it: the key under the TMK, then its check value. */
    public static String workKey(String key) {
        // The 16-byte key is encrypted under the test TMK, and all 16 cipher bytes are kept.
        byte[] cipher = TyTestReader.des3(true, TyTestReader.TEST_TMK, TyTestReader.hex(key));
        // The check value encrypts 8 zero bytes under the clear key, and only its first 4 bytes
        // are sent. The result is 32 + 8 = 40 hex characters.
        byte[] kcv = TyTestReader.des3(true, key, new byte[8]);
        return TyTestReader.hexOf(cipher, 0, 16) + TyTestReader.hexOf(kcv, 0, 4);
    }

    /**
     * Nulls each named static field by reflection so the next use builds a new instance. A
     * misspelt name throws NoSuchFieldException.
     */
    static void resetSingleton(Class<?> c, String... names) throws Exception {
        for (String name : names) {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    void open(String model) throws Exception {
        // Keys are loaded by default. readerRefusalReachesListener passes false.
        open(model, true);
    }

    void open(String model, boolean loadKeys) throws Exception {
        // Both statics are cleared so PosService does not keep managers bound to an earlier test's
        // reader.
        resetSingleton(DeviceManager.class, "instance", "sdkInstance");
        reader = TyTestReader.install(MAC, model);
        Context context = RuntimeEnvironment.getApplication();
        pos = new PosService(context);
        pos.setListener(new PosListener() {
            public void onDeviceOpened(boolean opened) { events.add("opened:" + opened); }
            public void onStatusChecked(boolean[] status) { events.add("keys"); }
            public void onMacReceived(byte[] mac) { events.add("mac:" + HexUtils.toHex(mac)); }
            public void onCardRead(HashMap info) { events.add("cardRead"); }
            public void onDeviceChecked(boolean online) { events.add("checked:" + online); }
            public void onCardRejected(HashMap info) { events.add("rejected"); }
            public void onReleased() { events.add("released"); }
            public void onStatusUpdate(HashMap params) { errors.add(params); }
            public void onTransactionResult(HashMap data) { events.add("result:" + data.get("errorCode")); }
        });
        assertTrue(pos.connectDevice("BlueToothDevice"));
        assertTrue(pos.openDevice(MAC));
        // Returning here leaves the reader connected and opened but holding no work keys.
        if (!loadKeys) {
            return;
        }
        String key = workKey(PIK);
        assertArrayEquals(new boolean[] { true, true, true }, pos.checkStatus(key, key, key));
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One fixed time string keeps every transaction the same across runs.
     */
    String now() {
        return "261217120000";
    }

    @Test
    public void connectsLoadsKeysAndReportsSerial() throws Exception {
        open(TyTestReader.MODEL_71249);
        assertEquals("opened:true", events.get(0));
        // hasWorkKeys checks that the keys reached the reader, not just that checkStatus returned
        // true.
        assertTrue(reader.hasWorkKeys());
        // device parameters built from the reader's sub-application info were written back
        assertEquals("F0E8A6EB00030000030307" + "01", HexUtils.toHex(reader.getDeviceParams()).toUpperCase());
        assertEquals(reader.getSn(), pos.getDeviceSn());
        assertTrue(pos.isValid("9F0608A000000333010101"));
        assertTrue(pos.authenticate("9F0605A0000003339F220101"));
        // Each of isValid and authenticate must leave exactly one entry on the reader.
        assertEquals(1, reader.getAids().size());
        assertEquals(1, reader.getRids().size());
    }

    @Test
    public void icCardWithPinOnTheReader() throws Exception {
        open(TyTestReader.MODEL_71249);
        reader.present(TyTestReader.Card.IC);
        HashMap<String, String> card = pos.executeTransaction("100", now(), (byte) 0x00, (byte) 60, (byte) 0x07);
        assertEquals("9000", card.get("errorCode"));
        assertEquals("01", card.get("cardType"));
        assertEquals(TyTestReader.PAN, card.get("cardNumber"));
        assertTrue(card.get("icData").startsWith("9F2608"));
        assertTrue(card.get("icData").contains("9F0206000000000100"));
        // PIN block: ISO format 0 of the typed PIN and the card number, under the PIK
        byte[] clear = TyTestReader.des3(false, PIK, HexUtils.fromHex(card.get("pin")));
        // XOR with this PAN field leaves the clear PIN field: length 06, the digits 123456, then F
        // padding.
        byte[] pan = HexUtils.fromHex("0000" + "001234567890");
        for (int i = 0; i < 8; i++) {
            clear[i] ^= pan[i];
        }
        assertEquals("06123456FFFFFFFF", HexUtils.toHex(clear).toUpperCase());
        // The exact list fixes the order: released comes before cardRead, and the result comes
        // last.
        assertEquals("[opened:true, keys, released, cardRead, result:9000]", events.toString());

        // the issuer's answer goes back to the card, which answers with its TC
        String answer = pos.buildCardData("00", "910A1122334455667788303072069F180400000001");
        assertNotNull(answer);
        assertTrue(answer.contains("9F270140"));
        assertTrue(answer.contains("DF3105"));
        // After the card's answer the service must report itself ready again.
        assertTrue(pos.isReady());
    }

    @Test
    public void magneticCardOn63250WithoutPinPad() throws Exception {
        open(TyTestReader.MODEL_63250);
        reader.present(TyTestReader.Card.MAGNETIC);
        // The 63250 read uses the overload without the fifth argument that the 71249 PIN-pad reads
        // pass.
        HashMap<String, String> card = pos.executeTransaction("2500", now(), (byte) 0x00, (byte) 60);
        assertEquals("9000", card.get("errorCode"));
        assertEquals("00", card.get("cardType"));
        assertEquals(TyTestReader.PAN, card.get("cardNumber"));
        assertEquals("2812", card.get("expiryDate"));
        assertNull(card.get("pin"));
        // track 2: clear except the 8 bytes before the last, which are under the TDK
        String track2 = card.get("encTrack2Ex");
        // The expected clear track is built from the PAN and the expiry asserted above, then zero
        // padding to the same length as the returned track.
        String clear = TyTestReader.PAN + "D2812101" + "0000000000";
        assertEquals(clear.length(), track2.length());
        // Hex characters 20 to 35 are the 8 encrypted bytes. They decrypt with PIK because open
        // loaded that key into every slot, including the track key.
        byte[] block = TyTestReader.des3(false, PIK, HexUtils.fromHex(track2.substring(20, 36)));
        assertEquals(clear.substring(20, 36), HexUtils.toHex(block).toUpperCase());
        assertEquals(clear.substring(0, 20), track2.substring(0, 20));
        assertFalse(card.containsKey("pinRandom"));
        // Unlike the IC read, no cardRead event comes before the result.
        assertEquals("[opened:true, keys, released, result:9000]", events.toString());
    }

    @Test
    public void macWithTheLoadedMacKey() throws Exception {
        open(TyTestReader.MODEL_71249);
        // The MAC input is the ASCII bytes of the string, not its hex decoding.
        byte[] data = "0200302004C030C098110000000000000100".getBytes();
        String mac = pos.calculateMac(0, data);
        // The expected value is the first 8 bytes of x919 over those bytes, with PIK as the key
        // because it was also loaded as the MAC key.
        assertEquals(TyTestReader.hexOf(TyTestReader.x919(TyTestReader.hex(PIK), data), 0, 8), mac);
        // The listener gets the MAC as lower-case hex, so the returned value is lower-cased before
        // the compare.
        assertEquals("mac:" + mac.toLowerCase(), events.get(events.size() - 1));
    }

    @Test
    public void wrongCheckValueFailsAndIsReported() throws Exception {
        open(TyTestReader.MODEL_71249);
        // The first 32 characters are the valid wrapped key. Zeros replace its check value, so the
        // check fails for all three keys.
        String bad = workKey(PIK).substring(0, 32) + "00000000";
        assertArrayEquals(new boolean[] { false, false, false }, pos.checkStatus(bad, bad, bad));
        // The failure reaches the listener through the main looper, so the looper is idled before
        // errors is read.
        idle();
        assertEquals("6988", errors.get(0).get("ERROR_UPDATE_TDK"));
    }

    /**
     * Starts a PIN-pad transaction on a worker thread and waits up to 20 s for the reader to count
     * a card wait. It then runs during on this thread and joins for up to 10 s. The returned map
     * is null if the read has not finished by then.
     */
    HashMap<String, String> swipeWhile(Runnable during) throws Exception {
        final HashMap[] result = new HashMap[1];
        Thread t = new Thread() {
            public void run() {
                result[0] = pos.executeTransaction("100", now(), (byte) 0x00, (byte) 60, (byte) 0x07);
            }
        };
        t.start();
        // the swipe clears an earlier cancel as it starts, and the reader heeds only cancels made
        // once its card wait has begun
        for (long end = System.currentTimeMillis() + 20000; reader.getWaitCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        during.run();
        t.join(10000);
        return result[0];
    }

    @Test
    public void readerTimeoutReachesListener() throws Exception {
        open(TyTestReader.MODEL_71249);
        reader.present(null);
        // With no card and a timeout argument of 1, the read ends with 0010.
        HashMap<String, String> card = pos.executeTransaction("100", now(), (byte) 0x00, (byte) 1, (byte) 0x07);
        assertEquals("0010", card.get("errorCode"));
        idle();
        assertEquals("interaction timeout", errors.get(0).get("ERROR_SWIPECARD"));
        assertEquals("result:0010", events.get(events.size() - 1));
    }

    @Test
    public void cancelReachesListener() throws Exception {
        open(TyTestReader.MODEL_71249);
        reader.present(null);
        HashMap<String, String> card = swipeWhile(new Runnable() {
            public void run() {
                // Calling release during the wait ends the read with 0011, not the timeout's 0010.
                pos.release();
            }
        });
        assertEquals("0011", card.get("errorCode"));
        assertEquals("result:0011", events.get(events.size() - 1));
    }

    @Test
    public void lostLinkReachesListener() throws Exception {
        open(TyTestReader.MODEL_71249);
        reader.present(null);
        HashMap<String, String> card = swipeWhile(new Runnable() {
            public void run() {
                // Dropping the link during the wait ends the read with the same 0010 a timeout
                // gives.
                reader.dropLink();
            }
        });
        assertEquals("0010", card.get("errorCode"));
        // With the link gone, checkDevice returns false. A new transaction returns null and
        // reports the missing device through the main looper.
        assertFalse(pos.checkDevice());
        assertNull(pos.executeTransaction("100", now(), (byte) 0x00, (byte) 60, (byte) 0x07));
        idle();
        assertEquals("no device connect", errors.get(errors.size() - 1).get("ERROR_QUERY_DEVICEPN"));
        assertEquals("checked:false", events.get(events.size() - 1));
    }

    @Test
    public void readerRefusalReachesListener() throws Exception {
        // Keys are skipped so the reader has no track key for the read.
        open(TyTestReader.MODEL_71249, false);
        reader.present(TyTestReader.Card.IC);
        HashMap<String, String> card = pos.executeTransaction("100", now(), (byte) 0x00, (byte) 60, (byte) 0x07);
        // no track key loaded: the reader refuses the card read
        assertEquals("8a01", card.get("errorCode"));
        idle();
        assertEquals("8a01", errors.get(0).get("ERROR_SWIPECARD"));
        assertEquals("result:8a01", events.get(events.size() - 1));
    }

    @Test
    public void chipCardSwipedOnStripeIsRejectedWithoutListener() throws Exception {
        open(TyTestReader.MODEL_71249);
        pos.setListener(null);
        reader.setStripeServiceCode("201");
        reader.present(TyTestReader.Card.MAGNETIC);
        // a chip card must be read from its chip: no PIN entry, no result, as with a listener
        assertNull(pos.executeTransaction("100", now(), (byte) 0x00, (byte) 60, (byte) 0x07));
    }
}
