/*
 * Robolectric tests that drive SmitManager against Gwv206Reader, plus a few tests that call the
 * Smit serial-port path and FrameBuffer directly. Manager tests record each listener callback as a
 * string in the shared events list and compare the whole list, so both the results and the order
 * of callbacks are checked. Work runs on the main looper, which the tests advance with idle(ms),
 * so each manager call must be followed by an idle before its outcome is asserted. Expected
 * ciphertexts, PIN blocks and MACs are recomputed locally with JCE DES and 3DES from the same
 * clear keys (workKey, pinBlock, x919, des). Private and static SDK fields are swapped through
 * ReflectionHelpers to reset state or capture outgoing data.
 */
package smit.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import smit.app.lib.Smit;
import smit.app.lib.TypeConvert;
import smit.manager.common.InputPinParameter;
import smit.manager.common.MPosDeviceInfo;
import smit.manager.common.MPosEMVProcessResult;
import smit.manager.common.OnlineDataProcessOption;
import smit.manager.common.OnlineDataProcessResult;
import smit.manager.common.PBOCOnlineData;
import smit.manager.common.StartPBOCParam;
import smit.manager.common.StartPBOCResult;
import smit.manager.impl.CalcMacListener;
import smit.manager.impl.EMVProcessListener;
import smit.manager.impl.GetDeviceInfoListener;
import smit.manager.impl.GetPANListener;
import smit.manager.impl.GetTrackDataCipherListener;
import smit.manager.impl.InputPinListener;
import smit.manager.impl.LoadMacKeyListener;
import smit.manager.impl.LoadPinKeyListener;
import smit.manager.impl.LoadTrackKeyListener;
import smit.manager.impl.OpenDeviceListener;
import smit.manager.impl.PBOCOnlineDataProcessListener;
import smit.manager.impl.PBOCStartListener;
import smit.manager.impl.PBOCStopListener;
import smit.manager.impl.WaitingCardListener;
import smit.sdk.libs.BluetoothLeManager;
import smit.sdk.libs.ClassicBluetoothTransport;
import smit.sdk.libs.FrameBuffer;
import smit.sdk.libs.Gwv206Reader;
import smit.sdk.libs.SmitBluetoothManager;
import smit.sdk.libs.UartClient;

