package com.norlemex.android.swiper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;

import com.norlemex.android.util.Session2;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.concurrent.Callable;

import standin.server.MerchantServer;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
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

    /** The next screen the activity starts (waiting for it). */
    public static Intent next(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor("the next screen from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    public static final String LOGIN_SCREEN = "com.norlemex.android.swiper.login.LoginActivity";
    public static final String MAIN_SCREEN = "com.norlemex.android.swiper.MainActivity";

    /**
     * An app class by name: the screens are referenced by name so these tests compile before every
     * screen the app links to is in the build.
     */
    public static Class<? extends Activity> screen(String name) throws ClassNotFoundException {
        return Class.forName(name).asSubclass(Activity.class);
    }

    public static ActivityController<? extends Activity> openLogin() throws ClassNotFoundException {
        return Robolectric.buildActivity(screen(LOGIN_SCREEN)).setup();
    }

    public static Activity open(String name, Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(screen(name), intent).setup().get();
    }

    /** MainApp.getCurrentUser(): the logged-in session, or null. */
    public static Session2 currentUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return (Session2) app.getClass().getMethod("getCurrentUser").invoke(app);
    }

    /** MainActivity.getCurrentFragment()'s class name. */
    public static String currentTab(Activity main) throws Exception {
        Object fragment = main.getClass().getMethod("getCurrentFragment").invoke(main);
        return fragment == null ? null : fragment.getClass().getSimpleName();
    }

    /** Each view (its id, then its word) shows its word. */
    public static void shows(Activity screen, Object... idsAndWords) {
        for (int i = 0; i < idsAndWords.length; i += 2) {
            assertEquals(idsAndWords[i + 1], ((TextView) screen.findViewById((Integer) idsAndWords[i])).getText().toString());
        }
    }

    /** A password field: shows its hint and masks what is typed. */
    public static void passwordField(Activity screen, int id, String hint) {
        EditText field = (EditText) screen.findViewById(id);
        assertEquals(hint, String.valueOf(field.getHint()));
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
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
                    if (intent.getComponent() != null && MAIN_SCREEN.equals(intent.getComponent().getClassName())) {
                        next[0] = intent;
                    }
                }
                return next[0] != null;
            }
        });
        return next[0];
    }

    /**
     * The known merchant with no T+1 step done, logged in, photos ready to take: the qualification
     * status list.
     */
    public static Activity t1StatusList() throws Exception {
        server().store().users.get(LOGIN_NAME).t1Status = "0000";
        Intent loggedIn = logIn();
        photosReady();
        return open("com.norlemex.android.swiper.T1AuthMainActivity", loggedIn);
    }

    /** Waits until the server has sent the SMS code for the key (mobile/purpose); gives it. */
    public static String smsCode(final String key) throws Exception {
        waitFor("the SMS code", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server().store().smsCodes.containsKey(key);
            }
        });
        return server().store().smsCodes.get(key);
    }

    public static Store.Session serverSession() {
        return server().store().sessionOf(LOGIN_NAME);
    }

    private static int shots;

    /** A phone with its storage mounted and free, and the camera allowed (what the photo steps need). */
    public static void photosReady() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The device's media store as far as a camera intent needs it: Android converts a file:// output of
     * an app targeting 28 through MediaStore.scanFile into the content URI of the scanned file.
     */
    public static class MediaScanner extends android.content.ContentProvider {
        static final java.util.Map<Uri, String> FILES = new java.util.HashMap<>();

        @Override
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            Uri entry = Uri.parse("content://media/external/file/" + (FILES.size() + 1));
            FILES.put(entry, arg);
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, entry);
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The latest screen started for a result (the started ones are kept app-wide) whose class or action is the one named. */
    public static ShadowActivity.IntentForResult startedForResult(Activity host, String classOrAction) {
        ShadowActivity.IntentForResult found = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(host).getNextStartedActivityForResult()) != null; ) {
            if (classOrAction.equals(next.intent.getAction())
                    || next.intent.getComponent() != null && classOrAction.equals(next.intent.getComponent().getClassName())) {
                found = next;
            }
        }
        return found;
    }

    /**
     * What Android does once a screen opened for a result has finished: the opener gets its result
     * (receiveResult fails for a screen that was not opened for one).
     */
    public static void handBack(Activity opener, Intent opened, Activity finished) {
        org.junit.Assert.assertTrue(finished.getClass().getSimpleName() + " finished", finished.isFinishing());
        shadowOf(opener).receiveResult(opened, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Taps a photo slot and answers the camera it starts (after the camera-or-album choice where
     * one is offered) with a small JPEG written where the screen asked.
     */
    public static void takePhoto(Activity host, View slot) throws Exception {
        slot.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult camera = startedForResult(host, MediaStore.ACTION_IMAGE_CAPTURE);
        if (camera == null) {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            camera = startedForResult(host, MediaStore.ACTION_IMAGE_CAPTURE);
        }
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        String path = "content".equals(out.getScheme()) ? MediaScanner.FILES.get(out) : out.getPath();
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D pen = picture.createGraphics();
        pen.setColor(new java.awt.Color(0x3060A0 + 0x201008 * shots++)); // each shot a picture of its own
        pen.fillRect(0, 0, 64, 48);
        javax.imageio.ImageIO.write(picture, "jpg", new java.io.File(path));
        shadowOf(host).receiveResult(camera.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Searches the bank-branch picker the host has started, picks a row, confirms it and hands the result back. */
    public static void pickBranch(final Activity host, String keyword, final int row) throws Exception {
        final ShadowActivity.IntentForResult[] search = new ShadowActivity.IntentForResult[1];
        waitFor("the bank-branch search", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return (search[0] = startedForResult(host, "com.norlemex.android.swiper.CNAPSActivity")) != null;
            }
        });
        ShadowActivity.IntentForResult started = search[0];
        final Activity picker = Robolectric.buildActivity(screen(started.intent.getComponent().getClassName()), started.intent)
                .setup().get();
        ((EditText) picker.findViewById(R.id.edit_bank_info)).setText(keyword);
        picker.findViewById(R.id.iv_bank_info_search).performClick();
        final ListView branches = (ListView) picker.findViewById(R.id.cnap_listview);
        waitFor("the branches", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return branches.getAdapter().getCount() - branches.getFooterViewsCount() > row;
            }
        });
        branches.performItemClick(branches.getAdapter().getView(row, null, branches), row, row);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        handBack(host, started.intent, picker);
    }

    /** The review state a row of a qualification status list shows. */
    public static String status(ListView rows, int row) {
        return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.auth_main_item_tv_verification_status))
                .getText().toString();
    }

    /** Taps a row of the status list and opens the step screen it starts. */
    public static Activity openStep(Activity list, ListView rows, int row) throws Exception {
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        Intent step = shadowOf(list).getNextStartedActivity();
        assertEquals(row, step.getIntExtra("type", -2));
        Activity screen = open(step.getComponent().getClassName(), step);
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Presses the step's submit button and waits for the server's answer: the "上传成功" dialog, then OK. */
    public static void upload(Activity step, int button) throws Exception {
        final Dialog before = ShadowAlertDialog.getLatestDialog();
        step.findViewById(button).performClick();
        waitFor("the upload's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowAlertDialog.getLatestDialog();
                return latest != before && latest instanceof AlertDialog && latest.isShowing();
            }
        });
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
