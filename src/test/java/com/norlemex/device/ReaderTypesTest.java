package com.norlemex.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.cylalix.driver.TyTestReader;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Each reader type through the layer (session, device.DeviceManager, the type's driver) down to
 * its vendor's stand-in reader, as the payment flow drives it: connected with its keys loaded, a
 * card payment (card and PIN, MAC, the online result back to the card), and the reader's errors
 * (timeout, cancel, lost link) reaching the session's listener.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = Application.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReaderTypesTest {
    /** The 8-byte block the payment screen has the reader MAC (MacUtils' XOR of the message). */
    private static final String MAC_DATA = "0200303400000100";
    /** The online answer of the server to a chip card: issuer authentication data and code "00". */
    private static final String ISSUER_SCRIPT = "910A11223344556677883030" + "8A023030";

    @ParameterizedRobolectricTestRunner.Parameters(name = "type {0}")
    public static Collection<Object[]> types() {
        List<Object[]> types = new ArrayList<Object[]>();
        for (int type : ReaderRig.TYPES) {
            if (System.getProperty("reader.types", "," + type + ",").contains("," + type + ",")) {
                types.add(new Object[] {type});
            }
        }
        return types;
    }

    private final ReaderRig rig;
    private ReaderFixture f;

    public ReaderTypesTest(int type) {
        rig = ReaderRig.of(type);
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        f = new ReaderFixture(app);
        rig.install();
    }

    @After
    public void tearDown() {
        f.close();
        rig.release();
    }

    /** Connects the reader with the work key of the sign-in loaded and its AIDs and RIDs written. */
    private void connect() {
        f.connect(rig.type, rig.name, rig.mac, ReaderFixture.workKeys(), null);
        DevInfo info = (DevInfo) f.await("connected");
        assertFalse(info.getKsn() == null || info.getKsn().isEmpty());
        assertTrue(f.events.contains("workKeyLoaded"));
        assertTrue(f.awaitState(8));
    }

    private void clearEvents() {
        f.events.clear();
        f.data.clear();
    }

    /**
     * A card payment: card and PIN, the MAC of the message, the online result back to the card;
     * a chip card and, where the driver reads both, then a stripe card. The PIN block and the MAC
     * are the reader's, under the work key loaded into it.
     */
    @Test
    public void payment() throws InterruptedException {
        connect();
        trade(rig.ic);
        if (rig.both) {
            // the next card a moment later, as at a counter: the STV-211's SDK resets the reader
            // on a thread of its own once a trade has ended
            Thread.sleep(1000);
            trade(!rig.ic);
        }
    }

    private void trade(boolean ic) {
        clearEvents();
        rig.card(ic);
        f.session.startTrade(10000, "100", 3);
        String read = ic ? "icRead" : "magneticRead";
        boolean appPin = "pinRequested".equals(f.awaitAny(read, "pinRequested"));
        if (appPin) {
            // a reader without a keypad: the payment screen asks for the PIN and hands it back
            CardInfo2 asked = (CardInfo2) f.await("pinRequested");
            asked.setPass(ReaderFixture.bin(ReaderFixture.tdes(ReaderFixture.PIK, ReaderFixture.pinBlock(
                    ReaderRig.PIN, asked.getCardNo().replaceAll("\\D", "0")), true)));
            f.session.setPassword(asked);
        }
        CardInfo2 card = (CardInfo2) f.await(read);
        assertTrue(card.getCardNo(), card.getCardNo().startsWith("62"));
        assertFalse(card.getTrack2() == null || card.getTrack2().isEmpty());
        if (ic) {
            assertFalse(card.getIcData() == null || card.getIcData().isEmpty());
        }
        if (!appPin) {
            assertEquals(card.toString(), pinBlock(card), card.getPass().toUpperCase(Locale.US));
        }
        f.session.calculateMac(MAC_DATA);
        String mac = ((String) f.await("mac")).toUpperCase(Locale.US);
        assertTrue(mac, mac.length() >= 8 && ReaderFixture.bin(ReaderFixture.tdes(ReaderFixture.PIK,
                ReaderFixture.hex(MAC_DATA), true)).startsWith(mac));
        if (ic) {
            f.session.processOnlineIc("00", ISSUER_SCRIPT);
            f.await("onlineResult");
        } else {
            f.session.finalPBOC();
        }
        f.await("pbocEnded");
        assertTrue(f.awaitState(8));
    }

    /** The PIN's ISO 9564 format 0 block with the card's number, under the work key. */
    private static String pinBlock(CardInfo2 card) {
        String pan = card.getCardNo().matches("\\d+") ? card.getCardNo() : card.getPan();
        return ReaderFixture.bin(ReaderFixture.tdes(ReaderFixture.PIK, ReaderFixture.pinBlock(ReaderRig.PIN, pan), true));
    }

    /**
     * A work key whose check value does not match: the reader refuses it and the connect fails.
     * (Type 13's controller passes the reader's "failed" on to no one, by its own comment: that
     * connect stays waiting.)
     */
    @Test
    public void keyCheck() {
        byte[] key = ReaderFixture.workKeys();
        key[19] ^= 1;
        f.connect(rig.type, rig.name, rig.mac, key, null);
        if (rig.type == 13) {
            assertTrue(f.awaitState(4));
            assertFalse(f.awaitState(8 | 1, 3000));
        } else {
            f.await("connectFailed");
        }
        assertFalse(f.events.contains("connected"));
    }

    /**
     * No card before the reader's timeout: the trade ends, the reader stays connected. So at the
     * TY 63250, whose driver reads chip and stripe only, with a contactless card: the card wait fails.
     */
    @Test
    public void timeout() {
        connect();
        clearEvents();
        f.session.startTrade(1000, "100", 3);
        f.await(rig.timeoutEvent);
        assertTrue(f.awaitState(8));
        if (rig.type == 8) {
            clearEvents();
            TyTestReader.at(rig.mac).present(TyTestReader.Card.CONTACTLESS);
            f.session.startTrade(10000, "100", 3);
            f.await("cardFailed");
            assertTrue(f.awaitState(8));
        }
    }

    /**
     * The cancel key pressed on the reader while it waits for the card (or, for a reader the app
     * cancels, the trade interrupted): the reader reports the trade cancelled.
     */
    @Test
    public void cancel() throws InterruptedException {
        connect();
        clearEvents();
        boolean key = rig.pressCancel();
        f.session.startTrade(20000, "100", 3);
        if (!key) {
            assertTrue(f.awaitState(32));
            // the app's interrupt must find the reader already waiting (a slow machine may lag behind the session)
            for (long end = System.currentTimeMillis() + 20000; !rig.waitingForCard() && System.currentTimeMillis() < end; ) {
                f.awaitState(32, 10);
                Thread.sleep(10);
            }
            f.session.interrupt();
        }
        f.await(rig.cancelEvent);
        assertTrue(f.awaitState(8));
    }

    /**
     * The link breaks while the reader waits for the card: the session reports it and unconnects.
     * (Runs last of a type's tests: after a lost link the STV-211's SDK keeps failing its pending
     * request for some seconds.)
     */
    @Test
    public void whenTheLinkDrops() {
        connect();
        clearEvents();
        f.session.startTrade(ReaderRig.LOST_LINK_WAIT, "100", 3);
        assertTrue(f.awaitState(32));
        rig.dropLink();
        f.await(rig.lostEvent);
        if ("linkLost".equals(rig.lostEvent)) {
            assertTrue(f.awaitState(1));
        }
    }
}
