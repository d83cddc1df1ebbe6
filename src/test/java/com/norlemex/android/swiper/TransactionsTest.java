/*
 * Checks the transaction query, detail, bill list and slip screens against sales written directly
 * into the server's store. recordSale builds each sale with ids derived from the store's running
 * count and a time some days back. query presses the title action and polls the printed total.
 * find and bills walk the view tree and the list adapter, and slipText reads the slip view's drawn
 * items by reflection. The first test seeds five sales, widens the date range, filters by receipt
 * type and follows a row into its detail, then opens today's bill list and one slip. The second
 * test builds a row for a type the adapter has no label for.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norlemex.android.adapter.TransactionAdapter;
import com.norlemex.android.bean.TransactionListBean;
import com.norlemex.android.views.VoucherDraw;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.Callable;

import standin.server.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sales the server recorded (a membership and a deposit among them, each a 消费),
 * listed by date range and receipt type, one opened; the one-day bill list and the slip of one of its
 * rows.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionsTest {

    /** A sale the server recorded for the known merchant, daysAgo days back. */
    static Store.Sale recordSale(String payway, String settleType, long amount, int daysAgo) {
        Store store = AppTestSupport.server().store();
        Store.Sale s = new Store.Sale();
        // Ids follow allSales' size. With 3 sales stored, the next gets transId 100004 and
        // voucherNo 000004, so ids stay distinct only while allSales is only appended to.
        s.transId = String.valueOf(100000 + store.allSales.size() + 1);
        s.payway = payway;
        s.settleType = settleType;
        s.amount = amount;
        // The 86400000L literal makes daysAgo times a day's milliseconds a long multiplication.
        // The time is formatted as 14 digits, year to second, in the device's zone.
        s.transTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - daysAgo * 86400000L));
        s.cardNo = "6222021234567890123";
        s.voucherNo = String.format("%06d", store.allSales.size() + 1);
        s.refNo = "REF" + s.transId;
        s.authNo = "AU" + s.transId;
        s.reqNo = "RQ" + s.transId;
        // The sale goes into both the logged-in user's list and the store-wide list. The ids above
        // are read from allSales, so leaving out the second add would repeat them.
        store.users.get(AppTestSupport.LOGIN_NAME).sales.add(s);
        store.allSales.add(s);
        return s;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Presses 查询 and waits for the list's total. */
    static void query(final Activity screen, final String count) throws Exception {
        screen.findViewById(R.id.title_action_tool_tv).performClick();
        AppTestSupport.waitFor(count + " transactions", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The comparison is exact text, so count must be given as the screen prints it,
                // for example "4".
                return count.equals(text(screen, R.id.query_list_num));
            }
        });
    }

    @Test
    public void listedByRangeAndFilterOpenedAndBillSlip() throws Exception {
        Intent loggedIn = AppTestSupport.logIn();
        recordSale("1", "T1", 10000, 0);
        Store.Sale wechat = recordSale("21", "D0", 1200, 0);
        recordSale("1", "T1", 5000, 40);
        // a membership bought by UnionPay QR, the reader's deposit paid by card
        recordSale("23", "T1", 9900, 0).transType = "leaguer";
        recordSale("1", "T1", 9900, 0).transType = "pledge";

        final Activity query = AppTestSupport.open("com.norlemex.android.swiper.TransactionQueryActivity", loggedIn);
        query(query, "4"); // the last 30 days
        // Four sales are today and one is 40 days back, so the default range holds four. Amounts
        // are in cents: 10000 + 1200 + 9900 + 9900 = 31000, printed as 310.00.
        assertEquals("310.00", text(query, R.id.query_money));
        ListView rows = (ListView) query.findViewById(R.id.content_view);
        for (int i = 0; i < 4; i++) {
            // Rows are built straight from the adapter with getView, so each is checked without
            // being laid out or scrolled into view.
            View row = rows.getAdapter().getView(i, null, rows);
            assertEquals("消费", ((TextView) row.findViewById(R.id.query_item_status)).getText().toString());
        }

        // Start date 45 days back through the date picker.
        query.findViewById(R.id.query_start_time).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -45);
        // The DatePicker is found by type inside the dialog's window. Calendar.MONTH is
        // zero-based, as updateDate expects.
        find(picker.getWindow().getDecorView(), DatePicker.class)
                .updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        picker.findViewById(R.id.tv_finish).performClick();
        // The picked start shows on the screen as yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(start.getTime()), text(query, R.id.query_start_time_tv));
        // With the start 45 days back, the 40-day-old sale is included, making 5.
        query(query, "5");

        // Receipt type 微信收款.
        query.findViewById(R.id.layout_filter_receipt_type).performClick();
        PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView options = (ListView) filter.getContentView().findViewById(R.id.listView);
        // Position 3 of the filter popup is 微信收款, as the next assert confirms. Only the sale
        // recorded with payway 21 remains, so the total becomes 1.
        options.performItemClick(null, 3, 3);
        assertEquals("微信收款", text(query, R.id.tv_receipt_type_name));
        query(query, "1");

        // Clicking the only row starts the detail screen with payWay wechatPay and that sale's
        // transId.
        rows.performItemClick(null, 0, 0);
        Intent detailIntent = shadowOf(query).getNextStartedActivity();
        assertEquals("wechatPay", detailIntent.getStringExtra("payWay"));
        assertEquals(wechat.transId, detailIntent.getStringExtra("transId"));
        final Activity detail = AppTestSupport.open("com.norlemex.android.swiper.TransactionDetailActivity", detailIntent);
        AppTestSupport.waitFor("the detail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The 1200-cent sale shows as ￥12.00 once the detail has loaded.
                return "￥12.00".equals(text(detail, R.id.detail_scan_transaction_money));
            }
        });
        assertEquals("微信支付", text(detail, R.id.detail_scan_transaction_receipt_type_tv));
        assertEquals("成功", text(detail, R.id.detail_scan_status));

        // Today's bill list: the card sale and the deposit of today, and the sale's slip.
        final Activity bills = AppTestSupport.open("com.norlemex.android.swiper.BillListActivity", loggedIn);
        final ListView billList = (ListView) bills.findViewById(R.id.bill_list_view);
        AppTestSupport.waitFor("today's bills", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bills(billList) > 0;
            }
        });
        // The wait only shows that loading began, and the exact count is checked afterwards.
        // Today's payway 21 and 23 sales are not among the 2.
        assertEquals(2, bills(billList));
        // Row 0 is the 10000-cent sale, so its slip shows 100.00.
        billList.performItemClick(null, 0, 0);
        Intent slipIntent = shadowOf(bills).getNextStartedActivity();
        Activity slip = AppTestSupport.open("com.norlemex.android.swiper.VoucherActivity", slipIntent);
        String lines = slipText(find(slip.findViewById(R.id.voucher_container), VoucherDraw.class));
        assertTrue(lines, lines.contains("交易金额(AMOUNT)：100.00"));
        // The stored card number 6222021234567890123 is printed with its first six and last four
        // digits kept.
        assertTrue(lines, lines.contains("卡号(CARD NO)：622202******0123"));
    }

    @Test
    public void aTransactionOfAnUnlabelledTypeIsListed() {
        // a pre-authorisation: none of the five types the list names
        TransactionListBean.TransListEntity auth = new TransactionListBean.TransListEntity(1, "20.00", "2026-12-01 10:00:00", "pre_auth", "T1", "1");
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        View row = new TransactionAdapter(RuntimeEnvironment.getApplication(), Collections.singletonList(auth)).getView(0, null, list);
        // A type with no label gives an empty status text rather than an error.
        assertEquals("", ((TextView) row.findViewById(R.id.query_item_status)).getText().toString());
    }

    /** Rows of the bill list (its adapter without the load-more footer). */
    static int bills(ListView list) {
        // The cast relies on the list having a header or footer, which wraps its adapter. Counting
        // the outer adapter would include the footer row.
        return ((android.widget.HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
    }

    /**
     * This is a depth-first search. It returns the root when it matches, otherwise the first match
     * among the children in order, or null when nothing in the tree matches.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text lines the slip view draws. */
    static String slipText(VoucherDraw slip) throws Exception {
        // items is private, so it is read by reflection. Entries with null text are skipped, and
        // each other entry becomes one line.
        java.lang.reflect.Field f = VoucherDraw.class.getDeclaredField("items");
        f.setAccessible(true);
        StringBuilder b = new StringBuilder();
        for (VoucherDraw.DrawItem item : (VoucherDraw.DrawItem[]) f.get(slip)) {
            if (item.text != null) {
                b.append(item.text).append('\n');
            }
        }
        return b.toString();
    }
}
