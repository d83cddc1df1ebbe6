package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 7, job 2: an amount typed on the QR screen's keypad becomes a server order whose QR code is
 * shown; the push about that order ends the wait with the success screen.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCollectTest {

    /** The keypad key showing this text (rows of TextViews under qr_money_amount_keys). */
    private static View key(Activity screen, String text) {
        ViewGroup keys = (ViewGroup) screen.findViewById(R.id.qr_money_amount_keys);
        for (int row = 0; row < keys.getChildCount() - 1; row++) {
            ViewGroup line = (ViewGroup) keys.getChildAt(row);
            for (int i = 0; i < line.getChildCount(); i++) {
                if (text.equals(((TextView) line.getChildAt(i)).getText().toString())) {
                    return line.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no key " + text);
    }

    @Test
    public void amountBecomesOrderAndPushEndsTheWait() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        Intent open = new Intent(loggedIn).putExtra("wechatStatus", 1).putExtra("aliStatus", 1);
        final Activity money = AppTestSupport.open("com.norlemex.android.swiper.QRMoneySetActivity", open);
        key(money, "1").performClick();
        key(money, "2").performClick();
        key(money, "0").performClick();
        key(money, "0").performClick();
        money.findViewById(R.id.qr_money_install_btn_ok).performClick();
        final Intent[] shown = new Intent[1];
        AppTestSupport.waitFor("the QR code screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shown[0] = shadowOf(money).getNextStartedActivity();
                return shown[0] != null;
            }
        });
        assertEquals(1200L, shown[0].getLongExtra("money", 0));
        String orderNo = shown[0].getStringExtra("orderNo");
        assertTrue(shown[0].getStringExtra("url").endsWith("/qr/" + orderNo));

        final Activity qr = AppTestSupport.open("com.norlemex.android.swiper.QRShowActivity", shown[0]);
        AppTestSupport.server().payOrder(orderNo, true);
        // The push about the order, as JPush delivers a custom message to the app's receiver.
        Intent push = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        push.putExtra("cn.jpush.android.EXTRA", "{\"function\":\"tranInfo\",\"orderNo\":\"" + orderNo + "\"}");
        new com.norlemex.android.receiver.JpushReceiver().onReceive(qr, push);
        Intent result = shadowOf(qr).getNextStartedActivity();
        assertEquals("com.norlemex.android.swiper.TradeResultShowActivity", result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("isSuccess", false));
        assertEquals(1200L, result.getLongExtra("amount", 0));
    }
}
