/*
 * Walks the main screen after login. It waits for the home tab, clicks every common home entry and
 * two quick entries, and checks each started activity against a map from entry code to screen
 * class. It then switches to the user tab and waits for the server's data, moves to the receipt
 * tab, and returns home. clickAndWait polls until a new started intent appears, so each click's
 * screen is read before the next click.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen: its three tabs open, each home entry starts its screen, and the user tab
 * shows the user's data from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String PACKAGE = "com.norlemex.android.swiper.";

    @Test
    public void tabsOpenAndHomeEntriesStartTheirScreens() throws Exception {
        // A merchant who has verified a credit card of his own, so the receipt tab opens without the prompt.
        AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).creditCardBound = true;
        Intent intent = AppTestSupport.logIn();
        final Activity main = AppTestSupport.open(AppTestSupport.MAIN_SCREEN, intent);
        AppTestSupport.waitFor("the home tab", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "NorlemexHomeFragment".equals(AppTestSupport.currentTab(main)) && main.findViewById(R.id.home_common_grid) != null;
            }
        });

        // The keys are the codes in R.array.homeCommonCode; a code missing here looks up null, and
        // the assertion then compares against the package plus "null".
        Map<String, String> screens = new LinkedHashMap<>();
        screens.put("ZDCX", "BillListActivity");
        screens.put("XYK", "CardManagerActivity");
        screens.put("JSK", "BalanceCardManagement");
        screens.put("ZZRZ", "T1AuthMainActivity");
        screens.put("BDSB", "BindDeviceSelectActivity");
        screens.put("SMKT", "QRCodeOpenActivity");
        screens.put("XXZX", "MyMessageActivity");
        // The grid is checked in the resource's own order, so the array and the adapter must match
        // in length and in positions.
        String[] codes = main.getResources().getStringArray(R.array.homeCommonCode);
        GridView common = (GridView) main.findViewById(R.id.home_common_grid);
        assertEquals(codes.length, common.getAdapter().getCount());
        for (int i = 0; i < codes.length; i++) {
            assertEquals(PACKAGE + screens.get(codes[i]), clickAndWait(main, common, i));
        }
        GridView quick = (GridView) main.findViewById(R.id.home_quick_grid);
        // Quick-grid positions 1 and 2 are checked; position 0 is never clicked.
        assertEquals(PACKAGE + "QRMoneySetActivity", clickAndWait(main, quick, 1));
        assertEquals(PACKAGE + "TransactionQueryActivity", clickAndWait(main, quick, 2));

        main.findViewById(R.id.main_user_bottom_layout).performClick();
        AppTestSupport.waitFor("the user tab with the server's data", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                TextView vip = (TextView) main.findViewById(R.id.mine_top_tv_user_vip);
                return "UserFragment".equals(AppTestSupport.currentTab(main)) && vip != null
                        && main.getString(R.string.vip_un_open_tv).contentEquals(vip.getText());
            }
        });
        // The user tab shows the phone number masked, with four middle digits hidden.
        assertEquals("138****0000", ((TextView) main.findViewById(R.id.mine_top_tv_user_name)).getText().toString());

        main.findViewById(R.id.main_receipt_bottom_layout).performClick();
        AppTestSupport.waitFor("the receipt tab", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return "BankPayReceiptFragment".equals(AppTestSupport.currentTab(main));
            }
        });

        main.findViewById(R.id.main_home_bottom_layout).performClick();
        // Returning home is checked right after idling the main looper, without polling.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("NorlemexHomeFragment", AppTestSupport.currentTab(main));
    }

    /** Clicks a home entry; the status check answers first, then the entry opens its screen. */
    private static String clickAndWait(final Activity main, GridView grid, int position) throws Exception {
        // A fresh item view from the adapter stands in for the clicked cell, since
        // performItemClick takes a view, a position and an id.
        View item = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(item, position, grid.getAdapter().getItemId(position));
        // The one-element array lets the anonymous Callable store the class name; once it is set,
        // later polls that find no new intent still return true.
        final String[] started = new String[1];
        AppTestSupport.waitFor("the screen of entry " + position, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(main).getNextStartedActivity();
                if (next != null) {
                    started[0] = next.getComponent().getClassName();
                }
                return started[0] != null;
            }
        });
        return started[0];
    }
}
