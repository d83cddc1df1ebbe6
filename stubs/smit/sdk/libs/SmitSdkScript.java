// Stand-in for the SDK's closed business script assets/js/file/smit-sdk-js-v2.0.8.js (run in
// JsWebView): it turns the Java side's commands into frames for the reader and the reader's frames
// into results.
//   Start {"platform","customer_id","debug"} and Exec {"type","data"} each send one frame to
//   MsgToJava as hex; MsgFromJava takes the reader's answer frame (hex) and gives MsgToJava the
//   result: the answer's JSON fields plus "status", the reader's status byte as a number.
//   Frame: 02 | 00 | length of the data (2 bytes) | data | LRC (XOR of length and data) | 40.
//   Data of a command: code (2 bytes) + the request's JSON text; of an answer: code + status byte
//   + JSON text. The code is the message type, but the cancel (0x2252) goes out as DB08.
package smit.sdk.libs;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

class SmitSdkScript {
    static final int CODE_START = 0x0001;
    static final int CODE_CANCEL = 0xDB08;

    private final JsWebView page;

    SmitSdkScript(JsWebView page) {
        this.page = page;
    }

    void call(String function, String data) {
        try {
            if ("Start".equals(function)) {
                JSONObject start = new JSONObject(data);
                send(CODE_START, new JSONObject().put("customer_id", start.getInt("customer_id")).toString());
            } else if ("Exec".equals(function)) {
                JSONObject command = new JSONObject(data);
                int type = command.getInt("type");
                page.callJava("LOG", "Exec " + Integer.toHexString(type));
                send(type == 0x2252 ? CODE_CANCEL : type, command.isNull("data") ? "" : command.get("data").toString());
            } else if ("MsgFromJava".equals(function)) {
                byte[] frame = ByteCodec.fromHex(data);
                int length = ((frame[2] & 0xff) << 8) | (frame[3] & 0xff);
                String text = new String(frame, 7, length - 3, StandardCharsets.UTF_8);
                JSONObject result = text.length() == 0 ? new JSONObject() : new JSONObject(text);
                result.put("status", frame[6] & 0xff);
                page.callJava("MsgToJava", result.toString());
            }
        } catch (JSONException e) {
            page.callJava("LOG", "bad input to " + function + ": " + e.getMessage());
        }
    }

    private void send(int code, String json) {
        page.callJava("MsgToJava", ByteCodec.toHex(frame(code, -1, json)));
    }

    /**
     * A command frame (status -1) or an answer frame.
     */
    static byte[] frame(int code, int status, String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        int head = status < 0 ? 2 : 3;
        int length = head + text.length;
        byte[] frame = new byte[length + 6];
        frame[0] = 0x02;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        frame[4] = (byte) (code >> 8);
        frame[5] = (byte) code;
        if (status >= 0) {
            frame[6] = (byte) status;
        }
        System.arraycopy(text, 0, frame, 4 + head, text.length);
        byte lrc = 0;
        for (int i = 2; i < length + 4; i++) {
            lrc ^= frame[i];
        }
        frame[length + 4] = lrc;
        frame[length + 5] = 0x40;
        return frame;
    }
}
