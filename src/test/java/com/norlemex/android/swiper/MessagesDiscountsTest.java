package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norlemex.android.bean.UserItemBean;
import com.norlemex.android.views.SwipeAndLoadMoreListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import standin.server.MerchantServer;
import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user tab's messages and discounts: the message list filtered by type, one message
 * opened (and marked read on the server); 优惠金 on the user tab with the merchant's amount, its
 * discount list and one discount opened.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesDiscountsTest {

    private static Store.Message message(String id, int type, String title) {
        Store.Message m = new Store.Message();
        m.id = id;
        m.newsType = type;
        m.title = title;
        m.content = title + "的内容";
        m.time = "20261201093000";
        return m;
    }

    /** Rows of the list, without its load-more footer. */
    private static int shown(ListView rows) {
        return rows.getAdapter().getCount() - rows.getFooterViewsCount();
    }

    @Test
    public void messagesByTypeAndOneOpened() throws Exception {
        MerchantServer server = AppTestSupport.server();
        Store.User user = server.store().users.get(AppTestSupport.LOGIN_NAME);
        user.messages.clear();
        user.messages.add(message("m1", 0, "系统升级公告"));
        user.messages.add(message("m2", 1, "结算到账通知"));
        user.messages.add(message("m3", 0, "春节营业公告"));
        AppTestSupport.logIn();

        final Activity list = AppTestSupport.open("com.norlemex.android.swiper.MyMessageActivity", null);
        final ListView rows = ((SwipeAndLoadMoreListView) list.findViewById(R.id.pull_refresh_view)).getLoadMoreListView();
        AppTestSupport.waitFor("the messages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter() != null && shown(rows) == 3;
            }
        });

        ((TextView) list.findViewById(R.id.title_text)).performClick();
        PopupWindow types = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        types.getContentView().findViewById(R.id.tv_msg_type_business_notice).performClick();
        assertEquals(1, shown(rows));

        shadowOf(rows).performItemClick(0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(MyMessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        AppTestSupport.waitFor("the read mark", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return user.messages.get(1).read;
            }
        });

        Activity shown = AppTestSupport.open(MyMessageDetailActivity.class.getName(), detail);
        assertEquals("结算到账通知", ((TextView) shown.findViewById(R.id.name)).getText().toString());
        assertEquals("结算到账通知的内容", ((TextView) shown.findViewById(R.id.content)).getText().toString());
        assertEquals("2026-12-01 09:30:00", ((TextView) shown.findViewById(R.id.time)).getText().toString());
    }

    /** The amount an entry of the user tab shows, or null (no such entry, or no amount shown). */
    private static String entryMoney(GridView items, String code) {
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (code.equals(((UserItemBean) items.getAdapter().getItem(i)).getCode())) {
                TextView money = (TextView) items.getAdapter().getView(i, null, items).findViewById(R.id.tv_userfragment_item_money);
                return money.getVisibility() == View.VISIBLE ? money.getText().toString() : null;
            }
        }
        return null;
    }

    @Test
    public void discountsListedAndOneOpened() throws Exception {
        MerchantServer server = AppTestSupport.server();
        List<String[]> discounts = server.store().users.get(AppTestSupport.LOGIN_NAME).discounts;
        discounts.clear();
        discounts.add(new String[]{"1", "1250", "2026-12-01 10:00:00", "刷卡返还"});
        discounts.add(new String[]{"2", "-500", "2026-12-02 11:00:00", "交易抵扣"});
        Intent loggedIn = AppTestSupport.logIn();

        // 我的 → 优惠金: the entry shows what the discounts leave, and opens the list with the account.
        final Activity main = AppTestSupport.open(AppTestSupport.MAIN_SCREEN, loggedIn);
        main.findViewById(R.id.main_user_bottom_layout).performClick();
        AppTestSupport.waitFor("the user tab's 优惠金", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                GridView items = (GridView) main.findViewById(R.id.mine_gridview_items);
                return items != null && items.getAdapter() != null && "7.5元".equals(entryMoney(items, "YHJ"));
            }
        });
        shadowOf(main).clearNextStartedActivities();
        WebPagesTest.clickUserItem(main, "YHJ");
        final Activity list = AppTestSupport.open("com.norlemex.android.swiper.MyDiscountListActivity", WebPagesTest.started(main));
        assertEquals("7.5元", ((TextView) list.findViewById(R.id.discount_tv_money)).getText().toString());
        final ListView rows = (ListView) list.findViewById(R.id.content_view);
        AppTestSupport.waitFor("the discounts", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows.getAdapter().getCount() == 2;
            }
        });

        shadowOf(rows).performItemClick(1);
        Intent detail = shadowOf(list).getNextStartedActivity();
        Activity shown = AppTestSupport.open(MyDiscountDetailActivity.class.getName(), detail);
        assertEquals("-5元", ((TextView) shown.findViewById(R.id.discount_detail_tv_amount)).getText().toString());
        assertEquals("2026-12-02 11:00:00", ((TextView) shown.findViewById(R.id.discount_detail_tv_sale_time)).getText().toString());
        assertEquals("交易抵扣", ((TextView) shown.findViewById(R.id.discount_detail_tv_remark)).getText().toString());
        assertTrue(((TextView) shown.findViewById(R.id.discount_detail_tv_merchant_no)).getText().length() > 0);
    }
}
