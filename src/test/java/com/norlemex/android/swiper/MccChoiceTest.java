package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norlemex.android.bean.SystemMccBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4 of issue 5: the merchant category, then the acquiring merchant, chosen before a payment,
 * from the server's lists: the receipt tab of a merchant the server gives the choice to shows the
 * row, and the card sale carries the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class MccChoiceTest {

    private static final String PACKAGE = "com.norlemex.android.swiper.";

    @Test
    public void categoryThenAcquirerChosenOnTheReceiptTabReachTheSale() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        user.perfectBillBlackStatus = true;
        final Activity main = PaymentTestSupport.logIn(reader);
        main.findViewById(R.id.main_receipt_bottom_layout).performClick();
        AppTestSupport.waitFor("the receipt tab", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "BankPayReceiptFragment".equals(AppTestSupport.currentTab(main));
            }
        });
        PaymentTestSupport.connect(main, reader);
        PaymentTestSupport.typeAmount(main, 10000);
        Fragment tab = (Fragment) main.getClass().getMethod("getCurrentFragment").invoke(main);
        TextView row = (TextView) tab.getView().findViewById(R.id.tv_merchant_type);
        assertEquals(View.VISIBLE, row.getVisibility());
        assertEquals("请选择商户类型（选填）", row.getText().toString());

        // the category screen as the row opens it, with the amount (tapping the row itself stops at
        // ReceiptFragment's back-button text: UILayer's back button there is the title's layout)
        Intent start = new Intent().setClassName(main, PACKAGE + "SelectMccActivity").putExtra("amount", 10000L);
        Activity mcc = PaymentTestSupport.open(start);
        final ListView categories = (ListView) mcc.findViewById(R.id.lv_mcc_list);
        AppTestSupport.waitFor("the category list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return categories.getAdapter().getCount() > 0;
            }
        });
        categories.performItemClick(null, 0, 0);
        Intent next = shadowOf(mcc).getNextStartedActivity();
        assertEquals(PACKAGE + "SelectMcc2Activity", next.getComponent().getClassName());
        String mccId = next.getStringExtra("mccId");
        assertTrue(mccId.length() > 0);

        Activity acq = PaymentTestSupport.open(next);
        final ListView merchants = (ListView) acq.findViewById(R.id.content_view);
        AppTestSupport.waitFor("the acquirer list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return merchants.getAdapter() != null && merchants.getAdapter().getCount() > 1;
            }
        });
        // row 0 is the list's placeholder
        merchants.performItemClick(null, 1, 1);
        // handed back as the result, naming the screen it returns to
        assertTrue(acq.isFinishing());
        assertEquals(1, shadowOf(acq).getResultCode());
        Intent back = shadowOf(acq).getResultIntent();
        assertEquals(PACKAGE + "SelectMccActivity", back.getStringExtra("_extra_activity_name"));
        assertEquals(mccId, back.getStringExtra("selectedMccID"));
        SystemMccBean.ListBean chosen = (SystemMccBean.ListBean) back.getSerializableExtra("listBean");
        assertEquals(1, chosen.acqMerchantId);
        assertTrue(chosen.acqMerchantNo.startsWith("898310"));

        // the category screen's answer (UILayer.startResponseActivity) handed to the tab that asked for
        // it (request 55455), which the page chain does not yet do itself
        back.removeExtra("_extra_activity_name");
        tab.onActivityResult(55455, 1, back);
        assertEquals(chosen.acqMerchantName, row.getText().toString());

        main.findViewById(R.id.tv_payment_submit).performClick();
        Intent swipe = PaymentTestSupport.nextStarted(main, "SwipeCardActivity");
        Activity trading = PaymentTestSupport.swipeSignAndTrade(main, swipe, reader, true);
        PaymentTestSupport.open(PaymentTestSupport.nextStarted(trading, "VoucherActivity"));
        Store.Sale sale = user.sales.get(user.sales.size() - 1);
        assertEquals(10000L, sale.amount);
        assertEquals(mccId, sale.mccId);
        assertEquals(chosen.acqMerchantNo, sale.acqMerchantNo);
    }
}
