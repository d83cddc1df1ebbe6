package com.norlemex.android.swiper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each reader type beside type 2 (CardPaymentTest, PaymentErrorsTest) through the payment
 * screens as type 2 runs them: bound and named by the sign-in's model, connected with its keys, a card
 * payment (chip, and stripe where the driver reads both) to the slip and the result; and the reader's
 * own errors (cancel key, timeout, lost link) ending the swipe screen with their message.
 * -Dreader.types=,4,5, runs only those types.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ReaderScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "type {0}")
    public static Collection<Object[]> types() {
        List<Object[]> types = new ArrayList<Object[]>();
        for (int type : ScreenReaders.TYPES) {
            if (System.getProperty("reader.types", "," + type + ",").contains("," + type + ",")) {
                types.add(new Object[] {type});
            }
        }
        return types;
    }

    private final PaymentTestSupport.Reader reader;

    public ReaderScreensTest(int type) {
        reader = ScreenReaders.of(type);
    }

    @Test
    public void payment() throws Exception {
        for (boolean ic : reader.cardKinds()) {
            PaymentTestSupport.pay(reader, ic ? 12345 : 2500, ic);
        }
    }

    /** The cancel key on the reader ends the trade; a reader without one is left through 终止交易? (back). */
    @Test
    public void cancel() throws Exception {
        Activity swipe = waitingForTheCard();
        if (reader.pressCancel()) {
            endsWith(swipe, reader.shows("cancel", "交易终止"));
        } else {
            swipe.onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            endsWith(swipe, null);
        }
        PaymentTestSupport.waitForState(8, "the reader idle again");
    }

    @Test
    public void timeout() throws Exception {
        Activity swipe = waitingForTheCard();
        reader.timeOut();
        endsWith(swipe, reader.shows("timeout", RuntimeEnvironment.getApplication().getString(R.string.swipe_card_trade_time_out)));
        PaymentTestSupport.waitForState(8, "the reader idle again");
    }

    @Test
    public void lostLink() throws Exception {
        Activity swipe = waitingForTheCard();
        reader.dropLink();
        endsWith(swipe, null);
        String lost = reader.shows("lost", "设备丢失连接");
        PaymentTestSupport.assertToldReaderLost(lost);
        if ("设备丢失连接".equals(lost)) {
            PaymentTestSupport.waitForState(1, "the reader unconnected");
        }
    }

    private Activity waitingForTheCard() throws Exception {
        Activity main = PaymentTestSupport.logIn(reader);
        Activity swipe = PaymentTestSupport.open(PaymentTestSupport.startSaleOnReceiptTab(main, reader, 5000));
        PaymentTestSupport.swipeScreenShows();
        PaymentTestSupport.waitForState(32, "the reader waiting for the card");
        return swipe;
    }

    /** The swipe screen closes without a card, with this message (null: none asked for). */
    private static void endsWith(final Activity swipe, String message) throws Exception {
        PaymentTestSupport.waitFor("the swipe screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return swipe.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_CANCELED, shadowOf(swipe).getResultCode());
        if (message != null) {
            assertEquals(message, ShadowToast.getTextOfLatestToast());
        }
    }
}
