package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Issue 6, jobs 4 and 5: the bound cards come from the server, and the settlement card page shows
 * the server's card.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @Test
    public void boundCardsAndSettlementCardComeFromTheServer() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        final Activity cards = AppTestSupport.open("com.norlemex.android.swiper.CardManagerActivity", loggedIn);
        final ListView list = (ListView) cards.findViewById(R.id.card_list);
        AppTestSupport.waitFor("the card list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null;
            }
        });
        assertEquals(AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).cards.size(), list.getAdapter().getCount());

        final Activity settle = AppTestSupport.open("com.norlemex.android.swiper.BalanceCardManagement", loggedIn);
        final TextView bank = (TextView) settle.findViewById(R.id.balance_card_bank_name);
        AppTestSupport.waitFor("the settlement card", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bank.getText().length() > 0;
            }
        });
        assertEquals("中国工商银行", bank.getText().toString());
        assertTrue(((TextView) settle.findViewById(R.id.balance_card_card_number)).getText().toString().endsWith("3445"));
    }
}
