/*
 * Exercises gesture-password set, login, reset and switch-off under Robolectric on a fixed
 * phone-sized screen. draw() feeds a LockPatternView touch events at the pixel positions of its
 * cells, read from its private cells grid by reflection, so the view's own hit testing decides the
 * pattern. Switching on always runs settings switch, password check, then the set screen drawn
 * twice; gestureSet() repeats that chain, and storedGesture() reads the result from the local user
 * table, whose row is removed before each test. Screens are followed through the next started
 * intent or the name backTo() reads from a finishing screen's result. The last test swaps the key
 * in the local_key preferences to show that CryptoUtils output depends on it.
 */
package com.norlemex.android.swiper.gesture;

import static com.norlemex.android.swiper.AppTestSupport.next;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.norlemex.android.swiper.AppTestSupport;
import com.norlemex.android.swiper.PassAuthenticationActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.login.GestureLoginActivity;
import com.norlemex.android.swiper.login.LoginActivity;
import com.norlemex.android.ui.UILayer;
import com.norlemex.android.util.CryptoUtils;
import com.norlemex.android.util.UserDbHelper;
import com.norlemex.android.views.gesture.LockPatternView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gesture: switched on from the security settings after the password check and drawn
 * twice, then the next start logs in with it; reset after the old one is drawn; switched off; too
 * many wrong draws at login go to password login. A phone-sized screen: the pattern view's hit
 * radius is a fixed 80 px.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class GestureTest {

    /**
     * Cells are numbered row * 3 + column: L_SHAPE runs down the left column (0, 3, 6) and then
     * right to 7; Z_SHAPE is the top row, the centre 4, then the whole bottom row.
     */
    private static final int[] L_SHAPE = {0, 3, 6, 7};
    private static final int[] Z_SHAPE = {0, 1, 2, 4, 6, 7, 8};

    /** A finger drawing through the cells (index = row * 3 + column). */
    private static void draw(Activity screen, int viewId, int... cells) throws Exception {
        LockPatternView view = (LockPatternView) screen.findViewById(viewId);
        // Cell positions come from the view's private cells array, so touches land where the view
        // itself placed the cells for this screen size.
        Field f = LockPatternView.class.getDeclaredField("cells");
        f.setAccessible(true);
        LockPatternView.Cell[][] grid = (LockPatternView.Cell[][]) f.get(view);
        // All events share one down time; event times step 1 ms per cell.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // Example: cell 7 is grid[7 / 3][7 % 3], which is grid[2][1], row 2, column 1.
            LockPatternView.Cell c = grid[cells[i] / 3][cells[i] % 3];
            // The first point is ACTION_DOWN and the others ACTION_MOVE, dispatched in the order
            // given.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    c.getPixelX(), c.getPixelY(), 0));
        }
        // ACTION_UP one step after the last move ends the pattern.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + cells.length, MotionEvent.ACTION_UP, 0, 0, 0));
    }


    /** The screen the finishing one goes back to (UILayer's "back to the named screen"). */
    static String backTo(final Activity from) throws Exception {
        AppTestSupport.waitFor(from.getClass().getSimpleName() + " to finish", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return from.isFinishing();
            }
        });
        return shadowOf(from).getResultIntent().getStringExtra(UILayer.EXTRA_ACTIVITY_NAME);
    }

    /** The check screen with the login password typed and sent. */
    static Activity passwordCheck(Intent check) throws Exception {
        Activity auth = AppTestSupport.open(PassAuthenticationActivity.class.getName(), check);
        ((EditText) auth.findViewById(R.id.authentic_edit)).setText(AppTestSupport.PASSWORD);
        auth.findViewById(R.id.authentic_button).performClick();
        return auth;
    }

    /** Logged in as after a start: the main screen has recorded the user for quick login. */
    static void loggedInOnMainScreen() throws Exception {
        AppTestSupport.open(AppTestSupport.MAIN_SCREEN, AppTestSupport.logIn());
    }

    private static Activity manager() throws Exception {
        // Each call builds a new settings screen, so its switch reflects the stored state.
        return Robolectric.buildActivity(GestureManagerActivity.class).setup().get();
    }

    private static void flip(Activity screen, int switchId) {
        CheckBox box = (CheckBox) screen.findViewById(switchId);
        box.setPressed(true);
        box.performClick();
    }

    private static String storedGesture() {
        // The gesture column of the row keyed by the encrypted login name; after switch-off it is
        // expected to be the empty string.
        return UserDbHelper.queryUser(CryptoUtils.encrypt(AppTestSupport.LOGIN_NAME)).gesture;
    }

    /** The app's database helper outlives a test in this JVM: each test starts without the local user row. */
    @Before
    public void freshUserRow() {
        UserDbHelper.deleteUser(CryptoUtils.encrypt(AppTestSupport.LOGIN_NAME));
    }

    @Test
    public void gestureSetTwiceThenLogsIn() throws Exception {
        loggedInOnMainScreen();
        Activity manager = manager();
        AppTestSupport.shows(manager, R.id.gesture_switch, "开启手势密码");
        // Off at first, because the user row was removed before the test.
        assertFalse(((CheckBox) manager.findViewById(R.id.gesture_switch)).isChecked());
        flip(manager, R.id.gesture_switch);
        Intent check = next(manager);
        Activity auth = passwordCheck(check);
        // After the right password the check screen starts the set screen.
        Intent set = next(auth);
        assertEquals(GestureSetActivity.class.getName(), set.getComponent().getClassName());

        Activity setter = AppTestSupport.open(GestureSetActivity.class.getName(), set);
        draw(setter, R.id.gesture_view, L_SHAPE);
        // After the first draw the tip asks for the same pattern again.
        assertEquals(setter.getString(R.string.please_draw_gesture_pass_again),
                ((TextView) setter.findViewById(R.id.gesture_set_tip)).getText().toString());
        draw(setter, R.id.gesture_view, L_SHAPE);
        // The matching second draw finishes the set screen, naming the settings as its
        // destination.
        assertEquals(GestureManagerActivity.class.getName(), backTo(setter));
        // the password check closes on the way back; the settings show themselves anew, switched on
        AppTestSupport.handBack(auth, set, setter);
        AppTestSupport.handBack(manager, check, auth);
        // Handing the results back finishes the old settings screen, which starts a new one.
        assertTrue(manager.isFinishing());
        Intent settings = next(manager);
        assertEquals(GestureManagerActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(((CheckBox) AppTestSupport.open(GestureManagerActivity.class.getName(), settings)
                .findViewById(R.id.gesture_switch)).isChecked());

        // The next start: the login screen hands over to the gesture, which logs in with the token.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent gestureLogin = next(login);
        assertEquals(GestureLoginActivity.class.getName(), gestureLogin.getComponent().getClassName());
        // It logs in with the token the server gave at the password login, not with the password.
        Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        // The server's password is changed first, so the gesture login can succeed only with the
        // token saved at the password login; finally restores it.
        user.password = "changed-elsewhere1";
        try {
            Activity gesture = AppTestSupport.open(GestureLoginActivity.class.getName(), gestureLogin);
            draw(gesture, R.id.gesture_login_lock, L_SHAPE);
            AppTestSupport.deliverFix();
            assertEquals(AppTestSupport.MAIN_SCREEN, next(gesture).getComponent().getClassName());
            assertNotNull(AppTestSupport.serverSession());
        } finally {
            user.password = AppTestSupport.PASSWORD;
        }
    }

    /** Logged in, the gesture switched on from the settings and drawn twice. */
    private static void gestureSet(int... cells) throws Exception {
        loggedInOnMainScreen();
        Activity manager = manager();
        flip(manager, R.id.gesture_switch);
        // Chain: switch intent, password check, the intent it starts, then the set screen.
        Activity setter = AppTestSupport.open(GestureSetActivity.class.getName(), next(passwordCheck(next(manager))));
        draw(setter, R.id.gesture_view, cells);
        draw(setter, R.id.gesture_view, cells);
    }

    @Test
    public void gestureResetAfterTheOldOneThenClosed() throws Exception {
        gestureSet(L_SHAPE);
        String first = storedGesture();

        Activity manager = manager();
        AppTestSupport.shows(manager, R.id.gesture_reset, "修改手势密码", R.id.gesture_forget, "忘记手势密码");
        manager.findViewById(R.id.gesture_reset).performClick();
        Activity check = AppTestSupport.open(GestureAuthenticActivity.class.getName(), next(manager));
        AppTestSupport.shows(check, R.id.gesture_auth_set_tip, "请绘制手势密码", R.id.gesture_auth_change, "验证登录密码");
        draw(check, R.id.gesture_auth_view, Z_SHAPE); // not the old one
        // One wrong draw leaves 4 tries, formatted into the tip text.
        assertEquals(String.format(check.getString(R.string.gesture_left_four_test), 4),
                ((TextView) check.findViewById(R.id.gesture_auth_set_tip)).getText().toString());
        // The old pattern passes the check, which starts the set screen for a new one.
        draw(check, R.id.gesture_auth_view, L_SHAPE);
        Activity reset = AppTestSupport.open(GestureSetActivity.class.getName(), next(check));
        draw(reset, R.id.gesture_view, Z_SHAPE);
        draw(reset, R.id.gesture_view, Z_SHAPE);
        String second = storedGesture();
        // The stored value changed and is not empty.
        assertTrue(!second.isEmpty() && !second.equals(first));

        manager = manager();
        // Flipping the switch off also goes through the password check, which returns to the
        // settings.
        flip(manager, R.id.gesture_switch);
        assertEquals(GestureManagerActivity.class.getName(), backTo(passwordCheck(next(manager))));
        // Switch-off clears the stored gesture to the empty string, and a fresh settings screen
        // shows the switch off.
        assertEquals("", storedGesture());
        assertFalse(((CheckBox) manager().findViewById(R.id.gesture_switch)).isChecked());
    }

    @Test
    public void theOldOneDrawnOnTheLastTryStillOpensTheReset() throws Exception {
        gestureSet(L_SHAPE);
        Activity manager = manager();
        manager.findViewById(R.id.gesture_reset).performClick();
        Activity check = AppTestSupport.open(GestureAuthenticActivity.class.getName(), next(manager));
        // The check allows five tries: after these four misses the tip shows 5 - 4 = 1, and the
        // right pattern on that last try still opens the set screen.
        for (int i = 0; i < 4; i++) {
            draw(check, R.id.gesture_auth_view, Z_SHAPE);
        }
        assertEquals(String.format(check.getString(R.string.gesture_left_four_test), 1),
                ((TextView) check.findViewById(R.id.gesture_auth_set_tip)).getText().toString());
        draw(check, R.id.gesture_auth_view, L_SHAPE);
        assertEquals(GestureSetActivity.class.getName(), next(check).getComponent().getClassName());
    }

    @Test
    public void wrongDrawsAtLoginGoToPasswordLogin() throws Exception {
        gestureSet(L_SHAPE);
        Activity gesture = AppTestSupport.open(GestureLoginActivity.class.getName(), new Intent());
        AppTestSupport.shows(gesture, R.id.gesture_login_tip, "请绘制手势密码",
                R.id.gesture_login_change_method, "其它登录方式", R.id.gesture_login_change_user, "切换账号");
        TextView tip = (TextView) gesture.findViewById(R.id.gesture_login_tip);
        draw(gesture, R.id.gesture_login_lock, 0, 1, 2); // too short: counts as a miss
        // The login screen allows four tries: one miss leaves 3, and three more leave 0, as the
        // next assert shows.
        assertEquals(String.format(gesture.getString(R.string.gesture_left_four_test), 3), tip.getText().toString());
        for (int i = 0; i < 3; i++) {
            draw(gesture, R.id.gesture_login_lock, Z_SHAPE);
        }
        assertEquals(String.format(gesture.getString(R.string.gesture_left_four_test), 0), tip.getText().toString());
        // With no tries left, nothing has been started yet.
        assertTrue(shadowOf(gesture).getNextStartedActivity() == null);
        draw(gesture, R.id.gesture_login_lock, L_SHAPE); // the right one, but no tries are left
        // At zero tries even the right pattern sends the user to password login, marked by
        // way=pass.
        Intent password = next(gesture);
        assertEquals(LoginActivity.class.getName(), password.getComponent().getClassName());
        assertEquals("pass", password.getStringExtra("way"));
    }

    @Test
    public void withoutALoginTheSettingsGoBackToLogin() throws Exception {
        // Without a login in this test, the settings screen finishes at once and names the main
        // screen.
        Activity manager = Robolectric.buildActivity(GestureManagerActivity.class).setup().get();
        assertEquals(AppTestSupport.MAIN_SCREEN, backTo(manager));
    }

    /** The user table's values are under this phone's own key: another phone's app can't read them. */
    @Test
    public void eachPhoneKeepsTheUserTableUnderItsOwnKey() throws Exception {
        String stored = CryptoUtils.encrypt(AppTestSupport.LOGIN_NAME);
        // With the key in place, encrypt is repeatable and decrypt reverses it, so the stored row
        // can be found by its encrypted name.
        assertEquals(AppTestSupport.LOGIN_NAME, CryptoUtils.decrypt(stored));
        assertEquals(stored, CryptoUtils.encrypt(AppTestSupport.LOGIN_NAME));

        // Another phone: its own private storage, without this one's key.
        SharedPreferences keyFile = RuntimeEnvironment.getApplication().getSharedPreferences("local_key", Context.MODE_PRIVATE);
        // This phone's key is kept so it can be put back.
        String thisPhonesKey = keyFile.getString("key", null);
        keyFile.edit().clear().commit();
        // With the stored key cleared, encrypt and decrypt run as on a phone without this key.
        String elsewhere = CryptoUtils.encrypt(AppTestSupport.LOGIN_NAME);
        String readElsewhere = CryptoUtils.decrypt(stored);
        // The key goes back before any assert, so a failing assert still leaves it in place for
        // later tests.
        keyFile.edit().putString("key", thisPhonesKey).commit();

        // The same name encrypts differently, the old value does not decrypt to the name, and with
        // the key restored it decrypts again.
        assertNotEquals(stored, elsewhere);
        assertNotEquals(AppTestSupport.LOGIN_NAME, readElsewhere);
        assertEquals(AppTestSupport.LOGIN_NAME, CryptoUtils.decrypt(stored));
    }
}
