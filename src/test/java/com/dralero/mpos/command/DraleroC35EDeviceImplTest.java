/*
 * Drives DraleroC35EDeviceImpl end to end over Robolectric's Bluetooth socket, with Stv211Reader
 * answering at the socket's far end through Stv211Link. Every listener callback puts an Object[]
 * on one blocking queue, with the event's name first and its values after it, and next() takes
 * these in order. So each test calls the driver and then asserts on the next event or events.
 * connectWithKeys sends three working keys wrapped under TMK by block(), and the helpers at the
 * bottom undo the reader's encryption with the clear keys, so PIN blocks, tracks and MACs can be
 * checked by value. setUp clears three singletons so that each test starts from a new controller,
 * IO and driver.
 */
package com.dralero.mpos.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.dralero.mpos.bluetooth.BLECommandController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.bluetooth.Stv211Link;
import com.dralero.mpos.bluetooth.Stv211Reader;
import com.dralero.mpos.util.StringUtil;
import com.norlemex.cnepayinterfacelib.CalculateMacListener;
import com.norlemex.cnepayinterfacelib.CallbackPBOCData;
import com.norlemex.cnepayinterfacelib.CardInfo;
import com.norlemex.cnepayinterfacelib.CloseDeviceListener;
import com.norlemex.cnepayinterfacelib.ConnectDeviceListener;
import com.norlemex.cnepayinterfacelib.DeviceLoseListener;
import com.norlemex.cnepayinterfacelib.FetchDevInfo;
import com.norlemex.cnepayinterfacelib.FetchDevInfoListener;
import com.norlemex.cnepayinterfacelib.InputPinBean;
import com.norlemex.cnepayinterfacelib.InputPinListener;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;
import com.norlemex.cnepayinterfacelib.OnLineICProcessListener;
import com.norlemex.cnepayinterfacelib.PbocStopListener;
import com.norlemex.cnepayinterfacelib.ReadCipherListener;
import com.norlemex.cnepayinterfacelib.ReadICListener;
import com.norlemex.cnepayinterfacelib.SwipeCardBean;
import com.norlemex.cnepayinterfacelib.UpdateICPublicKeyListener;
import com.norlemex.cnepayinterfacelib.UpdateWorkingKeyListener;
import com.norlemex.cnepayinterfacelib.WaitCardListener;
import com.norlemex.cnepayinterfacelib.WorkKeyData;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The type-15 driver (IMposDevice) through BLECommandController, MposCommand and BluetoothIO's
 * socket, the STV-211 stand-in at the socket's far end.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DraleroC35EDeviceImplTest {
    /**
     * Transport key under which block() wraps the working keys below; only the wrapped forms go to
     * the driver, while the test keeps the clear keys to check what the reader sends back.
     */
    private static final byte[] TMK = hex("0123456789ABCDEFFEDCBA9876543210");
    /**
     * Sent as key indexes 1, 2 and 3 in connectWithKeys. The PIN block is then decrypted with PIK,
     * the MAC recomputed with MAK and track 2 decrypted with TDK, so each check holds only if each
     * key was loaded under the index used here.
     */
    private static final byte[] PIK = hex("11223344556677888877665544332211");
    private static final byte[] MAK = hex("2233445566778899AABBCCDDEEFF0011");
    private static final byte[] TDK = hex("0102030405060708090A0B0C0D0E0F10");

    /**
     * Carries events from the driver's callback threads to the test thread; the first element of
     * each entry names the event and the rest hold its values, so assertions can compare whole
     * entries as lists.
     */
    private final LinkedBlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    private Stv211Reader reader;
    private Stv211Link link;
    private DraleroC35EDeviceImpl device;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Stv211Reader.ADDRESS))
                .setBondState(BluetoothDevice.BOND_BONDED);
        // The three singletons are cleared before the link starts polling
        // BluetoothIO.getInstance(), so this test's link and driver see new instances and no
        // listener or socket kept from an earlier test.
        ReflectionHelpers.setStaticField(BLECommandController.class, "mController", null);
        ReflectionHelpers.setStaticField(BluetoothIO.class, "mBluetoothIO", null);
        ReflectionHelpers.setStaticField(DraleroC35EDeviceImpl.class, "instance", null);
        reader = new Stv211Reader();
        // The constructor starts the link's daemon thread, which from then on plugs the reader
        // into each new socket that BluetoothIO opens.
        link = new Stv211Link(reader);
        device = DraleroC35EDeviceImpl.getInstance(app);
        device.initSDK(app);
        // Registered once per test; readerErrorsReachTheListeners depends on it to see the reader
        // drop the link.
        device.deviceStatusObserver(new DeviceLoseListener() {
            @Override
            public void onDeviceLost() {
                events.add(new Object[] {"lost"});
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        // The SDK ends a step with commands on threads of its own (end PBOC, reset); they run
        // out on this link before it goes, not on the next test's.
        Thread.sleep(500);
        // Stops the link's polling thread and drops the reader's end of the link.
        link.close();
    }

    @Test
    public void connectsWithItsKeysAndInfo() throws Exception {
        connectWithKeys();
        device.getDeviceInfo(new FetchDevInfoListener() {
            @Override
            public void onSuccess(FetchDevInfo info) {
                events.add(new Object[] {"info", info.ksn, info.name, info.mac, info.hardwareVer});
            }

            @Override
            public void onFailure(int code, String msg) {
                events.add(new Object[] {"infoFailed", code});
            }
        });
        // The device info must hold the reader's KSN, the name "STV-211", the reader's Bluetooth
        // address and its hardware version, in the order the listener put them into the event.
        assertEquals(Arrays.asList("info", Stv211Reader.KSN, "STV-211", Stv211Reader.ADDRESS, "1.0 Build 1"),
                Arrays.asList(next()));
        device.updateAid(new String[] {"9F0607A0000003330101"}, new UpdateICPublicKeyListener() {
            @Override
            public void onSuccess() {
                events.add(new Object[] {"aids"});
            }

            @Override
            public void onFailure(int code, String msg) {
                events.add(new Object[] {"aidsFailed", code});
            }
        });
        assertEquals("aids", next()[0]);
        // The reader holds the AID as sent with a DF20 element after it, so this checks what
        // reached the reader, not only that the update was acknowledged.
        assertEquals(Arrays.asList("9F0607A0000003330101DF2006000100000001"), reader.getAids());
    }

    @Test
    public void magneticPaymentWithPinAndMac() throws Exception {
        connectWithKeys();
        // With the magnetic card the wait reports card type 1; with the default card in
        // icPaymentOnlineAndStopped it reports type 0.
        reader.setCard(Stv211Reader.CARD_MAGNETIC);
        // The read listener is set before the wait starts, so the card data comes right after the
        // state event with no further call, and the two events arrive in that order.
        device.startPBOCReadCipherData(new ReadCipherListener() {
            @Override
            public void onSuccess(CardInfo cardInfo) {
                events.add(new Object[] {"card", cardInfo});
            }

            @Override
            public void onFailure(int code, String msg) {
                events.add(new Object[] {"cardFailed", code});
            }
        });
        device.startWaitingCard(new SwipeCardBean("请插卡/刷卡", 30000, 1, 2, "000000000100"), waitListener());
        assertEquals(Arrays.asList("state", 1), Arrays.asList(next()));
        CardInfo card = (CardInfo) next()[1];
        assertEquals("6212340000000000020", card.getCardNo());
        // Track 2 arrives encrypted under TDK, and decrypting it with the same key must give the
        // PAN, then the D separator. tdes uses no padding, so the hex must be a whole number of
        // 8-byte blocks.
        assertTrue(clear(TDK, card.getTrack2()).startsWith("6212340000000000020D2812"));

        device.inputPin(new InputPinBean(30000, card.getCardNo(), "000000000100"), pinListener());
        String pin = (String) next()[1];
        // Worked: clearPin takes the PAN 6212340000000000020 and uses its 12 digits 000000000002
        // for the XOR, which leaves 06 for the PIN length, then 123456, then F padding up to 16
        // digits.
        assertEquals("06123456FFFFFFFF", clearPin(hex(pin), "6212340000000000020"));

        String macData = "0200702406C030C09A1116621234000000000002";
        device.calculateMac(macData, new CalculateMacListener() {
            @Override
            public void onSuccess(byte[] mac) {
                events.add(new Object[] {"mac", StringUtil.byte2HexStr(mac)});
            }

            @Override
            public void onError(int code, String msg) {
                events.add(new Object[] {"macFailed", code});
            }
        });
        // The reader's MAC must equal Stv211Reader.x919 over the same bytes with the clear MAK,
        // which holds only if index 2 carried MAK.
        assertEquals(StringUtil.byte2HexStr(Stv211Reader.x919(MAK, hex(macData))), next()[1]);
    }

    @Test
    public void icPaymentOnlineAndStopped() throws Exception {
        connectWithKeys();
        device.startPBOCReadICData(new ReadICListener() {
            @Override
            public void onSuccess(CardInfo cardInfo) {
                events.add(new Object[] {"card", cardInfo});
            }

            @Override
            public void onFailure(int code, String msg) {
                events.add(new Object[] {"cardFailed", code});
            }
        });
        device.startWaitingCard(new SwipeCardBean("请插卡/刷卡", 30000, 1, 2, "000000000100"), waitListener());
        // No setCard call here, so the reader's default card is used, which the wait reports as
        // type 0 and which yields IC data instead of a cipher track.
        assertEquals(Arrays.asList("state", 0), Arrays.asList(next()));
        CardInfo card = (CardInfo) next()[1];
        assertEquals("6212340000000000012", card.getCardNo());
        assertTrue(card.getIcData().startsWith("9F2608"));

        // Host reply data is handed back with response code 00. Only one element of the reader's
        // answer is checked, and then the PBOC flow is stopped, which must report success on its
        // own listener.
        device.onLineICProcess(new CallbackPBOCData("00", hex("910A1122334455667788303072")), new OnLineICProcessListener() {
            @Override
            public void onSuccess(NotifyPBOCData data) {
                events.add(new Object[] {"online", StringUtil.byte2HexStr(data.getResult())});
            }

            @Override
            public void onFailure(int code, String msg) {
                events.add(new Object[] {"onlineFailed", code});
            }
        });
        assertTrue(((String) next()[1]).contains("9F270140"));
        device.pbocStop(new PbocStopListener() {
            @Override
            public void onSuccess() {
                events.add(new Object[] {"stopped"});
            }

            @Override
            public void onFailure(int code, String msg) {
                events.add(new Object[] {"stopFailed", code});
            }
        });
        assertEquals("stopped", next()[0]);
    }

    @Test
    public void readerErrorsReachTheListeners() throws Exception {
        connectWithKeys();
        // No card is presented, so the 1 s wait below ends with nothing to read.
        reader.setCard(Stv211Reader.CARD_NONE);
        // A card wait that ends makes the SDK reset the reader on a thread of its own; a reset that
        // came after the next wait had started would end that one: each wait starts after it.
        int resets = reader.getResets();
        device.startWaitingCard(new SwipeCardBean("请插卡/刷卡", 1000, 1, 2, "000000000100"), waitListener());
        assertEquals(Arrays.asList("waitFailed", 2006), Arrays.asList(next()));
        // One driver reset follows each failed wait, so the count must go up by exactly one before
        // the next wait may start.
        link.awaitResets(++resets);
        // With the cancel key set, the next wait fails with a code of its own, not the one the
        // wait that ran out gave.
        reader.setCancelKey(true);
        device.startWaitingCard(new SwipeCardBean("请插卡/刷卡", 30000, 1, 2, "000000000100"), waitListener());
        assertEquals(Arrays.asList("waitFailed", 2004), Arrays.asList(next()));
        link.awaitResets(++resets);
        device.startWaitingCard(new SwipeCardBean("请插卡", 30000, 5, 2, "000000000100"), waitListener());
        // The interrupt must come only after the driver is waiting for the reader's card-wait
        // report; sent any earlier, it would race the start of the wait.
        Stv211Link.awaitCardWait();
        device.interruptCMD();
        assertEquals(Arrays.asList("waitFailed", 1019), Arrays.asList(next()));
        // the interrupt's reset, and the one the SDK sends once that reset has ended the card wait
        resets += 2;
        link.awaitResets(resets);
        // The cancel key is set again, this time during PIN entry, which reports its own code on
        // the PIN listener.
        reader.setCancelKey(true);
        device.inputPin(new InputPinBean(30000, "6212340000000000012", "000000000100"), pinListener());
        assertEquals(Arrays.asList("pinFailed", 1025), Arrays.asList(next()));
        // Dropping the reader's end of the link reaches the observer registered in setUp.
        reader.dropLink();
        assertEquals("lost", next()[0]);
    }

    @Test
    public void macRefusedByTheReaderIsReported() throws Exception {
        connect();
        // no MAC key loaded yet: the reader refuses the MAC
        device.calculateMac("0200702406C030C09A1116621234000000000002", new CalculateMacListener() {
            @Override
            public void onSuccess(byte[] mac) {
                events.add(new Object[] {"mac", StringUtil.byte2HexStr(mac)});
            }

            @Override
            public void onError(int code, String msg) {
                events.add(new Object[] {"macFailed", code});
            }
        });
        assertEquals(Arrays.asList("macFailed", 2006), Arrays.asList(next()));
    }

    @Test
    public void closeDeviceIsReported() throws Exception {
        connectWithKeys();
        device.closeDevice(new CloseDeviceListener() {
            @Override
            public void onSuccess() {
                events.add(new Object[] {"closed"});
            }

            @Override
            public void onFailure(int code, String msg) {
                events.add(new Object[] {"closeFailed", code});
            }
        });
        assertEquals("closed", next()[0]);
    }

    private void connectWithKeys() throws InterruptedException {
        // The keys go out as indexes 1, 2 and 3 back to back, without waiting for each reply. One
        // shared listener gets all three answers, so a failure shows as keyFailed with its code
        // and message where key was expected.
        connect();
        UpdateWorkingKeyListener keys = new UpdateWorkingKeyListener() {
            @Override
            public void onSuccess() {
                events.add(new Object[] {"key"});
            }

            @Override
            public void onFailure(int code, String msg) {
                events.add(new Object[] {"keyFailed", code, msg});
            }
        };
        device.updateWorkingKey(new WorkKeyData(1, block(PIK)), keys);
        device.updateWorkingKey(new WorkKeyData(2, block(MAK)), keys);
        device.updateWorkingKey(new WorkKeyData(3, block(TDK)), keys);
        for (int i = 0; i < 3; i++) {
            assertEquals("key", next()[0]);
        }
    }

    private void connect() throws InterruptedException {
        device.connectDevice("STV-211", Stv211Reader.ADDRESS, new ConnectDeviceListener() {
            @Override
            public void onSuccess() {
                events.add(new Object[] {"connected"});
            }

            @Override
            public void onFailure(int code, String msg) {
                events.add(new Object[] {"connectFailed", code});
            }
        });
        assertEquals("connected", next()[0]);
    }

    private WaitCardListener waitListener() {
        // A new listener for each wait. Card type changes and failures land on the same queue, so
        // a test tells a wait's outcome apart by the event's name alone.
        return new WaitCardListener() {
            @Override
            public void onStateChanged(int cardType) {
                events.add(new Object[] {"state", cardType});
            }

            @Override
            public void onFailure(int code, String msg) {
                events.add(new Object[] {"waitFailed", code});
            }
        };
    }

    private InputPinListener pinListener() {
        return new InputPinListener() {
            @Override
            public void onSuccess(CardInfo cardInfo) {
                events.add(new Object[] {"pin", cardInfo.getPass()});
            }

            @Override
            public void onFailure(int code, String msg) {
                events.add(new Object[] {"pinFailed", code});
            }
        };
    }

    /**
     * Waits up to 8 s for each event; a callback that never comes fails the test here instead of
     * leaving it hanging.
     */
    private Object[] next() throws InterruptedException {
        Object[] e = events.poll(8, TimeUnit.SECONDS);
        assertNotNull(e);
        return e;
    }

    /**
     * Builds the 20-byte form passed to updateWorkingKey: first the key encrypted under TMK (16
     * bytes), then the first 4 bytes of the key's encryption of eight zero bytes, its check value.
     * The key must be 16 bytes, because both steps are ECB with no padding.
     */
    private static byte[] block(byte[] key) {
        byte[] b = new byte[20];
        System.arraycopy(tdes(TMK, key, true), 0, b, 0, 16);
        System.arraycopy(tdes(key, new byte[8], true), 0, b, 16, 4);
        return b;
    }

    private static String clear(byte[] key, String cipherHex) {
        return StringUtil.byte2HexStr(tdes(key, hex(cipherHex), false));
    }

    /**
     * Undoes an ISO 9564 format-0 PIN block. It decrypts with PIK, then XORs with 0000 followed by
     * the 12 PAN digits before the last one (substring from length-13 to length-1). A PAN shorter
     * than 13 digits throws on the substring.
     */
    private static String clearPin(byte[] block, String pan) {
        byte[] b = tdes(PIK, block, false);
        byte[] p = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            b[i] ^= p[i];
        }
        return StringUtil.byte2HexStr(b);
    }

    private static byte[] tdes(byte[] key, byte[] data, boolean encrypt) {
        try {
            // Turns a 16-byte key into the 24-byte K1 K2 K1 form that DESede needs: copyOf pads
            // with zeros, then K1 overwrites the last 8 bytes. A 24-byte key would have its third
            // part replaced in the same way.
            byte[] k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
            Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return c.doFinal(data);
        } catch (Exception e) {
            // Any JCE failure, such as data that is not a multiple of 8 bytes, becomes an
            // unchecked exception and fails the test.
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hex(String s) {
        return StringUtil.hexStr2Bytes(s);
    }
}
