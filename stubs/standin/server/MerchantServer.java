// Stands in for the merchant server (which can't be had): a plain HTTP server on 127.0.0.1 that
// answers the app's *.action endpoints from its own stored state, following the app's work-key,
// signature-header and AES-parameter scheme (RequestSigningInterceptor, AesCipher, RsaUtils).
// Protocol: GET /getWorkKey.action (headers NorlemexCaNonce/Timestamp/Device, signature sha1(nonce+ts+"zft"))
// hands out a 16-character key, RSA-encrypted to the client certificate of assets/cneCertificate/client.bks; the
// device id becomes the token. Other calls carry NorlemexCaToken and sha1(nonce+ts+key+"zft"); the parameters of
// EncryptOnlyForRequestParams are AES/CBC (key, IV "A-16-Byte-String", Base64). Answers are one flat JSON object
// {isSuccess, respCode, respMsg, respTime, respNo, ...}; a bad signature or a lost session answers UpdateKey: loginInter.
package standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class MerchantServer {

    public static final String PORT_PROPERTY = "standin.server.port";
    public static final int DEFAULT_PORT = 18080;
    static final long SESSION_IDLE_MS = 30 * 60 * 1000L;
    static final long CLOCK_SKEW_MS = 5 * 60 * 1000L;
    /** Request parameters the app AES-encrypts (EncryptOnlyForRequestParams). */
    static final String[] ENCRYPTED_PARAMS = {"oldPassword", "confirmPassword", "userId", "tokenPwd", "password",
            "loginName", "mobileNo", "mobile", "cardNo",
            // encrypted by the screens themselves (AesCipher.encrypt before addParam)
            "idNumber", "accountNo", "identityCard", "bankCard"};

    private static MerchantServer shared;

    /** Access level of an endpoint. */
    enum Access { OPEN, SIGNED, LOGIN }

    interface Endpoint {
        Object handle(Call call) throws Exception;
    }

    private final Store store = new Store();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private final Map<String, Access> access = new HashMap<>();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer http;
    private WealthEndpoints wealth;
    private PublicKey clientKey;

    /** The one server of this JVM, started on the port of the system property (default 18080, the port of the base-URL resources). */
    public static synchronized MerchantServer startDefault() {
        if (shared == null) {
            shared = start(Integer.getInteger(PORT_PROPERTY, DEFAULT_PORT));
        }
        return shared;
    }

    public static MerchantServer start(int port) {
        MerchantServer server = new MerchantServer();
        try {
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server cannot listen on 127.0.0.1:" + port, e);
        }
        server.http.createContext("/", server::serve);
        server.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        }));
        new CoreEndpoints(server).register();
        new PayEndpoints(server).register();
        new AccountEndpoints(server).register();
        new AuthEndpoints(server).register();
        new QrEndpoints(server).register();
        server.wealth = new WealthEndpoints(server);
        server.wealth.register();
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        synchronized (MerchantServer.class) {
            if (shared == this) {
                shared = null;
            }
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public Store store() {
        return store;
    }

    /** Registers a known user the app can log in as: T+1 verified; a mobile merchant once a reader is bound. */
    public Store.User registerUser(String loginName, String password, String name, String idNumber) {
        Store.User u = new Store.User();
        u.loginName = loginName;
        u.password = password;
        u.name = name;
        u.idNumber = idNumber;
        u.merchantNo = "8983100" + Crypto.randomDigits(8);
        u.merchantName = (name == null || name.isEmpty() ? loginName : name) + "的小店";
        u.terminalNo = Crypto.randomDigits(8);
        store.users.put(loginName, u);
        return u;
    }

    /** Binds a reader to the user, as /activeAndBindEquip.action would. */
    public Store.Reader bindReader(String loginName, String model, String ksnNo, String macAddress) {
        Store.Reader r = new Store.Reader();
        r.model = model;
        r.ksnNo = ksnNo;
        r.macAddress = macAddress;
        r.bluetooth = macAddress != null && !macAddress.isEmpty();
        r.deviceType = PayEndpoints.deviceTypeOf(model);
        // a reader bound before: in use, its opening deposit paid
        r.pledgePaid = true;
        store.users.get(loginName).reader = r;
        return r;
    }

    /** Adds a test card the server's issuer knows (PAN, PIN). */
    public Store.Card addCard(String cardNo, String pin, long balanceCents) {
        Store.Card c = new Store.Card();
        c.cardNo = cardNo;
        c.pin = pin;
        c.balance = balanceCents;
        store.cards.put(cardNo, c);
        return c;
    }

    /** The review of a submitted qualification step: T+1 steps 0-3 or D0 steps 0-1; a reason when refused. */
    public void review(String loginName, boolean d0, int step, boolean pass, String reason) {
        Store.User u = store.users.get(loginName);
        String status = d0 ? u.d0Status : u.t1Status;
        status = status.substring(0, step) + (pass ? '1' : '2') + status.substring(step + 1);
        if (d0) {
            u.d0Status = status;
            u.isMerchantD0 = status.equals("11");
            u.reasons.put(step == 0 ? "handIdCardReason" : "d0AccountReason", pass ? "" : reason);
        } else {
            u.t1Status = status;
            u.reasons.put(new String[]{"realReason", "merchantReason", "accountReason", "signatureReason"}[step], pass ? "" : reason);
        }
    }

    /** The customer pays (or refuses) a QR / UnionPay-QR order; a membership order opens the membership. */
    public Store.Sale payOrder(String orderNo, boolean paid) {
        for (Store.Sale s : store.allSales) {
            if (orderNo.equals(s.orderNo)) {
                s.status = paid ? "success" : "fail";
                for (Store.User u : store.users.values()) {
                    if (paid && "leaguer".equals(s.transType) && u.sales.contains(s)) {
                        u.openMembership();
                    }
                }
                return s;
            }
        }
        return null;
    }

    /** An unread message to the user; newsType 0 billboard, 1 notice (as MyMessageActivity groups them). */
    public Store.Message addMessage(String loginName, int newsType, String title, String content) {
        Store.Message m = new Store.Message();
        Store.User u = store.users.get(loginName);
        m.id = String.valueOf(u.messages.size() + 1);
        m.newsType = newsType;
        m.title = title;
        m.content = content;
        m.time = now();
        u.messages.add(m);
        return m;
    }

    /** Settled income into the merchant's wealth account (cents). */
    public void creditWealth(String loginName, long cents) {
        wealth.credit(loginName, cents);
    }

    /** A reader in stock that can only be activated with this 16-hex code. */
    public void addStockReader(String ksnNo, String activeCode) {
        store.activeCodes.put(ksnNo, activeCode);
    }

    /** The last SMS text the server sent to this mobile (codes are read from it by tests and the start). */
    public String lastSms(String mobile) {
        String text = null;
        synchronized (store.smsOutbox) {
            for (String[] sms : store.smsOutbox) {
                if (sms[0].equals(mobile)) {
                    text = sms[1];
                }
            }
        }
        return text;
    }

    public void setClientPublicKey(PublicKey key) {
        this.clientKey = key;
    }

    void route(String path, Access level, Endpoint endpoint) {
        endpoints.put(path, endpoint);
        access.put(path, level);
    }

    // ------------------------------------------------------------------ request handling

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/qr/")) {
                path = "/qr/";
            }
            Endpoint ep = endpoints.get(path);
            if (ep == null) {
                send(ex, 404, "text/plain", ("no such endpoint " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Call call = new Call(ex, readBody(ex));
            Object result = checkAccess(call, access.get(path));
            if (result == null && access.get(path) != Access.OPEN && olderThan(call.param("appVersion"), store.forceVersion)) {
                call.responseHeaders.set("ForcedToUpgrade", store.forceVersion);
            }
            if (result == null) {
                call.decryptParams(ENCRYPTED_PARAMS);
                result = ep.handle(call);
            }
            if (call.session != null) {
                call.session.lastActive = System.currentTimeMillis();
            }
            if (result instanceof Raw) {
                Raw raw = (Raw) result;
                send(ex, raw.status, raw.contentType, raw.body);
            } else {
                @SuppressWarnings("unchecked")
                Map<String, Object> json = (Map<String, Object>) result;
                send(ex, 200, "application/json;charset=UTF-8", gson.toJson(json).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json;charset=UTF-8", gson.toJson(fail("SYSTEM_ERROR", "系统异常，请稍后再试")).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** appVersion is "android.<product>.<versionName>"; true when its version is below min. */
    static boolean olderThan(String appVersion, String min) {
        if (appVersion == null) {
            return false;
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+(\\.\\d+)*)$").matcher(appVersion);
        if (!m.find()) {
            return false;
        }
        String[] a = m.group(1).split("\\.");
        String[] b = min.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    /** Null when the call may go on; else the answer to send instead. */
    private Object checkAccess(Call call, Access level) {
        if (level == Access.OPEN) {
            return null;
        }
        String token = call.header("NorlemexCaToken");
        Store.Session s = token == null ? null : store.sessions.get(token);
        if (s == null || !validSignature(call, s)) {
            call.responseHeaders.set("UpdateKey", "loginInter");
            return token != null && store.replacedTokens.contains(token)
                    ? fail("LOGIN_ELSEWHERE", "您的账号已在其他设备登录，请重新登录") : fail("SIGN_ERROR", "登录已失效，请重新登录");
        }
        call.session = s;
        call.key = s.signKey;
        if (level == Access.LOGIN) {
            if (s.user == null || System.currentTimeMillis() - s.lastActive > SESSION_IDLE_MS) {
                if (s.user != null) {
                    store.sessions.remove(token);
                }
                call.responseHeaders.set("UpdateKey", "loginInter");
                return fail("NO_SESSION", "登录超时，请重新登录");
            }
            call.user = s.user;
        }
        return null;
    }

    private boolean validSignature(Call call, Store.Session s) {
        String nonce = call.header("NorlemexCaNonce");
        String ts = call.header("NorlemexCaTimestamp");
        String sign = call.header("NorlemexCaSignature");
        if (nonce == null || ts == null || sign == null) {
            return false;
        }
        try {
            if (Math.abs(System.currentTimeMillis() - Long.parseLong(ts)) > CLOCK_SKEW_MS) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return sign.equalsIgnoreCase(Crypto.hash(nonce + ts + s.signKey + "zft")) && s.nonces.add(nonce);
    }

    /** The app's client key: the certificate of the first key entry in assets/cneCertificate/client.bks. */
    synchronized PublicKey clientKey() throws Exception {
        if (clientKey == null) {
            File file = new File(System.getProperty("standin.server.keystore", "src/main/assets/cneCertificate/client.bks"));
            String pw = System.getProperty("standin.server.keystorePassword");
            try {
                Security.addProvider((java.security.Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
                        .getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                // no BouncyCastle: only PKCS12/JKS keystores can be read
            }
            Exception last = null;
            for (String type : new String[]{"BKS", "PKCS12", "JKS"}) {
                try (InputStream in = new FileInputStream(file)) {
                    KeyStore ks = KeyStore.getInstance(type);
                    ks.load(in, pw == null ? null : pw.toCharArray());
                    for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
                        Certificate c = ks.getCertificate(e.nextElement());
                        if (c != null) {
                            clientKey = c.getPublicKey();
                            return clientKey;
                        }
                    }
                } catch (Exception e) {
                    last = e;
                }
            }
            throw new IllegalStateException("no client certificate in " + file, last);
        }
        return clientKey;
    }

    // ------------------------------------------------------------------ answers

    static String now() {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
    }

    /** A success envelope with the given fields (name, value, name, value, ...). */
    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = envelope(true, "SUCCESS", "成功");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> fail(String code, String msg) {
        return envelope(false, code, msg);
    }

    private static Map<String, Object> envelope(boolean success, String code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("isSuccess", success);
        m.put("respCode", code);
        m.put("respMsg", msg);
        m.put("respTime", now());
        m.put("respNo", 0);
        return m;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** A non-JSON answer (an image, a page, a text file). */
    static final class Raw {
        final int status;
        final String contentType;
        final byte[] body;

        Raw(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    // ------------------------------------------------------------------ one call

    /** One request: its parameters (query, form or multipart), files, headers and session. */
    static final class Call {
        final String method;
        final String path;
        final Headers headers;
        final Headers responseHeaders;
        final Map<String, String> params = new LinkedHashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        Store.Session session;
        Store.User user;
        String key;

        Call(HttpExchange ex, byte[] body) {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getPath();
            headers = ex.getRequestHeaders();
            responseHeaders = ex.getResponseHeaders();
            parseUrlEncoded(ex.getRequestURI().getRawQuery());
            String type = headers.getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else if (body.length > 0) {
                parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
            }
        }

        String header(String name) {
            return headers.getFirst(name);
        }

        String param(String name) {
            return params.get(name);
        }

        String param(String name, String def) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        /** Encrypts a response field the app AES-decrypts (EncryptOnlyForResponseParams). */
        String enc(String value) {
            return key == null ? value : Crypto.aesEncrypt(value, key);
        }

        void decryptParams(String[] names) {
            if (key == null) {
                return;
            }
            for (String n : names) {
                String v = params.get(n);
                if (v != null && !v.isEmpty()) {
                    String plain = Crypto.aesDecrypt(v, key);
                    if (plain != null) {
                        params.put(n, plain);
                    }
                }
            }
        }

        private void parseUrlEncoded(String s) {
            if (s == null || s.isEmpty()) {
                return;
            }
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        private void parseMultipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String delim = "--" + boundary;
            for (String part : text.split(java.util.regex.Pattern.quote(delim))) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) {
                    continue;
                }
                String head = part.substring(0, headEnd);
                String content = part.substring(headEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
                if (!m.find()) {
                    continue;
                }
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename=")) {
                    files.put(m.group(1), bytes);
                } else {
                    params.put(m.group(1), new String(bytes, StandardCharsets.UTF_8));
                }
            }
        }
    }
}
