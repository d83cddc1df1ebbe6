/*
 * Walks the wealth screens in sequence against the test server. Robolectric records started
 * activities without launching them, so each screen is created with AppTestSupport.open and its
 * button clicked, and the Intent it starts is read back with started and used to open the next
 * screen by hand. A child screen's result code is asserted and then handed to the parent with
 * receiveResult. Screens fill themselves from server replies, so every wait goes through waitFor,
 * directly or through started, enabled and firstRow. Products reach their pages through named
 * Session2 objects filled before the page opens.
 */
package com.norlemex.android.swiper.wealth;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norlemex.android.swiper.AppTestSupport;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.SelectPaymodeActivity;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The current product bought from a card put in its place, then again from the wealth
 * balance picked as the pay mode; the account, the investment records, a withdrawal and its record.
 * Nothing in the app places
 * the product list (ManageWealthFragment), so the test opens the screens it starts, handing the
 * product over the way it does.
 */
@RunWith(RobolectricTestRunner.class)
public class WealthTest {

    /**
     * Polls until the activity has started another one and returns that Intent;
     * getNextStartedActivity removes it from the queue, so each started Intent can be read only
     * once.
     */
    private static Intent started(final Activity from) throws Exception {
        // A one-slot array carries the Intent out of the anonymous Callable, which can only
        // capture final locals.
        final Intent[] next = new Intent[1];
        AppTestSupport.waitFor("a page from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /**
     * Polls until the view with this id is enabled; every submit click below waits on it first, so
     * the screen's loading or input checks have run.
     */
    private static void enabled(final Activity on, final int id) throws Exception {
        AppTestSupport.waitFor("view enabled on " + on.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return on.findViewById(id).isEnabled();
            }
        });
    }

