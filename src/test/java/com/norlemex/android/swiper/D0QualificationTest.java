/*
 * Walks the D0 qualification list. It first uploads the hand-held ID photo, then checks that row
 * 0's status changes and row 1 becomes enabled, and reopens the step to see the photo fetched
 * back. The account step follows: card number, bank lookup, branch picked through a touch, account
 * photo, and an upload. Finally it checks the server user's status and auth data, the third layout
 * on the result page, and the formatted amount on the limit page. photosReady is called before any
 * photo is taken, and each step is opened from the list through openStep.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * D0 qualification: the hand-held ID photo, then the account with its bank found
 * from the card number and its branch picked, each uploaded; then the result page and the limit page.
 */
@RunWith(RobolectricTestRunner.class)
public class D0QualificationTest {

    @Test
    public void stepsThenResultAndLimitPages() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        AppTestSupport.photosReady();
        Activity list = AppTestSupport.open("com.norlemex.android.swiper.D0AuthMainActivity", loggedIn);
        ListView rows = (ListView) list.findViewById(R.id.auth_main_list);
        assertEquals("未认证", AppTestSupport.status(rows, 0));
        // Row 1 stays disabled until the ID photo step has been uploaded.
        assertFalse(rows.getAdapter().isEnabled(1)); // the account waits for the ID photo

        Activity step = AppTestSupport.openStep(list, rows, 0);
        // The photo is taken through the image view's parent rather than the image itself.
        AppTestSupport.takePhoto(step, (View) step.findViewById(R.id.jishifu_sfz_img).getParent());
        AppTestSupport.upload(step, R.id.title_action_tool_tv);
        assertEquals("审核中", AppTestSupport.status(rows, 0));
        assertTrue(rows.getAdapter().isEnabled(1));

        // reopened, the step shows the uploaded photo fetched back at its view's size
        step = AppTestSupport.openStep(list, rows, 0);
        final ImageView photo = (ImageView) step.findViewById(R.id.jishifu_sfz_img);
        // The photo is fetched back asynchronously, so the test polls until a bitmap-backed
        // drawable is set.
        AppTestSupport.waitFor("the uploaded photo", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null;
            }
        });

        step = AppTestSupport.openStep(list, rows, 1);
        ((TextView) step.findViewById(R.id.jskh_text)).setText("6222020200112239999");
        // Tapping the bank row looks up the bank from the card number entered just above.
        step.findViewById(R.id.select_bank_rl).performClick();
        final TextView bank = (TextView) step.findViewById(R.id.tv_bank_name);
        AppTestSupport.waitFor("the card's bank", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bank.getText().length() > 0;
            }
        });
        assertEquals("中国工商银行", bank.getText().toString());
        View branch = step.findViewById(R.id.khwd_text);
        // The branch field is opened by a down-up touch pair 50 ms apart at (5, 5), not by
        // performClick.
        long t = SystemClock.uptimeMillis();
        branch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        branch.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Index 2 of the bank's branch list is expected to be the branch checked on the next line.
        AppTestSupport.pickBranch(step, "中国工商银行", 2);
        assertEquals("中国工商银行广州天河支行", ((TextView) branch).getText().toString());
        AppTestSupport.takePhoto(step, (View) step.findViewById(R.id.jishifu_acc_image).getParent());
        AppTestSupport.upload(step, R.id.title_action_tool_tv);
        Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        // After the account upload, the server records D0 status "33" together with the branch's
        // union bank number and the account number.
        assertEquals("33", user.d0Status);
        assertEquals("101100000003", user.authData.get("d0UnionBankNo"));
        assertEquals("6222020200112239999", user.authData.get("d0AccountNo"));

        Activity result = AppTestSupport.open("com.norlemex.android.swiper.D0ApplyResultActivity", loggedIn);
        assertEquals(View.VISIBLE, result.findViewById(R.id.jishifu_apply_result_layout_3).getVisibility());

        final Activity limit = AppTestSupport.open("com.norlemex.android.swiper.D0LimitAmountActivity", loggedIn);
        AppTestSupport.waitFor("the day's limit", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) limit.findViewById(R.id.amount)).getText().toString().endsWith("元");
            }
        });
        // The day's limit is shown with a thousands separator, two decimals and the 元 suffix.
        assertEquals("50,000.00元", ((TextView) limit.findViewById(R.id.amount)).getText().toString());
    }
}
