package com.norlemex.device;

import static com.norlemex.device.ReaderFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import com.norlemex.device2.DeviceStateListenerAdapter;
import com.soldania.android.audio.StandInAudioReader;
import com.soldania.android.bluetooth.StandInReader;
import com.soldania.cswiper4.CSwiper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reader type 4 (the i21 on the audio jack) through the layer: session, device.DeviceManager,
 * ElvotroDevice and the soldania CSwiper, down to the stand-in reader in the jack.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Type4ReaderTest {
    private final StandInAudioReader reader = new StandInAudioReader("000000000401".getBytes(), "V1.0.01", TMK);
    private Application app;
    private ReaderFixture f;
    /** Set by a test that answers the PIN request itself. */
    private boolean pinByTest;

    @Before
    public void setUp() {
        // the singletons of the reader layer keep the application of the test that made them
        ReflectionHelpers.setStaticField(DeviceManager.class, "instance", null);
        ReflectionHelpers.setStaticField(HeadsetMonitor.class, "instance", null);
        ReflectionHelpers.setStaticField(CSwiper.class, "m_Instance", null);
        app = RuntimeEnvironment.getApplication();
        f = new ReaderFixture(app);
        // the i21 leaves the PIN to the phone: the app takes it and hands the card back
        f.session.addListener(new DeviceStateListenerAdapter() {
            @Override
            public void onAppLayerInputPin(CardInfo2 card, String amount) {
                if (pinByTest) {
                    return;
                }
                card.setPass(bin(tdes(PIK, hex("06" + PIN + "FFFFFFFF"), true)));
                f.session.setPassword(card);
            }
        });
        StandInAudioReader.plugIn(reader);
        f.connect(4, "i21", "", workKeys(), null);
        assertEquals("8000000000000401", ((DevInfo) f.await("connected")).getKsn());
        assertTrue(f.awaitState(8));
    }

    @After
    public void tearDown() {
        f.close();
        // the app closes the driver when it selects another reader type
        DeviceManager.getInstance(app).selectDriver(0);
        StandInAudioReader.pullOut();
    }

    @Test
    public void icThenMagneticCardPayment() {
        reader.presentCard(StandInReader.Card.ic(PAN, "2512", PIN, "01"));
        f.session.startTrade(10000, "100", 3);
        CardInfo2 card = (CardInfo2) f.await("icRead");
        assertEquals(PAN, card.getCardNo());
        assertEquals("01", card.getCardSerial());
        assertTrue(card.getIcData().toUpperCase().contains("9F0206000000000100"));
        f.session.processOnlineIc("00", "8A023030");
        NotifyPbocData result = (NotifyPbocData) f.await("onlineResult");
        assertTrue(bin(result.getResult()).contains("9F270140"));
        assertTrue(f.awaitState(8));

        reader.presentCard(StandInReader.Card.magnetic(PAN, "2611", "8888"));
        f.session.startTrade(10000, "2500", 3);
        card = (CardInfo2) f.await("magneticRead");
        assertEquals(1, card.getCardType());
        assertTrue(card.getTrack2().toUpperCase().startsWith(PAN + "D2611101"));
    }

    @Test
    public void readerTimeoutAppCancelAndPulledOutReachTheSession() throws Exception {
        f.session.startTrade(1000, "100", 3);
        f.await("tradeTimeout");
        assertTrue(f.awaitState(8));

        f.session.startTrade(30000, "100", 3);
        Thread.sleep(500);
        f.session.interrupt();
        f.await("tradeCancelled");
        assertTrue(f.awaitState(8));

        f.session.startTrade(30000, "100", 3);
        Thread.sleep(500);
        StandInAudioReader.pullOut();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        f.await("linkLost");
        assertFalse(f.events.contains("icRead"));
    }

    /** PIN entry cancelled in the app: its time limit ends with it, not the next card's PIN entry. */
    @Test
    public void cancelledPinEntryLeavesNoTimeoutForTheNextCard() {
        pinByTest = true;
        reader.presentCard(StandInReader.Card.ic(PAN, "2512", PIN, "01"));
        f.session.startTrade(10000, "100", 3);
        f.await("pinRequested");
        f.session.inputPasswordFail();
        f.await("tradeFailed");
        assertTrue(f.awaitState(8));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        f.events.clear();
        f.data.clear();

        reader.presentCard(StandInReader.Card.ic(PAN, "2512", PIN, "01"));
        f.session.startTrade(10000, "100", 3);
        CardInfo2 card = (CardInfo2) f.await("pinRequested");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(f.awaitState(8, 1000));
        card.setPass(bin(tdes(PIK, hex("06" + PIN + "FFFFFFFF"), true)));
        f.session.setPassword(card);
        assertEquals(PAN, ((CardInfo2) f.await("icRead")).getCardNo());
    }

    /** A search with the reader already in the jack finds it, and its timeout does not end it after. */
    @Test
    public void searchFindsTheReaderInTheJackWithoutATimeout() {
        f.session.disconnect();
        f.await("disconnected");
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        f.session.searchDevice(1000);
        f.await("found");
        assertFalse(f.awaitState(1, 3000));
    }
}