    @Test
    public void buyCurrentProductThenWithdrawAndSeeTheRecord() throws Exception {
        AppTestSupport.logIn();

        // The product list hands the current product to its page through the "EarningsActivity" session.
        Session2 product = SessionManager.obtain("EarningsActivity", 3000L);
        // The product page reads both the JSON and the sid from this session, so both are set
        // before it is opened.
        product.setAttribute("json", new JsonObjectWrapper(new JSONObject("{\"sid\":\"HQ001\",\"rate\":\"3.20\"}")));
        product.setAttribute("sid", "HQ001");
        Activity earnings = AppTestSupport.open(CurrentEarningsActivity.class.getName(), new Intent());
        enabled(earnings, R.id.primary_submit);
        earnings.findViewById(R.id.primary_submit).performClick();
        // Submit on the product page starts the purchase form; buyIntent is kept and reused later
        // to open the form a second time.
        Intent buyIntent = started(earnings);
        assertEquals(FinancingReadyToBuyActivity.class.getName(), buyIntent.getComponent().getClassName());

        final Activity buy = AppTestSupport.open(buyIntent.getComponent().getClassName(), buyIntent);
        // The container becomes visible once the form has loaded, so fields are filled only after
        // that.
        AppTestSupport.waitFor("the purchase form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return buy.findViewById(R.id.container).getVisibility() == android.view.View.VISIBLE;
            }
        });
        // The first purchase is paid from another card: its bank is found from the number.
        buy.findViewById(R.id.change_card).performClick();
        // Change card opens FinancingChangeCardActivity, which is opened by hand from its Intent
        // like every other screen.
        Intent changeIntent = started(buy);
        assertEquals(FinancingChangeCardActivity.class.getName(), changeIntent.getComponent().getClassName());
        Activity change = AppTestSupport.open(changeIntent.getComponent().getClassName(), changeIntent);
        // Focus is given before the number is set and cleared after it, as when a user types and
        // leaves the field; the submit button is then awaited.
        EditText cardNo = (EditText) change.findViewById(R.id.cardno_edittext);
        cardNo.requestFocus();
        cardNo.setText("6228480402564890018");
        cardNo.clearFocus();
        enabled(change, R.id.primary_submit);
        change.findViewById(R.id.primary_submit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
        // Robolectric does not return the child's result by itself, so the test passes RESULT_OK
        // to the purchase form.
        shadowOf(buy).receiveResult(changeIntent, Activity.RESULT_OK, null);
        ((EditText) buy.findViewById(R.id.amount_edittext)).setText("100");
        ((CheckBox) buy.findViewById(R.id.checkbox_huoqi_into)).setChecked(true);
        enabled(buy, R.id.primary_submit);
        buy.findViewById(R.id.primary_submit).performClick();
        Intent bought = started(buy);
        assertEquals(TradeSuccessActivity.class.getName(), bought.getComponent().getClassName());
        // Amounts travel in hundredths of the typed value: "100" arrives as 10000, and later "40"
        // as 4000.
        assertEquals(10000L, bought.getLongExtra("amt", 0));

        // A settled income reaches the wealth balance; the next purchase is paid from it, picked as the pay mode.
        AppTestSupport.server().creditWealth(AppTestSupport.LOGIN_NAME, 5000L);
        // The saved buyIntent opens a second purchase form for the same product.
        final Activity again = AppTestSupport.open(FinancingReadyToBuyActivity.class.getName(), buyIntent);
        AppTestSupport.waitFor("the purchase form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return again.findViewById(R.id.container).getVisibility() == android.view.View.VISIBLE;
            }
        });
        again.findViewById(R.id.layout_huoqi_into_bank).performClick();
        Intent payModeIntent = started(again);
        assertEquals(SelectPaymodeActivity.class.getName(), payModeIntent.getComponent().getClassName());
        Activity payMode = AppTestSupport.open(payModeIntent.getComponent().getClassName(), payModeIntent);
        // Picking the balance closes the pay-mode screen with RESULT_OK, which is handed back to
        // the form by hand as before.
        payMode.findViewById(R.id.paymode_balance).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(payMode).getResultCode());
        shadowOf(again).receiveResult(payModeIntent, Activity.RESULT_OK, null);
        ((EditText) again.findViewById(R.id.amount_edittext)).setText("30");
        ((CheckBox) again.findViewById(R.id.checkbox_huoqi_into)).setChecked(true);
        enabled(again, R.id.primary_submit);
        again.findViewById(R.id.primary_submit).performClick();
        // The second purchase, 30 from the balance, also ends on the success screen.
        assertEquals(TradeSuccessActivity.class.getName(), started(again).getComponent().getClassName());

        // The account now shows both purchases and what can be drawn, and lets the merchant withdraw.
        final Activity account = AppTestSupport.open(AccountInfoActivity.class.getName(), new Intent());
        // The withdraw entry being enabled is taken as the sign that the account screen has
        // loaded.
        enabled(account, R.id.tixian_ll);
        AppTestSupport.waitFor("the current amount", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // "130.00" is the two purchases, 100 and 30, added together; both texts are polled
                // because the screen fills them from a server reply.
                return "130.00".contentEquals(((TextView) account.findViewById(R.id.account_zhangfubaohuoqi)).getText())
                        && "150.00".contentEquals(((TextView) account.findViewById(R.id.account_zhanghuyue)).getText());
            }
        });
        // The investment records list both purchases of the current product.
        account.findViewById(R.id.touzijilu_ll).performClick();
        // The investment records screen is opened from the account screen's entry, then by hand
        // from its Intent.
        Intent recordsIntent = started(account);
        assertEquals(InvestRecordActivity.class.getName(), recordsIntent.getComponent().getClassName());
        final Activity invests = AppTestSupport.open(recordsIntent.getComponent().getClassName(), recordsIntent);
        AppTestSupport.waitFor("the investment records", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) invests.findViewById(R.id.invest_record_list);
                // The adapter's count includes header and footer views, so they are subtracted to
                // count the records alone; 2 means both purchases.
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 2;
            }
        });
        ListView investList = (ListView) invests.findViewById(R.id.invest_record_list);
        // Position header count + 1 is the second record; its payWay must equal the bank name
        // given here.
        assertEquals("中国农业银行", ((JsonObjectWrapper) investList.getItemAtPosition(investList.getHeaderViewsCount() + 1)).getString("payWay"));
        // The same account activity is used again; started returns only the withdrawal screen's
        // Intent, because the records Intent was already taken.
        account.findViewById(R.id.tixian_ll).performClick();
        Intent tixianIntent = started(account);
        assertEquals(TixianActivity.class.getName(), tixianIntent.getComponent().getClassName());

        Activity tixian = AppTestSupport.open(tixianIntent.getComponent().getClassName(), tixianIntent);
        ((EditText) tixian.findViewById(R.id.amount_edittext)).setText("40");
        enabled(tixian, R.id.primary_submit);
        tixian.findViewById(R.id.primary_submit).performClick();
        Intent cashed = started(tixian);
        assertEquals(TradeSuccessActivity.class.getName(), cashed.getComponent().getClassName());
        // The success screen gets from = 3 for a withdrawal, and the 40 typed arrives as 4000.
        assertEquals(3, cashed.getIntExtra("from", 0));
        assertEquals(4000L, cashed.getLongExtra("amt", 0));

        // The withdrawal record lists it.
        final Activity record = AppTestSupport.open(TixianRecordActivity.class.getName(), new Intent());
        // Exactly one withdrawal record, counted without header and footer views.
        AppTestSupport.waitFor("the withdrawal record", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) record.findViewById(R.id.tixian_record_list);
                return list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1;
            }
        });

        // A regular product's page, opened the way the product list opens it, offers it for sale.
        Session2 regular = SessionManager.obtain("RegularEarningsActivity", 3000L);
        // The regular product gets fuller JSON than the current product, including the term,
        // termcate and productType fields its page uses.
        regular.setAttribute("json", new JsonObjectWrapper(new JSONObject("{\"sid\":\"DQ003\",\"title\":\"稳盈3个月\",\"rate\":\"4.50\","
                + "\"term\":\"3\",\"termcate\":\"2\",\"allAmount\":50000000,\"canBuyAmount\":50000000,\"productType\":1,\"productStatus\":16,\"productStatusMsg\":\"立即购买\"}")));
        regular.setAttribute("sid", "DQ003");
        Activity term = AppTestSupport.open(RegularEarningsActivity.class.getName(), new Intent());
        enabled(term, R.id.primary_submit);
        // term "3" with termcate "2" is shown as "3个月" on the page.
        assertEquals("3个月", ((TextView) term.findViewById(R.id.qixian)).getText().toString());
        term.findViewById(R.id.primary_submit).performClick();
        Intent buyRegular = started(term);
        assertEquals(FinancingReadyToBuyActivity.class.getName(), buyRegular.getComponent().getClassName());
        // The purchase form receives productType 1, matching productType in the session's JSON.
        assertEquals(1, buyRegular.getIntExtra("productType", 0));
    }

    /**
     * Waits until the records list holds exactly 10 items; here header and footer views are not
     * subtracted.
     */
    private static String firstRow(final Activity on, final String what) throws Exception {
        AppTestSupport.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListView list = (ListView) on.findViewById(R.id.invest_record_list);
                return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 10;
            }
        });
        ListView list = (ListView) on.findViewById(R.id.invest_record_list);
        // Row 0 is built through the adapter's getView, so the check does not depend on the list
        // having laid out its rows.
        View row = list.getAdapter().getView(0, null, list);
        return ((TextView) row.findViewById(R.id.left_one)).getText().toString();
    }

    @Test
    public void paymentRecordsShowBothTabs() throws Exception {
        // Opened without logging in or any session set up; both tabs fill the same list id.
        Activity records = AppTestSupport.open(PaymentRecordActivity.class.getName(), new Intent());
        assertEquals("账户余额", firstRow(records, "the current payment records"));
        records.findViewById(R.id.regular).performClick();
        // The regular tab's first row must carry the regular record's label in its left_one text.
        assertEquals("第123期1个月", firstRow(records, "the regular payment records"));
    }
}
