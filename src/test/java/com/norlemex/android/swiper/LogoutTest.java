package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Log out: the session ends on both sides and the login screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutEndsBothSessionsAndShowsLogin() throws Exception {
        Intent intent = AppTestSupport.logIn();
        final Activity main = AppTestSupport.open(AppTestSupport.MAIN_SCREEN, intent);
        main.findViewById(R.id.main_user_bottom_layout).performClick();
        AppTestSupport.waitFor("the user tab", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "UserFragment".equals(AppTestSupport.currentTab(main)) && main.findViewById(R.id.log_out) != null;
            }
        });
        // Clearing earlier starts makes getNextStartedActivity below return the activity that the
        // logout itself causes.
        shadowOf(main).clearNextStartedActivities();

        main.findViewById(R.id.log_out).performClick();
        // Idling the main looper lets the confirmation dialog be shown before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否退出当前登录？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Ending the session goes through the server asynchronously, so the test polls until it is
        // gone before checking the app's side.
        AppTestSupport.waitFor("the server to end the session", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestSupport.serverSession() == null;
            }
        });
        assertNull(AppTestSupport.currentUser());
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AppTestSupport.LOGIN_SCREEN, next.getComponent().getClassName());
    }
}
