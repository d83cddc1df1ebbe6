package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue 6, job 1 (T+1 qualification): the status list shows the server's statuses, a row opens its
 * step, and a step without its photos is refused before any upload (job 3).
 */
@RunWith(RobolectricTestRunner.class)
public class QualificationTest {

    @Test
    public void statusListOpensItsStepAndAStepWithoutPhotosIsRefused() throws Exception {
        AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).t1Status = "0300";
        Intent loggedIn = AppTestSupport.logIn();
        final Activity list = AppTestSupport.open("com.norlemex.android.swiper.T1AuthMainActivity", loggedIn);
        final ListView rows = (ListView) list.findViewById(R.id.auth_main_list);
        AppTestSupport.waitFor("the four rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter() != null && rows.getAdapter().getCount() - rows.getFooterViewsCount() == 4;
            }
        });
        TextView merchant = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.auth_main_item_tv_verification_status);
        assertEquals("审核中", merchant.getText().toString());

        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        Intent step = shadowOf(list).getNextStartedActivity();
        assertEquals("com.norlemex.android.swiper.T1AuthProcessActivity", step.getComponent().getClassName());
        assertEquals(0, step.getIntExtra("type", -2));

        step.putExtra("hasUnSubmitStatus", true);
        Activity realName = AppTestSupport.open(step.getComponent().getClassName(), step);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((TextView) realName.findViewById(R.id.real_name_edt)).setText("张三");
        ((TextView) realName.findViewById(R.id.real_name_id_edt)).setText("310101199001011234");
        realName.findViewById(R.id.primary_submit).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(realName.findViewById(R.id.id_pic_front_img));
        // no photo was taken: the real-name step stays unsubmitted on the server
        assertEquals('0', AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).t1Status.charAt(0));
    }
}
