package smit.sdk.libs;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds the text handed to the SDK script and tells its outputs apart. The script emits two
 * kinds of text: hex frames for the reader and, once a command is done, its result as a JSON
 * object.
 */
public class CommandBuilder {

    /**
     * {"type":message type,"data":the request's JSON (object or array), or null}.
     */
    public String buildCommand(int type, String data) {
        JSONObject command = new JSONObject();
        try {
            command.put("type", type);
            command.put("data", data == null ? JSONObject.NULL : new JSONTokener(data).nextValue());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Request data is not valid JSON", e);
        }
        return command.toString();
    }

    public String buildStartCommand(int platform, int customerId, int debug) {
        JSONObject command = new JSONObject();
        try {
            command.put("platform", platform);
            command.put("customer_id", customerId);
            command.put("debug", debug);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return command.toString();
    }

    public boolean isResult(String message) {
        return message != null && message.trim().startsWith("{");
    }

    public boolean isUpdateSchedule(String message) {
        try {
            return isResult(message) && new JSONObject(message).has("schedule");
        } catch (JSONException e) {
            return false;
        }
    }
}
