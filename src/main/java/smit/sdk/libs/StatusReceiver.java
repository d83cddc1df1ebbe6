package smit.sdk.libs;

import android.content.Context;

/**
 * The web view that holds the SDK script.
 */
public class StatusReceiver extends JsWebView {

    public StatusReceiver(Context context) {
        super(context);
    }
}