/** SmitManager driving the GWV-206 stand-in over the SDK's JS bridge, frame buffer and classic link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmitManagerTest {
    /**
     * Clear work keys of 32 hex digits, which des treats as two-key 3DES. loadKeys sends them
     * encrypted under the reader's master key, and the assertions re-encrypt the expected data
     * with them.
     */
    private static final String PIN_KEY = "11223344556677888877665544332211";
    private static final String MAC_KEY = "2233445566778899AABBCCDDEEFF0011";
    private static final String TRACK_KEY = "0102030405060708090A0B0C0D0E0F10";

    private SmitManager manager;
    private Gwv206Reader reader;
    /**
     * JUnit builds a new test instance for every test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // The SDK keeps its parts in statics; each test starts with a new set.
        ReflectionHelpers.setStaticField(SmitManager.class, "smitManager", null);
        // Without these resets, getInstance would hand back the previous test's objects with their
        // listeners and link state still attached.
        ReflectionHelpers.setStaticField(SmitBluetoothManager.class, "instance", null);
        ReflectionHelpers.setStaticField(BluetoothLeManager.class, "instance", null);
        ReflectionHelpers.setStaticField(FrameBuffer.class, "instance", null);
        ReflectionHelpers.setStaticField(Gwv206Reader.class, "instance", null);
        // Resets the static task field to 0, alongside the singletons.
        ReflectionHelpers.setStaticField(Smit.class, "task", 0);
        // This flag is static as well, so a value left over from another test would carry into
        // this one.
        ClassicBluetoothTransport.reconnectFlag = false;
        reader = Gwv206Reader.getInstance();
        manager = SmitManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        // Runs whatever init posted to the main looper before the test begins.
        idle(0);
    }

    @Test
    public void connectsAndLoadsKeys() throws Exception {
        open();
        assertEquals("[openSucc]", events.toString());

        manager.getDeviceInfo(new GetDeviceInfoListener() {
            @Override
            public void OnGetDeviceInfoSucc(MPosDeviceInfo info) {
                events.add("info " + info.getSn() + " " + info.getDevice_sn());
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("info error " + errCode);
            }
        });
        idle(0);
        // open already idled for the connection, and getDeviceInfo's answer was flushed above, so
        // "keys loaded" follows the info line.
        loadKeys();
        assertEquals("[openSucc, info GWV-206 2060000000012345, keys loaded]", events.toString());
    }

    @Test
    public void workKeyWithWrongCheckValueIsRefused() throws Exception {
        open();
        byte[] keyData = workKey(PIN_KEY);
        // Bytes 16 to 19 hold the check value (see workKey). Flipping the low bit of byte 19
        // leaves the encrypted key intact but breaks the check, which the manager reports as error
        // 11.
        keyData[19] ^= 1;
        manager.loadPinKey((byte) 0, keyData, new LoadPinKeyListener() {
            @Override
            public void onLoadPinKeySucc() {
                events.add("loaded");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("error " + errCode);
            }
        });
        idle(0);
        assertEquals("[openSucc, error 11]", events.toString());
    }

    @Test
    public void icCardPayment() throws Exception {
        open();
        loadKeys();
        reader.setCard(Gwv206Reader.CARD_IC);
        // One-element arrays let the anonymous listeners store results, because captured locals
        // must be effectively final.
        final MPosEMVProcessResult[] emv = new MPosEMVProcessResult[1];
        final StartPBOCResult[] pboc = new StartPBOCResult[1];
        // The amount given here, "1234", shows up zero-padded under tag 9F02 in field 55 further
        // down.
        manager.waitingCard("1234", 30000, waitingCardListener());
        idle(0);
        manager.startPBOC(new StartPBOCParam(), new EMVProcessListener() {
            @Override
            public void onEMVProcessSucc(MPosEMVProcessResult result) {
                emv[0] = result;
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("emv error " + errCode);
            }
        }, new PBOCStartListener() {
            @Override
            public void onPBOCStartSucess(StartPBOCResult result) {
                pboc[0] = result;
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("pboc error " + errCode);
            }
        });
        idle(0);

        // An IC card is reported as type 0; the magnetic test expects type 1.
        assertEquals("[openSucc, keys loaded, card 0]", events.toString());
        String pan = emv[0].getPan();
        assertEquals("6212340000000000012", pan);
        assertEquals("001", emv[0].getPanSerial());
        // The expected track 2 is the PAN and the track text encrypted in ECB under the track key.
        // With NoPadding the hex string has to fill whole 8-byte blocks, which is why it ends in F
        // digits.
        assertEquals(TypeConvert.bytesToHexString(des(TRACK_KEY, pan + "D28122200000000000FFFFFFFFFFF", true)),
                emv[0].getTrack2());
        // The encrypted PIN block must match one built locally from the reader's test PIN and this
        // PAN, then encrypted under the PIN key.
        assertArrayEquals(des(PIN_KEY, pinBlock(pan), true), pboc[0].getPwData());
        String field55 = TypeConvert.bytesToHexString(pboc[0].getIcCardData());
        // The assertion message carries the whole field 55 hex, so a failure prints what the
        // reader returned.
        assertTrue(field55, field55.startsWith("9F2608") && field55.contains("9F0206000000001234"));

        // The reader's MAC over this 11-byte message must equal the local X9.19 computation under
        // the MAC key.
        assertEquals(x919(MAC_KEY, "0200302004C030C0981100"), mac("0200302004C030C0981100"));

        PBOCOnlineData online = new PBOCOnlineData();
        online.setOnlineData(TypeConvert.hexStringToBytes("910A1122334455667788990030"));
        // Together with the issuer data above, a response code of "00" should give APPROVE, which
        // is recorded as "online true".
        online.setAuthRespCode(TypeConvert.hexStringToBytes("00"));
        manager.onlineDataProcess(online, new PBOCOnlineDataProcessListener() {
            @Override
            public void onPBOCOnlineDataProcess(OnlineDataProcessResult result) {
                events.add("online " + (result.getOnlineDataProcessOption() == OnlineDataProcessOption.APPROVE));
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("online error " + errCode);
            }
        });
        idle(0);
        manager.PBOCStop(new PBOCStopListener() {
            @Override
            public void onPBOCStopSuccess() {
                events.add("stopped");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("stop error " + errCode);
            }
        });
        idle(0);
        assertEquals("[openSucc, keys loaded, card 0, online true, stopped]", events.toString());
    }

    @Test
    public void startPBOCBeforeACardIsReadFailsAndLeavesPinEntryFree() throws Exception {
        open();
        loadKeys();
        // No waitingCard call comes first, so no card has been read. startPBOC fails with error 9,
        // and the failure path is given a null PBOCStartListener.
        manager.startPBOC(new StartPBOCParam(), emvListener(), null);
        idle(0);
        InputPinParameter parameter = new InputPinParameter();
        parameter.setCardNO("6212340000000000020");
        parameter.setTimeout(30000);
        // This PIN request succeeds only if the failed start did not leave the PIN pad busy.
        manager.inputPin(parameter, new InputPinListener() {
            @Override
            public void onInputPinSucc(byte[] pinBlock) {
                events.add("pin");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("pin error " + errCode);
            }
        });
        idle(0);
        assertEquals("[openSucc, keys loaded, emv error 9, pin]", events.toString());
    }

    @Test
    public void icCardWithoutTrackKeyFailsTheEmvProcess() {
        open();
        reader.setCard(Gwv206Reader.CARD_IC);
        manager.waitingCard("100", 30000, waitingCardListener());
        idle(0);
        manager.startPBOC(new StartPBOCParam(), emvListener(), null);
        idle(0);
        assertEquals("[openSucc, card 0, emv error 10]", events.toString());
    }

    @Test
    public void frameBufferKeepsTheFramesBehindACompleteOne() {
        final List<String> frames = new ArrayList<>();
        // No device is opened. Frames are pushed straight into the buffer and delivered to the
        // listener.
        FrameBuffer buffer = FrameBuffer.getInstance();
        buffer.setListener(new FrameBuffer.FrameListener() {
            @Override
            public void onFrame(byte[] data, Object sender) {
                frames.add(TypeConvert.bytesToHexString(data));
            }
        });
        // reader answers (02 00 | length | code, status | LRC | 40); a piece of the link holds
        // two of them and the head of a third
        String first = "020000032263004240";
        String second = "0200000322340A1F40";
        String third = "020000032237001640";
        // The first chunk holds two whole frames plus the first three bytes (six hex digits) of
        // the third. The second chunk completes it, so the buffer must keep the tail between
        // enqueue calls.
        buffer.enqueue(TypeConvert.hexStringToBytes(first + second + third.substring(0, 6)), null);
        buffer.enqueue(TypeConvert.hexStringToBytes(third.substring(6)), null);
        // The buffer hands out frames through the looper, so time is advanced before the frames
        // are checked.
        idle(1000);
        // All three frames must arrive whole and in the order they were sent.
        assertEquals("[" + first + ", " + second + ", " + third + "]", frames.toString());
    }

    @Test
    public void magneticCardPayment() throws Exception {
        open();
        loadKeys();
        reader.setCard(Gwv206Reader.CARD_MAGNETIC);
        manager.waitingCard("500", 30000, waitingCardListener());
        idle(0);
        // The PAN and track requests are both issued before a single idle, so the manager must
        // answer two requests queued at once.
        manager.getPANPlain(new GetPANListener() {
            @Override
            public void onGetPANSucc(String pan) {
                events.add("pan " + pan);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("pan error " + errCode);
            }
        });
        final String[] tracks = new String[2];
        manager.getTrackDataCipher(new GetTrackDataCipherListener() {
            @Override
            public void onGetTrackDataCipherSucc(String track1, String track2, String track3, String extra) {
                tracks[0] = track2;
                tracks[1] = track3;
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("tracks error " + errCode);
            }
        });
        idle(0);
        String pan = "6212340000000000020";
        assertEquals("[openSucc, keys loaded, card 1, pan " + pan + "]", events.toString());
        assertEquals(TypeConvert.bytesToHexString(des(TRACK_KEY, pan + "D28121010000000000FFFFFFFFFFF", true)), tracks[0]);
        // Track 3 is expected in the same form as track 2: the reader's track 3 text, encrypted in
        // ECB under the track key.
        assertEquals(TypeConvert.bytesToHexString(des(TRACK_KEY, "99" + pan + "D1561560000000000000003000000214000028121FF", true)),
                tracks[1]);

        InputPinParameter parameter = new InputPinParameter();
        parameter.setCardNO(pan);
        parameter.setTimeout(30000);
        final byte[][] pin = new byte[1][];
        manager.inputPin(parameter, new InputPinListener() {
            @Override
            public void onInputPinSucc(byte[] pinBlock) {
                pin[0] = pinBlock;
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("pin error " + errCode);
            }
        });
        idle(0);
        // For this PAN, pinBlock XORs in the twelve digits 000000000002, which changes only the
        // last nibble of the PIN field.
        assertArrayEquals(des(PIN_KEY, pinBlock(pan), true), pin[0]);
    }

    @Test
    public void cardWaitTimesOutAndCancelEndsIt() throws Exception {
        open();
        reader.setCard(Gwv206Reader.CARD_NONE);
        // The 5000 ms timeout passes within the 6000 ms idle, giving error 146.
        manager.waitingCard("100", 5000, waitingCardListener());
        idle(6000);
        assertEquals("[openSucc, card error 146]", events.toString());

        manager.waitingCard("100", 30000, waitingCardListener());
        idle(1000);
        // Cancelling while a wait is pending reports error -1 to that wait's listener.
        manager.cancelTrade();
        idle(0);
        assertEquals("[openSucc, card error 146, card error -1]", events.toString());
        // a cancelled wait gives no later answer
        reader.setCard(Gwv206Reader.CARD_IC);
        // The idle runs well past the 30000 ms timeout, yet neither the card nor the timeout may
        // produce a fourth event.
        idle(40000);
        assertEquals(3, events.size());
    }

    @Test
    public void lostLinkReachesTheListeners() throws Exception {
        open();
        loadKeys();
        manager.calculateMac(TypeConvert.hexStringToBytes("0200"), new CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] mac) {
                events.add("mac");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("mac error " + errCode);
            }
        });
        // The link drops while the MAC request is still unanswered. The pending request fails with
        // -5 first, and then the open listener gets onLoseConnect with reason 2.
        reader.dropLink();
        idle(0);
        assertEquals("[openSucc, keys loaded, mac error -5, lost 2]", events.toString());
    }

    @Test
    public void unreachableReaderFailsTheOpen() {
        // With the reader powered off, the connection attempts during the first 20 s of looper
        // time produce no callback at all.
        reader.setPoweredOn(false);
        open();
        idle(20000);
        assertEquals("[]", events.toString());
        // the retries within 30 s of the open go by the wall clock
        ReflectionHelpers.setField(manager, "startTime", System.currentTimeMillis() - 30000);
        // On the next retry the manager sees that 30 s have passed since startTime and reports
        // open error -5.
        idle(6000);
        assertEquals("[open error -5]", events.toString());
    }

    @Test
    public void serialPortStartSendsTheHandshakeAndStopReturns() {
        final List<String> sent = new ArrayList<>();
        // JSON configuration for the serial-port tests; the same string is used in all four.
        Smit smit = new Smit(RuntimeEnvironment.getApplication(), "{\"communication_mode\":2,\"customer_id\":3}");
        smit.start();
        // The UART client is replaced after start, so the handshake that start schedules is caught
        // here rather than sent.
        ReflectionHelpers.setField(smit, "serialCommunicator", new UartClient() {
            @Override
            public void send(String data) {
                sent.add(data);
            }
        });
        idle(1000);
        // Within one second exactly one frame, the handshake, goes out.
        assertEquals(1, sent.size());
        smit.stop();
    }

    @Test
    public void serialPortHandshakeRefusedIsReported() {
        Smit smit = new Smit(RuntimeEnvironment.getApplication(), "{\"communication_mode\":2,\"customer_id\":3}");
        smit.setOnSmitListener(new Smit.OnSmitListener() {
            public void onResponse(int task, Object response) { }
            public void onFoundDevice(List<BluetoothDevice> devices, BluetoothDevice device) { }
            public void onScanFinished(List<BluetoothDevice> devices) { }
            public void onDeviceConnected(BluetoothDevice device) { }
            public void onDeviceDisconnect(BluetoothDevice device) { }
            public void onError(int errorCode, String errorMsg) {
                events.add("error " + errorCode);
            }
        });
        smit.start();
        idle(1000);
        // the reader answers the start command (0001) with status 01
        ReflectionHelpers.<UartClient.UartCallback>getField(smit, "serialMessageListener").onData("020000030001010340");
        idle(1000);
        // A refused handshake reaches the listener as error -3.
        assertEquals("[error -3]", events.toString());
    }

    @Test
    public void serialPortSendsEachFrameTheScriptGives() {
        final List<String> sent = new ArrayList<>();
        Smit smit = new Smit(RuntimeEnvironment.getApplication(), "{\"communication_mode\":2,\"customer_id\":3}");
        smit.start();
        ReflectionHelpers.setField(smit, "serialCommunicator", new UartClient() {
            @Override
            public void send(String data) {
                // the message code follows the frame's head and length
                sent.add(data.substring(8, 12));
            }
        });
        // the handshake and two commands reach the script before the main thread sends a frame
        smit.exec(Smit.MSG_TYPE_EX_SR_READ_DEVICE_INFO, null);
        smit.exec(Smit.MSG_TYPE_EX_TM_GET_FIRMWARE_INFO, null);
        idle(1000);
        // The three codes arrive in the order they were queued: the handshake code 0001, then one
        // per exec call.
        assertEquals("[0001, 222B, 2253]", sent.toString());
    }

    @Test
    public void serialPortStopReleasesTheUartService() {
        Smit smit = new Smit(RuntimeEnvironment.getApplication(), "{\"communication_mode\":2,\"customer_id\":3}");
        smit.start();
        // start binds one service connection and stop must release it, which Robolectric's shadow
        // application counts.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        smit.stop();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    private void open() {
        // The value 2 is the mode every manager test opens with, and the address is the one
        // Gwv206Reader answers on. The 1000 ms idle lets the connection finish before the test
        // goes on.
        manager.openDevice(2, Gwv206Reader.ADDRESS, new OpenDeviceListener() {
            @Override
            public void openSucc() {
                events.add("openSucc");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("open error " + errCode);
            }

            @Override
            public void onLoseConnect(int reason, BluetoothDevice device) {
                events.add("lost " + reason);
            }
        });
        idle(1000);
    }

    private void loadKeys() throws Exception {
        final byte[] pinKey = workKey(PIN_KEY);
        final byte[] macKey = workKey(MAC_KEY);
        final byte[] trackKey = workKey(TRACK_KEY);
        // The loads are chained so that each one starts only from the previous load's success
        // callback. A failure stops the chain and records which key failed, and "keys loaded" is
        // added only after all three succeed.
        manager.loadPinKey((byte) 0, pinKey, new LoadPinKeyListener() {
            @Override
            public void onLoadPinKeySucc() {
                manager.loadMacKey((byte) 0, macKey, new LoadMacKeyListener() {
                    @Override
                    public void onLoadPinKeySucc() {
                        manager.loadTrackKey((byte) 0, trackKey, new LoadTrackKeyListener() {
                            @Override
                            public void onLoadPinKeySucc() {
                                events.add("keys loaded");
                            }

                            @Override
                            public void onError(int errCode, String errMsg) {
                                events.add("track key error " + errCode);
                            }
                        });
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        events.add("mac key error " + errCode);
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("pin key error " + errCode);
            }
        });
        idle(0);
    }

    /**
     * Returns the MAC as hex, or null if onError fired, in which case a "mac error" entry is added
     * to events instead.
     */
    private String mac(String data) {
        final String[] mac = new String[1];
        manager.calculateMac(TypeConvert.hexStringToBytes(data), new CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] bytes) {
                mac[0] = TypeConvert.bytesToHexString(bytes);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("mac error " + errCode);
            }
        });
        idle(0);
        return mac[0];
    }

    private WaitingCardListener waitingCardListener() {
        return new WaitingCardListener() {
            @Override
            public void onWaitingCardSucc(int cardType) {
                events.add("card " + cardType);
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("card error " + errCode);
            }
        };
    }

    private EMVProcessListener emvListener() {
        return new EMVProcessListener() {
            @Override
            public void onEMVProcessSucc(MPosEMVProcessResult result) {
                events.add("emv");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                events.add("emv error " + errCode);
            }
        };
    }

    /**
     * idleFor moves the looper clock forward by ms, running tasks as they fall due. The following
     * idle then runs anything those tasks posted for the current time. With ms 0, only work
     * already due is run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A work key as the server issues it: encrypted under the reader's master key, then its check value. */
    private static byte[] workKey(String clearKey) throws Exception {
        // Encrypting the 16-byte clear key under the master key gives 16 bytes of ciphertext.
        byte[] cipher = des(Gwv206Reader.TEST_TMK, clearKey, true);
        // The check value is the first 4 bytes of an all-zero block encrypted under the clear key.
        byte[] checkValue = Arrays.copyOf(des(clearKey, "0000000000000000", true), 4);
        // copyOf pads the 16 bytes to 20 with zeros, and bytes 16 to 19 then receive the check
        // value.
        byte[] keyData = Arrays.copyOf(cipher, 20);
        System.arraycopy(checkValue, 0, keyData, 16, 4);
        return keyData;
    }

    private static String pinBlock(String pan) {
        // "06" marks a six-digit PIN, and the F digits fill the field to 16 hex digits. This
        // layout only holds if TEST_PIN has exactly six digits.
        String pin = "06" + Gwv206Reader.TEST_PIN + "FFFFFFFF";
        // Takes the 12 PAN digits just before the final (check) digit. For 6212340000000000012
        // that is 000000000001.
        long panPart = Long.parseLong(pan.substring(pan.length() - 13, pan.length() - 1));
        // %016X keeps leading zeros, so the block is always 16 hex digits, the form des expects.
        return String.format("%016X", Long.parseUnsignedLong(pin, 16) ^ panPart);
    }

    private static String x919(String key, String data) throws Exception {
        byte[] bytes = TypeConvert.hexStringToBytes(data);
        byte[] block = new byte[8];
        // CBC with a zero starting block under single DES with the left key half. A last partial
        // block is XORed only over the bytes present, which acts as zero padding. The 11-byte
        // message above gives two blocks, the second with 3 data bytes and 5 zero bytes.
        for (int i = 0; i < bytes.length; i += 8) {
            for (int j = 0; j < 8 && i + j < bytes.length; j++) {
                block[j] ^= bytes[i + j];
            }
            block = des(key.substring(0, 16), TypeConvert.bytesToHexString(block), true);
        }
        // The X9.19 final step: decrypt with the right half, then encrypt with the left half. On
        // empty data the loop is skipped and this step is applied to a zero block.
        block = des(key.substring(16), TypeConvert.bytesToHexString(block), false);
        return TypeConvert.bytesToHexString(des(key.substring(0, 16), TypeConvert.bytesToHexString(block), true));
    }

    /** DES for an 8-byte key, two-key 3DES for a 16-byte one; ECB. */
    private static byte[] des(String key, String data, boolean encrypt) throws Exception {
        // A 32-hex key becomes K1 K2 K1, the 24 bytes DESede takes. A 16-hex key stays 8 bytes and
        // selects plain DES.
        byte[] k = TypeConvert.hexStringToBytes(key.length() == 32 ? key + key.substring(0, 16) : key);
        String algorithm = k.length == 8 ? "DES" : "DESede";
        // With NoPadding, the data must be a whole number of 8-byte blocks, otherwise doFinal
        // throws.
        Cipher cipher = Cipher.getInstance(algorithm + "/ECB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, algorithm));
        return cipher.doFinal(TypeConvert.hexStringToBytes(data));
    }
}
