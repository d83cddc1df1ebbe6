package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.widget.TextView;

import com.norlemex.device2.DeviceManagerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A card payment's error paths: a declined sale and a lost reader (on the swipe screen, on the trade
 * screen) each end in their own message; a sale over the limit offers card binding.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentErrorsTest {

    @Test
    public void declinedIcSaleEndsOnTheFailurePageWithTheIssuersReason() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        Activity main = PaymentTestSupport.logIn(reader);
        AppTestSupport.server().store().cards.get(PaymentTestSupport.PAN).balance = 100;
        Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        int before = user.sales.size();

        Intent swipe = PaymentTestSupport.startSaleOnReceiptTab(main, reader, 12345);
        Activity trading = PaymentTestSupport.swipeSignAndTrade(main, swipe, reader, true);
        // the decline goes to the card first, then the trade screen tells it
        PaymentTestSupport.waitForAlert("余额不足").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity result = PaymentTestSupport.open(PaymentTestSupport.nextStarted(trading, "TradeResultShowActivity"));
        PaymentTestSupport.assertClosed(trading);
        assertEquals("余额不足", ((TextView) result.findViewById(R.id.trade_result_fail_tv)).getText().toString());
        assertEquals(before, user.sales.size());
        assertEquals(100, AppTestSupport.server().store().cards.get(PaymentTestSupport.PAN).balance);
        // the trade screen's answer leaves the tab where it was
        AppTestSupport.handBack(main, trading.getIntent(), trading);
        assertEquals("BankPayReceiptFragment", AppTestSupport.currentTab(main));
    }

    @Test
    public void saleOverTheLimitWithoutAVerifiedCreditCardOffersCardBindingOverTheHomeTab() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        final Activity main = PaymentTestSupport.logIn(reader);
        Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        user.creditCardBound = false;
        int before = user.sales.size();

        Intent trade = PaymentTestSupport.swipeAndSign(main, PaymentTestSupport.startSaleOnReceiptTab(main, reader, 2500000), reader, true);
        Activity trading = PaymentTestSupport.open(trade);
        android.widget.Button bind = PaymentTestSupport.waitForAlert("单笔交易超过限额，认证本人信用卡可提升额度").getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("去绑卡", bind.getText().toString());
        bind.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PaymentTestSupport.assertClosed(trading);
        AppTestSupport.handBack(main, trade, trading);

        PaymentTestSupport.open(PaymentTestSupport.nextStarted(main, "CardOpenActivity"));
        assertEquals("NorlemexHomeFragment", AppTestSupport.currentTab(main));
        assertEquals(before, user.sales.size());
    }

    @Test
    public void readerLostWhileWaitingForTheCardEndsTheSwipe() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        Activity main = PaymentTestSupport.logIn(reader);
        final Activity swipe = PaymentTestSupport.open(PaymentTestSupport.startSaleOnReceiptTab(main, reader, 5000));
        PaymentTestSupport.swipeScreenShows();
        reader.dropLink();

        PaymentTestSupport.waitFor("the swipe screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return swipe.isFinishing();
            }
        });
        PaymentTestSupport.assertToldReaderLost("设备丢失连接");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(swipe).getResultCode());
        PaymentTestSupport.waitForState(1, "the reader unconnected");
    }

    @Test
    public void readerLostWhileSigningAChipSaleEndsTheTrade() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        Activity main = PaymentTestSupport.logIn(reader);
        Activity swipe = PaymentTestSupport.open(PaymentTestSupport.startSaleOnReceiptTab(main, reader, 5000));
        final Activity sign = PaymentTestSupport.open(PaymentTestSupport.readCard(swipe, reader, true, "TradeSignatureActivity"));
        reader.dropLink();

        PaymentTestSupport.waitFor("the signature screen closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sign.isFinishing();
            }
        });
        assertTrue(ShadowToast.showedToast("设备已断开，交易终止"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sign).getResultCode());
    }

    @Test
    public void readerLostWhileTheTradeScreenAwaitsTheMacAsksToReconnect() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        Activity main = PaymentTestSupport.logIn(reader);
        Intent trade = PaymentTestSupport.swipeAndSign(main, PaymentTestSupport.startSaleOnReceiptTab(main, reader, 5000), reader, true);
        // the reader session takes the trade screen's MAC request only once the link has dropped
        Looper session = ((HandlerThread) ReflectionHelpers.getField(
                ReflectionHelpers.getField(DeviceManagerImpl.getInstance(), "deviceService"), "thread")).getLooper();
        shadowOf(session).pause();
        PaymentTestSupport.open(trade);
        reader.dropLink();
        shadowOf(session).unPause();

        PaymentTestSupport.waitForAlert("设备丢失连接，请重新连接设备完成交易");
        PaymentTestSupport.waitForState(1, "the reader unconnected");
    }
}
