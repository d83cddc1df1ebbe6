package com.norlemex.android.swiper;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.EditText;

import com.norlemex.android.swiper.login.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.Callable;

import standin.server.MerchantServer;
import standin.server.Store;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the app-core tests share: the stand-in server on the port of the base-URL resource, a known
 * merchant, the device's location service, and waiting for answers that arrive on the main looper.
 */
public final class AppTestSupport {

    public static final String LOGIN_NAME = "13800000000";
    public static final String PASSWORD = "abc12345";

    private AppTestSupport() {
    }

    /** The server of this JVM with the known user (a mobile merchant with a bound reader). */
    public static MerchantServer server() {
        MerchantServer server = MerchantServer.startDefault();
        if (!server.store().users.containsKey(LOGIN_NAME)) {
            server.registerUser(LOGIN_NAME, PASSWORD, "张三", "310101199001011234");
            server.bindReader(LOGIN_NAME, "AI15-9", "KSN0001", "AA:BB:CC:DD:EE:FF");
        }
        return server;
    }

    /**
     * The installed APK's signing certificate, as Android always has one: a test certificate here
     * (not the release one, so the splash's signature check fails as it must).
     */
    public static void signInstalledApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        java.io.InputStream in = app.getAssets().open("cneCertificate/server.cer");
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new android.content.pm.Signature[]{new android.content.pm.Signature(bytes.toByteArray())};
    }

    /** Location permission granted and a network fix available, as on a phone with location on. */
    public static void locationOn() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowLocationManager shadowLm = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        shadowLm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    public static void deliverFix() {
        Application app = RuntimeEnvironment.getApplication();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLongitude(121.47);
        location.setLatitude(31.23);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(location);
    }

    /** Runs the main looper until the condition holds; HTTP answers come from the server's threads. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    public static ActivityController<LoginActivity> openLogin() {
        return Robolectric.buildActivity(LoginActivity.class).setup();
    }

    /** Types the name and password into the login screen and presses 登录. */
    public static void submitLogin(Activity login, String name, String password) {
        ((EditText) login.findViewById(R.id.et_phone_number)).setText(name);
        ((EditText) login.findViewById(R.id.input_password_et_password)).setText(password);
        ((Button) login.findViewById(R.id.login)).performClick();
    }

    /** Logs the known user in through the login screen; gives the intent of the screen it opens. */
    public static Intent logIn() throws Exception {
        server();
        locationOn();
        final Activity login = openLogin().get();
        submitLogin(login, LOGIN_NAME, PASSWORD);
        deliverFix();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] next = new Intent[1];
        waitFor("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent intent;
                while ((intent = shadowOf(login).getNextStartedActivity()) != null) {
                    if (intent.getComponent() != null && MainActivity.class.getName().equals(intent.getComponent().getClassName())) {
                        next[0] = intent;
                    }
                }
                return next[0] != null;
            }
        });
        return next[0];
    }

    public static Store.Session serverSession() {
        return server().store().sessionOf(LOGIN_NAME);
    }
}
