package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * T+1 qualification: from the status list each step is opened, filled, uploaded
 * to the server, and its row turns to 审核中.
 */
@RunWith(RobolectricTestRunner.class)
public class QualificationTest {

    @Test
    public void eachStepUploadsAndItsStatusChanges() throws Exception {
        Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        Activity list = AppTestSupport.t1StatusList();
        ListView rows = (ListView) list.findViewById(R.id.auth_main_list);
        assertEquals("未认证", AppTestSupport.status(rows, 0));

        // real name with the ID photos
        Activity step = AppTestSupport.openStep(list, rows, 0);
        ((TextView) step.findViewById(R.id.real_name_edt)).setText("张三");
        ((TextView) step.findViewById(R.id.real_name_id_edt)).setText("310101199001011234");
        for (int slot : new int[]{R.id.id_pic_front_lay, R.id.id_pic_back_lay, R.id.id_pic_hold_id_lay}) {
            AppTestSupport.takePhoto(step, step.findViewById(slot));
        }
        AppTestSupport.upload(step, R.id.primary_submit);
        assertTrue(user.files.containsKey(AppTestSupport.LOGIN_NAME + "_hPersonal.jpg"));

        // merchant
        step = AppTestSupport.openStep(list, rows, 1);
        ((TextView) step.findViewById(R.id.mphoto_company_name)).setText("上海张三商贸有限公司");
        ((TextView) step.findViewById(R.id.mphoto_place)).setText("上海市浦东新区世纪大道1号");
        ((TextView) step.findViewById(R.id.mphoto_business_license)).setText("91310115MA1H7XXX1A");
        AppTestSupport.takePhoto(step, (View) step.findViewById(R.id.mphoto_1).getParent());
        AppTestSupport.upload(step, R.id.primary_submit);
        assertEquals("91310115MA1H7XXX1A", user.authData.get("businessLicense"));

        // account, its branch chosen in the bank-branch search
        step = AppTestSupport.openStep(list, rows, 2);
        ((TextView) step.findViewById(R.id.aphoto_card)).setText("6222020200112239999");
        step.findViewById(R.id.aphoto_bank).performClick();
        AppTestSupport.pickBranch(step, "上海", 0);
        assertEquals("中国工商银行上海浦东支行", ((TextView) step.findViewById(R.id.aphoto_bank)).getText().toString());
        AppTestSupport.takePhoto(step, (View) step.findViewById(R.id.photo_auth).getParent());
        AppTestSupport.upload(step, R.id.primary_submit);
        assertEquals("6222020200112239999", user.settleAccountNo);
        assertEquals("101100000002", user.settleUnionBankNo);

        // agreement, signed on the signature pad
        step = AppTestSupport.openStep(list, rows, 3);
        step.findViewById(R.id.check_agreemengt_isagree).performClick();
        ShadowActivity.IntentForResult padIntent = AppTestSupport.startedForResult(step, SiShenSignatureActivity.class.getName());
        Activity pad = Robolectric.buildActivity(SiShenSignatureActivity.class, padIntent.intent).setup().get();
        View canvas = pad.findViewById(R.id.signature_draw);
        long t = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, 90, 30, 0));
        pad.findViewById(R.id.sign_confirm).performClick();
        shadowOf(step).receiveResult(padIntent.intent, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        AppTestSupport.upload(step, R.id.primary_submit);

        assertEquals("3333", user.t1Status);
        for (int i = 0; i < 4; i++) {
            assertEquals("审核中", AppTestSupport.status(rows, i));
        }
    }

    /** A bad ID number is refused on the phone; a card the server does not take is refused by it and the step stays open. */
    @Test
    public void badIdRefusedBeforeUploadUnsupportedCardRefusedByServer() throws Exception {
        Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        Activity list = AppTestSupport.t1StatusList();
        ListView rows = (ListView) list.findViewById(R.id.auth_main_list);

        Activity step = AppTestSupport.openStep(list, rows, 0);
        ((TextView) step.findViewById(R.id.real_name_edt)).setText("张三");
        ((TextView) step.findViewById(R.id.real_name_id_edt)).setText("310101199001011235");
        for (int slot : new int[]{R.id.id_pic_front_lay, R.id.id_pic_back_lay, R.id.id_pic_hold_id_lay}) {
            AppTestSupport.takePhoto(step, step.findViewById(slot));
        }
        step.findViewById(R.id.primary_submit).performClick();
        assertEquals("非法身份证号码，请检查您的输入", ShadowToast.getTextOfLatestToast());

        step = AppTestSupport.openStep(list, rows, 2);
        ((TextView) step.findViewById(R.id.aphoto_card)).setText("6212260200112239999");
        step.findViewById(R.id.aphoto_bank).performClick();
        AppTestSupport.pickBranch(step, "上海", 0);
        AppTestSupport.takePhoto(step, (View) step.findViewById(R.id.photo_auth).getParent());
        step.findViewById(R.id.primary_submit).performClick();
        AppTestSupport.waitFor("the server's refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "上传失败\n暂不支持该银行卡".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(step.findViewById(R.id.primary_submit).isEnabled());
        assertEquals("0000", user.t1Status);
        assertEquals("未认证", AppTestSupport.status(rows, 2));
    }
}
