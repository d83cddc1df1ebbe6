/*
 * Drives a declined opening-deposit payment end to end under Robolectric. A logged-in merchant
 * whose reader still owes its pledge opens the deposit page from the receipt tab, pays by card
 * with a card balance set too low, and dismisses the failure dialog. The test then checks that the
 * result screen gets a failure flag. It also checks that the server's store still shows the pledge
 * unpaid, with no successful pledge sale.
 */
package com.norlemex.android.swiper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import standin.server.Store;

/**
 * The opening deposit (its own class: the reader layer's listeners live in statics for the process): a
 * deposit the issuer declines (the card's balance is short of it) ends on the result page, and the
 * machine stays unopened.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceOpeningFeeDeclinedTest {

    @Test
    public void declinedDepositLeavesTheMachineUnopened() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        Activity main = PaymentTestSupport.logIn(reader);
        Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        // Clearing pledgePaid is what makes the receipt tab lead to the deposit page; the same
        // user object is read back at the end to check the outcome.
        user.reader.pledgePaid = false;
        // The card's server-side balance is set to 100 so that the issuer declines the deposit
        // sale.
        AppTestSupport.server().store().cards.get(PaymentTestSupport.PAN).balance = 100;
        PaymentTestSupport.connect(main, reader);

        main.findViewById(R.id.main_receipt_bottom_layout).performClick();
        Activity opening = PaymentTestSupport.open(PaymentTestSupport.nextStarted(main, "EquipmentOpeningActivity"));
        opening.findViewById(R.id.submit_btn).performClick();
        Intent swipe = PaymentTestSupport.nextStarted(opening, "SwipeCardActivity");
        Activity trading = PaymentTestSupport.swipeSignAndTrade(opening, swipe, reader, true);
        // The decline arrives asynchronously, so the test polls until the latest dialog is showing
        // with the failure title; the title is null-checked because a dialog may have none.
        AppTestSupport.waitFor("the decline", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowAlertDialog.getLatestDialog();
                return d != null && d.isShowing()
                        && "交易失败".equals(shadowOf(d).getTitle() == null ? null : shadowOf(d).getTitle().toString());
            }
        });
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent result = PaymentTestSupport.nextStarted(trading, "TradeResultShowActivity");
        // The default of true means a missing extra fails this assertion instead of passing it.
        assertFalse(result.getBooleanExtra("isSuccess", true));

        assertFalse(user.reader.pledgePaid);
        // A pledge sale may be recorded for the attempt, but none of the user's sales may be a
        // pledge marked success.
        for (Store.Sale s : user.sales) {
            assertTrue(s.transType + " " + s.status, !"pledge".equals(s.transType) || !"success".equals(s.status));
        }
    }
}
