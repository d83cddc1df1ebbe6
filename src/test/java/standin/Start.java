package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.norlemex.android.swiper.AppTestSupport;
import com.norlemex.android.swiper.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app in Robolectric as Android does (MainApp, then the
 * launcher activity) with the stand-in server, or opens the screen named by -Dscreen instead
 * ("login", "main" = after the demo merchant's login, or an activity class name), and prints what
 * the screen shows. Not a test of its own: surefire runs it only when named (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        AppTestSupport.signInstalledApk();
        String screen = System.getProperty("screen", "");
        Activity activity;
        if (screen.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
            Class<? extends Activity> cls = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, launcher).setup().get();
        } else if ("main".equals(screen)) {
            Intent main = AppTestSupport.logIn();
            activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        } else {
            String name = "login".equals(screen) ? "com.norlemex.android.swiper.login.LoginActivity"
                    : screen.contains(".") ? screen : "com.norlemex.android.swiper." + screen;
            activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup().get();
        }
        // Let answers from the server arrive and short timers run.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        StringBuilder out = new StringBuilder(AppHost.describe(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("  dialog: ").append(shadowOf(dialog).getMessage()).append('\n');
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append("  toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        System.out.println(out);
    }
}
