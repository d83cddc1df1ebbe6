/*
 * Buys a membership by UnionPay QR and checks the outcome in both the app and the server. The VIP
 * item on the user tab opens the membership screen, which starts UnionCodeShowActivity with the
 * amount and preferential type. The test then plays the customer and pays the code's URL by plain
 * HTTP. Next it finishes the code screen, signs, and hands each result back up the chain. The
 * store must then mark the user open, and after the result screen refreshes the user's bean, the
 * validity screen must show a period starting today.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Membership bought by UnionPay QR from the user tab: the code is paid and signed,
 * the result screen comes back, and the membership's validity is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {

    @Test
    public void membershipBoughtByUnionQrShowsItsValidity() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        final Activity main = AppTestSupport.open(AppTestSupport.MAIN_SCREEN, loggedIn);
        main.findViewById(R.id.main_user_bottom_layout).performClick();
        AppTestSupport.waitFor("the user tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView vip = (TextView) main.findViewById(R.id.mine_top_tv_user_vip);
                GridView items = (GridView) main.findViewById(R.id.mine_gridview_items);
                // Waiting for the grid's adapter as well ensures the VIP item exists before
                // clickUserItem looks for it.
                return vip != null && main.getString(R.string.vip_un_open_tv).contentEquals(vip.getText())
                        && items.getAdapter() != null;
            }
        });
        shadowOf(main).clearNextStartedActivities();
        WebPagesTest.clickUserItem(main, "VIP");
        Intent open = WebPagesTest.started(main);
        final Activity vip = AppTestSupport.open(open.getComponent().getClassName(), open);

        ViewGroup payMethods = (ViewGroup) vip.findViewById(R.id.vip_open_pay_list);
        payMethods.getChildAt(2).performClick(); // unionPay
        vip.findViewById(R.id.vip_open_submit).performClick();
        Intent show = WebPagesTest.started(vip);
        assertEquals("com.norlemex.android.swiper.UnionCodeShowActivity", show.getComponent().getClassName());
        assertEquals(6, show.getIntExtra("preferential_type", -1));
        assertEquals(9900L, show.getLongExtra("amount", 0));

        // The customer pays the code; the merchant asks for the state and signs.
        HttpURLConnection pay = (HttpURLConnection) new URL(show.getStringExtra("url")).openConnection();
        assertEquals(200, pay.getResponseCode());
        pay.disconnect();
        Activity code = AppTestSupport.open(show.getComponent().getClassName(), show);
        code.findViewById(R.id.union_finish_button).performClick();
        Intent sign = WebPagesTest.started(code);
        final Activity signing = AppTestSupport.open(sign.getComponent().getClassName(), sign);
        View pad = signing.findViewById(R.id.signature_draw);
        // Five strokes at offsets 30, 70, 110, 150 and 190 give the pad a signature to confirm.
        for (int i = 0; i < 5; i++) {
            UnionQrTest.stroke(pad, 30 + 40 * i);
        }
        signing.findViewById(R.id.sign_confirm).performClick();
        // The signing screen finishes asynchronously after confirmation, so the test polls for
        // that before handing its result back.
        AppTestSupport.waitFor("the signature kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signing.isFinishing();
            }
        });
        // the code screen gets the signature's answer and closes; the membership screen opens the result
        AppTestSupport.handBack(code, sign, signing);
        AppTestSupport.handBack(vip, show, code);
        Intent result = PaymentTestSupport.nextStarted(vip, "VipOpenResultActivity");
        assertEquals("com.norlemex.android.swiper.vip.VipOpenResultActivity", result.getComponent().getClassName());
        Store.User me = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        // The server side is checked as soon as the result screen starts, before the app refreshes
        // its own copy.
        assertEquals("open", me.leaguerStatus);

        // The result screen refreshes the membership; its validity is then shown.
        final Activity done = AppTestSupport.open(result.getComponent().getClassName(), result);
        AppTestSupport.waitFor("the membership refreshed", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The bean's class is not imported, so its leaguerStatus field is read by
                // reflection.
                Object bean = AppTestSupport.currentUser().getAttribute(com.norlemex.android.config.IntentKeys.pivKey);
                return bean != null && "open".equals(bean.getClass().getField("leaguerStatus").get(bean));
            }
        });
        // The validity screen is opened directly with the login intent, not through the result
        // screen.
        Activity validity = AppTestSupport.open("com.norlemex.android.swiper.vip.VipValidateActivity", loggedIn);
        String shown = ((TextView) validity.findViewById(R.id.tv_vip_time)).getText().toString();
        // The shown period must begin with today's date in this pattern followed by a dash, so the
        // check only holds if the date does not change between the purchase and this line.
        String today = new SimpleDateFormat("yyyy年MM月dd日").format(new Date());
        assertTrue(shown, shown.startsWith(today + "-"));
    }
}
