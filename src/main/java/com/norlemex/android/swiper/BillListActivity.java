/*
 * Shows one day's transactions fetched from the server and filters them by settlement type picked
 * in a popup. loadBills posts the query date. On success, parseBills rebuilds allBills from the
 * JSON, filterBills copies the entries matching filterType into displayedBills, and BillAdapter
 * renders displayedBills. Choosing a date replaces queryDate and reloads from the server, while
 * choosing a type only refilters the bills already loaded, with no new request. The first load
 * starts from onLayerReady, and tapping a row opens VoucherActivity with that transaction.
 */
package com.norlemex.android.swiper;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norlemex.android.adapter.Transaction;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.JsonArrayWrapper;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.views.FadeAnimator;
import com.norlemex.android.views.SwipeAndLoadMoreListView;
import com.network.http.client.HttpClient;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BillListActivity extends UIBaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, AdapterView.OnItemClickListener, SwipeAndLoadMoreListView.LoadingListener {
    private BaseAdapter adapter;
    private SwipeAndLoadMoreListView listView;
    private TextView dateText;
    private TextView titleText;
    private TextView selectTypeText;
    private View selectTypeLayout;
    /**
     * 交易筛选规则 0-所有
     * 1-t1
     * 2-d0
     * 3-d0 秒到
     */
    private int filterType;
    /**
     * Dimming overlay that fades in when the type popup opens and fades out when the popup is
     * dismissed.
     */
    private View shadeView;
    // 交易类型选择的popupwindow
    private ViewGroup popupView;
    // 交易类型
    private TextView tradeTypeAll;
    private TextView tradeTypeT1;
    private TextView tradeTypeD0;
    private TextView tradeTypeD0Second;
    /**
     * Day sent to the server as eight digits (year, month, day), set from today in onCreate and
     * replaced by DateSetListener.
     */
    protected String queryDate;
    /**
     * Subset of allBills that the adapter shows; filterBills rebuilds it, so adapter and click
     * positions index this list, not allBills.
     */
    private List<Transaction> displayedBills = new ArrayList<Transaction>();
    /**
     * Every transaction from the last successful response, kept so the type filter can change
     * without another request.
     */
    private List<Transaction> allBills = new ArrayList<Transaction>();
    /**
     * compactDateFormat builds the request key; dateFormat builds the dashed text shown in
     * dateText.
     */
    private SimpleDateFormat compactDateFormat = new SimpleDateFormat("yyyyMMdd");
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content layout must be set before the findViewById lookups below can find its views.
        layer.setContentLayout(R.layout.activity_bill_list);
        shadeView = findViewById(R.id.shade);
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleText = layer.getTitleView();
        selectTypeText = (TextView) findViewById(R.id.select_type);
        titleText.setText("交易查询");
        selectTypeText.setText("全部");
        selectTypeLayout = findViewById(R.id.select_type_rl);
        selectTypeLayout.setOnClickListener(this);
        dateText = (TextView) findViewById(R.id.bill_list_title);
        adapter = new BillAdapter();
        ImageView toolIcon = layer.getActionTool();
        // Both the request key and the label start from the current day, so the first load shows
        // today's bills.
        queryDate = compactDateFormat.format(new Date());
        dateText.setText(dateFormat.format(new Date()));
        listView = (SwipeAndLoadMoreListView) layer.getListView();
        listView.setAdapter(adapter);

        listView.setOnLoadingListener(this);
        listView.setOnItemClickListener(this);
        // Pull-to-refresh is off, so reloads come only from onLayerReady and from choosing a date.
        listView.setEnableSwipeRefresh(false);

        toolIcon.setImageResource(R.drawable.select_data);
        toolIcon.setOnClickListener(this);
    }

    private void loadBills(String date) {
        // The spinner stays on until either callback below clears it.
        listView.setRefreshing(true);
        HttpRequest request = new HttpRequest("/queryTrans.action", true, true);
        request.setCancelable2(false);
        request.addParam("date", queryDate);
        request.addCommonParams(this);
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {

            @Override
            public void onSuccess(int id, ApiResponse response, Object... extras) {
                listView.setRefreshing(false);

                // A reply without success only shows the server message; allBills and
                // displayedBills keep their previous contents.
                if (response.success) {
                    parseBills(response);
                    adapter.notifyDataSetChanged();
                } else {
                    layer.showToast(response.respMsg);
                }
            }

            @Override
            public void onFailure(int id, String message, int code, Object... extras) {
                layer.showToast(message);
                listView.setRefreshing(false);
            }
        });
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * 解析交易结果
     *
     * @param response 交易结果数据
     */
    private void parseBills(ApiResponse response) {
        NorlemexLog.info("BillListActivity", "parser");
        // Clearing first means a reply with no transactions leaves allBills empty, so the list
        // empties instead of keeping the previous day.
        allBills.clear();
        String terminalNo_ = response.data.getString("terminalNo");
        String merchantNo_ = response.data.getString("merchantNo");
        String merchantName_ = response.data.getString("merchantName");

        JsonArrayWrapper array = response.data.getArray("transactions");
        if (array != null) {
            int len = array.length();
            if (len > 0) {
                for (int i = 0; i < len; i++) {
                    Transaction transaction = new Transaction();
                    JsonObjectWrapper trans = array.getChild(i);
                    transaction.setTransType("消费");
                    transaction.setTerminalNo(trans.getString("terminalNo"));
                    transaction.setMerchantNo(trans.getString("merchantNo"));
                    transaction.setMerchantName(trans.getString("merchantName"));
                    // The amount arrives as whole cents in a string, is parsed to long and
                    // formatted by AppUtils.formatCentsPlain; a non-numeric value throws
                    // NumberFormatException.
                    transaction.setAmount(AppUtils.formatCentsPlain(Long.parseLong(trans.getString("amount"))));
                    StringBuilder b = new StringBuilder();
                    // transTime must hold at least 14 digits, yyyyMMddHHmmss, which are cut into
                    // "yyyy-MM-dd HH:mm:ss"; a shorter string throws
                    // StringIndexOutOfBoundsException.
                    String transTimeStr = trans.getString("transTime");
                    b.append(transTimeStr.substring(0, 4)).append("-")
                            .append(transTimeStr.substring(4, 6)).append("-")
                            .append(transTimeStr.substring(6, 8)).append(" ")
                            .append(transTimeStr.substring(8, 10)).append(":")
                            .append(transTimeStr.substring(10, 12)).append(":")
                            .append(transTimeStr.substring(12, 14));
                    transaction.setTransTime(b.toString());
                    transaction.setCardNoWipe(trans.getString("cardNoWipe"));
                    transaction.setRespNo(trans.getString("respNo"));
                    transaction.setVoucherNo(trans.getString("voucherNo"));
                    transaction.setRespCode(trans.getString("respCode"));
                    transaction.setCurrency(trans.getString("currency"));
                    transaction.setRefNo(trans.getString("refNo"));
                    // A missing authNo is stored as an empty string rather than null.
                    transaction.setAuthNo(trans.getString("authNo") == null ? "" : trans.getString("authNo"));
                    transaction.setCardTail(trans.getString("cardTail"));
                    transaction.setOperatorNo(trans.getString("operatorNo"));
                    transaction.setBatchNo(trans.getString("batchNo"));
                    // These two flags drive both filterBills and the type label in each row.
                    transaction.setD0(trans.getBoolean("immediatePay"));
                    transaction.setSecPay(trans.getBoolean("immediateSecPay"));
                    allBills.add(transaction);
                }
                // No notify here; onSuccess calls notifyDataSetChanged after parseBills returns.
                filterBills();
            } else {
                showEmptyState();
            }
        } else {
            showEmptyState();
        }

    }

    /**
     * Reached only after allBills was cleared, so filterBills empties displayedBills and the
     * refreshed list shows no rows.
     */
    private void showEmptyState() {
        filterBills();
        adapter.notifyDataSetChanged();
        layer.showToast("没有交易记录...");
    }

    /**
     * filterType 0 keeps every bill, 1 keeps bills without the D0 flag, 2 keeps D0 bills without
     * secPay, and 3 keeps secPay bills whatever their D0 flag; any other value keeps none. For
     * example, a bill with D0 false and secPay true appears under 0, 1 and 3.
     */
    private void filterBills() {
        displayedBills.clear();
        for (int i = 0; i < allBills.size(); i++) {
            Transaction bill = allBills.get(i);
            switch (filterType) {
                case 0:
                    displayedBills.add(bill);
                    break;
                case 1:
                    if (!bill.isD0()) {
                        displayedBills.add(bill);
                    }
                    break;
                case 2:
                    if (bill.isD0() && !bill.isSecPay()) {
                        displayedBills.add(bill);
                    }
                    break;
                case 3:
                    if (bill.isSecPay()) {
                        displayedBills.add(bill);
                    }
                    break;
            }
        }

    }

    @Override
    public void onRefresh() {
        // Reloads the current queryDate, so a date chosen earlier is kept.
        loadBills(queryDate);
    }

    @Override
    public void onLayerReady() {
        // Runs the first load once the layer is ready.
        listView.setRefreshing(true);
        onRefresh();
    }

    private void showDatePicker() {
        // The picker always opens on today, not on the currently queried date.
        Calendar calendar = Calendar.getInstance();
        new DatePickerDialog(asContext(), new DateSetListener(), calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_action_tool:
                showDatePicker();
                break;
            case R.id.select_type_rl:
                showTypePopup();
                break;
            // In each choice below, filterType is set before onTypeSelected because filterBills
            // reads it. onTypeSelected makes every label visible again, then the chosen label is
            // hidden so the popup lists only the other types.
            case R.id.tv_msg_type_all:
                filterType = 0;
                onTypeSelected(view);
                selectTypeText.setText(tradeTypeAll.getText());
                tradeTypeAll.setVisibility(View.GONE);
                // These ids only come from popup labels, whose listeners are set in showTypePopup,
                // so popupWindow exists by the time they are clicked.
                popupWindow.dismiss();
                break;
            case R.id.tv_msg_type_t1:
                filterType = 1;
                onTypeSelected(view);
                selectTypeText.setText(tradeTypeT1.getText());
                tradeTypeT1.setVisibility(View.GONE);
                popupWindow.dismiss();
                break;
            case R.id.tv_msg_type_d0:
                filterType = 2;
                onTypeSelected(view);
                selectTypeText.setText(tradeTypeD0.getText());
                tradeTypeD0.setVisibility(View.GONE);
                popupWindow.dismiss();
                break;
            case R.id.tv_msg_type_d0_second:
                filterType = 3;
                onTypeSelected(view);
                selectTypeText.setText(tradeTypeD0Second.getText());
                tradeTypeD0Second.setVisibility(View.GONE);
                popupWindow.dismiss();
                break;
            default:
            break;
        }
    }

    /**
     * Builds the eight-digit key from the picked day and reloads; filterType is kept. monthOfYear
     * is zero-based, so monthOfYear 2 with day 5 gives month "03" and day "05".
     */
    private class DateSetListener implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String day;
            if (dayOfMonth < 10) {
                day = String.format(Locale.CHINA, "0%d", dayOfMonth);
            } else {
                day = String.format(Locale.CHINA, "%d", dayOfMonth);
            }
            String month;
            // The test is 9 rather than 10 because 1 is added: monthOfYear 8 becomes "09", while 9
            // becomes "10".
            if (monthOfYear < 9) {
                month = String.format(Locale.CHINA, "0%d", monthOfYear + 1);
            } else {
                month = String.format(Locale.CHINA, "%d", monthOfYear + 1);
            }
            queryDate = String.format(Locale.CHINA, "%d%s%s", year, month, day);
            dateText.setText(String.format("%d-%s-%s", year, month, day));
            loadBills(queryDate);
        }
    }

    /**
     * 选择交易类型
     */
    private void onTypeSelected(View v) {
        showTypeLabels();
        filterBills();
        adapter.notifyDataSetChanged();
    }

    /**
     * 显示交易类型
     */
    private void showTypeLabels() {
        tradeTypeAll.setVisibility(View.VISIBLE);
        tradeTypeT1.setVisibility(View.VISIBLE);
        tradeTypeD0.setVisibility(View.VISIBLE);
        tradeTypeD0Second.setVisibility(View.VISIBLE);
    }

    /**
     * Row views looked up once per inflated row and stored as its tag.
     */
    private class ViewHolder {
        public TextView amountText;
        public TextView transTypeText;
        public TextView transTimeText;
        public TextView cardNoText;
    }

    /**
     * Reads displayedBills directly, so it must be notified after each filterBills; item ids are
     * just positions.
     */
    private class BillAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return displayedBills.size();
        }

        @Override
        public Object getItem(int position) {
            return displayedBills.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Transaction bill = displayedBills.get(position);
            ViewHolder holder;
            // Inflates and builds a holder only when no recycled row is supplied.
            if (convertView == null) {
                convertView = View.inflate(BillListActivity.this, R.layout.item_bill_content_text, null);
                holder = new ViewHolder();
                holder.amountText = (TextView) convertView.findViewById(R.id.amount);
                holder.transTypeText = (TextView) convertView.findViewById(R.id.transType);
                holder.transTimeText = (TextView) convertView.findViewById(R.id.transTime);
                holder.cardNoText = (TextView) convertView.findViewById(R.id.cardNoWipe);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.amountText.setText(bill.getAmount() + "元");
            String transTypeText;
            // secPay is tested before D0, so such a row shows the D0 label plus the fee rate,
            // whether or not its D0 flag is set.
            if (bill.isSecPay()) {
                transTypeText = getString(R.string.text_trade_type_d0) + "（" + getString(R.string.d0_second_fee_rate) + "）";
            } else if (bill.isD0()) {
                transTypeText = getResources().getString(R.string.text_trade_type_d0);
            } else {
                transTypeText = getResources().getString(R.string.text_trade_type_t1);
            }
            holder.transTypeText.setText(transTypeText);
            holder.transTimeText.setText(bill.getTransTime());
            holder.cardNoText.setText(bill.getCardNoWipe());
            return convertView;
        }

    }

    /**
     * Built on the first showTypePopup and reused afterwards; the type label fields are set up at
     * the same time.
     */
    private PopupWindow popupWindow = null;

    private void showTypePopup() {
        if (popupWindow == null) {
            popupView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.trade_type_list, null);
            tradeTypeAll = (TextView) popupView.findViewById(R.id.tv_msg_type_all);
            // The All label starts hidden because All is the initial selection, with filterType 0
            // and the header text set in onCreate.
            tradeTypeAll.setVisibility(View.GONE);
            tradeTypeAll.setOnClickListener(this);
            tradeTypeT1 = (TextView) popupView.findViewById(R.id.tv_msg_type_t1);
            tradeTypeT1.setOnClickListener(this);
            tradeTypeD0 = (TextView) popupView.findViewById(R.id.tv_msg_type_d0);
            tradeTypeD0.setOnClickListener(this);
            tradeTypeD0Second = (TextView) popupView.findViewById(R.id.tv_msg_type_d0_second);
            tradeTypeD0Second.setText(getString(R.string.text_trade_type_d0) + getString(R.string.d0_second_text_template, getString(R.string.d0_second_fee_rate)));
            tradeTypeD0Second.setOnClickListener(this);
            // 初始化popupwindow数据
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // popupWindow的设置
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            popupWindow.setFocusable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());// 背景
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Fades the overlay out over 300 ms on every dismissal, including after a type
                    // is chosen.
                    new FadeAnimator(shadeView, false).start(300L);
                }
            });
            popupWindow.setAnimationStyle(R.style.mypopwindow_anim_style);
        }
        popupWindow.showAsDropDown(selectTypeText);
        // Alpha is zeroed before showing so the 500 ms fade-in starts from transparent.
        shadeView.setAlpha(0);
        shadeView.setVisibility(View.VISIBLE);
        new FadeAnimator(shadeView, true).start(500L);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        // Positions at or beyond displayedBills' size are ignored, so rows without a bill open
        // nothing.
        if (position < displayedBills.size()) {
            Intent intent = new Intent(asContext(), VoucherActivity.class);
            intent.putExtra("extra_TRANSACTION", displayedBills.get(position));
            layer.openActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // The base handling runs first, then the layer's own back handling.
        super.onBackPressed();
        layer.handleBack();
    }

}
