package smit.sdk.libs;

/**
 * A Java function the script can call by name (JsWebView.registerFunction).
 */
public interface JsFunctionCallback {
    void onCall(String data, JsResponseCallback callback);
}
