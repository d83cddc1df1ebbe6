// Stand-in for the TY device-configuration server (DeviceConfigsServer) that BluetoothConnector
// and BluetoothParamUtil ask for Bluetooth connection modes and audio parameters per phone
// model, and report failures to. Listens on 127.0.0.1 only, at the port of the setting
// "cylalix.config.port" (as BluetoothConnector reads it). It keeps what phones report: modes
// that failed per phone model, low-success reports and phones without audio support.
package com.cylalix.bluetooth.connect;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigServerStub {

    /** Connection modes in the order the server recommends them. */
    private static final int[] MODES = { 0x52, 0x51, 0x22, 0x12 };

    /** Audio readers the server has parameters for. */
    private static final String[] AUDIO_PRODUCTS = { "D20063240", "A10071623" };

    private HttpServer server;
    private final Map<String, Set<Integer>> failedModes = new HashMap<String, Set<Integer>>();
    public final List<Map<String, String>> lowSuccess = new ArrayList<Map<String, String>>();
    public final List<Map<String, String>> unsupportedPhones = new ArrayList<Map<String, String>>();

    public synchronized void start() throws IOException {
        int port = Integer.parseInt(System.getProperty("cylalix.config.port", "5001"));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/DeviceConfigsServer/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                String name = path.substring(path.lastIndexOf('/') + 1);
                Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
                String body = answer(name, q);
                byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    synchronized String answer(String name, Map<String, String> q) {
        String model = q.get("model");
        if ("queryBtParam".equals(name)) {
            Set<Integer> failed = failedModes.get(model);
            for (int mode : MODES) {
                if (failed == null || !failed.contains(mode)) {
                    return Integer.toHexString(mode);
                }
            }
            return null;
        }
        if ("uploadConnFailedPhone".equals(name)) {
            Set<Integer> failed = failedModes.get(model);
            if (failed == null) {
                failed = new HashSet<Integer>();
                failedModes.put(model, failed);
            }
            failed.add(Integer.parseInt(q.get("commType")));
            return "ok";
        }
        if ("uploadLowSuccessPhone".equals(name)) {
            lowSuccess.add(q);
            return "ok";
        }
        if ("uploadUnsupportPhone".equals(name)) {
            unsupportedPhones.add(q);
            return "ok";
        }
        if ("queryParam".equals(name)) {
            if (!"1".equals(q.get("type"))) {
                return "";
            }
            StringBuilder xml = new StringBuilder();
            for (String product : AUDIO_PRODUCTS) {
                xml.append("<config deviceType=\"").append(product).append("\" model=\"").append(model)
                        .append("\" SampleRate=\"44100\" PCMBuffer=\"4096\" MinAmplitude=\"2000\" Timeout=\"3000\"/>");
            }
            return xml.toString();
        }
        return null;
    }

    /** Modes phones of model reported as failing. */
    public synchronized Set<Integer> failedModes(String model) {
        Set<Integer> failed = failedModes.get(model);
        return failed == null ? new HashSet<Integer>() : new HashSet<Integer>(failed);
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (raw == null) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }
}
