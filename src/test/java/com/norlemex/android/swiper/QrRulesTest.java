/*
 * Drives the QR payment screens in Robolectric against the test server that AppTestSupport runs.
 * The first test puts a pending sale straight into the server's store and opens QRShowActivity on
 * it. It then sends a push naming another order, refuses the payment on the server and presses
 * finish, so the state query closes the screen with a failure result. The second test fills the
 * QR-opening form with a too-short address and checks that it stops at a toast, with nothing
 * started and nothing stored.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.norlemex.android.receiver.JpushReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules the QR payments rest on (whose push ends a wait, a refused payment, the address check). */
@RunWith(RobolectricTestRunner.class)
public class QrRulesTest {

    /** A push about another order leaves the wait; a payment the customer refused ends in the failure result. */
    @Test
    public void otherOrdersPushIsIgnoredAndRefusedPaymentFails() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        Store.Sale order = TransactionsTest.recordSale("21", "D0", 500, 0);
        // The order number is "QRW" plus the recorded sale's transId, and the status is pending,
        // so the server reports it unpaid until payOrder runs.
        order.orderNo = "QRW" + order.transId;
        order.status = "pending";
        // The intent keeps the logged-in intent's extras and adds the url, money and orderNo
        // extras that QrCollectTest saw the amount screen pass to QRShowActivity.
        Intent show = new Intent(loggedIn).putExtra("url", AppTestSupport.server().baseUrl() + "/qr/" + order.orderNo)
                .putExtra("money", 500L).putExtra("orderNo", order.orderNo).putExtra("payType", "0");
        final Activity qr = AppTestSupport.open("com.norlemex.android.swiper.QRShowActivity", show);

        Intent push = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
        push.putExtra("cn.jpush.android.EXTRA", "{\"function\":\"tranInfo\",\"orderNo\":\"QR-other\"}");
        new JpushReceiver().onReceive(qr, push);
        // This is checked straight after onReceive: a push whose orderNo differs from the shown
        // order must leave the screen open.
        assertFalse(qr.isFinishing());

        // Passing false records a refused payment; the finish button then queries the order state,
        // and waitFor polls until the screen closes.
        AppTestSupport.server().payOrder(order.orderNo, false);
        qr.findViewById(R.id.qr_show_finish).performClick();
        AppTestSupport.waitFor("the failure", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return qr.isFinishing();
            }
        });
        Intent result = shadowOf(qr).getResultIntent();
        assertEquals("com.norlemex.android.swiper.TradeResultShowActivity", result.getComponent().getClassName());
        assertFalse(result.getBooleanExtra("isSuccess", true));
        assertEquals("交易失败", result.getStringExtra("failReason"));
    }

    /** The application is not sent with a detailed address under four characters (spaces dropped). */
    @Test
    public void shortAddressIsNotSent() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        final Activity form = AppTestSupport.open("com.norlemex.android.swiper.QRCodeOpenActivity", loggedIn);
        AppTestSupport.waitFor("the area dictionary", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The area field fills only after the dictionary arrives from the server, so
                // submitting earlier would not reach the address check.
                return ((TextView) form.findViewById(R.id.qr_location_area)).getText().length() > 0;
            }
        });
        form.findViewById(R.id.qr_merchant_type_lay).performClick();
        QrOpenTest.withText(ShadowDialog.getLatestDialog(), "餐饮").performClick();
        ((EditText) form.findViewById(R.id.qr_detail_address)).setText("1 2 号");
        // "1 2 号" has three characters once spaces are dropped, below the four required.
        form.findViewById(R.id.primary_submit).performClick();
        assertEquals("详细地址不能少于4个字", ShadowToast.getTextOfLatestToast());
        // The looper is idled so that any queued start or request has run before the asserts that
        // none happened.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(form).getNextStartedActivity());
        assertNull(AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).authData.get("categoryCode"));
    }
}
