/*
 * Drives the M2 vendor API from connect through key loading, card reads, PIN block, second GAC and
 * MAC against M2TestReader, and checks each reply by recomputing it with the clear keys. setUp
 * builds the API objects in the driver's init order and hands all of them the one harness, so
 * every reply lands in one queue that a test drains with await. Most tests connect first and load
 * the three work keys before any card or pinpad request, since later checks decrypt with those
 * keys. tearDown releases the shared singletons and drains the main looper, so no reply leaks into
 * the next test.
 */
package com.melvelia.oaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.melvelia.common.ByteUtils;
import com.melvelia.libbluetooth.M2TestReader;
import com.melvelia.libbluetooth.SppConnectMain;
import com.melvelia.oaf.apiv2.APIProxy;
import com.melvelia.oaf.apiv2.BlueToothOperateInterface;
import com.melvelia.oaf.apiv2.RequestCardInterface;
import com.melvelia.oaf.apiv2.RequestDeviceInterface;
import com.melvelia.oaf.apiv2.RequestPCIKeyInterface;
import com.melvelia.oaf.apiv2.RequestPinpadInterface;
import com.melvelia.oaf.card.CardTypeInfo;
import com.melvelia.oaf.card.StartPbocOptionAttribute;
import com.melvelia.oaf.card.magcardinfonew;
import com.melvelia.oaf.datahub.DatahubInit;
import com.melvelia.oaf.device.HWVer;
import com.melvelia.oaf.key.PCIKEYResult;
import com.melvelia.oaf.mpos.DeviceAPI;
import com.melvelia.oaf.mpos.PCIKEYAPI;
import com.melvelia.oaf.pinpad.PinBlock;
import com.melvelia.oaf.pinpad.PinpadMacData;
import com.melvelia.org.scf4a.ConnSession;
import com.melvelia.org.scf4a.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The M2 driver's vendor stack (APIProxy, DeviceAPI, PCIKEYAPI, card and pinpad APIs, DatahubInit,
 * Session, PackageUtils, MPos) set up the way MelveliaM2DeviceImpl.init does, talking over the SPP
 * stand-in to the test reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MelveliaM2ReaderTest {
    /**
     * The one address used both to connect and to try again after the reader is powered off.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Clear double-length keys: the PIN key decrypts PIN blocks, the MAC key feeds the local x919,
     * and the track key decrypts track 2.
     */
    private static final byte[] PIK = ByteUtils.hexString2ByteArray("11223344556677888877665544332211");
    private static final byte[] MAK = ByteUtils.hexString2ByteArray("2233445566778899aabbccddeeff0011");
    private static final byte[] TDK = ByteUtils.hexString2ByteArray("3344556677889900aabbccdd11223344");

    private M2TestReader reader;
    private M2ReaderHarness cb;
    private BlueToothOperateInterface bt;
    private RequestDeviceInterface device;
    private RequestPCIKeyInterface pciKey;
    private RequestCardInterface card;
    private RequestPinpadInterface pinpad;

    @Before
    public void setUp() {
        // A fresh reader per test, so cards, cancel flags and loaded keys from one test do not
        // carry into the next.
        reader = M2TestReader.reset();
        cb = new M2ReaderHarness();
        // as MelveliaM2DeviceImpl.init
        ConnSession.getInstance();
        DatahubInit.getInstance().init();
        SppConnectMain.getInstance().init(RuntimeEnvironment.getApplication());
        // Each getter gets the same harness, so replies from the Bluetooth, device, pinpad, card
        // and key APIs all reach one queue.
        bt = APIProxy.getBlueTooth(cb);
        device = APIProxy.getDevice(cb);
        pinpad = APIProxy.getPin(cb);
        card = APIProxy.getCard(cb);
        pciKey = APIProxy.getPCIKey(cb);
    }

    @After
    public void tearDown() throws InterruptedException {
        // as MelveliaM2DeviceImpl.destorySDK
        ConnSession.getInstance().uninit();
        DatahubInit.getInstance().uninit();
        SppConnectMain.getInstance().unRegister();
        DeviceAPI.unRegister();
        PCIKEYAPI.unRegister();
        // Lets anything still posted to the main looper run now, so it cannot fire into the next
        // test's harness.
        M2ReaderHarness.settle(100);
    }

    private void connect() throws InterruptedException {
        bt.requestConnectBlueTooth(Event.ConnectType.SPP, MAC, Event.ConnectMachine.M2);
        // Blocks until the link reports connected; fails if it does not within the harness's
        // slack-extended wait.
        cb.await("connected", 3000);
    }

    /** The sign-in work key: PIN, MAC and track key under the master key, then their check values. */
    private byte[] workKeyUnderTmk() {
        byte[] tmk = ByteUtils.hexString2ByteArray(M2TestReader.DEFAULT_TMK);
        byte[][] keys = {PIK, MAK, TDK};
        // 60 bytes = three 16-byte encrypted keys followed by three 4-byte check values.
        byte[] blob = new byte[60];
        for (int i = 0; i < 3; i++) {
            // Key i encrypted under the master key goes at i*16: PIN key 0..15, MAC key 16..31,
            // track key 32..47.
            System.arraycopy(M2TestReader.tdes(tmk, keys[i], true), 0, blob, i * 16, 16);
            // Check values of the clear keys at 48, 52 and 56, so flipping byte 48 spoils the PIN
            // key's check.
            System.arraycopy(M2TestReader.kcv(keys[i]), 0, blob, 48 + i * 4, 4);
        }
        return blob;
    }

    /** As MelveliaM2DeviceImpl.updateWorkingKey for key indices 1, 2, 3. */
    private void loadKeys() throws InterruptedException {
        byte[] key = workKeyUnderTmk();
        // The same blob is sent once for each usage value 5, 6 and 7, waiting for each reply
        // before the next, and each must come back with state 0.
        for (int usage = 5; usage <= 7; usage++) {
            pciKey.requestUpdateWorkingKey(0, 1, usage, 0, key.length, key);
            PCIKEYResult result = cb.await("workingKey", 3000);
            assertEquals(0, result.getresultstate());
        }
    }

    private void waitCard(int payType, int timeoutMs) {
        // The amount is twelve digits packed as six BCD bytes; the result comes back later as the
        // checkCard callback.
        card.requestCheckCard(0, ByteUtils.str2Bcd("000000001234"), payType, timeoutMs,
                ByteUtils.hexString2ByteArray("0000000000000000"));
    }

    @Test
    public void connectsReadsDeviceInfoAndLoadsKeys() throws InterruptedException {
        connect();
        device.requestDeviceInfo();
        HWVer hwVer = cb.await("deviceInfo", 3000);
        assertNotNull(hwVer.getKsn());
        // The device info's machine number must be the test reader's serial.
        assertEquals(reader.getSerial(), hwVer.getMachineIFN());
        loadKeys();
    }

    @Test
    public void icCardPayment() throws InterruptedException {
        connect();
        loadKeys();
        reader.insertCard(M2TestReader.TestCard.ic());

        waitCard(3, 5000);
        // Card type 2 answers an inserted IC card; the magnetic test expects 1.
        assertEquals(2, ((CardTypeInfo) cb.await("checkCard", 3000)).getCardType());

        StartPbocOptionAttribute attr = new StartPbocOptionAttribute();
        attr.setAuthAmount("000000001234");
        attr.setTransDate("261217");
        attr.setTransTime("120000");
        attr.setcardType(0);
        card.requestPbocStart(0, attr);
        byte[] start = cb.await("pbocStart", 3000);
        assertEquals(0, start[0]);
        // The first byte of the PBOC start reply is its status; from byte 3 on is the field 55
        // data, which must hold the amount and date given in attr.
        String field55 = ByteUtils.byteArray2HexString(Arrays.copyOfRange(start, 3, start.length));
        assertTrue(field55, field55.contains("9f0206000000001234") && field55.contains("9a03261217"));

        card.requestGetMagCardData(new byte[32], 9);
        magcardinfonew mag = cb.await("magData", 3000);
        assertEquals("6225881234567890", mag.getCardNumber());
        // The reader returns track 2 encrypted under the track key; decrypting it with the clear
        // key must give the card number followed by the D separator.
        String track2 = ByteUtils.byteArray2HexString(
                M2TestReader.tdes(TDK, ByteUtils.hexString2ByteArray(mag.getTrack2()), false));
        assertTrue(track2, track2.startsWith("6225881234567890d2912220"));

        pinpad.requestGetPinBlock((byte) 0, 5, 7);
        PinBlock pinBlock = cb.await("pinBlock", 3000);
        assertEquals(0, pinBlock.getpininputstatus());
        // The PIN block is decrypted with the clear PIN key, then XORed with the PAN block, "0000"
        // plus the twelve card digits before the check digit (588123456789 for 6225881234567890),
        // which undoes the format 0 mix.
        byte[] clear = M2TestReader.tdes(PIK, pinBlock.getpinblockdata(), false);
        byte[] pan = ByteUtils.hexString2ByteArray("0000" + "588123456789");
        for (int i = 0; i < 8; i++) {
            clear[i] ^= pan[i];
        }
        assertEquals("06123456ffffffff", ByteUtils.byteArray2HexString(clear));

        card.requestPbocSecondGAC("8A023030" + "910A0102030405060708" + "3030");
        byte[] gac = cb.await("secondGac", 3000);
        assertEquals(0, gac[0]);
        assertTrue(ByteUtils.byteArray2HexString(gac).contains("9f270140"));

        byte[] macData = ByteUtils.str2Bcd("0200000000001234");
        pinpad.requestGetMacData(0, 3, macData);
        PinpadMacData mac = cb.await("mac", 3000);
        // The reader's MAC must equal x919 computed here over the same bytes with the clear MAC
        // key, so it matches only if the MAC key was loaded.
        assertEquals(ByteUtils.byteArray2HexString(M2TestReader.x919(MAK, macData)),
                ByteUtils.byteArray2HexString(mac.getMacData()));
    }

    @Test
    public void magneticCardPayment() throws InterruptedException {
        connect();
        loadKeys();
        reader.insertCard(M2TestReader.TestCard.magnetic());

        waitCard(3, 5000);
        assertEquals(1, ((CardTypeInfo) cb.await("checkCard", 3000)).getCardType());

        card.requestGetMagCardData(new byte[32], 9);
        magcardinfonew mag = cb.await("magData", 3000);
        assertEquals(0, mag.getState());
        // Card number, service code and expiry read from the magnetic card must match the
        // decrypted track 2 below, which starts with 6222021234567890128, then D, then 2812, then
        // 101.
        assertEquals("6222021234567890128", mag.getCardNumber());
        assertEquals("101", mag.getservicecode());
        assertEquals("2812", mag.getYymm());
        String track2 = ByteUtils.byteArray2HexString(
                M2TestReader.tdes(TDK, ByteUtils.hexString2ByteArray(mag.getTrack2()), false));
        assertTrue(track2, track2.startsWith("6222021234567890128d2812101"));

        pinpad.requestGetPinBlock((byte) 0, 5, 7);
        assertEquals(0, ((PinBlock) cb.await("pinBlock", 3000)).getpininputstatus());
    }

    @Test
    public void readerTimeoutCancelAndLostLinkReachTheCaller() throws InterruptedException {
        connect();
        loadKeys();

        // no card within the reader's wait: 0xFF, which the driver reports as 超时
        waitCard(3, 1000);
        // The wait here is 4000 ms because the reader itself waits 1000 ms before answering.
        assertEquals(0xff, ((CardTypeInfo) cb.await("checkCard", 4000)).getCardType());

        // cancel key on the reader: 0xFE, the driver's 用户已取消
        reader.pressCancel();
        waitCard(3, 5000);
        assertEquals(0xfe, ((CardTypeInfo) cb.await("checkCard", 3000)).getCardType());

        // PIN entry cancelled on the keypad
        reader.insertCard(M2TestReader.TestCard.magnetic());
        waitCard(1, 5000);
        // The card result is only taken off the queue, so it cannot answer a later await.
        cb.await("checkCard", 3000);
        reader.setPinEntry(M2TestReader.PIN_CANCEL);
        pinpad.requestGetPinBlock((byte) 0, 5, 7);
        // PIN input status 1 is what a keypad cancel gives, against 0 for a completed entry.
        assertEquals(1, ((PinBlock) cb.await("pinBlock", 3000)).getpininputstatus());

        // the reader goes away: the link loss reaches the listener, and it cannot be reached again
        reader.powerOff();
        cb.await("disconnected", 3000);
        bt.requestConnectBlueTooth(Event.ConnectType.SPP, MAC, Event.ConnectMachine.M2);
        // The harness already removed the first disconnected event, so this second await needs a
        // new one, caused by the failed reconnect.
        cb.await("disconnected", 3000);
    }

    @Test
    public void keyNotMatchingItsCheckValueIsRefused() throws InterruptedException {
        connect();
        byte[] key = workKeyUnderTmk();
        key[48] ^= 1; // the PIN key's check value
        pciKey.requestUpdateWorkingKey(0, 1, 5, 0, key.length, key);
        PCIKEYResult result = cb.await("workingKey", 3000);
        // Any nonzero state counts as the refusal.
        assertNotEquals(0, result.getresultstate());

        // without a MAC key the reader gives no MAC
        pinpad.requestGetMacData(0, 3, new byte[8]);
        // This test loaded no keys, so the MAC request still gets a callback, with null MAC data.
        assertNull(((PinpadMacData) cb.await("mac", 3000)).getMacData());
    }
}
