/*
 * Tests how JpushReceiver handles an opened notification. taskBase fakes the system's running-task
 * list as a single task whose base and top are the given activity, so the receiver sees which
 * screen the app is on. openNotification builds a NOTIFICATION_OPENED intent carrying the JSON
 * extra and passes it straight to a new receiver. The first test sends a tranInfo push to another
 * number, which starts nothing, then one to the logged-in user, which starts
 * TransactionDetailActivity showing the recorded sale. The second test opens a push on the login
 * screen, which restarts that screen; after login, the main screen goes on to start
 * EquipmentOpeningAboutActivity.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.norlemex.android.receiver.JpushReceiver;
import com.norlemex.android.util.Sha1Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push notification the user opens shows the screen it names, for the user it is
 * meant for only.
 */
@RunWith(RobolectricTestRunner.class)
public class PushOpensScreenTest {

    /** The app's task as the system reports it: its base activity. */
    static void taskBase(String activity) {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.baseActivity = new ComponentName(app, activity);
        // The top equals the base and the count is one, so the task looks like a single screen.
        task.topActivity = task.baseActivity;
        task.numActivities = 1;
        // setTasks replaces the list that ActivityManager reports for running tasks.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    static void openNotification(Context context, String extraJson) {
        Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED");
        opened.putExtra("cn.jpush.android.EXTRA", extraJson);
        // The receiver is called directly instead of through a broadcast, so it runs synchronously
        // on this thread.
        new JpushReceiver().onReceive(context, opened);
    }

    @Test
    public void transactionPushOpensItsDetail() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        // A sale of 8800 is recorded, and the detail screen is expected to show it as ￥88.00, that
        // is 8800 / 100.
        Store.Sale sale = TransactionsTest.recordSale("1", "T1", 8800, 0);
        Activity main = AppTestSupport.open(AppTestSupport.MAIN_SCREEN, loggedIn);
        taskBase(AppTestSupport.MAIN_SCREEN);
        // mobileNo carries the SHA-1 of the number written twice; the other user's push uses
        // 13900000000 in the same form.
        String me = Sha1Utils.sha1(AppTestSupport.LOGIN_NAME + AppTestSupport.LOGIN_NAME);

        // Meant for another user: nothing opens.
        shadowOf(main).clearNextStartedActivities();
        openNotification(main, "{\"function\":\"tranInfo\",\"mobileNo\":\"" + Sha1Utils.sha1("13900000000" + "13900000000") + "\",\"payWay\":\"CARD\",\"transId\":\"" + sale.transId + "\"}");
        assertNull(shadowOf(main).getNextStartedActivity());

        openNotification(main, "{\"function\":\"tranInfo\",\"mobileNo\":\"" + me + "\",\"payWay\":\"CARD\",\"transId\":\"" + sale.transId + "\"}");
        Intent shown = shadowOf(main).getNextStartedActivity();
        assertEquals("com.norlemex.android.swiper.TransactionDetailActivity", shown.getComponent().getClassName());
        final Activity detail = AppTestSupport.open(shown.getComponent().getClassName(), shown);
        // The amount is polled rather than checked once, so text that fills in after the screen
        // opens still passes.
        AppTestSupport.waitFor("the pushed transaction", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "￥88.00".equals(((TextView) detail.findViewById(R.id.detail_transaction_money)).getText().toString());
            }
        });
    }

    /** On the login screen the push waits for the login; the main screen then opens what it names. */
    @Test
    public void pushOnLoginScreenOpensAfterLogin() throws Exception {
        AppTestSupport.server();
        AppTestSupport.locationOn();
        final Activity login = AppTestSupport.openLogin().get();
        taskBase(AppTestSupport.LOGIN_SCREEN);
        String me = Sha1Utils.sha1(AppTestSupport.LOGIN_NAME + AppTestSupport.LOGIN_NAME);
        openNotification(login, "{\"function\":\"checkIsDredgeMachine\",\"mobileNo\":\"" + me + "\"}");
        // On the login screen the push starts the login screen again instead of the screen it
        // names.
        assertEquals(AppTestSupport.LOGIN_SCREEN, shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        AppTestSupport.submitLogin(login, AppTestSupport.LOGIN_NAME, AppTestSupport.PASSWORD);
        AppTestSupport.deliverFix();
        final Intent[] main = new Intent[1];
        AppTestSupport.waitFor("the main screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Started intents are drained one per poll; any that are not the main screen are
                // skipped.
                Intent next = shadowOf(login).getNextStartedActivity();
                if (next != null && AppTestSupport.MAIN_SCREEN.equals(next.getComponent().getClassName())) {
                    main[0] = next;
                }
                return main[0] != null;
            }
        });
        Activity home = AppTestSupport.open(AppTestSupport.MAIN_SCREEN, main[0]);
        // Running the main looper for 500 ms lets messages posted with a delay on the home screen
        // run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Intent next;
        String opened = null;
        // The loop drains every started intent, so other screens started alongside do not fail the
        // test; only the EquipmentOpeningAboutActivity start is kept.
        while ((next = shadowOf(home).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().endsWith("EquipmentOpeningAboutActivity")) {
                opened = next.getComponent().getClassName();
            }
        }
        assertEquals("com.norlemex.android.swiper.EquipmentOpeningAboutActivity", opened);
    }
}
