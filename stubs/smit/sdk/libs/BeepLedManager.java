// Stand-in for the SDK's LED driver of the SM41 terminal (closed, reached through the terminal's
// system service): it logs the three LED states.
package smit.sdk.libs;

import android.content.Context;
import android.util.Log;

public class BeepLedManager {
    private static BeepLedManager instance;

    public static synchronized BeepLedManager getInstance(Context context) {
        if (instance == null) {
            instance = new BeepLedManager();
        }
        return instance;
    }

    public void setLeds(boolean led1, boolean led2, boolean led3) {
        Log.d("BeepLedManager", "leds " + led1 + " " + led2 + " " + led3);
    }
}
