package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * Issue 6, job 4: the bound cards come from the server (job 5, the settlement card page, is
 * SettlementCardTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    @Test
    public void boundCardsComeFromTheServer() throws Exception {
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
    }
}
