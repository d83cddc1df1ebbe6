/*
 * Seeds the server with three cards for the logged-in user, then opens the card manager and waits
 * for three rows. It enters edit mode, selects the first and third rows, deletes them and confirms
 * the unbind alert. The checks cover one row remaining, the unbind request's mobile parameter
 * matching the login name, and a reopened screen listing only card 40, the middle one. cardScreen
 * opens the screen and waits for a given row count.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.norlemex.android.http.HttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bound cards come from the server; two of them unbound (编辑, the rows, 删除,
 * 确定解绑银行卡, sent with the user's own mobile) are gone from the reopened list (the settlement card page is
 * SettlementCardTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class CardsTest {

    /**
     * Builds a card with only id, number and type set, which is enough for the list to show it.
     */
    private static Store.Card card(String id, String cardNo) {
        Store.Card c = new Store.Card();
        c.id = id;
        c.cardNo = cardNo;
        c.cardType = "贷记卡";
        return c;
    }

    /** The card screen, once its list shows that many cards. */
    private static Activity cardScreen(Intent loggedIn, final int rows) throws Exception {
        Activity cards = AppTestSupport.open("com.norlemex.android.swiper.CardManagerActivity", loggedIn);
        final ListView list = (ListView) cards.findViewById(R.id.card_list);
        AppTestSupport.waitFor(rows + " cards", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter stays null until the server's list arrives, so it is checked before
                // the count.
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        return cards;
    }

    @Test
    public void boundCardsComeFromTheServerAndUnboundOnesGo() throws Exception {
        // This is the server's own list, so cards added here are served on the next fetch, and the
        // server's removals show up here.
        List<Store.Card> held = AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).cards;
        held.add(card("12", "6222021234567890123"));
        held.add(card("40", "6228481234567890123"));
        held.add(card("57", "6217001234567890123"));
        Intent loggedIn = AppTestSupport.logIn();
        Activity cards = cardScreen(loggedIn, 3);
        final ListView list = (ListView) cards.findViewById(R.id.card_list);
        // The same title button first switches the list into edit mode and later deletes the
        // selected rows.
        cards.findViewById(R.id.title_action_tool_tv).performClick(); // 编辑
        // Rows 0 and 2 are cards 12 and 57, which leaves card 40.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        cards.findViewById(R.id.title_action_tool_tv).performClick(); // 删除
        AppTestSupport.waitFor("the unbind question", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        assertEquals("确定解绑银行卡", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.waitFor("the unbound rows gone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });

        // the unbind names the logged-in user's own mobile
        HttpRequest unbind = ReflectionHelpers.getField(cards, "httpRequest");
        assertEquals(AppTestSupport.LOGIN_NAME, unbind.getParams().get("mobile"));

        // Reopening the screen confirms the server dropped the cards, not just the adapter.
        cardScreen(loggedIn, 1);
        assertEquals("40", held.get(0).id);
    }
}
