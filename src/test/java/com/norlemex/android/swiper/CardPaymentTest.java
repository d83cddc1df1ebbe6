package com.norlemex.android.swiper;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;

import com.norlemex.android.connection.ConnectHandlerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A card payment from the receipt tab with the type-2 reader: card read, PIN on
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

    /** The bound reader comes in range only after the app's first search ran out: a later one finds it. */
    @Test
    public void readerInRangeAfterTheFirstSearchRanOutConnects() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        Activity main = PaymentTestSupport.logIn(reader);
        PaymentTestSupport.bluetoothOn();
        ConnectHandlerFactory.startWithActivity(main);
        PaymentTestSupport.waitForState(2, "the first search");
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16)); // search_timeout 15 s
        PaymentTestSupport.waitForState(1, "the first search ran out");
        reader.showInSearch();
        PaymentTestSupport.waitForState(8, "the reader connected");
    }

    private static Store.Sale pay(long cents, boolean ic) throws Exception {
        Store.Sale sale = PaymentTestSupport.pay(PaymentTestSupport.type2(), cents, ic);
        File[] slips = new File(Environment.getExternalStorageDirectory(), "personInfo/consumeHistory").listFiles();
        assertEquals(1, slips.length);
        assertTrue(slips[0].getName().endsWith(".jpg") && slips[0].length() > 0);
        return sale;
    }
}
