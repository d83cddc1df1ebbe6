package com.soldania;

import static com.soldania.SoldaniaFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norlemex.b.listener.ResultCallback;
import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.NamedData;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.device.PbocService;
import com.norlemex.device.bluetooth.ElvotroDevice2;
import com.soldania.android.bluetooth.StandInReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Reader type 5 (i21b): its driver ElvotroDevice2 over the soldania BLECommandController's i21
 * commands, against an i21 stand-in reader at the other end of the Bluetooth link. The driver
 * reports its outcome in CallResult.code (the outcome) and status (the detail).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class I21bReaderTest {
    private static final String MAC = "8C:DE:52:00:05:01";

    private final StandInReader reader = StandInReader.i21("I21B0501", "1234000000000501", TMK);
    private final SoldaniaFixture f = new SoldaniaFixture();
    private final ElvotroDevice2 driver = new ElvotroDevice2();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        StandInReader.register(MAC, reader);
        driver.init(app);
        driver.setDeviceListener(new PbocService.ListenerCallback() {
            @Override public void onDevicePlugged() { }
            @Override public void onReadingICCard() { }
            @Override public void onLoseConnect() { f.add("cancelled", null); }
        });
    }

    @After
    public void tearDown() {
        driver.close();
        StandInReader.unregister(MAC);
    }

    /** A callback that logs each result under the event name. */
    private <T> ResultCallback<T> log(final String event) {
        return new ResultCallback<T>() {
            @Override
            public void onResult(int requestCode, CallResult<T> result) {
                f.add(event, result);
            }
        };
    }

    private CallResult<?> await(String event) {
        return (CallResult<?>) f.await(event);
    }

    private void connect() {
        DevInfo info = new DevInfo();
        info.setMacAddress(MAC);
        driver.connectDevice(info, log("open"));
        assertEquals(1, await("open").code);
        driver.fetchDeviceInfo(this.<FetchDevInfo2>log("info"));
        CallResult<?> info2 = await("info");
        assertEquals(3, info2.code);
        assertEquals("7500000000000501", ((FetchDevInfo2) info2.data).getKsn());
        driver.updateWorkKey(workKeys(), log("keys"));
        assertEquals(17, await("keys").code);
        driver.writeAid(new String[] {"9F0607A0000003330101"}, log("aids"));
        assertEquals(16, await("aids").code);
        assertEquals(1, reader.getParameterCount());
    }

    private CardInfo2 readCard(String amount) {
        driver.startWaitingCard(10000, amount, 0, this.<CardInfo2>log("card"));
        CallResult<?> r = await("card");
        assertEquals(3, r.code);
        return (CardInfo2) r.data;
    }

    @Test
    public void icCardReadMacAndOnlineResult() {
        connect();
        reader.presentCard(StandInReader.Card.ic(PAN, "2512", PIN, "01"));
        CardInfo2 card = readCard("100");
        assertEquals(0, card.getCardType());
        assertEquals(PAN, card.getCardNo());
        assertEquals("01", card.getCardSerial());
        assertTrue(card.getIcData().toUpperCase().contains("9F0206000000000100"));
        assertEquals(PAN + "D2512220", clearTrack(card.getTrack2()).substring(0, 24));

        driver.calculateMac("0200303400000100", this.<String>log("mac"));
        assertEquals(mac("0200303400000100"), ((String) await("mac").data).toUpperCase());

        driver.onLineICProcess(new NamedData("00", hex("8A023030")), this.<NotifyPbocData>log("online"));
        NotifyPbocData result = (NotifyPbocData) await("online").data;
        assertTrue(bin(result.getResult()).contains("9F270140"));
    }

    @Test
    public void magneticCardRead() {
        connect();
        reader.presentCard(StandInReader.Card.magnetic(PAN, "2611", "8888"));
        CardInfo2 card = readCard("2500");
        assertEquals(1, card.getCardType());
        assertEquals(PAN, card.getCardNo());
        assertNull(card.getIcData());
        assertEquals(PAN + "D2611101", clearTrack(card.getTrack2()).substring(0, 24));
    }

    @Test
    public void readerTimeoutCancelAndLostLinkFailTheRead() throws Exception {
        connect();
        driver.startWaitingCard(1000, "100", 0, this.<CardInfo2>log("timeout"));
        assertEquals(2, await("timeout").code);
        assertEquals(2, await("timeout").status);

        driver.startWaitingCard(30000, "100", 0, this.<CardInfo2>log("cancel"));
        // the reader's card wait starts a little later and clears an earlier press of the key
        for (long end = System.currentTimeMillis() + 20000; !reader.isWaitingForCard() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        reader.pressCancel();
        assertEquals("用户取消", await("cancel").message);

        driver.startWaitingCard(30000, "100", 0, this.<CardInfo2>log("lost"));
        Thread.sleep(300);
        reader.dropLink();
        f.await("cancelled");
        assertEquals(2, await("lost").code);
    }
}
