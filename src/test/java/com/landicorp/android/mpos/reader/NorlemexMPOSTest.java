/*
 * Drives NorlemexMPOS against LandiTestReader devices registered by Bluetooth address, and checks
 * each asynchronous driver call through the answer its listener delivers. Each call is given a
 * listener that writes into a Result, whose latch lets the test thread block for up to ten seconds
 * for that single answer. Each test follows the same order: open the reader, load keys, wait for a
 * card, then run the card process and any later online or stop step. The crypto helpers at the end
 * redo the host side with the same master and work keys. That lets the test read PIN blocks, track
 * cipher and MACs from the reader in the clear.
 */
package com.landicorp.android.mpos.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;
import com.landicorp.robert.comm.api.LandiTestReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Landi driver API (NorlemexMPOS over BasicReader) against the stand-in M35 / M18 reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NorlemexMPOSTest {
    /**
     * Double-length master key; loadKeys sends it in the clear with a check value appended, and
     * workKeyCipher encrypts WORK_KEY under it.
     */
    private static final byte[] TMK = hex("1A2B3C4D5E6F70811A2B3C4D5E6F7082");
    /**
     * Double-length work key, loaded from one cipher as the PIN, MAC and track key, so every PIN
     * block, track cipher and MAC the reader returns is checked under this key alone.
     */
    private static final byte[] WORK_KEY = hex("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
    /** CUP debit AID and one CA key, as PBOC terminal parameter TLVs. */
    private static final byte[] AID = hex("9F0608A000000333010101DF0101009F08020030DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000000");
    /**
     * The long-form length 8180 before the modulus declares 128 bytes, which repeat("C2", 128)
     * supplies, so the declared length and the content agree.
     */
    private static final byte[] CAPK = hex("9F0605A0000003339F220102DF050420291231DF070101DF0281" + "80"
            + repeat("C2", 128) + "DF040103");

    /**
     * Driver under test, fetched again before each test.
     */
    private NorlemexMPOS mpos;

    @Before
    public void setUp() {
        // Starts each test with no readers left registered by earlier tests.
        LandiTestReader.forgetAll();
        mpos = NorlemexMPOS.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void readersAreFoundConnectedAndGetTheirKeys() throws Exception {
        // Both models are registered before the search. The expected string puts the M35 first, so
        // discovery must report readers in registration order.
        LandiTestReader m35 = LandiTestReader.register("00:11:22:33:44:35", LandiTestReader.Model.M35);
        LandiTestReader.register("00:11:22:33:44:18", LandiTestReader.Model.M18);
        final Result<String> found = new Result<>();
        final StringBuilder names = new StringBuilder();
        // Each found device appends its name and a ';'. Only discoverComplete resolves found, so
        // the assertion sees the whole list rather than the first device.
        mpos.startSearchDev(new CommunicationManagerBase.DeviceSearchListener() {
            @Override
            public void discoverOneDevice(DeviceInfo deviceInfo) {
                names.append(deviceInfo.getName()).append(';');
            }

            @Override
            public void discoverComplete() {
                found.ok(names.toString());
            }
        }, true, false, 0);
        assertEquals(m35.getName() + ";M18-10001801;", found.await().value);

        // The same driver instance is opened on each address in turn, so the serial number, RF
        // support and software version must follow whichever model is connected.
        for (String mac : new String[]{"00:11:22:33:44:35", "00:11:22:33:44:18"}) {
            open(mac);
            MPosDeviceInfo info = deviceInfo();
            boolean isM35 = mac.endsWith("35");
            assertEquals(isM35 ? "00003501" : "10001801", info.clientSN);
            assertEquals(isM35, info.capability.isSupportRFCard);
            assertEquals(isM35 ? "010301" : "010105", info.userSoftVer);
            // Keys are loaded on both models, so the key commands must succeed on each.
            loadKeys();
        }
    }

    @Test
    public void icCardPaymentGivesPinBlockField55AndApproval() throws Exception {
        // Runs the full IC chain on every model. The ordinal gives each model a distinct address,
        // so the registrations do not collide.
        for (LandiTestReader.Model model : LandiTestReader.Model.values()) {
            LandiTestReader reader = LandiTestReader.register("00:11:22:33:55:0" + model.ordinal(), model);
            open(reader.getMac());
            loadKeys();
            addAidAndKey();
            // Keys, AID and CA key are loaded before the wait, and the combined magnetic-or-IC
            // wait must report a chip card.
            assertEquals(BasicReaderListeners.CardType.IC_CARD, waitCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, 30000).value);

            final Result<MPosEMVProcessResult> card = new Result<>();
            final Result<StartPBOCResult> started = new Result<>();
            // startPBOC answers on two listeners: the EMV listener gets the card data (PAN,
            // sequence number), and the start listener gets the online request with the PIN block
            // and field 55.
            mpos.startPBOC(pbocParam("000000000100"), new BasicReaderListeners.EMVProcessListener() {
                @Override
                public void onEMVProcessSucc(MPosEMVProcessResult result) {
                    card.ok(result);
                }

                @Override
                public void onError(int errorCode, String message) {
                    card.err(errorCode, message);
                }
            }, new PBOCStartListener() {
                @Override
                public void onPBOCStartSuccess(StartPBOCResult result) {
                    started.ok(result);
                }

                @Override
                public void onError(int errorCode, String message) {
                    started.err(errorCode, message);
                }
            });
            assertEquals(reader.getPan(), card.await().value.getPan());
            assertEquals("01", card.value.getPanSerial());
            StartPBOCResult result = started.await().value;
            assertEquals(StartPBOCResult.StartPBOCResultOption.ONLINE_REQUEST, result.getOption());
            // The PIN block decrypts under WORK_KEY to the PIN entered on the reader, which shows
            // the PIN key load took effect.
            assertEquals("123456", clearPin(result.getPwdData(), reader.getPan()));
            Hashtable<String, BERTLV> field55 = TlvUtils.parseTLV(result.getICCardData());
            // 9F26 (application cryptogram) must be eight bytes. 9F02 must echo the amount given
            // to pbocParam, and 84 the AID added by addAidAndKey.
            assertEquals(8, field55.get("9F26").getValueBytes().length);
            assertEquals("000000000100", StringUtil.bytesToHexString(field55.get("9F02").getValueBytes()));
            assertEquals("A000000333010101", StringUtil.bytesToHexString(field55.get("84").getValueBytes()));

            PBOCOnlineData online = new PBOCOnlineData();
            // The response code is sent as ASCII bytes, and the issuer data as raw TLV bytes.
            online.setAuthRespCode("00".getBytes("ASCII"));
            online.setOnlineData(hex("910A1122334455667788303072"  + "0B9F180400000001860280CA"));
            final Result<OnlineDataProcessResult> done = new Result<>();
            mpos.onlineDataProcess(online, new PBOCOnlineDataProcessListener() {
                @Override
                public void onPBOCOnlineDataProcess(OnlineDataProcessResult r) {
                    done.ok(r);
                }

                @Override
                public void onError(int errorCode, String message) {
                    done.err(errorCode, message);
                }
            });
            assertEquals(OnlineDataProcessResult.OnlineDataProcessOption.APPROVE, done.await().value.getOnlineDataProcessOption());
            // Card data from the second phase is parsed as TLV like field 55, so tags can be
            // looked up by hex name.
            Hashtable<String, BERTLV> responseDol = TlvUtils.parseTLV(done.value.getICCardData());
            // issuer authentication data that does not match the ARQC is marked in the TVR
            assertEquals(0x40, responseDol.get("95").getValueBytes()[4] & 0x40);
            assertEquals("2000000001", StringUtil.bytesToHexString(responseDol.get("DF31").getValueBytes()));

            final Result<Void> stopped = new Result<>();
            mpos.PBOCStop(new PBOCStopListener() {
                @Override
                public void onPBOCStopSuccess() {
                    stopped.ok(null);
                }

                @Override
                public void onError(int errorCode, String message) {
                    stopped.err(errorCode, message);
                }
            });
            // Stop reports success, which leaves code at -1.
            assertEquals(-1, stopped.await().code);
        }
    }

    @Test
    public void magneticCardGivesPanTrackCipherAndPinBlock() throws Exception {
        LandiTestReader reader = LandiTestReader.register("00:11:22:33:66:01", LandiTestReader.Model.M18);
        // SWIPE makes the reader present a magnetic stripe, so the wait reports MAGNETIC_CARD and
        // no chip process follows.
        reader.setCardAction(LandiTestReader.CardAction.SWIPE);
        open(reader.getMac());
        loadKeys();
        assertEquals(BasicReaderListeners.CardType.MAGNETIC_CARD, waitCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, 30000).value);

        final Result<String> pan = new Result<>();
        mpos.getPANPlain(new BasicReaderListeners.GetPANListener() {
            @Override
            public void onGetPANSucc(String panTxt) {
                pan.ok(panTxt);
            }

            @Override
            public void onError(int errorCode, String message) {
                pan.err(errorCode, message);
            }
        });
        // The plain PAN from getPANPlain must match the stripe's PAN.
        assertEquals(reader.getPan(), pan.await().value);

        final Result<String[]> tracks = new Result<>();
        mpos.getTrackDataCipher(new BasicReaderListeners.GetTrackDataCipherListener() {
            @Override
            public void onGetTrackDataCipherSucc(String track1, String track2, String expDate, String track3) {
                tracks.ok(new String[]{track1, track2, expDate, track3});
            }

            @Override
            public void onError(int errorCode, String message) {
                tracks.err(errorCode, message);
            }
        });
        String[] t = tracks.await().value;
        // Track 1 must be absent for this card.
        assertNull(t[0]);
        // Track 2 arrives as hex cipher under WORK_KEY. After decryption the '=' separator appears
        // as nibble D, and the block is padded with trailing F nibbles, which are stripped before
        // comparing.
        String track2 = StringUtil.bytesToHexString(des(Cipher.DECRYPT_MODE, WORK_KEY, hex(t[1])));
        assertEquals(reader.getTrack2().replace('=', 'D'), track2.replaceAll("F+$", ""));
        assertEquals("2812", t[2]);
        // Track 3 only has to be present; it is not decrypted here.
        assertNotNull(t[3]);

        InputPinParameter pinParameter = new InputPinParameter();
        pinParameter.setAmount("000000001000");
        pinParameter.setTimeout(60);
        // The PAN must be the card's own: a format 0 block mixes in PAN digits, and clearPin
        // removes them with the same PAN.
        pinParameter.setCardNO(reader.getPan());
        final Result<byte[]> pin = new Result<>();
        mpos.inputPin(pinParameter, new BasicReaderListeners.InputPinListener() {
            @Override
            public void onInputPinSucc(byte[] pinblock) {
                pin.ok(pinblock);
            }

            @Override
            public void onError(int errorCode, String message) {
                pin.err(errorCode, message);
            }
        });
        assertEquals("123456", clearPin(pin.await().value, reader.getPan()));
    }

    @Test
    public void contactlessCardOnTheM35GoesOnline() throws Exception {
        LandiTestReader reader = LandiTestReader.register("00:11:22:33:77:01", LandiTestReader.Model.M35);
        reader.setCardAction(LandiTestReader.CardAction.TAP);
        open(reader.getMac());
        loadKeys();
        // The tapped card is seen only with the wait type that includes RF; the first test shows
        // the M35 reports RF support.
        assertEquals(BasicReaderListeners.CardType.RF_CARD, waitCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD, 30000).value);
        MPosQPBOCStartTradeParameter parameter = new MPosQPBOCStartTradeParameter();
        parameter.setTradeAmount("000000000200");
        parameter.setOtherAmount("000000000000");
        parameter.setTradeType((byte) 0);
        parameter.setDate("261217");
        parameter.setTime("120000");
        parameter.setOnlineFlag((byte) 1);
        final Result<MPosEMVProcessResult> card = new Result<>();
        final Result<StartPBOCResult> started = new Result<>();
        // qpbocStartTrade reports through the same two listeners as startPBOC.
        mpos.qpbocStartTrade(parameter, new BasicReaderListeners.EMVProcessListener() {
            @Override
            public void onEMVProcessSucc(MPosEMVProcessResult result) {
                card.ok(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                card.err(errorCode, message);
            }
        }, new PBOCStartListener() {
            @Override
            public void onPBOCStartSuccess(StartPBOCResult result) {
                started.ok(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                started.err(errorCode, message);
            }
        });
        assertEquals(reader.getPan(), card.await().value.getPan());
        // PIN block and IC data come through PBOCStartListener, and 9F02 carries the trade amount
        // rather than the contact-test amount.
        assertEquals("123456", clearPin(started.await().value.getPwdData(), reader.getPan()));
        assertEquals("000000000200", StringUtil.bytesToHexString(TlvUtils.parseTLV(started.value.getICCardData()).get("9F02").getValueBytes()));
    }

    @Test
    public void macIsX919WithTheLoadedMacKey() throws Exception {
        LandiTestReader reader = LandiTestReader.register("00:11:22:33:88:01", LandiTestReader.Model.M35);
        open(reader.getMac());
        loadKeys();
        final byte[] data = hex("0102030405060708090A0B0C");
        final Result<byte[]> mac = new Result<>();
        // No MAC key index is passed; the reader uses the MAC key that loadKeys loaded.
        mpos.calculateMac(data, new BasicReaderListeners.CalcMacListener() {
            @Override
            public void onCalcMacSucc(byte[] bytes) {
                mac.ok(bytes);
            }

            @Override
            public void onError(int errorCode, String message) {
                mac.err(errorCode, message);
            }
        });
        // Expected X9.19 MAC: single-DES CBC over the data with the left key half, then the last
        // block decrypted with the right half and encrypted again with the left.
        byte[] left = Arrays.copyOf(WORK_KEY, 8);
        byte[] block = des(Cipher.ENCRYPT_MODE, left, Arrays.copyOf(data, 8));
        // Arrays.copyOf pads the 12 data bytes with zeros to 16, so the second block is bytes 8 to
        // 11 followed by four zero bytes.
        byte[] second = Arrays.copyOfRange(Arrays.copyOf(data, 16), 8, 16);
        for (int i = 0; i < 8; i++) {
            block[i] ^= second[i];
        }
        block = des(Cipher.ENCRYPT_MODE, left, block);
        // Only the final block gets the right-half decrypt and the left-half encrypt, which turns
        // single-DES CBC into the X9.19 result.
        block = des(Cipher.DECRYPT_MODE, Arrays.copyOfRange(WORK_KEY, 8, 16), block);
        block = des(Cipher.ENCRYPT_MODE, left, block);
        assertArrayEquals(block, mac.await().value);
    }

    @Test
    public void readerTimeoutCancelAndLostLinkReachTheListener() throws Exception {
        LandiTestReader reader = LandiTestReader.register("00:11:22:33:99:01", LandiTestReader.Model.M18);
        // NONE presents no card, so each wait ends only by timeout, cancel or lost link.
        reader.setCardAction(LandiTestReader.CardAction.NONE);
        open(reader.getMac());
        // A one-second wait with no card must end with error 0x8E10.
        assertEquals(0x8E10, waitCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, 1000).code);

        // 60000 is over 30000, so waitCard returns the pending Result without blocking, and the
        // test can act while the wait runs.
        Result<BasicReaderListeners.CardType> cancelled = waitCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, 60000);
        // The cancel is sent only once the reader is waiting, so it hits an active wait instead of
        // arriving before it.
        awaitWaiting(reader);
        mpos.cancleTrade();
        assertEquals(0x8E12, cancelled.await().code);

        Result<BasicReaderListeners.CardType> lost = waitCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, 60000);
        awaitWaiting(reader);
        // Dropping the link during a wait must fail that wait with code 20 and the disconnect
        // message, and the driver must then report it is not connected.
        reader.dropLink();
        assertEquals(20, lost.await().code);
        assertEquals("与设备断开连接", lost.msg);
        assertFalse(mpos.isConnected());
        // After the drop, a new wait fails at once with 20, and reopening the same address reports
        // openFail.
        assertEquals(20, waitCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, 1000).await().code);
        assertFalse(openResult(reader.getMac()));

        final Result<Void> closed = new Result<>();
        // The close listener has only a success callback, so closed.await just waits for it.
        mpos.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
            @Override
            public void closeSucc() {
                closed.ok(null);
            }
        });
        closed.await();
        // Once the device is closed, a wait fails with 16 rather than the 20 seen after the lost
        // link.
        assertEquals(16, waitCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, 1000).await().code);
    }

    @Test
    public void pinCancelledOrSkippedOnTheReader() throws Exception {
        LandiTestReader reader = LandiTestReader.register("00:11:22:33:AA:01", LandiTestReader.Model.M35);
        open(reader.getMac());
        loadKeys();
        addAidAndKey();
        // With CANCEL the reader cancels PIN entry, and startPBOC ends with error 0x8E11.
        reader.setPinAction(LandiTestReader.PinAction.CANCEL);
        waitCard(BasicReaderListeners.WaitCardType.IC_CARD, 30000).await();
        assertEquals(0x8E11, startPboc().code);

        // a PIN skipped on the reader (8E03) ends the IC chain without PIN data
        reader.setPinAction(LandiTestReader.PinAction.BYPASS);
        // A fresh card wait comes before each startPBOC.
        waitCard(BasicReaderListeners.WaitCardType.IC_CARD, 30000).await();
        Result<StartPBOCResult> skipped = startPboc();
        assertEquals(-1, skipped.code);
        assertNull(skipped.value.getPwdData());
        assertNotNull(skipped.value.getICCardData());
    }

    @Test
    public void workKeyWithAWrongCheckValueIsRefused() throws Exception {
        LandiTestReader reader = LandiTestReader.register("00:11:22:33:BB:01", LandiTestReader.Model.M18);
        open(reader.getMac());
        byte[] bad = workKeyCipher();
        // Flips the lowest bit of the last check-value byte, so the key cipher is unchanged and
        // only the check value no longer matches.
        bad[bad.length - 1] ^= 1;
        final Result<Void> loaded = new Result<>();
        mpos.loadPinKey((byte) 0, bad, new BasicReaderListeners.LoadPinKeyListener() {
            @Override
            public void onLoadPinKeySucc() {
                loaded.ok(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                loaded.err(errorCode, message);
            }
        });
        // Only loadPinKey is called, and it must refuse the key with 0x8E51.
        assertEquals(0x8E51, loaded.await().code);
    }

    // ------------------------------------------------------------------ steps

    private void open(String mac) throws Exception {
        // Opening must both report success and leave the driver connected.
        assertTrue(openResult(mac));
        assertTrue(mpos.isConnected());
    }

    private boolean openResult(String mac) throws Exception {
        DeviceInfo info = new DeviceInfo();
        // The name is only a label. The MAC, set as identifier, picks which registered reader to
        // connect over the Bluetooth channel.
        info.setName("reader");
        info.setIdentifier(mac);
        info.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
        final Result<Boolean> opened = new Result<>();
        mpos.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, info, new BasicReaderListeners.OpenDeviceListener() {
            @Override
            public void openSucc() {
                opened.ok(true);
            }

            @Override
            public void openFail() {
                // openFail resolves with false instead of an error, so both outcomes come back as
                // a value; the lost-link test relies on this to expect a refused reopen.
                opened.ok(false);
            }
        });
        return opened.await().value;
    }

    private MPosDeviceInfo deviceInfo() throws Exception {
        final Result<MPosDeviceInfo> info = new Result<>();
        mpos.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
            @Override
            public void onGetDeviceInfoSucc(MPosDeviceInfo mPosDeviceInfo) {
                info.ok(mPosDeviceInfo);
            }

            @Override
            public void onError(int errorCode, String message) {
                info.err(errorCode, message);
            }
        });
        return info.await().value;
    }

    /** Master key with its check value, then PIN, MAC and track keys from one cipher, as the drivers do. */
    private void loadKeys() throws Exception {
        final Result<Void> master = new Result<>();
        // A 20-byte buffer: the 16 key bytes in the clear, then the first four bytes of TMK
        // encrypting eight zero bytes as the check value.
        byte[] tmk = Arrays.copyOf(TMK, 20);
        System.arraycopy(des(Cipher.ENCRYPT_MODE, TMK, new byte[8]), 0, tmk, 16, 4);
        mpos.loadMasterKey((byte) 0, tmk, new BasicReaderListeners.LoadMasterKeyListener() {
            @Override
            public void onLoadMasterKeySucc() {
                master.ok(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                master.err(errorCode, message);
            }
        });
        assertEquals(-1, master.await().code);
        // The same cipher goes to all three loads, so the PIN, MAC and track keys all equal
        // WORK_KEY.
        final byte[] key = workKeyCipher();
        final Result<Void> keys = new Result<>();
        mpos.loadPinKey((byte) 0, key, new BasicReaderListeners.LoadPinKeyListener() {
            @Override
            public void onLoadPinKeySucc() {
                // Each load starts only from the previous one's success callback, so the reader
                // gets them in order. An error at any step resolves keys with that code and ends
                // the chain.
                mpos.loadMacKey((byte) 0, key, new BasicReaderListeners.LoadMacKeyListener() {
                    @Override
                    public void onLoadMacKeySucc() {
                        mpos.loadTrackKey((byte) 0, key, new BasicReaderListeners.LoadTrackKeyListener() {
                            @Override
                            public void onLoadTrackKeySucc() {
                                keys.ok(null);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                keys.err(errorCode, message);
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        keys.err(errorCode, message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                keys.err(errorCode, message);
            }
        });
        assertEquals(-1, keys.await().code);
    }

    private void addAidAndKey() throws Exception {
        final Result<Void> aid = new Result<>();
        // AID first, then CA key, each awaited before the next. Every test that runs startPBOC on
        // a contact card calls this first.
        mpos.AddAid(AID, new BasicReaderListeners.AddAidListener() {
            @Override
            public void onAddAidSucc() {
                aid.ok(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                aid.err(errorCode, message);
            }
        });
        assertEquals(-1, aid.await().code);
        final Result<Void> capk = new Result<>();
        mpos.addPubKey(CAPK, new BasicReaderListeners.AddPubKeyListener() {
            @Override
            public void onAddPubKeySucc() {
                capk.ok(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                capk.err(errorCode, message);
            }
        });
        assertEquals(-1, capk.await().code);
    }

    private Result<BasicReaderListeners.CardType> waitCard(BasicReaderListeners.WaitCardType type, int timeout) throws Exception {
        final Result<BasicReaderListeners.CardType> card = new Result<>();
        // Progress messages are ignored; only the card type or the error resolves the Result.
        mpos.waitingCard(type, "0.01", "交易", timeout, new BasicReaderListeners.WaitingCardListener() {
            @Override
            public void onWaitingCardSucc(BasicReaderListeners.CardType cardType) {
                card.ok(cardType);
            }

            @Override
            public void onProgressMsg(String msg) {
            }

            @Override
            public void onError(int errorCode, String message) {
                card.err(errorCode, message);
            }
        });
        // Waits of 30000 ms or less block here. Longer ones return the pending Result so the
        // caller can cancel or drop the link and await it later; 1000 and 30000 block, 60000
        // returns at once.
        return timeout <= 30000 ? card.await() : card;
    }

    private Result<StartPBOCResult> startPboc() throws Exception {
        final Result<StartPBOCResult> started = new Result<>();
        // The EMV listener's callbacks are ignored. Only the start listener's outcome is returned,
        // since the PIN tests check just that.
        mpos.startPBOC(pbocParam("000000000100"), new BasicReaderListeners.EMVProcessListener() {
            @Override
            public void onEMVProcessSucc(MPosEMVProcessResult result) {
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        }, new PBOCStartListener() {
            @Override
            public void onPBOCStartSuccess(StartPBOCResult result) {
                started.ok(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                started.err(errorCode, message);
            }
        });
        return started.await();
    }

    private static StartPBOCParam pbocParam(String amount) {
        // Fixed transaction type, date, time and zero other amount. No card interface is forbidden
        // and online is not forced.
        StartPBOCParam param = new StartPBOCParam();
        param.setTransactionType((byte) 0);
        param.setAuthorizedAmount(amount);
        param.setOtherAmount("000000000000");
        param.setDate("261217");
        param.setTime("120000");
        param.setForbidContactCard(false);
        param.setForbidContactlessCard(false);
        param.setForceOnline(false);
        param.setForbidMagicCard(false);
        return param;
    }

    private static void awaitWaiting(LandiTestReader reader) throws InterruptedException {
        // Polls every 10 ms, for up to 20 seconds, until the reader reports it is waiting for the
        // cardholder. The assert after the loop makes a reader that never waits fail the test
        // instead of letting a cancel or drop go out too early.
        for (long end = System.currentTimeMillis() + 20000; !reader.isWaitingForCardholder() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(reader.isWaitingForCardholder());
    }

    // ------------------------------------------------------------------ crypto the server side does

    private static byte[] workKeyCipher() throws Exception {
        // WORK_KEY under TMK with two-key 3DES is two ECB blocks (16 bytes). It is followed by the
        // first four bytes of WORK_KEY encrypting eight zero bytes, giving the 20-byte form the
        // key loads take.
        byte[] cipher = Arrays.copyOf(des(Cipher.ENCRYPT_MODE, TMK, WORK_KEY), 20);
        System.arraycopy(des(Cipher.ENCRYPT_MODE, WORK_KEY, new byte[8]), 0, cipher, 16, 4);
        return cipher;
    }

    /** The PIN from an ISO 9564 format 0 block under the work key. */
    private static String clearPin(byte[] pinBlock, String pan) throws Exception {
        // Decrypts under WORK_KEY, then XORs with the PAN block to undo format 0.
        byte[] block = des(Cipher.DECRYPT_MODE, WORK_KEY, pinBlock);
        // PAN block: four zero nibbles plus the 12 rightmost PAN digits without the check digit.
        // For a 16-digit PAN that is substring(3, 15).
        byte[] panBlock = hex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            block[i] ^= panBlock[i];
        }
        String clear = StringUtil.bytesToHexString(block);
        // The clear block starts with the format nibble 0 and the PIN length nibble. For
        // 06123456FFFFFFFF the length is 6, and substring(2, 8) gives 123456.
        return clear.substring(2, 2 + Integer.parseInt(clear.substring(1, 2)));
    }

    private static byte[] des(int mode, byte[] key, byte[] data) throws Exception {
        Cipher cipher;
        // An 8-byte key means single DES; any other length is treated as a 16-byte key.
        if (key.length == 8) {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "DES"));
        } else {
            // Two-key 3DES: K1K2 is copied into 24 bytes and K1 repeated as the third key, giving
            // the K1K2K1 that DESede expects.
            byte[] k = Arrays.copyOf(key, 24);
            System.arraycopy(key, 0, k, 16, 8);
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(k, "DESede"));
        }
        // ECB without padding, so data must be a multiple of 8 bytes; a 16-byte input is encrypted
        // as two independent blocks.
        return cipher.doFinal(data);
    }

    private static byte[] hex(String s) {
        // Hex text to bytes through the library's StringUtil, so constants can be written as hex.
        return StringUtil.hexStringToBytes(s);
    }

    private static String repeat(String s, int n) {
        // Concatenates s n times; used to build the 128-byte CAPK modulus.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    /** One callback's outcome; code stays -1 on success. */
    static class Result<T> {
        /**
         * Count of one: whichever of ok or err arrives first releases await.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Volatile because listeners may write from another thread than the one that reads after
         * await.
         */
        volatile T value;
        volatile int code = -1;
        volatile String msg;

        void ok(T v) {
            value = v;
            latch.countDown();
        }

        void err(int c, String m) {
            code = c;
            msg = m;
            latch.countDown();
        }

        Result<T> await() throws InterruptedException {
            // Fails the test with "no answer" when no callback arrives within ten seconds. Returns
            // this, so callers can chain await().value or await().code.
            assertTrue("no answer", latch.await(10, TimeUnit.SECONDS));
            return this;
        }
    }
}
