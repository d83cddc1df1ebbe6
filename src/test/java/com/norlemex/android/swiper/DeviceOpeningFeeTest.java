package com.norlemex.android.swiper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import standin.server.Store;

/**
 * The opening deposit of a "0-yuan machine" paid by card. The receipt tab of a
 * merchant whose reader still owes it opens the deposit page, which takes the deposit as a card
 * sale; the server records it and the machine counts as opened.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceOpeningFeeTest {

    @Test
    public void depositPaidByCard() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        Activity main = PaymentTestSupport.logIn(reader);
        Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        user.reader.pledgePaid = false;
        PaymentTestSupport.connect(main, reader);

        main.findViewById(R.id.main_receipt_bottom_layout).performClick();
        Activity opening = PaymentTestSupport.open(PaymentTestSupport.nextStarted(main, "EquipmentOpeningActivity"));
        // The page shows ¥99.00 while the sale below is recorded as 9900, so the store keeps the
        // amount in hundredths.
        assertEquals("¥99.00", ((TextView) opening.findViewById(R.id.equi_open_tv_money)).getText().toString());
        AppTestSupport.shows(opening, R.id.tv_equip_tip, "开机押金99.00元", R.id.submit_btn, "刷卡支付");
        opening.findViewById(R.id.submit_btn).performClick();
        Intent swipe = PaymentTestSupport.nextStarted(opening, "SwipeCardActivity");
        Activity trading = PaymentTestSupport.swipeSignAndTrade(opening, swipe, reader, true);
        PaymentTestSupport.open(PaymentTestSupport.nextStarted(trading, "VoucherActivity"));
        // Once the voucher screen has started, the trading screen must already be closed.
        PaymentTestSupport.assertClosed(trading);

        // The deposit is expected to be the newest sale, so the last entry of the user's list is
        // taken.
        Store.Sale sale = user.sales.get(user.sales.size() - 1);
        assertEquals("pledge", sale.transType);
        assertEquals(9900L, sale.amount);
        assertTrue(user.reader.pledgePaid);
    }

    @Test
    public void readerLostOnTheDepositPageIsShown() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        Activity main = PaymentTestSupport.logIn(reader);
        AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).reader.pledgePaid = false;
        PaymentTestSupport.connect(main, reader);

        main.findViewById(R.id.main_receipt_bottom_layout).performClick();
        PaymentTestSupport.open(PaymentTestSupport.nextStarted(main, "EquipmentOpeningActivity"));
        PaymentTestSupport.covered(main);
        reader.dropLink();

        // The toast appears asynchronously after the drop, so the test polls ShadowToast until the
        // lost-link message has been shown.
        PaymentTestSupport.waitFor("the lost link shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("连接已断开，请检查");
            }
        });
    }
}
