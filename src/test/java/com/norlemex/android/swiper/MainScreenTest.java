package com.norlemex.android.swiper;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.norlemex.android.fragment.NorlemexHomeFragment;
import com.norlemex.android.fragment.UserFragment;
import com.norlemex.android.fragment.receipt.BankPayReceiptFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3, the main screen: its three tabs open, each home entry starts its screen, and the user tab
 * shows the user's data from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void tabsOpenAndHomeEntriesStartTheirScreens() throws Exception {
        // A merchant who has verified a credit card of his own, so the receipt tab opens without the prompt.
        AppTestSupport.server().store().users.get(AppTestSupport.LOGIN_NAME).creditCardBound = true;
        Intent intent = AppTestSupport.logIn();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AppTestSupport.waitFor("the home tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getCurrentFragment() instanceof NorlemexHomeFragment && main.findViewById(R.id.home_common_grid) != null;
            }
        });

        Map<String, Class<?>> screens = new LinkedHashMap<>();
        screens.put("ZDCX", BillListActivity.class);
        screens.put("XYK", CardManagerActivity.class);
        screens.put("JSK", BalanceCardManagement.class);
        screens.put("ZZRZ", T1AuthMainActivity.class);
        screens.put("BDSB", BindDeviceSelectActivity.class);
        screens.put("SMKT", QRCodeOpenActivity.class);
        screens.put("XXZX", MyMessageActivity.class);
        String[] codes = main.getResources().getStringArray(R.array.homeCommonCode);
        GridView common = (GridView) main.findViewById(R.id.home_common_grid);
        assertEquals(codes.length, common.getAdapter().getCount());
        for (int i = 0; i < codes.length; i++) {
            assertEquals(screens.get(codes[i]).getName(), clickAndWait(main, common, i));
        }
        GridView quick = (GridView) main.findViewById(R.id.home_quick_grid);
        assertEquals(QRMoneySetActivity.class.getName(), clickAndWait(main, quick, 1));
        assertEquals(TransactionQueryActivity.class.getName(), clickAndWait(main, quick, 2));

        main.findViewById(R.id.main_user_bottom_layout).performClick();
        AppTestSupport.waitFor("the user tab with the server's data", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView vip = (TextView) main.findViewById(R.id.mine_top_tv_user_vip);
                return main.getCurrentFragment() instanceof UserFragment && vip != null
                        && main.getString(R.string.vip_un_open_tv).contentEquals(vip.getText());
            }
        });
        assertEquals("138****0000", ((TextView) main.findViewById(R.id.mine_top_tv_user_name)).getText().toString());

        main.findViewById(R.id.main_receipt_bottom_layout).performClick();
        AppTestSupport.waitFor("the receipt tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getCurrentFragment() instanceof BankPayReceiptFragment;
            }
        });

        main.findViewById(R.id.main_home_bottom_layout).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.getCurrentFragment() instanceof NorlemexHomeFragment);
    }

    /** Clicks a home entry; the status check answers first, then the entry opens its screen. */
    private static String clickAndWait(final MainActivity main, GridView grid, int position) throws Exception {
        View item = grid.getAdapter().getView(position, null, grid);
        grid.performItemClick(item, position, grid.getAdapter().getItemId(position));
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
