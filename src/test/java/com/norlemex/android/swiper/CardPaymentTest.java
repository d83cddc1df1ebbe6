package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    @Test
    public void icCardSale() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        final Activity main = PaymentTestSupport.logIn(reader);
        main.findViewById(R.id.main_receipt_bottom_layout).performClick();
        AppTestSupport.waitFor("the receipt tab", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "BankPayReceiptFragment".equals(AppTestSupport.currentTab(main));
            }
        });
        PaymentTestSupport.connect(main, reader);
        PaymentTestSupport.typeAmount(main, 12345);
        reader.presentCard(PaymentTestSupport.PAN, PaymentTestSupport.PIN, true);
        main.findViewById(R.id.tv_payment_submit).performClick();
        Intent swipe = PaymentTestSupport.nextStarted(main, "SwipeCardActivity");
        Activity trading = PaymentTestSupport.swipeSignAndTrade(main, swipe);
        Intent voucher = PaymentTestSupport.nextStarted(trading, "VoucherActivity");
        Activity v = PaymentTestSupport.open(voucher);
        Intent result = PaymentTestSupport.nextStarted(v, "TradeResultShowActivity");
    }
}
