/*
 * Withdrawal page: loads the withdrawable balance and the bound bank card from
 * /hdb/getReadyToCashInfo, takes an amount from the user and posts it to /hdb/cash. Every text
 * change runs the amount through isValidAmount to enable or disable the submit button. The click
 * handler re-checks emptiness, format and balance before showing a loading dialog and sending. On
 * success it opens TradeSuccessActivity in mode 3 with the server's apply date and amount and
 * finishes itself. The content stays invisible until the first successful load, and the arrival
 * date shown is computed locally as two weekdays ahead.
 */
package com.norlemex.android.swiper.wealth;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AmountUtils;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.SimpleTextWatcher;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.util.Calendar;

public class TixianActivity extends UIBaseActivity
    implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private SwipeRefreshLayout refreshLayout;

    private View contentContainer;
    private EditText amountEdit;

    private TextView balanceText;
    private ImageView bankIcon;
    private TextView bankNameText;
    private TextView bankEndNoText;
    private TextView profitTimeView;
    private Button submitButton;

    private LoadingDialog loadingDialog;

    /**
     * Withdrawable amount from the last successful load. It is 0 until then, so no positive amount
     * passes either check before data arrives.
     */
    private long maxAmount;
    /**
     * Set by onClick just before submitCash reads it, so it always holds the amount that was
     * checked.
     */
    private long inputAmount;
    private ImageView recordIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layer.setLayout(R.layout.activity_tixian);
        layer.setTitle("提现");
        // Routed to this class's onClick, which dispatches on the view id.
        layer.getBackButton().setOnClickListener(this);
        TextView tixianRuleTextView = (TextView) findViewById(R.id.link_tixian_rule);
        tixianRuleTextView.setText(Html.fromHtml("查看<u>提现规则</u>"));
        tixianRuleTextView.setOnClickListener(this);

        recordIcon= layer.getRightImageView();
        recordIcon.setImageResource(R.drawable.tixian_record_icon);
        recordIcon.setOnClickListener(this);

        submitButton=layer.getBottomButton();
        submitButton.setText("提现");
        submitButton.setOnClickListener(this);
        // Enabled only by updateSubmitState once the typed amount passes isValidAmount.
        submitButton.setEnabled(false);
        initViews();
    }

    @Override
    public void onLayerReady() {
        refreshLayout.setRefreshing(true);
        onRefresh();
    }

    private void submitCash(){
        HttpRequest request=new HttpRequest("/hdb/cash",true);
        request.setCancelable2(false);
        request.addParam("amt",""+inputAmount);
        request.setTag(this);
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse response, Object... userDatas) {
                if(response.success){//提现成功
                    Intent intent=new Intent(TixianActivity.this,TradeSuccessActivity.class);
                    // Mode 3 makes TradeSuccessActivity show the withdrawal layout and read
                    // applyDate instead of buyTime.
                    intent.putExtra("from",3);
                    intent.putExtra("applyDate",response.data.getString("applyDate"));
                    intent.putExtra("amt",response.data.getLong("amt"));
                    layer.startPageAndFinish(intent);
                }else{
                    layer.showMessage(response.respMsg);
                }
                // The dialog shown in onClick is dismissed on every outcome, including failure.
                loadingDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, String msg, int respCode, Object... userDatas) {
                layer.showMessage(msg);
                loadingDialog.dismiss();
            }
        });

    }

    private void bindCashInfo(JsonObjectWrapper data) {
        maxAmount=data.getLong("exportAmount");
        balanceText.setText(""+AppUtils.formatCentsWithCommas(maxAmount));
        // Looks up a drawable named from the logo index, e.g. index 3 gives bank_3; an id of 0
        // means no such drawable, and the generic card icon is used.
        int id=getBankIconId("bank_"+data.getInt("bankLogoIndex"));
        if(id!=0){
            bankIcon.setImageResource(id);
        }else{
            bankIcon.setImageResource(R.drawable.bank_card_icon);
        }
        bankNameText.setText(data.getString("bankName"));
        String bankCard=data.getString("bankCard");
        // Keeps the last four characters, e.g. 12345678 gives 尾号5678; bankCard needs at least four
        // characters, or substring throws.
        String end="尾号"+bankCard.substring(bankCard.length()-4,bankCard.length());
        bankEndNoText.setText(end);
    }

    private int getBankIconId(String key){
        // Resources.getIdentifier returns 0 when no resource of that name and type exists.
        return getResources().getIdentifier(key,"drawable",getPackageName());
    }

    private void requestReadyInfo(){
        NorlemexLog.info("TixianActivity","doRequest");
        HttpRequest request=new HttpRequest("/hdb/getReadyToCashInfo",true,true);
        request.setCancelable2(false);
        request.setTag(this);
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse response, Object... userDatas) {
                if(response.success){
                    bindCashInfo(response.data);
                    // The content is revealed only after a successful bind, so the fields never
                    // show empty before data.
                    contentContainer.setVisibility(View.VISIBLE);
                }else{
                    layer.showMessage(response.respMsg);
                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int statusCode, String msg, int respCode, Object... userDatas) {
                layer.showMessage(msg);
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void initViews() {
        refreshLayout=layer.getRefreshLayout();
        contentContainer=findViewById(R.id.container);
        loadingDialog=new LoadingDialog(this);
        refreshLayout.setOnRefreshListener(this);
        contentContainer.setVisibility(View.INVISIBLE);
        profitTimeView = (TextView) findViewById(R.id.profit_time_value);
        amountEdit = (EditText) findViewById(R.id.amount_edittext);

        // The filter limits what can be typed, and the watcher re-evaluates the submit button
        // after each change.
        amountEdit.addTextChangedListener(new AmountTextWatcher());
        amountEdit.setFilters(new InputFilter[]{AmountUtils.AMOUNT_FILTER});

        balanceText = (TextView) findViewById(R.id.yuee_text);

        bankIcon = (ImageView) findViewById(R.id.bank_ico);
        bankNameText = (TextView) findViewById(R.id.bank_name);
        bankEndNoText = (TextView) findViewById(R.id.bank_endno);

        // 往后数两个工作日，跳过周六和周日
        Calendar calendar = Calendar.getInstance();
        int count = 0;

        // Steps forward from tomorrow and counts only weekdays, stopping on the second; e.g. from
        // a Thursday it reaches Friday, skips Saturday and Sunday, and ends on Monday. Only
        // weekends are skipped.
        while (count < 2) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.SUNDAY:
                case Calendar.SATURDAY:
                    // Inside the switch, continue goes to the next loop pass without counting the
                    // day.
                    continue;
                default:
                    count++;
                    break;
            }
        }

        String profitTime = DateUtils.MONTH_DAY_FORMAT.format(calendar.getTime()) +
            " 星期" + DateUtils.getWeekdayName(calendar);
        profitTimeView.setText(profitTime);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.exit();
    }

    @Override
    public void onClick(View view) {
        // The default label sits before two other cases, but Java still picks it only when no case
        // id matches.
        switch (view.getId()) {
            case R.id.title_action_back:
                onBackPressed();
                break;
            case R.id.title_action_tool:
                Intent intent=new Intent(this,TixianRecordActivity.class);
                layer.startPage(intent);
                break;
            default:
                break;
            case R.id.primary_submit:
                // Blank or all-space input is rejected before parsing.
                if (TextUtils.isEmpty(amountEdit.getText().toString().trim())) {
                    layer.showMessage("亲，请输入金额");
                } else {
                    String msg = amountEdit.getText().toString().trim();
                    // parseToCents returns -1 for a malformed amount, which the next check turns
                    // into a format message.
                    inputAmount = AmountUtils.parseToCents(msg);
                    if(inputAmount==-1){
                        layer.showMessage("亲，您输入的金额格式有误");
                    }else{
                        // 检查是否超过最大提现金额
                        if (inputAmount > maxAmount) {
                            layer.showMessage("亲，提现" + msg + "元大于您的可提现金额");
                        } else {
                            // The dialog stays up until submitCash's callback dismisses it.
                            loadingDialog.show();
                            submitCash();
                        }
                    }
                }
                break;
            case R.id.link_tixian_rule:
                layer.openWebPage("提现规则", HttpRequest.baseUrl + "/tixian-rule.html");
                break;
        }
    }

    /**
     * Accepts only a well-formed amount whose parsed value lies between 200 and 30000000 inclusive
     * and does not exceed maxAmount; e.g. with maxAmount 100000, 150 and 100001 fail and 5000
     * passes.
     */
    private boolean isValidAmount(String amountStr) {
        if (AmountUtils.isValidAmount(amountStr)) {
            long amountVal = AmountUtils.parseToCents(amountStr);
            if (amountVal < 200 || amountVal > 30000000) {
                return false;
            } else if (amountVal > maxAmount) {
                return false;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    private void updateSubmitState() {
        // The raw, untrimmed text is checked here.
        boolean amountValid = isValidAmount(amountEdit.getText().toString());

        submitButton.setEnabled(amountValid);
    }

    private class AmountTextWatcher extends SimpleTextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
            updateSubmitState();
        }
    }

    @Override
    public void onRefresh() {
        requestReadyInfo();
    }
}
