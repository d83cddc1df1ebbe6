/*
 * Runs AcM7DeviceImpl through connect, card read, PIN, MAC, online step, display and close against
 * a StandInReader registered under MAC. One Events class serves as every listener type. Each
 * instance carries a name, and every callback, whether success or failure, records its value in
 * the SoldaniaFixture under that name. f.await(name) then returns that value, so each step is a
 * driver call followed by an await on the name given to it. connect() fetches the device info and
 * loads three working keys and an AID before any card test. One test parses a card-data reply
 * directly with CommandAnalyze and uses no link.
 */
package com.ixbebex.pos;

import static com.soldania.SoldaniaFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norlemex.cnepayinterfacelib.CalculateMacListener;
import com.norlemex.cnepayinterfacelib.CallbackPBOCData;
import com.norlemex.cnepayinterfacelib.CardInfo;
import com.norlemex.cnepayinterfacelib.CloseDeviceListener;
import com.norlemex.cnepayinterfacelib.ConnectDeviceListener;
import com.norlemex.cnepayinterfacelib.DeviceLoseListener;
import com.norlemex.cnepayinterfacelib.DisplayLineBean;
import com.norlemex.cnepayinterfacelib.DisplayLinesListener;
import com.norlemex.cnepayinterfacelib.FetchDevInfo;
import com.norlemex.cnepayinterfacelib.FetchDevInfoListener;
import com.norlemex.cnepayinterfacelib.IMposDevice;
import com.norlemex.cnepayinterfacelib.InputPinBean;
import com.norlemex.cnepayinterfacelib.InputPinListener;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;
import com.norlemex.cnepayinterfacelib.OnLineICProcessListener;
import com.norlemex.cnepayinterfacelib.ReadCipherListener;
import com.norlemex.cnepayinterfacelib.ReadICListener;
import com.norlemex.cnepayinterfacelib.SwipeCardBean;
import com.norlemex.cnepayinterfacelib.UpdateICPublicKeyListener;
import com.norlemex.cnepayinterfacelib.UpdateWorkingKeyListener;
import com.norlemex.cnepayinterfacelib.WaitCardListener;
import com.norlemex.cnepayinterfacelib.WorkKeyData;
import com.soldania.SoldaniaFixture;
import com.soldania.android.bluetooth.StandInReader;
import com.soldania.protol.android.CommandAnalyze;
import com.soldania.protol.android.CommandReturn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Reader type 14 (AcM7): AcM7DeviceImpl, the IMposDevice the reader layer's adapter drives, over
 * the soldania BLECommandController against the stand-in reader on the Bluetooth link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AcM7DeviceImplTest {
    private static final String MAC = "8C:DE:52:00:14:01";
    private static final String KSN = "7014000000001401";

    /**
     * Built with the same KSN that connect() expects back from getDeviceInfo, and with the
     * fixture's TMK.
     */
    private final StandInReader reader = new StandInReader("ACV2071401", KSN, TMK);
    private final SoldaniaFixture f = new SoldaniaFixture();
    private IMposDevice device;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        StandInReader.register(MAC, reader);
        // a controller another test left behind would keep that test's listener
        AcM7DeviceImpl.getInstance(app).destorySDK();
        device = AcM7DeviceImpl.getInstance(app);
        device.setDebug(false);
    }

    @After
    public void tearDown() {
        // Destroying the SDK and unregistering the address keep this reader and this test's
        // listeners away from the next test.
        device.destorySDK();
        StandInReader.unregister(MAC);
    }

    /**
     * Every listener interface in one class, so any driver call can take a new named instance.
     * onFailure and onError record only the code, so a failed step shows up as a number where the
     * assertion expected ok or data.
     */
    private final class Events implements ConnectDeviceListener, FetchDevInfoListener, UpdateWorkingKeyListener,
            UpdateICPublicKeyListener, WaitCardListener, ReadICListener, ReadCipherListener, InputPinListener, CalculateMacListener,
            OnLineICProcessListener, DisplayLinesListener, CloseDeviceListener, DeviceLoseListener {
        private final String name;

        Events(String name) {
            this.name = name;
        }

        @Override public void onSuccess() { f.add(name, "ok"); }
        /**
         * A second no-argument success callback among these interfaces, recorded the same as
         * onSuccess().
         */
        @Override public void success() { f.add(name, "ok"); }
        @Override public void onSuccess(FetchDevInfo info) { f.add(name, info); }
        @Override public void onSuccess(CardInfo card) { f.add(name, card); }
        @Override public void onSuccess(byte[] mac) { f.add(name, mac); }
        @Override public void onSuccess(NotifyPBOCData data) { f.add(name, data); }
        @Override public void onStateChanged(int cardType) { f.add(name, cardType); }
        @Override public void onFailure(int code, String msg) { f.add(name, code); }
        @Override public void onError(int code, String msg) { f.add(name, code); }
        @Override public void onDeviceLost() { f.add(name, "lost"); }
    }

    private void connect() {
        device.connectDevice("ACV2071401", MAC, new Events("connect"));
        assertEquals("ok", f.await("connect"));
        device.getDeviceInfo(new Events("info"));
        // The ksn field is compared through its bytes, shown by bin, rather than as the string
        // itself.
        assertEquals(KSN, bin(((FetchDevInfo) f.await("info")).ksn.getBytes()));
        byte[][] keys = {PIK, MAK, TDK};
        for (int i = 0; i < 3; i++) {
            // Indexes 1, 2 and 3 take PIK, MAK and TDK in that order. Each key has its own
            // listener name, so the await for key0, key1 or key2 matches its own call and reports
            // its own failure.
            device.updateWorkingKey(new WorkKeyData(i + 1, workKey(keys[i])), new Events("key" + i));
            assertEquals("ok", f.await("key" + i));
        }
        device.updateAid(new String[] {"9F0607A0000003330101"}, new Events("aid"));
        assertEquals("ok", f.await("aid"));
    }

    @Test
    public void icCardReadPinMacAndOnlineResult() {
        connect();
        // The card's expiry 2512 and its PIN come back below, the expiry after the D separator in
        // the clear track and the PIN inside the PIN block.
        reader.presentCard(StandInReader.Card.ic(PAN, "2512", PIN, "01"));
        device.startWaitingCard(new SwipeCardBean("请刷卡或插卡", 30000, 1, 1, "100"), new Events("cardType"));
        assertEquals(0, f.await("cardType"));
        device.startPBOCReadICData(new Events("ic"));
        CardInfo card = (CardInfo) f.await("ic");
        assertEquals(PAN, card.getCardNo());
        assertEquals("01", card.getCardSerial());
        // Worked: the amount 100 given to the wait appears in the IC data as 000000000100 after
        // 9F0206, padded to twelve digits.
        assertTrue(card.getIcData().contains("9F0206000000000100"));
        assertEquals(PAN + "D2512220", clearTrack(card.getTrack2()).substring(0, 24));

        device.inputPin(new InputPinBean(30000, PAN, "100"), new Events("pin"));
        // The clear block is 06, then the six PIN digits, then F up to sixteen digits; in the
        // magnetic test the 4-digit PIN 8888 gives 04, 8888 and ten Fs.
        assertEquals("06" + PIN + "FFFFFFFF", clearPin(((CardInfo) f.await("pin")).getPass()));

        device.calculateMac("02003034000001000000000000001234", new Events("mac"));
        assertEquals(mac("02003034000001000000000000001234"), bin((byte[]) f.await("mac")));

        // Host reply with response code 00. The online result is checked only by its type and its
        // last element.
        device.onLineICProcess(new CallbackPBOCData("00", hex("8A023030")), new Events("online"));
        NotifyPBOCData result = (NotifyPBOCData) f.await("online");
        assertEquals(5, result.getType());
        assertTrue(bin(result.getResult()).endsWith("9F270140"));

        DisplayLineBean line = new DisplayLineBean();
        line.text = "交易成功";
        line.duration = 3000;
        device.displayLines(line, new Events("display"));
        assertEquals("ok", f.await("display"));
    }

    @Test
    public void magneticCardReadAndPin() {
        connect();
        reader.presentCard(StandInReader.Card.magnetic(PAN, "2611", "8888"));
        device.startWaitingCard(new SwipeCardBean("请刷卡", 30000, 1, 1, "2500"), new Events("cardType"));
        assertEquals(1, f.await("cardType"));
        device.startPBOCReadCipherData(new Events("mag"));
        CardInfo card = (CardInfo) f.await("mag");
        // A magnetic read carries no IC data at all: null, not an empty string.
        assertNull(card.getIcData());
        assertEquals(PAN + "D2611101", clearTrack(card.getTrack2()).substring(0, 24));
        device.inputPin(new InputPinBean(30000, PAN, "2500"), new Events("pin"));
        assertEquals("048888FFFFFFFFFF", clearPin(((CardInfo) f.await("pin")).getPass()));
    }

    @Test
    public void cancelAndLostLinkReachTheListeners() throws Exception {
        connect();
        device.startWaitingCard(new SwipeCardBean("请刷卡", 30000, 1, 1, "100"), new Events("cancelled"));
        // Gives the wait time to reach the reader before the interrupt.
        Thread.sleep(300);
        device.interruptCMD();
        // the exit resets the link, and the card wait ends as the SDK ends a wait with no reply
        assertEquals((int) CommandAnalyze.RESULT_TIMEOUT, f.await("cancelled"));

        // The observer is set only after the interrupt, so the link drop below is the event it
        // records.
        device.deviceStatusObserver(new Events("status"));
        reader.dropLink();
        assertEquals("lost", f.await("status"));
    }

    /** A tap approved offline (the card data statEmvSwiper parses): each number follows its length byte. */
    @Test
    public void offlineApprovedTapKeepsPsamTerminalNumberAndMac() {
        // Parsed with no controller or link. The last three fields are each 8 bytes, read after
        // their 08 length byte into Return_PSAMNo, Return_TerSerialNo and Return_PSAMMAC in that
        // order.
        CommandReturn cr = new CommandAnalyze(null).parse_EmvSwiper(0, hex("22300000" + "13" + "03"
                + "08" + "1122334455667788" + "00" + "0000" + "0101" + "420300" + "0004" + "9F270140"
                + "08" + "7014000000001401" + "08" + "3132333435363738" + "08" + "A1A2A3A4A5A6A7A8"), new CommandReturn(), null);
        assertEquals("7014000000001401", bin(cr.Return_PSAMNo));
        assertEquals("3132333435363738", bin(cr.Return_TerSerialNo));
        assertEquals("A1A2A3A4A5A6A7A8", bin(cr.Return_PSAMMAC));
    }

    @Test
    public void closeReportsThroughTheCloseListener() {
        connect();
        device.closeDevice(new Events("closed"));
        assertEquals("ok", f.await("closed"));
    }
}
