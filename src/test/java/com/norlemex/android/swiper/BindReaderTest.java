package com.norlemex.android.swiper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlemex.android.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 1 of issue 5: a merchant without a reader finds the type-2 reader, connects it and activates
 * it; the server first asks for the reader's activation code, which the merchant then types.
 */
@RunWith(RobolectricTestRunner.class)
public class BindReaderTest {

    @Test
    public void readerFoundConnectedAndActivatedWithItsCode() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        String code = "0123456789ABCDE0";
        code = code.substring(0, 15) + ReflectionHelpers.callStaticMethod(AppUtils.class, "computeCheckChar",
                ReflectionHelpers.ClassParameter.from(String.class, code));
        AppTestSupport.server().addStockReader(reader.ksn(), code);
        PaymentTestSupport.logInUnbound(reader);
        PaymentTestSupport.bluetoothOn();

        Activity bind = PaymentTestSupport.open(new Intent().setClassName(
                "com.norlemex.android.swiper", "com.norlemex.android.swiper.BindDeviceSelectActivity"));
        bind.findViewById(R.id.primary_submit).performClick();
        PaymentTestSupport.showInScan(reader);
        final ListView found = (ListView) bind.findViewById(R.id.listview_register_search);
        PaymentTestSupport.waitFor("the reader listed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return found.getAdapter().getCount() == 1;
            }
        });
        found.performItemClick(null, 0, 0);

        // connected: the first activation (without a code) is refused, the code dialog opens
        PaymentTestSupport.waitFor("the activation code dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.et_activate) != null;
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_activate)).setText(code);
        dialog.findViewById(R.id.tv_confirm).performClick();

        Activity done = PaymentTestSupport.open(PaymentTestSupport.nextStarted(bind, "BindDeviceSuccessActivity"));
        assertEquals("认证", ((TextView) done.findViewById(R.id.bt_ok)).getText().toString());
        Store.Reader bound = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).reader;
        assertEquals(reader.ksn(), bound.ksnNo);
        assertEquals(reader.model(), bound.model);
        assertEquals(reader.mac(), bound.macAddress);
        assertFalse(AppTestSupport.server().store().activeCodes.containsKey(reader.ksn()));
        assertTrue(AppTestSupport.currentUser().getBoolean("isMobileMerchant", false));
    }
}
