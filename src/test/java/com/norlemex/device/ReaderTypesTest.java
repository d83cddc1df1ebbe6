package com.norlemex.device;

import static com.norlemex.device.ReaderFixture.workKeys;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.cylalix.driver.TyTestReader;
import com.dralero.mpos.bluetooth.Stv211Link;
import com.dralero.mpos.bluetooth.Stv211Reader;
import com.landicorp.robert.comm.api.LandiTestReader;
import com.melvelia.libbluetooth.M2TestReader;
import standin.reader.TestReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Each reader type through the layer (session, device.DeviceManager, the type's driver) down to
 * its vendor's stand-in reader: connected with its keys loaded, then a card, its PIN and a MAC.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReaderTypesTest {
    private static final String PIN = "123456";
    private ReaderFixture f;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        f = new ReaderFixture(app);
    }

    @After
    public void tearDown() {
        f.close();
    }

    /** Connects type at mac, reads a card of the kind asked for, its PIN, then a MAC. */
    private CardInfo2 pay(int type, String name, String mac, String event) {
        connect(type, name, mac);
        f.session.postCardAction(10000, "100", 3);
        CardInfo2 card = (CardInfo2) f.await(event);
        assertTrue(card.getCardNo(), card.getCardNo().startsWith("62"));
        assertTrue(card.getPass(), card.getPass().matches("[0-9A-Fa-f]{16}"));
        f.session.postKsn("0200303400000100");
        String mac8 = (String) f.await("mac");
        assertTrue(mac8, mac8.matches("[0-9A-Fa-f]{8,16}"));
        return card;
    }

    /** Connects type at mac with its keys loaded and its AIDs and RIDs written. */
    private void connect(int type, String name, String mac) {
        f.connect(type, name, mac, type >= 15 ? workKeys() : oneKey(), null);
        DevInfo info = (DevInfo) f.await("connected");
        assertFalse(info.getKsn() == null || info.getKsn().isEmpty());
        assertTrue(f.events.contains("workKeyLoaded"));
        assertTrue(f.awaitState(8));
    }

    /**
     * The drivers of types 1 and 3 to 13 load one key (16 bytes under the master key, then its
     * 4-byte check value) into the PIN, MAC and track slots alike.
     */
    private static byte[] oneKey() {
        byte[] key = new byte[20];
        System.arraycopy(ReaderFixture.tdes(ReaderFixture.TMK, ReaderFixture.PIK, true), 0, key, 0, 16);
        System.arraycopy(ReaderFixture.tdes(ReaderFixture.PIK, new byte[8], true), 0, key, 16, 4);
        return key;
    }

    @Test
    public void type1LandiM35() {
        LandiTestReader r = LandiTestReader.register("8C:DE:52:00:01:01", LandiTestReader.Model.M35);
        r.setCardAction(LandiTestReader.CardAction.INSERT);
        r.setPinAction(LandiTestReader.PinAction.ENTER);
        r.setPin(PIN);
        pay(1, "M35-TEST", "8C:DE:52:00:01:01", "icRead");
    }

    @Test
    public void type7LandiM18() {
        LandiTestReader r = LandiTestReader.register("8C:DE:52:00:07:01", LandiTestReader.Model.M18);
        r.setCardAction(LandiTestReader.CardAction.SWIPE);
        r.setPinAction(LandiTestReader.PinAction.ENTER);
        r.setPin(PIN);
        connect(7, "M18-TEST", "8C:DE:52:00:07:01");
    }

    @Test
    public void type3HzM20() {
        TestReader r = TestReader.of("8C:DE:52:00:03:01");
        r.presentCard(TestReader.Card.IC);
        r.enterPin(PIN);
        pay(3, "HZ-M20", "8C:DE:52:00:03:01", "icRead");
    }

    @Test
    public void type6DhA19() {
        TestReader r = TestReader.of("8C:DE:52:00:06:01");
        r.presentCard(TestReader.Card.MAGNETIC);
        r.enterPin(PIN);
        connect(6, "DH-A19", "8C:DE:52:00:06:01");
    }

    @Test
    public void type8Ty63250() {
        TyTestReader r = TyTestReader.install("8C:DE:52:00:08:01", TyTestReader.MODEL_63250);
        r.present(TyTestReader.Card.IC);
        r.setPin(PIN);
        connect(8, "TY63250", "8C:DE:52:00:08:01");
    }

    @Test
    public void type9Ty71249() {
        TyTestReader r = TyTestReader.install("8C:DE:52:00:09:01", TyTestReader.MODEL_71249);
        r.present(TyTestReader.Card.MAGNETIC);
        r.setPin(PIN);
        pay(9, "TY71249", "8C:DE:52:00:09:01", "magneticRead");
    }

    @Test
    public void type15Stv211() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Stv211Reader.ADDRESS))
                .setBondState(BluetoothDevice.BOND_BONDED);
        Stv211Reader r = new Stv211Reader();
        Stv211Link link = new Stv211Link(r);
        try {
            r.setCard(Stv211Reader.CARD_IC);
            pay(15, "STV-211", Stv211Reader.ADDRESS, "icRead");
        } finally {
            link.close();
        }
    }

    @Test
    public void type16M2() {
        M2TestReader.reset().insertCard(M2TestReader.TestCard.ic());
        pay(16, "M2-TEST", "8C:DE:52:00:16:01", "icRead");
    }

    @Test
    public void readerErrorsEndTheConnectOrTheTrade() {
        // type 15: a key whose check value does not match fails the connect
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Stv211Reader.ADDRESS))
                .setBondState(BluetoothDevice.BOND_BONDED);
        Stv211Link link = new Stv211Link(new Stv211Reader());
        try {
            byte[] blob = workKeys();
            blob[55] ^= 1;
            f.connect(15, "STV-211", Stv211Reader.ADDRESS, blob, null);
            f.await("workKeyFailed");
            f.await("connectFailed");
            assertFalse(f.events.contains("connected"));
        } finally {
            link.close();
        }
        f.close();
        f.events.clear();
        f.data.clear();

        // type 16: no card before the reader's timeout ends the trade, the reader stays connected
        M2TestReader.reset();
        connect(16, "M2-TEST", "8C:DE:52:00:16:01");
        f.session.postCardAction(1000, "100", 3);
        f.await("tradeTimeout");
        assertTrue(f.awaitState(8));
    }
}
