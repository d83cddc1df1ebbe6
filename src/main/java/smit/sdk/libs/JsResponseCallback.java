package smit.sdk.libs;

/**
 * The answer of the other side to one call across the bridge.
 */
public interface JsResponseCallback {
    void onResponse(String data);
}
