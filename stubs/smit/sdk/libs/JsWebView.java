// Stand-in for the SDK's JavaScript bridge web view (closed, not on any registry). The SDK loads its
// business script assets/js/file/smit-sdk-js-v2.0.8.js into it; that script is closed and absent,
// and Robolectric's WebView runs no script, so a page naming it gets SmitSdkScript, a Java
// stand-in of the script, instead.
package smit.sdk.libs;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

public class JsWebView extends WebView {
    private final Map<String, JsFunctionCallback> functions = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SmitSdkScript script;

    public JsWebView(Context context) {
        super(context);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        script = data != null && data.contains("smit-sdk-js") ? new SmitSdkScript(this) : null;
    }

    /**
     * Makes a Java function callable from the script under this name.
     */
    public void registerFunction(String name, JsFunctionCallback function) {
        functions.put(name, function);
    }

    /**
     * Calls a script function. As in a web view the script runs after the caller returns; it
     * answers through the registered Java functions, so callback is not used.
     */
    public void callFunction(final String name, final String data, JsResponseCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (script != null) {
                    script.call(name, data);
                }
            }
        });
    }

    /**
     * The script calls a registered Java function.
     */
    void callJava(String name, String data) {
        JsFunctionCallback function = functions.get(name);
        if (function != null) {
            function.onCall(data, null);
        }
    }
}
