/*
 * Exercises fingerprint login under Robolectric with a shadowed FingerprintManager. Before each
 * test the shadow reports hardware and one enrolled finger, and the local user row is removed so
 * the switch starts off. flipAndCheckPassword presses the settings switch and submits the password
 * on the check screen it opens. switchOnWithOneTouch then waits for the sensor dialog fragment,
 * fires one successful authentication and returns the screen name that the finishing check
 * screen's result carries. switchOn builds a new settings screen to read the stored switch state.
 * The login test changes the server's password before touching the sensor, so a successful login
 * shows the saved token was used.
 */
package com.norlemex.android.swiper.fingerPrint;

import static com.norlemex.android.swiper.AppTestSupport.next;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norlemex.android.swiper.AppTestSupport;
import com.norlemex.android.swiper.PassAuthenticationActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.SecurityManagerActivity;
import com.norlemex.android.swiper.login.LoginActivity;
import com.norlemex.android.swiper.login.TouchLoginActivity;
import com.norlemex.android.ui.UILayer;
import com.norlemex.android.util.CryptoUtils;
import com.norlemex.android.util.UserDbHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The fingerprint: switched on after the password check with one touch of the sensor (the
 * Robolectric fingerprint shadow), used for the next login, switched off again.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    /**
     * The shadow of the application's FingerprintManager; tests make its next authentication
     * succeed or fail through it.
     */
    private ShadowFingerprintManager sensor;

    @Before
    public void sensorWithOneFinger() {
        FingerprintManager fm = (FingerprintManager) RuntimeEnvironment.getApplication().getSystemService(Context.FINGERPRINT_SERVICE);
        sensor = Shadow.extract(fm);
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        // The local row is keyed by the encrypted login name; removing it clears a fingerprint
        // setting left by an earlier test in the same JVM.
        UserDbHelper.deleteUser(CryptoUtils.encrypt(AppTestSupport.LOGIN_NAME));
    }


    /**
     * Waits until the screen is finishing, then reads the screen name its result intent carries
     * under UILayer.EXTRA_ACTIVITY_NAME.
     */
    private static String backTo(final Activity from) throws Exception {
        AppTestSupport.waitFor(from.getClass().getSimpleName() + " to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return from.isFinishing();
            }
        });
        return shadowOf(from).getResultIntent().getStringExtra(UILayer.EXTRA_ACTIVITY_NAME);
    }

    /** The switch pressed on the fingerprint settings; the password check screen it opens, password sent. */
    private static Activity flipAndCheckPassword() throws Exception {
        Activity manager = Robolectric.buildActivity(TouchManagerActivity.class).setup().get();
        AppTestSupport.shows(manager, R.id.touch_switch, "开启指纹登录");
        CheckBox box = (CheckBox) manager.findViewById(R.id.touch_switch);
        // The box is marked pressed before the click, as a finger would leave it.
        box.setPressed(true);
        box.performClick();
        // next(manager) is the intent the switch started: the password check screen.
        Activity auth = AppTestSupport.open(PassAuthenticationActivity.class.getName(), next(manager));
        AppTestSupport.shows(auth, R.id.authentic_button, "验证");
        AppTestSupport.passwordField(auth, R.id.authentic_edit, "请输入登录密码");
        ((EditText) auth.findViewById(R.id.authentic_edit)).setText(AppTestSupport.PASSWORD);
        auth.findViewById(R.id.authentic_button).performClick();
        return auth;
    }

    /** Switched on: password checked, the sensor dialog touched once; gives the screen it goes back to. */
    private String switchOnWithOneTouch() throws Exception {
        final Activity auth = flipAndCheckPassword();
        AppTestSupport.waitFor("the sensor dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The sensor dialog is a TouchSetFragment added under its class name as tag.
                return auth.getFragmentManager().findFragmentByTag(TouchSetFragment.class.getName()) != null;
            }
        });
        // Before any touch the dialog asks for the finger and offers to cancel.
        Dialog dialog = ((TouchSetFragment) auth.getFragmentManager().findFragmentByTag(TouchSetFragment.class.getName())).getDialog();
        assertEquals("请验证指纹", ((TextView) dialog.findViewById(R.id.touch_result_tip)).getText().toString());
        assertEquals("取消", ((TextView) dialog.findViewById(R.id.touch_result_cancel)).getText().toString());
        // One successful touch; afterwards the check screen is expected to finish and name where
        // it returns.
        sensor.authenticationSucceeds();
        return backTo(auth);
    }

    private static boolean switchOn() {
        // A newly built screen, so the checkbox shows the stored setting rather than an older
        // screen's state.
        Activity manager = Robolectric.buildActivity(TouchManagerActivity.class).setup().get();
        return ((CheckBox) manager.findViewById(R.id.touch_switch)).isChecked();
    }

    @Test
    public void fingerprintOnThenLogsInThenOff() throws Exception {
        AppTestSupport.open(AppTestSupport.MAIN_SCREEN, AppTestSupport.logIn());
        // 我的 → 安全中心: both rows named; the fingerprint row opens its settings.
        Activity security = Robolectric.buildActivity(SecurityManagerActivity.class).setup().get();
        AppTestSupport.shows(security, R.id.gesture, "手势密码", R.id.fingerPrint, "指纹登录");
        security.findViewById(R.id.fingerPrint).performClick();
        assertEquals(TouchManagerActivity.class.getName(), next(security).getComponent().getClassName());
        // Off at the start, because the user row was removed before the test.
        assertFalse(switchOn());

        assertEquals(TouchManagerActivity.class.getName(), switchOnWithOneTouch());
        assertTrue(switchOn());

        // The next start: the login screen hands over to the sensor, which logs in with the token.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent touchLogin = next(login);
        assertEquals(TouchLoginActivity.class.getName(), touchLogin.getComponent().getClassName());
        Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        // The server's password is changed before the sensor login, so success can come only from
        // the token kept since the password login; finally restores it for later tests.
        user.password = "changed-elsewhere1";
        try {
            Activity touch = AppTestSupport.open(TouchLoginActivity.class.getName(), touchLogin);
            sensor.authenticationSucceeds();
            AppTestSupport.deliverFix();
            assertEquals(AppTestSupport.MAIN_SCREEN, next(touch).getComponent().getClassName());
            assertNotNull(AppTestSupport.serverSession());
        } finally {
            user.password = AppTestSupport.PASSWORD;
        }

        // Flipping the switch again and passing the password check switches fingerprint off and
        // returns to the settings without a sensor dialog.
        assertEquals(TouchManagerActivity.class.getName(), backTo(flipAndCheckPassword()));
        assertFalse(switchOn());
    }

    @Test
    public void wrongPasswordLeavesTheSettingAndFailedTouchesGoToPasswordLogin() throws Exception {
        AppTestSupport.open(AppTestSupport.MAIN_SCREEN, AppTestSupport.logIn());
        Activity manager = Robolectric.buildActivity(TouchManagerActivity.class).setup().get();
        CheckBox box = (CheckBox) manager.findViewById(R.id.touch_switch);
        box.setPressed(true);
        box.performClick();
        final Activity auth = AppTestSupport.open(PassAuthenticationActivity.class.getName(), next(manager));
        ((EditText) auth.findViewById(R.id.authentic_edit)).setText("not-my-pass1");
        auth.findViewById(R.id.authentic_button).performClick();
        AppTestSupport.waitFor("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "登录密码错误".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        });
        // A wrong password keeps the check screen open, adds no sensor dialog and leaves the
        // switch off.
        assertFalse(auth.isFinishing());
        assertTrue(auth.getFragmentManager().findFragmentByTag(TouchSetFragment.class.getName()) == null);
        assertFalse(switchOn());

        // Switched on the right way, then five failed touches at login.
        switchOnWithOneTouch();
        // The touch login screen is opened with an empty intent; it works from the stored setting
        // alone.
        Activity touch = AppTestSupport.open(TouchLoginActivity.class.getName(), new Intent());
        // Five failed touches, each followed by idling the main looper so the app handles one
        // failure before the next; after the fifth the screen starts password login.
        for (int i = 0; i < 5; i++) {
            sensor.authenticationFails();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        Intent password = next(touch);
        assertEquals(LoginActivity.class.getName(), password.getComponent().getClassName());
        // The "way" extra set to "pass" marks the password login route.
        assertEquals("pass", password.getStringExtra("way"));
    }

    @Test
    public void withoutALoginTheSettingsGoBackToLogin() throws Exception {
        // Without a login in this test, the settings screen finishes at once and names the main
        // screen as its destination.
        Activity manager = Robolectric.buildActivity(TouchManagerActivity.class).setup().get();
        assertEquals(AppTestSupport.MAIN_SCREEN, backTo(manager));
    }
}
