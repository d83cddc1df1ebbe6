package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norlemex.android.bean.SystemMccBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The merchant category, then the acquiring merchant, chosen on the receipt tab
 * before a payment, from the server's lists: the receipt tab of a merchant the server gives the
 * choice to shows the row, the choice comes back to it, and the card sale carries the choice.
 */
@RunWith(RobolectricTestRunner.class)
public class MccChoiceTest {

    private static final String PACKAGE = "com.norlemex.android.swiper.";

    @Test
    public void categoryThenAcquirerChosenOnTheReceiptTabReachTheSale() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        // This flag is set in the store before login; it is the user state under which the receipt
        // tab shows the category row checked below.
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
        // The amount typed here, 10000, is passed on to the category screen as its amount extra,
        // which is checked below.
        PaymentTestSupport.typeAmount(main, 10000);
        TextView merchantType = (TextView) main.findViewById(R.id.tv_merchant_type);
        assertEquals(View.VISIBLE, merchantType.getVisibility());
        assertEquals("请选择商户类型（选填）", merchantType.getText().toString());
        merchantType.performClick();
        ShadowActivity.IntentForResult start = AppTestSupport.startedForResult(main, PACKAGE + "SelectMccActivity");
        assertEquals(10000L, start.intent.getLongExtra("amount", 0));
        Activity mcc = AppTestSupport.open(PACKAGE + "SelectMccActivity", start.intent);
        final ListView categories = (ListView) mcc.findViewById(R.id.lv_mcc_list);
        AppTestSupport.waitFor("the category list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return categories.getAdapter().getCount() > 0;
            }
        });
        // The first category is chosen; its id comes back as the mccId extra of the acquirer
        // screen's intent.
        categories.performItemClick(null, 0, 0);
        Intent next = AppTestSupport.startedForResult(mcc, PACKAGE + "SelectMcc2Activity").intent;
        String mccId = next.getStringExtra("mccId");
        assertTrue(mccId.length() > 0);

        Activity acq = AppTestSupport.open(PACKAGE + "SelectMcc2Activity", next);
        final ListView merchants = (ListView) acq.findViewById(R.id.content_view);
        AppTestSupport.waitFor("the acquirer list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // More than one row is needed, because row 0 is a placeholder and row 1 is
                // clicked.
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

        // the category screen closes with the choice, which the receipt tab shows
        AppTestSupport.handBack(mcc, next, acq);
        // Results are handed back in order, first from the acquirer screen to the category screen
        // and then from the category screen to the receipt tab, which puts the acquirer's name on
        // the row.
        AppTestSupport.handBack(main, start.intent, mcc);
        assertEquals(chosen.acqMerchantName, merchantType.getText().toString());

        main.findViewById(R.id.tv_payment_submit).performClick();
        Intent swipe = PaymentTestSupport.nextStarted(main, "SwipeCardActivity");
        Activity trading = PaymentTestSupport.swipeSignAndTrade(main, swipe, reader, true);
        PaymentTestSupport.open(PaymentTestSupport.nextStarted(trading, "VoucherActivity"));
        // The newest sale is the card payment just made, so it must hold the 10000 amount and both
        // choices.
        Store.Sale sale = user.sales.get(user.sales.size() - 1);
        assertEquals(10000L, sale.amount);
        assertEquals(mccId, sale.mccId);
        assertEquals(chosen.acqMerchantNo, sale.acqMerchantNo);
    }
}
