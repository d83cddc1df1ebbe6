/*
 * Drives a balance query end to end under Robolectric. It logs in with a type-2 reader and sets
 * the server's stored balance for the test PAN. It then opens the menu, connects the reader, taps
 * a tile, reads the card on the swipe screen and waits for the balance screen to fill in. The
 * checks cover the shown amount, the masked card number, and that the stored balance did not
 * change.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The balance query with the type-2 reader, from the VCPOS menu's tile through
 * the swipe screen (no amount) to the balance the server's issuer holds.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceQueryTest {

    @Test
    public void balanceOfTheCardIsShown() throws Exception {
        PaymentTestSupport.Reader reader = PaymentTestSupport.type2();
        PaymentTestSupport.logIn(reader);
        // The balance is held in cents: 987655 must appear as ¥9876.55 in the assertion below.
        AppTestSupport.server().store().cards.get(PaymentTestSupport.PAN).balance = 987655;
        Activity menu = PaymentTestSupport.open(new Intent()
                .setClassName("com.norlemex.android.swiper", "com.norlemex.android.swiper.IndexOfVcPosActivity"));
        // The reader is connected to the menu before the tile is tapped, so the swipe screen opens
        // with a reader already attached.
        PaymentTestSupport.connect(menu, reader);
        GridView tiles = (GridView) menu.findViewById(R.id.index_gridview);
        // Position 2 is the third tile counting from zero, so this depends on the grid's tile
        // order.
        tiles.performItemClick(null, 2, 2);

        Activity swipe = PaymentTestSupport.open(PaymentTestSupport.nextStarted(menu, "SwipeCardActivity"));
        Activity balance = PaymentTestSupport.open(PaymentTestSupport.readCard(swipe, reader, false, "BalanceShowActivity"));
        final TextView shown = (TextView) balance.findViewById(R.id.tv_balance_show);
        // The balance arrives asynchronously, so the view is polled until it holds text; asserting
        // at once could read an empty view.
        PaymentTestSupport.waitFor("the balance", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown.getText().length() > 0;
            }
        });
        assertEquals("¥9876.55", shown.getText().toString());
        // Only the first six and last four digits of the PAN are expected to stay visible.
        assertEquals("621234******1234", ((TextView) balance.findViewById(R.id.tv_balance_card_num)).getText().toString());
        // a query takes nothing from the card
        assertEquals(987655, AppTestSupport.server().store().cards.get(PaymentTestSupport.PAN).balance);
    }
}
