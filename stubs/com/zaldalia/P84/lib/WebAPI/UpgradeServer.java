// Stand-in for the P84 vendor's online upgrade server (DCOnlineSrv/onlineUgrade/{upgrade,notify,snKeyVerify}),
// which can't be had. Listens on 127.0.0.1 only, on the port given (0 picks a free one); the SDK reaches it
// when its "HTTP" setting (SharedFile) holds url(). It answers from the firmware published to it and records
// what each reader reports back.
package com.zaldalia.P84.lib.WebAPI;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpgradeServer {

    private final HttpServer server;
    private volatile byte[] firmware;
    private volatile byte[] signature;
    private volatile String version;
    /** Reports of finished upgrades: sn, isEnc, encTkey, result. */
    public final List<Map<String, String>> notices = new CopyOnWriteArrayList<>();
    /** Readers whose key check passed. */
    public final Map<String, String> verified = new ConcurrentHashMap<>();

    public UpgradeServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/DCOnlineSrv/onlineUgrade/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Firmware offered to every reader whose version differs (version as hex, as the SDK compares it). */
    public void publish(byte[] firmware, byte[] signature, String versionHex) {
        this.firmware = firmware;
        this.signature = signature;
        this.version = versionHex;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String answer;
        try {
            JSONObject req = new JSONObject(read(ex.getRequestBody()));
            JSONObject res = new JSONObject();
            if (path.endsWith("/upgrade")) {
                upgrade(req, res);
            } else if (path.endsWith("/notify")) {
                Map<String, String> n = new ConcurrentHashMap<>();
                for (String k : new String[] {"sn", "isEnc", "encTkey", "result"}) {
                    n.put(k, req.optString(k, ""));
                }
                notices.add(n);
                res.put("code", "10000");
            } else if (path.endsWith("/snKeyVerify")) {
                boolean ok = req.optString("sn").length() > 0 && req.optString("randomNum").length() > 0;
                if (ok) {
                    verified.put(req.optString("sn"), req.optString("platformId"));
                }
                res.put("code", ok ? "10000" : "10002");
                if (!ok) {
                    fail(res, "校验失败");
                }
            } else {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            answer = res.toString();
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
            return;
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private void upgrade(JSONObject req, JSONObject res) throws Exception {
        byte[] fw = firmware;
        if (req.optString("sn").length() == 0) {
            res.put("code", "10002");
            fail(res, "设备序列号为空");
            return;
        }
        if (fw == null) {
            res.put("code", "10001");
            fail(res, "没有可用的升级");
            return;
        }
        Base64.Encoder b64 = Base64.getEncoder();
        String fwHex = hex(fw);
        String signHex = hex(signature);
        res.put("code", "10000");
        res.put("encFirmwareData", b64.encodeToString(fw));
        res.put("signData", b64.encodeToString(signature));
        res.put("version", b64.encodeToString(unhex(version)));
        res.put("digest", hex(sha1(unhex(fwHex + signHex + version))));
        res.put("dataLength", fw.length);
        res.put("fileSHA1", b64.encodeToString(sha1(fw)));
    }

    private static void fail(JSONObject res, String prompt) throws Exception {
        Base64.Encoder b64 = Base64.getEncoder();
        res.put("prompt", b64.encodeToString(prompt.getBytes(StandardCharsets.UTF_8)));
        res.put("desc", b64.encodeToString(prompt.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] sha1(byte[] b) throws Exception {
        return MessageDigest.getInstance("SHA1").digest(b);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bo.write(buf, 0, n);
        }
        return bo.toString("UTF-8");
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    private static byte[] unhex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        }
        return out;
    }
}
