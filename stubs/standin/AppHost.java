// Host side of the start command (standin.Start under src/test runs it in Robolectric): starts the
// stand-in merchant server with a demo merchant, and writes out what a screen shows.
package standin;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import standin.server.MerchantServer;
import standin.server.Store;

public class AppHost {

    public static final String DEMO_LOGIN = "13800000000";
    public static final String DEMO_PASSWORD = "abc12345";

    /** The server of this JVM (port from standin.server.port, default that of the base-URL resources) with the demo merchant. */
    public static MerchantServer startServer() {
        MerchantServer server = MerchantServer.startDefault();
        if (!server.store().users.containsKey(DEMO_LOGIN)) {
            Store.User user = server.registerUser(DEMO_LOGIN, DEMO_PASSWORD, "张三", "310101199001011234");
            user.creditCardBound = true;
            server.bindReader(DEMO_LOGIN, "AI15-9", "KSN0001", "AA:BB:CC:DD:EE:FF");
        }
        return server;
    }

    /** The screen's visible texts, top to bottom: "[title]", texts, "<hint>" of empty fields, "(button)". */
    public static String describe(Activity activity) {
        StringBuilder out = new StringBuilder();
        out.append("== ").append(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText edit = (EditText) view;
            String text = edit.getText().toString();
            out.append("  [").append(text.isEmpty() ? "<" + edit.getHint() + ">" : text).append("]\n");
        } else if (view instanceof android.widget.Button) {
            out.append("  (").append(((TextView) view).getText()).append(")\n");
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append("  ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }
}
