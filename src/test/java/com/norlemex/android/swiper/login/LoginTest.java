/*
 * Drives the login screen under Robolectric against the MerchantServer that AppTestSupport
 * provides, and checks both what the app keeps and what the server records. The success case goes
 * through AppTestSupport.logIn and compares the app's current-user Session2 with the server's
 * Store.Session. The failure cases open the login screen themselves and submit through
 * AppTestSupport.submitLogin. Where a reply comes back asynchronously, they poll with waitFor
 * before asserting.
 */
package com.norlemex.android.swiper.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.norlemex.android.swiper.AppTestSupport;
import com.norlemex.android.swiper.R;
import com.norlemex.android.util.Session2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.server.MerchantServer;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Password login: the known user reaches the main screen after the mobile merchant's sign-in;
 * a wrong password shows the server's message and leaves the password field empty; an empty field is
 * refused before any request.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Set before each test so a test can read or adjust the store behind the server, such as a
     * user's counter or the session list.
     */
    private MerchantServer server;

    @Before
    public void setUp() {
        // Obtained through AppTestSupport before each test, so every test reaches the server its
        // helpers log in against.
        server = AppTestSupport.server();
    }

    @Test
    public void knownUserWithTheRightPasswordReachesTheMainScreen() throws Exception {
        // logIn returns the Intent the login screen started, so the main screen is judged by that
        // Intent's target class rather than by a running activity.
        Intent main = AppTestSupport.logIn();

        assertEquals(AppTestSupport.MAIN_SCREEN, main.getComponent().getClassName());
        // The app's logged-in state lives in this Session2; it must carry the login name and a
        // true isMobileMerchant flag.
        Session2 session = AppTestSupport.currentUser();
        assertNotNull(session);
        assertEquals(AppTestSupport.LOGIN_NAME, session.getString("username"));
        assertTrue(session.getBoolean("isMobileMerchant"));
        // The server bound the user to the app's token and took the reader sign-in.
        Store.Session onServer = AppTestSupport.serverSession();
        assertNotNull(onServer);
        // Matching the app's session id with the server's token ties both sides to the same login.
        assertEquals(session.getSessionId(), onServer.token);
        assertTrue(onServer.signedIn);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        // Setting the wrong-password counter to 0 means the reply checked below does not depend on
        // wrong attempts already recorded for this user.
        Store.User user = server.store().users.get(AppTestSupport.LOGIN_NAME);
        user.wrongPasswords = 0;
        // Location is switched on before the screen opens, and deliverFix follows the submit, so
        // the login flow has a fix before the reply is awaited.
        AppTestSupport.locationOn();
        final Activity login = AppTestSupport.openLogin().get();
        AppTestSupport.submitLogin(login, AppTestSupport.LOGIN_NAME, "wrong-pass1");
        AppTestSupport.deliverFix();
        // The dialog only appears after the server answers, so the test polls until Robolectric
        // has recorded one.
        AppTestSupport.waitFor("the error dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog must show the server's message text exactly as sent, not an app string.
        assertEquals("登录密码错误，您还可以尝试4次", org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        // No started activity means the failed login stayed on the login screen.
        assertNull(org.robolectric.Shadows.shadowOf(login).getNextStartedActivity());
        // The button is enabled again, so the user can retry.
        assertTrue(login.findViewById(R.id.login).isEnabled());
        // the refused password is gone from its field
        assertEquals("", ((EditText) login.findViewById(R.id.input_password_et_password)).getText().toString());
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyRequest() throws Exception {
        // Session count taken before both attempts; if it is unchanged afterwards, no login
        // reached the server.
        int sessions = server.store().sessions.size();
        Activity login = AppTestSupport.openLogin().get();

        // Each empty field is caught in the app and reported as a toast from the app's own
        // strings, user name first, then password.
        AppTestSupport.submitLogin(login, "", AppTestSupport.PASSWORD);
        assertEquals(login.getString(R.string.username_not_null), ShadowToast.getTextOfLatestToast());

        AppTestSupport.submitLogin(login, AppTestSupport.LOGIN_NAME, "");
        assertEquals(login.getString(R.string.password_not_null), ShadowToast.getTextOfLatestToast());

        // The short sleep gives any stray request time to reach the server before its session
        // count is compared.
        Thread.sleep(200);
        assertEquals(sessions, server.store().sessions.size());
        assertTrue(login.findViewById(R.id.login).isEnabled());
    }
}
