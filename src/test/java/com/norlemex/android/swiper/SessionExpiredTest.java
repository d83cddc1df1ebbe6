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
 * The session's error path on any request: when the server has ended the session, its next answer
 * (header UpdateKey: loginInter) brings the "log in again" dialog, whose OK ends the session here too
 * and shows the login screen; a session ended on the phone sends the receipt tab to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiredTest {

    @Test
    public void aSessionTheServerEndedLeadsBackToLogin() throws Exception {
        Intent intent = AppTestSupport.logIn();
        final Activity main = AppTestSupport.open(AppTestSupport.MAIN_SCREEN, intent);
        AppTestSupport.waitFor("the first answers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        ShadowAlertDialog.reset();
        shadowOf(main).clearNextStartedActivities();
        // Idle past the server's 30 minutes.
        AppTestSupport.serverSession().lastActive -= 31 * 60 * 1000L;

        // A home entry asks the server for the merchant's status first.
        android.widget.GridView common = (android.widget.GridView) main.findViewById(R.id.home_common_grid);
        common.performItemClick(common.getAdapter().getView(0, null, common), 0, 0);
        AppTestSupport.waitFor("the log-in-again dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && "登录超时，请重新登录".equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(AppTestSupport.currentUser());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AppTestSupport.LOGIN_SCREEN, next.getComponent().getClassName());
    }

    @Test
    public void aSessionEndedOnThePhoneSendsTheReceiptTabBackToLogin() throws Exception {
        final Activity main = PaymentTestSupport.logIn(PaymentTestSupport.type2());
        main.findViewById(R.id.main_receipt_bottom_layout).performClick();
        AppTestSupport.waitFor("the receipt tab", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "BankPayReceiptFragment".equals(AppTestSupport.currentTab(main));
            }
        });
        PaymentTestSupport.typeAmount(main, 5000);
        shadowOf(main).clearNextStartedActivities();
        AppTestSupport.currentUser().invalidate();

        main.findViewById(R.id.tv_payment_submit).performClick();
        assertEquals("您已掉线，请重新登录", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(AppTestSupport.LOGIN_SCREEN, shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theOpeningFeePageOpenedAfterTheSessionEndedGoesBackToLogin() throws Exception {
        AppTestSupport.logIn();
        AppTestSupport.currentUser().invalidate();
        Activity page = AppTestSupport.open(OpenMachine201904Activity.class.getName(), new Intent());
        // finished with result 1: MainActivity, the target it names, opens the login screen
        assertTrue(page.isFinishing());
        assertEquals(1, shadowOf(page).getResultCode());
    }
}
