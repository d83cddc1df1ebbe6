package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * Issue 6, job 2 (D0 qualification): its steps list, the limit page with the server's amount, and
 * the result page of a refused application.
 */
@RunWith(RobolectricTestRunner.class)
public class D0QualificationTest {

    @Test
    public void stepsLimitAndResultPages() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        Activity steps = AppTestSupport.open("com.norlemex.android.swiper.D0AuthMainActivity", loggedIn);
        ListView rows = (ListView) steps.findViewById(R.id.auth_main_list);
        assertEquals(3, rows.getAdapter().getCount() - rows.getFooterViewsCount());
        assertEquals(View.VISIBLE, steps.findViewById(R.id.ll_agreeprotocol_url_link).getVisibility());

        final Activity limit = AppTestSupport.open("com.norlemex.android.swiper.D0LimitAmountActivity", loggedIn);
        AppTestSupport.waitFor("the day's limit", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((TextView) limit.findViewById(R.id.amount)).getText().toString().endsWith("元");
            }
        });
        assertEquals("50,000.00元", ((TextView) limit.findViewById(R.id.amount)).getText().toString());

        Class<?> status = Class.forName("com.norlemex.android.util.SessionHelper$AuthStatus");
        AppTestSupport.currentUser().setAttribute("merchantTradeStatus", status.getField("INVALID").get(null));
        Intent refused = new Intent(loggedIn).putExtra("failInfo", "照片不清晰");
        Activity result = AppTestSupport.open("com.norlemex.android.swiper.D0ApplyResultActivity", refused);
        assertEquals(View.VISIBLE, result.findViewById(R.id.jishifu_apply_result_layout_4).getVisibility());
        assertEquals("照片不清晰", ((TextView) result.findViewById(R.id.jishifu_apply_result_tv_5)).getText().toString());
    }
}
