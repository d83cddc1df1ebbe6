package com.norlemex.device;

import static com.norlemex.device.ReaderFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.norlemex.android.util.MposConfigLoader;
import com.norlemex.config.DeviceType;
import com.norlemex.device.bluetooth.ElvotroDeviceImpl;
import com.soldania.android.bluetooth.StandInReader;

import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The reader layer down to the type-2 driver (soldania BLECommandController) and the stand-in
 * reader at the other end of its Bluetooth link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class Type2ReaderTest {

    private Application app;
    private ReaderFixture f;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        f = new ReaderFixture(app);
    }

    @After
    public void tearDown() {
        f.close();
    }

    @Test
    public void signInModelSelectsTheReaderTypeAndItsDriver() {
        // A model the config knows maps to its reader type; an unknown model maps to 0.
        assertEquals(2, MposConfigLoader.getDeviceTypeByModel(app, "AI15-9"));
        assertEquals(0, MposConfigLoader.getDeviceTypeByModel(app, "NO-SUCH-MODEL"));
        assertTrue(DeviceType.fromType(2).supportsKeyBytes());

        // Selecting type 2 again must give back the same driver object, so a repeated selection
        // does not build a second driver.
        PbocService driver = DeviceManager.getInstance(app).selectDriver(2);
        assertTrue(driver instanceof ElvotroDeviceImpl);
        assertEquals(2, driver.getStatus());
        assertEquals(driver, DeviceManager.getInstance(app).selectDriver(2));
    }

    @Test
    public void searchFindsTheReaderByItsMacAddress() throws InterruptedException {
        // the adapter the session's scanner (a process-wide one) scans with
        BluetoothAdapter adapter = ReflectionHelpers.getField(ScannerFactory.create(app), "adapter");
        // The adapter must be enabled before the search starts. The scan callback registers
        // asynchronously, so the loop idles the main looper and polls for up to 20 seconds until
        // one is present.
        shadowOf(adapter).setEnabled(true);
        f.session.searchDevice(10000);
        BluetoothAdapter.LeScanCallback scan = null;
        for (long end = System.currentTimeMillis() + 20000; scan == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            scan = shadowOf(adapter).getLeScanCallbacks().isEmpty() ? null : shadowOf(adapter).getSingleLeScanCallback();
            Thread.sleep(10);
        }
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("AC000201");
        // The advertisement is delivered by calling the registered callback directly, with RSSI
        // -60 and an empty scan record. The found map is keyed by MAC address.
        scan.onLeScan(device, -60, new byte[0]);

        Map<?, ?> found = (Map<?, ?>) f.await("found");
        assertEquals("AC000201", ((DevInfo) found.get(MAC)).getName());
        assertTrue(f.awaitState(2));
        // Stopping the search must bring the session from state 2 back to state 1.
        f.session.postStop();
        assertTrue(f.awaitState(1));
    }

    @Test
    public void connectLoadsWorkKeysAidsAndRids() {
        f.connect(workKeys());

        DevInfo info = (DevInfo) f.await("connected");
        assertEquals(KSN, info.getKsn());
        assertEquals("写工作密钥成功!", f.await("workKeyLoaded"));
        f.await("aidRidWritten");
        assertEquals(3, f.reader.getParameterCount());
        assertTrue(f.awaitState(8));
        // the keys are written once, then dropped from the session's settings
        assertNull(DeviceType.fromType(2).getWorkKey());
    }

    @Test
    public void icCardReadPinMacAndOnlineResult() {
        f.connect(workKeys());
        f.await("connected");
        f.reader.presentCard(StandInReader.Card.ic(PAN, "2512", PIN, "01"));
        f.session.startTrade(10000, "100", 3);

        // The detect event carries the card kind: 0 for this chip card, 1 for the stripe card in
        // magneticCardReadAndPin.
        assertEquals(0, f.await("cardDetected"));
        CardInfo2 card = (CardInfo2) f.await("icRead");
        assertEquals(PAN, card.getCardNo());
        assertEquals("01", card.getCardSerial());
        assertTrue(card.getIcData().toUpperCase().startsWith("9F2608"));
        assertTrue(card.getIcData().toUpperCase().contains("9F0206000000000100"));
        // Track 2 comes back encrypted under TDK. Once decrypted, its first 24 characters start
        // with the PAN, the separator D and the expiry 2512 given to the card.
        assertEquals(PAN + "D2512220", clearTrack(card.getTrack2()).substring(0, 24));
        // A format 0 block is 16 hex digits: "06", the PIN and "FFFFFFFF" (2 + PIN + 8 = 16, so
        // the PIN has 6 digits).
        assertEquals("06" + PIN + "FFFFFFFF", clearPin(card.getPass()));

        String macData = "0200303400000100";
        f.session.calculateMac(macData);
        // The MAC data is exactly 16 hex digits, one 8-byte block, so the XOR of its blocks is
        // that block itself. The expected MAC is this block encrypted under MAK.
        byte[] xor = hex(macData.substring(0, 16));
        assertEquals(bin(tdes(MAK, xor, true)), ((String) f.await("mac")).toUpperCase());

        f.session.processOnlineIc("00", "8A023030");
        NotifyPbocData result = (NotifyPbocData) f.await("onlineResult");
        assertTrue(bin(result.getResult()).endsWith("9F270140"));
        // the transaction on the card is then ended: 0 is success
        assertEquals(0, f.await("pbocEnded"));
        assertTrue(f.awaitState(8));
    }

    @Test
    public void magneticCardReadAndPin() {
        f.connect(workKeys());
        f.await("connected");
        f.reader.presentCard(StandInReader.Card.magnetic(PAN, "2611", "8888"));
        // A different amount, 2500, is used than in the chip test.
        f.session.startTrade(10000, "2500", 3);

        assertEquals(1, f.await("cardDetected"));
        CardInfo2 card = (CardInfo2) f.await("magneticRead");
        assertEquals(1, card.getCardType());
        assertEquals(PAN, card.getCardNo());
        assertNull(card.getIcData());
        assertEquals(PAN + "D2611101", clearTrack(card.getTrack2()).substring(0, 24));
        // A 4-digit PIN gives "04", "8888" and ten F's: 2 + 4 + 10 = 16 digits.
        assertEquals("048888FFFFFFFFFF", clearPin(card.getPass()));
    }

    @Test
    public void noCardBeforeTheReaderTimesOutEndsTheTrade() {
        f.connect(workKeys());
        f.await("connected");
        // With no card presented and a 1000 ms timeout, the reader's own timeout ends the trade.
        f.session.startTrade(1000, "100", 3);

        f.await("tradeCancelled");
        assertFalse(f.events.contains("icRead"));
        assertTrue(f.awaitState(8));
    }

    @Test
    public void interruptWhileWaitingForTheCardCancelsOnTheReader() throws InterruptedException {
        f.connect(workKeys());
        f.await("connected");
        f.session.startTrade(30000, "100", 3);
        assertTrue(f.awaitCardWait(true));
        // the acknowledgement reaches the phone, which then waits for the card data
        Thread.sleep(300);
        f.session.interrupt();

        f.await("tradeCancelled");
        // the exit reaches the reader, which stops waiting for the card
        assertTrue(f.awaitCardWait(false));
        assertTrue(f.awaitState(8));
    }

    @Test
    public void lostLinkWhileWaitingForTheCardDisconnects() {
        f.connect(workKeys());
        f.await("connected");
        f.session.startTrade(30000, "100", 3);
        assertTrue(f.awaitCardWait(true));
        // The link drops while the reader waits, so the session must report the loss and fall back
        // to state 1.
        f.reader.dropLink();

        f.await("linkLost");
        assertTrue(f.awaitState(1));
    }

    @Test
    public void readerOfAnotherKsnIsRefused() {
        f.connect(workKeys(), "7000000000009999");

        f.await("connectFailed");
        assertFalse(f.events.contains("connected"));
    }

    @Test
    public void afterADisconnectAnotherReaderAtTheSameAddressIsStillRefused() {
        f.connect(workKeys());
        f.await("connected");
        f.session.disconnect();
        f.await("disconnected");
        // A second reader at the same MAC, with another KSN, replaces the first one on the link.
        StandInReader.register(MAC, new StandInReader("AC000999", "7000000000000999", TMK));
        DevInfo info = new DevInfo();
        info.setMacAddress(MAC);
        f.session.connectDevice(info);

        f.await("connectFailed");
        // the sign-in's KSN still holds after the disconnect: only the first reader connected
        assertEquals(1, Collections.frequency(f.events, "connected"));
    }

    @Test
    public void workKeyWithAWrongCheckValueFailsTheConnect() {
        byte[] blob = workKeys();
        // Flipping the low bit of byte 19 breaks the key's match with its check value. The reader
        // then reports the key failure before the connect fails.
        blob[19] ^= 1;
        f.connect(blob);

        f.await("workKeyFailed");
        f.await("connectFailed");
        assertFalse(f.events.contains("connected"));
    }

    private static String clearTrack(String track2Hex) {
        // The whole track is decrypted under TDK (false selects decryption) and returned as hex.
        return bin(tdes(TDK, hex(track2Hex.toUpperCase()), false));
    }

    private static String clearPin(String pinBlockHex) {
        byte[] block = tdes(PIK, hex(pinBlockHex.toUpperCase()), false);
        // Format 0 PAN field: "0000" and the 12 PAN digits left of the check digit. For a PAN of
        // length n, substring(n-13, n-1) takes those 12, giving 4 + 12 = 16 hex digits, which is 8
        // bytes.
        byte[] pan = hex("0000" + PAN.substring(PAN.length() - 13, PAN.length() - 1));
        for (int i = 0; i < 8; i++) {
            block[i] ^= pan[i];
        }
        // The block decrypted under PIK and XORed with the PAN field is the clear PIN field, such
        // as "06" + PIN + "FFFFFFFF".
        return bin(block);
    }
}
