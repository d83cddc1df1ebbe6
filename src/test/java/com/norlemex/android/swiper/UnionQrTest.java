/*
 * Exercises the UnionPay QR flow and the union receipt's settings. The first test seeds a pending
 * order in the server's store and opens the code screen, which first reports that the customer has
 * not paid. It then pays by fetching the order's code URL directly and signs on the signature
 * screen. Finally it checks that the stored order keeps a signature and that the code screen's
 * result leads to the trade-result screen. stroke feeds the signature pad synthetic touch
 * gestures. The second test refuses location on the receipt screen and checks that its union
 * settings still load.
 */
package com.norlemex.android.swiper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.norlemex.android.ui.UILayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A UnionPay QR order waits for the customer, is paid through its code, then signed;
 * the server keeps the signature and the result goes back to the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class UnionQrTest {

    /**
     * Each stroke is a down, a move and an up sharing one down time, with event times 10 ms apart.
     * It crosses x from 20 to 220, dipping 15 px at the middle, at the row given by y.
     */
    static void stroke(View pad, float y) {
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 120, y + 15, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 220, y, 0));
    }

    @Test
    public void paidUnionOrderIsSignedAndKept() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        // The order /saleUnionOnline.action made (as UnionPayReceiptFragment asks for it).
        Store.Sale order = TransactionsTest.recordSale("23", "T1", 3000, 0);
        // The order number is QRU followed by the transId, so it is unique as long as transIds
        // are. The code URL below is built from it.
        order.orderNo = "QRU" + order.transId;
        order.status = "pending";
        String url = AppTestSupport.server().baseUrl() + "/qr/" + order.orderNo;
        Intent show = new Intent(loggedIn).putExtra("url", url).putExtra("merchantName", "个体户张三")
                .putExtra("orderNo", order.orderNo).putExtra("amount", 3000L);
        final Activity code = AppTestSupport.open("com.norlemex.android.swiper.UnionCodeShowActivity", show);

        code.findViewById(R.id.union_finish_button).performClick();
        AppTestSupport.waitFor("the waiting answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Pressing finish before payment only brings this toast, and the screen stays
                // open.
                return "等待用户付款".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Fetching the code's URL is the customer's payment. Once it answers 200, the next press
        // of finish starts the signature screen.
        HttpURLConnection pay = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, pay.getResponseCode());
        pay.disconnect();
        code.findViewById(R.id.union_finish_button).performClick();
        Intent sign = WebPagesTest.started(code);
        assertEquals("com.norlemex.android.swiper.UnionCodeSignatureActivity", sign.getComponent().getClassName());

        final Activity signing = AppTestSupport.open(sign.getComponent().getClassName(), sign);
        View pad = signing.findViewById(R.id.signature_draw);
        // Five strokes are drawn at y 30, 70, 110, 150 and 190.
        for (int i = 0; i < 5; i++) {
            stroke(pad, 30 + 40 * i);
        }
        signing.findViewById(R.id.sign_confirm).performClick();
        // The signature screen finishing is the sign that its upload completed, after which the
        // order in the store holds the signature.
        AppTestSupport.waitFor("the signature kept", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signing.isFinishing();
            }
        });
        assertNotNull(order.signature);
        // the code screen gets the signature's answer and closes, handing the result screen to its caller
        AppTestSupport.handBack(code, sign, signing);
        assertTrue(code.isFinishing());
        Intent result = shadowOf(code).getResultIntent();
        // The result carries no EXTRA_ACTIVITY_NAME. It names TradeResultShowActivity as its
        // component, with the success flag and the 3000 amount.
        assertEquals(null, result.getStringExtra(UILayer.EXTRA_ACTIVITY_NAME));
        assertEquals("com.norlemex.android.swiper.TradeResultShowActivity", result.getComponent().getClassName());
        assertTrue(result.getBooleanExtra("isSuccess", false));
        assertEquals(3000L, result.getLongExtra("amount", 0));
    }

    /** The location permission refused on the union receipt: its settings still load with the default position. */
    @Test
    public void refusedLocationStillLoadsTheUnionReceipt() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        // qrOpen is set on the stored user after logIn, before the receipt screen opens and loads
        // its settings.
        AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).authData.put("qrOpen", "1");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Activity receipt = AppTestSupport.open("com.norlemex.android.swiper.ReceiptTempActivity",
                new Intent(loggedIn).putExtra("tradeOption", 4));
        // The permission request is answered by hand: every requested permission is marked denied
        // and the activity's callback is called as the system would.
        ShadowActivity.PermissionsRequest asked = shadowOf(receipt).getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        receipt.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        final TextView tip = (TextView) receipt.findViewById(R.id.receipt_unit_pay_tip);
        AppTestSupport.waitFor("the union receipt's settings", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tip.getVisibility() == View.VISIBLE;
            }
        });
        // The tip the settings load shows a single-payment limit of 1000 yuan.
        assertEquals("银联二维码单笔限额1000元", tip.getText().toString());
    }
}
