package com.norlemex.android.swiper;

import static com.norlemex.android.swiper.AppTestSupport.next;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.norlemex.android.bean.HomePageItemBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * An amount typed on the QR screen's keypad becomes a server order whose QR code is
 * shown; asking for the state while unpaid keeps the wait; the customer pays through the code and the
 * push about that order ends the wait: the result screen travels back to the amount screen's caller,
 * the home entry 扫码收款, which opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCollectTest {

    /** The keypad key showing this text (rows of TextViews under qr_money_amount_keys). */
    static View key(Activity screen, String text) {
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
        // a merchant whose QR-code application has gone through: WeChat and Alipay open
        AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).authData.put("qrOpen", "1");
        final Activity main = AppTestSupport.open(AppTestSupport.MAIN_SCREEN, AppTestSupport.logIn());
        AppTestSupport.waitFor("the home tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.home_quick_grid) != null;
            }
        });
        GridView quick = (GridView) main.findViewById(R.id.home_quick_grid);
        for (int i = 0; i < quick.getAdapter().getCount(); i++) {
            if ("SMSK".equals(((HomePageItemBean) quick.getAdapter().getItem(i)).getCode())) {
                quick.performItemClick(quick.getAdapter().getView(i, null, quick), i, i);
            }
        }
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        AppTestSupport.waitFor("扫码收款", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = AppTestSupport.startedForResult(main, "com.norlemex.android.swiper.QRMoneySetActivity");
                return started[0] != null;
            }
        });
        Intent open = started[0].intent;
        assertEquals(1, open.getIntExtra("wechatStatus", -1));
        assertEquals(1, open.getIntExtra("aliStatus", -1));
        final Activity money = AppTestSupport.open("com.norlemex.android.swiper.QRMoneySetActivity", open);
        for (String k : new String[]{"1", "2", "0", "0"}) {
            key(money, k).performClick();
        }
        money.findViewById(R.id.qr_money_install_btn_ok).performClick();
        Intent shown = PaymentTestSupport.nextStarted(money, "QRShowActivity");
        assertEquals(1200L, shown.getLongExtra("money", 0));
        String orderNo = shown.getStringExtra("orderNo");
        assertTrue(shown.getStringExtra("url").endsWith("/qr/" + orderNo));

        final Activity qr = AppTestSupport.open("com.norlemex.android.swiper.QRShowActivity", shown);
        assertTrue(((TextView) qr.findViewById(R.id.qr_show_money)).getText().toString().contains("12.00"));
        // Not paid yet: the state query keeps the wait.
        qr.findViewById(R.id.qr_show_finish).performClick();
        AppTestSupport.waitFor("the waiting answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "等待用户付款".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(!qr.isFinishing());

        // The customer's wallet opens the code's URL, then the push about the order arrives.
        HttpURLConnection pay = (HttpURLConnection) new URL(shown.getStringExtra("url")).openConnection();
        assertEquals(200, pay.getResponseCode());
        pay.disconnect();
        Intent push = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        push.putExtra("cn.jpush.android.EXTRA", "{\"function\":\"tranInfo\",\"orderNo\":\"" + orderNo + "\"}");
        new com.norlemex.android.receiver.JpushReceiver().onReceive(qr, push);

        AppTestSupport.handBack(money, shown, qr);
        // the amount screen closes too; the home screen opens the result
        AppTestSupport.handBack(main, open, money);
        Intent result = PaymentTestSupport.nextStarted(main, "TradeResultShowActivity");
        assertTrue(result.getBooleanExtra("isSuccess", false));
        assertEquals(1200L, result.getLongExtra("amount", 0));

        Store.Sale sale = null;
        for (Store.Sale s : AppTestSupport.server().store().allSales) {
            if (orderNo.equals(s.orderNo)) {
                sale = s;
            }
        }
        assertEquals("success", sale.status);
        assertEquals("21", sale.payway);
    }
}
