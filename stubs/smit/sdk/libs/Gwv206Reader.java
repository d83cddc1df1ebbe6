// Stand-in for the GWV-206 card reader at the far end of the classic Bluetooth link
// (ClassicBluetoothTransport). It reads the SDK script's command frames (see SmitSdkScript) and
// answers them as the reader does, from its own state: a test master key at index 0, the work keys
// loaded under it (key_type 17 track, 18 PIN, 19 MAC; a crypt command's key index is the key_type
// less one, so 16 is the track key and 18 the MAC key), its parameters, the AIDs and public keys,
// and a test card the holder presents (magnetic, IC or contactless, its own number or a given one,
// before or during the card wait; or none: the wait then times out). Card number, tracks, field
// 55, PIN block (ISO 9564 format 0 under the PIN key), track cipher (3DES ECB under the track key)
// and MAC (ANSI X9.19 under the MAC key) are computed.
package smit.sdk.libs;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Gwv206Reader {
    public interface Link {
        void onFrame(byte[] frame);

        void onLost();
    }

    public static final String ADDRESS = "8C:DE:52:20:60:01";
    public static final String TEST_TMK = "0123456789ABCDEFFEDCBA9876543210";
    public static final String TEST_PIN = "123456";
    public static final String DEVICE_SN = "SMIT2060000000012345";
    public static final int CARD_NONE = 0;
    public static final int CARD_MAGNETIC = 1;
    public static final int CARD_IC = 2;
    public static final int CARD_CONTACTLESS = 4;

    static final int OK = 0x00;
    static final int UNSUPPORTED = 0x01;
    static final int PARAM_ERROR = 0x07;
    static final int NO_KEY = 0x0a;
    static final int CHECK_VALUE_ERROR = 0x0b;
    static final int TIMEOUT = 0x92;
    static final int DECLINED = 0xa1;

    private static final String IC_PAN = "6212340000000000012";
    private static final String MAG_PAN = "6212340000000000020";
    /** Key the test IC card computes its cryptogram with. */
    private static final String CARD_KEY = "404142434445464748494A4B4C4D4E4F";

    private static Gwv206Reader instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, byte[]> masterKeys = new HashMap<>();
    private final Map<Integer, byte[]> workKeys = new HashMap<>();
    private final Map<Integer, String> params = new HashMap<>();
    private final List<String> aids = new ArrayList<>();
    private final List<String> pubKeys = new ArrayList<>();
    private int card = CARD_IC;
    /** The presented card's number; null: the test card's own (IC_PAN, MAG_PAN). */
    private String pan;
    private boolean poweredOn = true;
    private int atc = 1;
    private Link link;
    private Runnable waiting;
    private JSONObject waitingFor;

    public static synchronized Gwv206Reader getInstance() {
        if (instance == null) {
            instance = new Gwv206Reader();
        }
        return instance;
    }

    private Gwv206Reader() {
        masterKeys.put(0, ByteCodec.fromHex(TEST_TMK));
        params.put(0x9f66, "26000080");
    }

    /**
     * The card the holder presents at the next card wait.
     */
    public void setCard(int card) {
        setCard(card, null);
    }

    /**
     * The same with the card's number (null: the test card's own); a card wait already running
     * takes the card at once.
     */
    public void setCard(int card, String pan) {
        this.card = card;
        this.pan = pan;
        if (waiting != null && card != CARD_NONE) {
            stopWaiting();
            try {
                waitForCard(waitingFor);
            } catch (JSONException | GeneralSecurityException e) {
                answer(0x2263, PARAM_ERROR, new JSONObject());
            }
        }
    }

    /**
     * The running card wait ends now, as when its timeout has passed.
     */
    public void timeOut() {
        Runnable timer = waiting;
        if (timer != null) {
            handler.removeCallbacks(timer);
            timer.run();
        }
    }

    public void setPoweredOn(boolean poweredOn) {
        this.poweredOn = poweredOn;
        if (!poweredOn) {
            dropLink();
        }
    }

    public boolean isPoweredOn() {
        return poweredOn;
    }

    /**
     * The link breaks (reader switched off or out of range).
     */
    public void dropLink() {
        Link lost = link;
        detach();
        if (lost != null) {
            lost.onLost();
        }
    }

    void attach(Link link) {
        this.link = link;
    }

    void detach() {
        link = null;
        stopWaiting();
    }

    void receive(byte[] frame) {
        int length = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
        int code = ((frame[4] & 0xff) << 8) | (frame[5] & 0xff);
        String text = new String(frame, 6, length - 2, StandardCharsets.UTF_8);
        try {
            execute(code, text);
        } catch (JSONException | GeneralSecurityException | RuntimeException e) {
            answer(code, PARAM_ERROR, new JSONObject());
        }
    }

    private void execute(int code, String text) throws JSONException, GeneralSecurityException {
        JSONObject req = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        JSONObject res = new JSONObject();
        switch (code) {
            case SmitSdkScript.CODE_START:
                break;
            case SmitSdkScript.CODE_CANCEL:
                stopWaiting();
                break;
            case 0x222b: // device info
                res.put("sn", "GWV-206").put("device_sn", DEVICE_SN).put("KeyPad", "1")
                        .put("app_version", "2.0.8").put("hw_version", "206");
                break;
            case 0x4016: { // read parameters
                JSONArray tags = new JSONArray(text);
                StringBuilder data = new StringBuilder();
                for (int i = 0; i < tags.length(); i++) {
                    int tag = tags.getJSONObject(i).getInt("tag");
                    String value = params.get(tag);
                    if (value != null) {
                        data.append(Integer.toHexString(tag)).append(String.format("%02x", value.length() / 2)).append(value);
                    }
                }
                res.put("data", data.toString());
                break;
            }
            case 0x4015: { // write parameters
                JSONArray tags = new JSONArray(text);
                for (int i = 0; i < tags.length(); i++) {
                    JSONObject tag = tags.getJSONObject(i);
                    params.put(tag.getInt("tag"), tag.getString("value"));
                }
                break;
            }
            case 0x2238: { // load a work key under a master key
                byte[] tmk = masterKeys.get(req.getInt("tmk_index"));
                if (tmk == null) {
                    answer(code, NO_KEY, res);
                    return;
                }
                byte[] key = des(tmk, ByteCodec.fromHex(req.getString("wkey")), false);
                String checkValue = ByteCodec.toHex(des(key, new byte[8], true)).substring(0, 8);
                if (!checkValue.equalsIgnoreCase(req.getString("wkey_checksum"))) {
                    answer(code, CHECK_VALUE_ERROR, res);
                    return;
                }
                workKeys.put(req.getInt("key_type"), key);
                res.put("key_type", req.getInt("key_type"));
                break;
            }
            case 0x2244: // AID
                aids.add(req.getString("aid_data"));
                break;
            case 0x2243: // CA public key
                pubKeys.add(req.getString("pubkey_data"));
                break;
            case 0x2263: // wait for a card
                waitForCard(req);
                return;
            case 0x5013: { // data crypt
                byte[] key = workKeys.get(req.getInt("keyIndex") + 1);
                if (key == null) {
                    answer(code, NO_KEY, res);
                    return;
                }
                byte[] data = des(key, ByteCodec.fromHex(req.getString("cryptData")), req.getInt("enOrDec") == 2);
                res.put("encrypt_data", ByteCodec.toHex(data));
                break;
            }
            case 0x2234: { // PIN entry: the holder keys in TEST_PIN
                byte[] key = workKeys.get(18);
                if (key == null) {
                    answer(code, NO_KEY, res);
                    return;
                }
                res.put("psw_len", TEST_PIN.length()).put("pin_block", ByteCodec.toHex(des(key, pinBlock(TEST_PIN, req.getString("pan")), true)));
                break;
            }
            case 0x2237: { // MAC
                byte[] key = workKeys.get(req.getInt("key_index") + 1);
                if (key == null) {
                    answer(code, NO_KEY, res);
                    return;
                }
                res.put("MAC", ByteCodec.toHex(x919(key, ByteCodec.fromHex(req.getString("block_data")))));
                break;
            }
            case 0x2248: // second authorisation: the card takes the issuer's data of an approved trade, else declines
                if (req.optInt("trade_status") != 1 || req.optString("data").isEmpty()) {
                    answer(code, DECLINED, res);
                    return;
                }
                break;
            default:
                answer(code, UNSUPPORTED, res);
                return;
        }
        answer(code, OK, res);
    }

    private void waitForCard(JSONObject req) throws JSONException, GeneralSecurityException {
        final int code = 0x2263;
        if (card == CARD_NONE) {
            waiting = new Runnable() {
                @Override
                public void run() {
                    waiting = null;
                    answer(code, TIMEOUT, new JSONObject());
                }
            };
            waitingFor = req;
            handler.postDelayed(waiting, req.getInt("timeout") * 1000L);
            return;
        }
        JSONObject res = new JSONObject().put("card_tag", card);
        if (card == CARD_MAGNETIC) {
            String pan = this.pan != null ? this.pan : MAG_PAN;
            res.put("PAN", pan).put("track2", pan + "D28121010000000000")
                    .put("track3", "99" + pan + "D1561560000000000000003000000214000028121");
        } else {
            String pan = this.pan != null ? this.pan : IC_PAN;
            res.put("PAN", pan).put("track2", pan + "D28122200000000000").put("card_seq_No", "001")
                    .put("field_data", field55(Math.round(req.getDouble("amount") * 100), req.getInt("trade_type")));
        }
        answer(code, OK, res);
    }

    private void stopWaiting() {
        if (waiting != null) {
            handler.removeCallbacks(waiting);
            waiting = null;
        }
    }

    private void answer(int code, int status, JSONObject res) {
        if (link != null) {
            link.onFrame(SmitSdkScript.frame(code, status, res.toString()));
        }
    }

    /**
     * Field 55 of the test IC card, with its ARQC over the trade data.
     */
    private String field55(long amount, int tradeType) throws GeneralSecurityException {
        byte[] un = new byte[4];
        new Random().nextBytes(un);
        String amountHex = String.format("%012d", amount);
        String date = new SimpleDateFormat("yyMMdd").format(new Date());
        String atcHex = String.format("%04X", atc++);
        String type = tradeType == 2 ? "31" : "00";
        String cdol = amountHex + "000000000000" + "0156" + "0000000000" + "0156" + date + type + ByteCodec.toHex(un) + "7C00" + atcHex;
        byte[] arqc = x919(ByteCodec.fromHex(CARD_KEY), ByteCodec.fromHex(cdol));
        return "9F2608" + ByteCodec.toHex(arqc) + "9F270180" + "9F100807010103A0A00001"
                + "9F3704" + ByteCodec.toHex(un) + "9F3602" + atcHex + "95050000000000" + "9A03" + date
                + "9C01" + type + "9F0206" + amountHex + "5F2A020156" + "82027C00" + "9F1A020156"
                + "9F0306000000000000" + "9F3303E0E1C8" + "8408A000000333010101";
    }

    /**
     * ISO 9564 format 0: PIN field XOR the 12 PAN digits left of the check digit.
     */
    private static byte[] pinBlock(String pin, String pan) {
        byte[] pinField = ByteCodec.fromHex(String.format("%02d", pin.length()) + (pin + "FFFFFFFFFFFFFF").substring(0, 14));
        byte[] panField = ByteCodec.fromHex("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            pinField[i] ^= panField[i];
        }
        return pinField;
    }

    /**
     * ANSI X9.19: single-DES CBC under the left half over the data padded with zeros, the last
     * block decrypted under the right half and encrypted under the left again.
     */
    private static byte[] x919(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] left = Arrays.copyOfRange(key, 0, 8);
        byte[] right = Arrays.copyOfRange(key, 8, 16);
        byte[] block = new byte[8];
        for (int i = 0; i < data.length; i += 8) {
            for (int j = 0; j < 8 && i + j < data.length; j++) {
                block[j] ^= data[i + j];
            }
            block = des(left, block, true);
        }
        return des(left, des(right, block, false), true);
    }

    /**
     * DES (8-byte key) or two-key 3DES (16-byte key), ECB.
     */
    static byte[] des(byte[] key, byte[] data, boolean encrypt) throws GeneralSecurityException {
        Cipher cipher;
        if (key.length == 8) {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        } else {
            byte[] k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
            cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(k, "DESede"));
        }
        return cipher.doFinal(data);
    }
}
