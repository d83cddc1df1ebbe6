package com.norlemex.android.utils;

import android.app.AlertDialog;

import com.norlemex.android.swiper.LauncherActivityOld;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.ui.UILayer;
import com.norlemex.android.util.Session2;
import com.norlemex.android.views.ProgressDialogBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The old pre-trade gates read the login session: a POS not yet bound or not real-named blocks
 * until the qualification has passed; a stopped reader (op_type 2) blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class StateCheckTest {

    private LauncherActivityOld activity;
    private StateCheck check;
    private Session2 session;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(LauncherActivityOld.class).setup().get();
        session = SessionManager.newSession("state-check", 60000);
        MainApp.getInstance().setCurrentUrl("state-check");
        UILayer ui = activity.getUILayer();
        check = new StateCheck(ui, activity, new ProgressDialogBuilder(activity));
    }

    @Test
    public void posStatusBlocksOnlyUntilTheQualificationPassed() {
        session.put("posStatus", 1);
        assertFalse(check.checkPOSMerchant());
        assertEquals("POS还未绑定成功...", ShadowToast.getTextOfLatestToast());

        session.put("posStatus", 2);
        assertFalse(check.checkPOSMerchant());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("POS还未实名认证", shadowOf(dialog).getMessage().toString());

        session.put("t1AllPassed", true);
        assertTrue(check.checkPOSMerchant());
    }

    @Test
    public void stoppedReaderBlocksAndNoSessionSignsOff() {
        assertTrue(check.checkDeviceUnbundling());
        session.put("op_type", 2);
        assertFalse(check.checkDeviceUnbundling());

        SessionManager.delSession("state-check");
        assertFalse(check.checkDeviceUnbundling());
        assertNull(MainApp.getInstance().getLoginSession());
    }

    @Test
    public void boundSignedReaderPassesOnlyOnceTheQualificationIsNoLongerUnderReview() {
        session.put("isMobileMerchant", true);
        session.put("isSigned", true);
        session.put("t1AllPassed", true);
        // a missing review flag counts as under review
        assertFalse(check.checkBindDeviceSignedSiShenState(true));
        assertEquals("资质审核中，请耐心等候", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        session.put("t1Reviewing", false);
        assertTrue(check.checkBindDeviceSignedSiShenState(true));

        // a stopped reader asks to bind again instead
        session.put("op_type", 2);
        assertFalse(check.checkBindDeviceSignedSiShenState(true));
        assertEquals("刷卡设备已解绑，请重新绑定设备吧！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
