/*
 * Exercises the keyboard that pops up for the login password by finding its keys in the popup's
 * view tree by label and tapping them with synthetic touch events. tap sends a down/up pair. key
 * searches the tree depth-first for a shown TextView with the wanted text. type switches keyboard
 * pages when a key is not shown, and openKeyboard taps the field and fetches the popup Robolectric
 * last recorded. After typing or pressing the done key, the tests idle the main looper so that
 * updates posted to the field land before the asserts.
 */
package com.norlemex.android.swiper.login;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Lantavel.SHKeyboard;
import com.norlemex.android.swiper.AppTestSupport;
import com.norlemex.android.swiper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The secure keyboard: a touch on the login screen's password field opens it; the keys
 * typed show as stars, and when it closes the field holds the password (drawn masked), which login
 * sends and the server accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureKeyboardTest {

    /**
     * A tap is a DOWN and then an UP at point (1,1), both sharing down time t, with the UP 50 ms
     * later, so keys that react to touch rather than to performClick see a whole gesture.
     */
    private static void tap(View key) {
        long t = SystemClock.uptimeMillis();
        key.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The shown button labelled text, or null. */
    private static View key(View root, String text) {
        // Button extends TextView, so labelled keys match here; isShown skips keys on hidden
        // keyboard pages, so any view returned can be tapped now.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Children are searched in order and the first match wins, so with duplicate labels the
        // earliest one in the tree is returned.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = key(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no shown view has the label; type relies on this to decide when to switch
        // pages.
        return null;
    }

    /** Types on the open keyboard, going to the digit page ("123") and back ("ABC") as a user would. */
    private static void type(View keyboard, String text) {
        // Only two page switches are tried: a missing digit goes to "123", anything else to "ABC".
        // For example, "abc12345x" types a, b and c, switches for '1', finds 2 to 5 on that page,
        // and switches back for 'x'. A character on neither page fails the assertNotNull.
        for (char c : text.toCharArray()) {
            View k = key(keyboard, String.valueOf(c));
            if (k == null) {
                tap(key(keyboard, Character.isDigit(c) ? "123" : "ABC"));
                k = key(keyboard, String.valueOf(c));
            }
            assertNotNull("no key " + c, k);
            tap(k);
        }
    }

    /**
     * The field is tapped like a key. The latest popup recorded for the application is taken as
     * the keyboard, so no other popup may open between the tap and this lookup.
     */
    private static PopupWindow openKeyboard(Activity screen, int fieldId) {
        tap(screen.findViewById(fieldId));
        PopupWindow keyboard = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(keyboard.isShowing());
        return keyboard;
    }

    @Test
    public void passwordTypedOnTheKeyboardIsWhatLoginSends() throws Exception {
        // Only this test submits the login, so only it needs the server and location switched on.
        AppTestSupport.server();
        AppTestSupport.locationOn();
        final Activity login = AppTestSupport.openLogin().get();
        ((EditText) login.findViewById(R.id.et_phone_number)).setText(AppTestSupport.LOGIN_NAME);
        EditText password = (EditText) login.findViewById(R.id.input_password_et_password);

        PopupWindow keyboard = openKeyboard(login, R.id.input_password_et_password);
        type(keyboard.getContentView(), AppTestSupport.PASSWORD);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // While the keyboard is open, the field holds one star per key, eight here for the eight
        // characters of the password.
        assertEquals("********", password.getText().toString());
        tap(key(keyboard.getContentView(), "完成"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(keyboard.isShowing());
        // Once closed, the field holds the clear password, which is what login sends; only the
        // transformation method masks it when drawn.
        assertEquals(AppTestSupport.PASSWORD, password.getText().toString());
        // what the field draws: the password masked
        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022",
                password.getTransformationMethod().getTransformation(password.getText(), password).toString());

        ((Button) login.findViewById(R.id.login)).performClick();
        // As in LoginTest, a location fix is delivered after the click, and the main screen starts
        // only after the server answers.
        AppTestSupport.deliverFix();
        // A one-slot array lets the anonymous Callable pass the started Intent out, since it can
        // only capture final locals.
        final Intent[] next = new Intent[1];
        AppTestSupport.waitFor("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(login).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(AppTestSupport.MAIN_SCREEN, next[0].getComponent().getClassName());
    }

    @Test
    public void backspaceTakesTheLastKeyAndEachOpeningStartsAfresh() throws Exception {
        Activity login = AppTestSupport.openLogin().get();
        EditText password = (EditText) login.findViewById(R.id.input_password_et_password);
        PopupWindow keyboard = openKeyboard(login, R.id.input_password_et_password);
        // Nine characters and one backspace leave eight stars; after done, the clear text lacks
        // the last key, 'x'.
        type(keyboard.getContentView(), "abc12345x");
        tap(keyboard.getContentView().findViewById(R.id.actionDel));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("********", password.getText().toString());
        tap(key(keyboard.getContentView(), "完成"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("abc12345", password.getText().toString());

        // Reopening starts empty: typing "zq" gives "**" and then "zq", not text added after
        // "abc12345".
        keyboard = openKeyboard(login, R.id.input_password_et_password);
        type(keyboard.getContentView(), "zq");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("**", password.getText().toString());
        tap(key(keyboard.getContentView(), "完成"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("zq", password.getText().toString());
    }

    @Test
    public void passwordScreenIsKeptOutOfScreenshots() throws Exception {
        Activity login = AppTestSupport.openLogin().get();
        // FLAG_SECURE on the login window keeps its contents out of screenshots.
        assertTrue((login.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void spaceOnThePunctuationPageTypesASpace() throws Exception {
        Activity login = AppTestSupport.openLogin().get();
        EditText password = (EditText) login.findViewById(R.id.input_password_et_password);
        PopupWindow keyboard = openKeyboard(login, R.id.input_password_et_password);
        type(keyboard.getContentView(), "ab");
        // "#+=" switches to the punctuation page; its space key is looked up by id under
        // R.id.l_pun rather than by label.
        tap(key(keyboard.getContentView(), "#+="));
        tap(keyboard.getContentView().findViewById(R.id.l_pun).findViewById(R.id.space));
        // If 'c' is not shown on the punctuation page, type switches back through "ABC" before
        // tapping it.
        type(keyboard.getContentView(), "c");
        tap(key(keyboard.getContentView(), "完成"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("ab c", password.getText().toString());
    }

    @Test
    public void fingerCodeTakenWhileTheKeyboardIsOpenLeavesTheTypedPassword() throws Exception {
        Activity login = AppTestSupport.openLogin().get();
        EditText password = (EditText) login.findViewById(R.id.input_password_et_password);
        // The popup is cast to SHKeyboard so its own methods can be called while it is open.
        SHKeyboard keyboard = (SHKeyboard) openKeyboard(login, R.id.input_password_et_password);
        // Only a non-null result is required here; the check that matters is that the password
        // typed afterwards arrives whole.
        assertNotNull(keyboard.getfingercode("device01"));
        type(keyboard.getContentView(), "abc12345");
        tap(key(keyboard.getContentView(), "完成"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("abc12345", password.getText().toString());
    }

    @Test
    public void windowMovesBackWhenTheTimeStampIsRefused() throws Exception {
        Activity login = AppTestSupport.openLogin().get();
        // The window's y offset is taken before the keyboard opens, so the test can see that it
        // returns there.
        int y = login.getWindow().getAttributes().y;
        SHKeyboard keyboard = (SHKeyboard) openKeyboard(login, R.id.input_password_et_password);
        // A timestamp the test expects to be refused; after done, the keyboard must close and the
        // window's y must equal the value recorded before opening.
        keyboard.SHsetTimeStamp("2024");
        type(keyboard.getContentView(), "abc");
        tap(key(keyboard.getContentView(), "完成"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(keyboard.isShowing());
        assertEquals(y, login.getWindow().getAttributes().y);
    }
}
