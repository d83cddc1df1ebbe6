package smit.sdk.libs;

import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {

    /**
     * The script reports the reader's status byte as a number; callers get it as two lower-case
     * hex digits ("00", "92", "8e"). The other fields pass unchanged.
     */
    public static String parse(String result) {
        try {
            JSONObject json = new JSONObject(result);
            if (json.has("status")) {
                json.put("status", String.format("%02x", json.getInt("status")));
            }
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return result;
        }
    }
}
