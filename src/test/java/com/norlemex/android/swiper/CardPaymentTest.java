package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 2 of issue 5: a card payment from the receipt tab with the type-2 reader: card read, PIN on
 * the reader, signature, the sale with its MAC (the server checks MAC and PIN block against the
 * keys it handed out), the slip drawn and saved, the result shown.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    @Test
    public void icCardSaleSendsTheOnlineResultBackToTheCard() throws Exception {
        Store.Sale sale = pay(12345, true);
        // the card's answer to the issuer's script came back (transNotify)
        assertNotNull(sale.icScriptResult);
        assertTrue(sale.icScriptResult.length() > 0);
    }

    @Test
    public void magneticCardSaleHasNoCardScript() throws Exception {
        Store.Sale sale = pay(2500, false);
        assertNull(sale.icScriptResult);
    }

    private static Store.Sale pay(long cents, boolean ic) throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        Activity main = PaymentTestSupport.logIn(reader);
        Store.User user = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME);
        int before = user.sales.size();

        Intent swipe = PaymentTestSupport.startSaleOnReceiptTab(main, reader, cents);
        Activity trading = PaymentTestSupport.swipeSignAndTrade(main, swipe, reader, ic);
        Activity slip = PaymentTestSupport.open(PaymentTestSupport.nextStarted(trading, "VoucherActivity"));
        Activity result = PaymentTestSupport.open(PaymentTestSupport.saveSlip(slip, "TradeResultShowActivity"));

        assertEquals(String.format("%d.%02d元", cents / 100, cents % 100),
                ((TextView) result.findViewById(R.id.trade_success_tv_amount)).getText().toString());
        assertEquals(before + 1, user.sales.size());
        Store.Sale sale = user.sales.get(before);
        assertEquals(cents, sale.amount);
        assertEquals(PaymentTestSupport.PAN, sale.cardNo);
        assertEquals(reader.ksn(), sale.ksnNo);
        assertTrue(sale.signature.length > 0);
        assertEquals(PaymentTestSupport.BALANCE - cents, AppTestSupport.server().store().cards.get(PaymentTestSupport.PAN).balance);
        File[] slips = new File(Environment.getExternalStorageDirectory(), "personInfo/consumeHistory").listFiles();
        assertEquals(1, slips.length);
        assertTrue(slips[0].getName().endsWith(".jpg") && slips[0].length() > 0);
        return sale;
    }
}
