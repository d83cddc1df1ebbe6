/*
 * Each test starts a local MerchantServer, gives it a freshly generated client RSA public key and
 * registers one user, then fetches the work key and installs it in AesCipher before any test body
 * runs. Every request goes through body(), which URL-encodes the parameters into the query for GET
 * or into the body for POST, and parses the reply as the app's ApiResponse envelope. signed() adds
 * headers whose signature hashes the nonce, timestamp and work key, so it depends on setUp having
 * filled token and signKey. The tests cover a login, the screens' beans parsed by Gson, and a sale
 * whose MAC covers MacUtils' block.
 */
package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.gson.Gson;
import com.norlemex.android.bean.FeeBean;
import com.norlemex.android.bean.SystemMccBean;
import com.norlemex.android.bean.VipBean;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.util.AesCipher;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.MacUtils;
import com.norlemex.android.util.RsaUtils;
import com.norlemex.android.util.Sha1Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * The app's own key and parameter crypto (RsaUtils, AesCipher, Sha1Utils as the signature hash,
 * MacUtils) and its envelope parsing (ApiResponse) against the stand-in merchant server, sent the
 * way RequestSigningInterceptor sends them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppCryptoAgainstServerTest {

    private MerchantServer server;
    private String token;
    private String signKey;

    @Before
    public void setUp() throws Exception {
        // start(0) is paired with baseUrl(), so requests go to whatever address the server reports
        // rather than a fixed port.
        server = MerchantServer.start(0);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair client = generator.generateKeyPair();
        // The key must be registered before getWorkKey, because the signKey in the reply is
        // RSA-encrypted for it and only the matching private key can decrypt it below.
        server.setClientPublicKey(client.getPublic());
        server.registerUser("13900000001", "Pay2468x", "李四", "310101199001011234");

        // the work key: pair-signed fetch, RSA-decrypted with the client's private key
        token = Sha1Utils.sha1("device" + System.nanoTime());
        String nonce = Sha1Utils.sha1("nonce" + System.nanoTime());
        String ts = String.valueOf(System.currentTimeMillis());
        Map<String, String> headers = new HashMap<>();
        headers.put("NorlemexCaNonce", nonce);
        headers.put("NorlemexCaTimestamp", ts);
        headers.put("NorlemexCaDevice", token);
        // No work key exists yet, so this signature covers only the nonce, the timestamp and the
        // fixed suffix.
        headers.put("NorlemexCaSignature", Sha1Utils.sha1(nonce + ts + "zft"));
        ApiResponse key = send("GET", "/getWorkKey.action", new HashMap<String, String>(), headers);
        // signKey arrives Base64-encoded and is decoded before RSA decryption. The plain key then
        // serves both as the AES key for parameters and as part of every later signature.
        signKey = RsaUtils.decryptRsa(client.getPrivate(), Base64.decode(key.data.getString("signKey"), Base64.DEFAULT));
        AesCipher.setKey(signKey);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ApiResponse send(String method, String path, Map<String, String> params, Map<String, String> headers) throws Exception {
        return new ApiResponse(JsonObjectWrapper.wrap(new JSONObject(body(method, path, params, headers))));
    }

    private String body(String method, String path, Map<String, String> params, Map<String, String> headers) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Only values are encoded; keys go out as they stand, and no '&' precedes the first
            // pair. For example, {a: "1 2"} gives "a=1+2".
            query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        boolean get = method.equals("GET");
        // For GET the parameters follow '?', so an empty map still leaves a trailing '?'. For POST
        // the URL carries no query.
        HttpURLConnection conn = (HttpURLConnection) new URL(server.baseUrl() + path + (get ? "?" + query : "")).openConnection();
        conn.setRequestMethod(method);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            conn.setRequestProperty(h.getKey(), h.getValue());
        }
        if (!get) {
            // setDoOutput has to come before getOutputStream, which HttpURLConnection otherwise
            // refuses with a ProtocolException.
            conn.setDoOutput(true);
            conn.getOutputStream().write(query.toString().getBytes("UTF-8"));
        }
        // getInputStream throws on a 4xx or 5xx status, so a server error fails the test instead
        // of being parsed as an envelope.
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            body.write(buf, 0, n);
        }
        return body.toString("UTF-8");
    }

    /** A call signed with the work key: hash(nonce + timestamp + key + "zft"). */
    private ApiResponse signed(String path, Map<String, String> params) throws Exception {
        return new ApiResponse(JsonObjectWrapper.wrap(new JSONObject(signedBody(path, params))));
    }

    private String signedBody(String path, Map<String, String> params) throws Exception {
        // nanoTime makes each call's nonce differ, even for two calls within the same millisecond.
        String nonce = Sha1Utils.sha1("n" + System.nanoTime());
        String ts = String.valueOf(System.currentTimeMillis());
        Map<String, String> headers = new HashMap<>();
        headers.put("NorlemexCaKey", "YOUR_CA_KEY");
        headers.put("NorlemexCaNonce", nonce);
        headers.put("NorlemexCaTimestamp", ts);
        headers.put("NorlemexCaToken", token);
        headers.put("NorlemexCaSignature", Sha1Utils.sha1(nonce + ts + signKey + "zft"));
        return body("POST", path, params, headers);
    }

    private ApiResponse login() throws Exception {
        Map<String, String> p = new HashMap<>();
        // loginName and userId carry the same phone number, both encrypted with the work key,
        // while type goes out in the clear.
        p.put("loginName", AesCipher.encrypt("13900000001"));
        p.put("userId", AesCipher.encrypt("13900000001"));
        p.put("password", AesCipher.encrypt("Pay2468x"));
        p.put("type", "pwd");
        return signed("/login.action", p);
    }

    @Test
    public void workKeyFromRsaUtilsCarriesTheAesParametersOfALogin() throws Exception {
        ApiResponse res = login();

        assertTrue(res.respMsg, res.success);
        assertEquals("SUCCESS", res.respCode);
        // A match with the stored token shows the server encrypted its reply with the same work
        // key the client installed.
        assertEquals(server.store().users.get("13900000001").loginToken, AesCipher.decrypt(res.data.getString("loginToken")));
        assertEquals("310101199001011234", AesCipher.decrypt(res.data.getString("identityCard")));
    }

    @Test
    public void beansTheScreensParseReadTheServersAnswers() throws Exception {
        login();
        Gson gson = new Gson();
        Map<String, String> page = new HashMap<>();
        page.put("mccId", "5812");
        page.put("pageNo", "3");
        page.put("pageSize", "10");

        // signedBody hands over the raw reply, so Gson maps the whole envelope straight onto each
        // bean.
        FeeBean fee = gson.fromJson(signedBody("/getFee.action", new HashMap<String, String>()), FeeBean.class);
        VipBean vip = gson.fromJson(signedBody("/getLeaguerInfo.action", new HashMap<String, String>()), VipBean.class);
        // The assertions below expect page 3 of size 10 to be the last page, holding 3 merchants,
        // the first with id 21.
        SystemMccBean merchants = gson.fromJson(signedBody("/getAcqMerchantList.action", page), SystemMccBean.class);

        assertTrue(fee.isSuccess);
        assertEquals(server.store().users.get("13900000001").feeRate, fee.tnMerchantCreditFee);
        assertEquals("unOpen", vip.leaguerStatus);
        assertEquals(9900L, vip.leaguer.price);
        assertEquals(3, merchants.bottomPageNo);
        assertEquals(3, merchants.list.size());
        assertEquals(21, merchants.list.get(0).acqMerchantId);
    }

    /** A sale as TradingActivity sends it: MacUtils' XOR block, under the MAC key of the sign-in. */
    private ApiResponse sale(String amount, boolean changedAfterMac) throws Exception {
        // Each sale does its own sign-in, so the two sales in the test each derive their keys from
        // a fresh reply.
        ApiResponse signin = signed("/signin.action", new HashMap<String, String>());
        String keyValue = signin.data.getChild("device").getString("keyValue");
        byte[] tmk = Crypto.unhex(Store.DEFAULT_MASTER_KEY);
        // The first 32 hex characters, 16 bytes, of keyValue are triple-DES-decrypted under the
        // terminal master key from Store.
        byte[] pinKey = Crypto.des3(Cipher.DECRYPT_MODE, tmk, Crypto.unhex(keyValue.substring(0, 32)));
        byte[] macKey = pinKey;       // one work key serves as PIN, MAC and track key
        byte[] trackKey = pinKey;
        Map<String, String> p = new HashMap<>();
        p.put("amount", amount);
        p.put("currency", "CNY");
        p.put("encTracks", Crypto.hex(Crypto.des3(Cipher.ENCRYPT_MODE, trackKey, Crypto.unhex("6222021234567890123D2512101FFFFF"))));
        p.put("ksnNo", "KSN0009");
        // The PIN block combines the PIN with the card number and is then encrypted under the PIN
        // key.
        p.put("encPinblock", Crypto.hex(Crypto.des3(Cipher.ENCRYPT_MODE, pinKey, Crypto.pinBlock("246810", "6222021234567890123"))));
        p.put("position", "121.47,31.23");
        p.put("reqNo", "7");
        p.put("userId", "13900000001");
        // The MAC is taken before checksum is added and while userId is still plain, so it covers
        // the parameters without the checksum. The order of these lines matters.
        String mac = Crypto.hex(Crypto.des3(Cipher.ENCRYPT_MODE, macKey, MacUtils.buildKeyBytes(p, 8)));
        p.put("checksum", mac);
        p.put("userId", AesCipher.encrypt("13900000001"));
        if (changedAfterMac) {
            // For example, "2500" becomes "25000" after the MAC is taken, so the checksum no
            // longer matches the parameters sent.
            p.put("amount", amount + "0");
        }
        return signed("/sale.action", p);
    }

    @Test
    public void saleMacOverMacUtilsBlockIsCheckedAndAChangedSaleRefused() throws Exception {
        login();
        // The bound KSN is the one the sale sends in ksnNo.
        server.bindReader("13900000001", "AI15-9", "KSN0009", "AA:BB:CC:DD:EE:09");
        Store.Card card = server.addCard("6222021234567890123", "246810", 100000);

        // The changed sale goes first and is refused, so only the second sale moves money: 100000
        // - 2500 = 97500, with one recorded sale.
        ApiResponse changed = sale("2500", true);
        ApiResponse res = sale("2500", false);

        assertFalse(changed.success);
        assertEquals("A0", changed.data.getString("resultCode"));
        assertTrue(res.respMsg, res.success);
        assertEquals(2500L, res.data.getLong("amount"));
        assertEquals(97500L, card.balance);
        assertEquals(1, server.store().users.get("13900000001").sales.size());
    }
}
