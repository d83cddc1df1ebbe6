package com.norlemex.device;

import static com.norlemex.device.ReaderFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norlemex.device2.DeviceStateListenerAdapter;
import com.soldania.android.bluetooth.StandInReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The soldania reader types 5 (i21b) and 14 (AcM7; type 4 is Type4ReaderTest) through the layer (session,
 * device.DeviceManager, the type's driver) down to the stand-in reader on the Bluetooth link:
 * connected with keys loaded, then a card read for a payment, its PIN, a MAC and the online result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoldaniaTypesTest {
    private ReaderFixture f;

    @Before
    public void setUp() {
        f = new ReaderFixture(RuntimeEnvironment.getApplication());
        // a PIN the reader leaves to the phone: the app takes it and hands the card back
        f.session.addListener(new DeviceStateListenerAdapter() {
            @Override
            public void onAppLayerInputPin(CardInfo2 card, String amount) {
                f.events.add("pinAsked");
                f.data.add(card);
                card.setPass(bin(tdes(PIK, hex("06" + PIN + "FFFFFFFF"), true)));
                f.session.setPassword(card);
            }
        });
    }

    @After
    public void tearDown() {
        f.close();
    }

    private StandInReader connect(int type, String name, String mac, StandInReader r) {
        StandInReader.register(mac, r);
        f.connect(type, name, mac, workKeys(), null);
        DevInfo info = (DevInfo) f.await("connected");
        assertFalse(info.getKsn() == null || info.getKsn().isEmpty());
        assertTrue(f.events.contains("workKeyLoaded"));
        assertTrue(f.awaitState(8));
        return r;
    }

    private CardInfo2 pay(String event) {
        f.session.startTrade(10000, "100", 3);
        CardInfo2 card = (CardInfo2) f.await(event);
        assertEquals(PAN, card.getCardNo());
        assertTrue(card.getPass(), card.getPass().matches("[0-9A-Fa-f]{16}"));
        assertEquals(PAN + "D", ReaderFixture.bin(tdes(TDK, hex(card.getTrack2().toUpperCase()), false)).substring(0, 17));
        f.session.calculateMac("0200303400000100");
        assertEquals(bin(tdes(MAK, hex("0200303400000100"), true)), ((String) f.await("mac")).toUpperCase());
        return card;
    }

    @Test
    public void type5I21bIcCard() {
        StandInReader r = connect(5, "I21B0501", "8C:DE:52:00:05:01",
                StandInReader.i21("I21B0501", "1234000000000501", TMK));
        r.presentCard(StandInReader.Card.ic(PAN, "2512", PIN, "01"));
        CardInfo2 card = pay("icRead");
        assertTrue(card.getIcData().toUpperCase().contains("9F0206000000000100"));
        f.session.processOnlineIc("00", "8A023030");
        NotifyPbocData result = (NotifyPbocData) f.await("onlineResult");
        assertTrue(bin(result.getResult()).contains("9F270140"));
    }

    @Test
    public void type14AcM7MagneticCard() {
        StandInReader r = connect(14, "ACV2071401", "8C:DE:52:00:14:01",
                new StandInReader("ACV2071401", "7014000000001401", TMK));
        r.presentCard(StandInReader.Card.magnetic(PAN, "2611", "8888"));
        CardInfo2 card = pay("magneticRead");
        assertEquals(1, card.getCardType());
    }

    @Test
    public void readerTimeoutAndLostLinkReachTheSession() throws Exception {
        // type 5: no card before the reader's timeout ends the trade, the reader stays connected;
        // then the link drops while the reader waits for a card
        StandInReader i21b = connect(5, "I21B0501", "8C:DE:52:00:05:01",
                StandInReader.i21("I21B0501", "1234000000000501", TMK));
        f.session.startTrade(1000, "100", 3);
        f.await("tradeCancelled");
        assertTrue(f.awaitState(8));
        f.session.startTrade(30000, "100", 3);
        Thread.sleep(300);
        i21b.dropLink();
        f.await("linkLost");
        assertTrue(f.awaitState(1));
        f.close();
        f.events.clear();
        f.data.clear();

        // type 14: the link drops while connected
        StandInReader m7 = connect(14, "ACV2071401", "8C:DE:52:00:14:01",
                new StandInReader("ACV2071401", "7014000000001401", TMK));
        m7.dropLink();
        f.await("linkLost");
        assertTrue(f.awaitState(1));
    }
}
