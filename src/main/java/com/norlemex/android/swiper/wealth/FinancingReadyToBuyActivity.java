/*
 * Lets the user buy a product identified by the "sid" extra: a demand product (productType 0) or a
 * fixed-term one (productType 1). When the layer is ready, a refresh calls loadProductInfo, and
 * bindProductInfo stores the response in fields and views. Those fields (canBuyAmount,
 * currentAmount, isAlreadyPurchase, isUseBalance, bankCard) drive the submit-button check in
 * updateSubmitEnabled and the choice of purchase endpoint. Amount edits, the agreement checkbox
 * and results from the card-change and pay-mode screens all re-run that check. A purchase or
 * status query ends in handleBuyResponse, which opens the success screen, offers a status query
 * while the trade is processing, or re-enables submit.
 */
package com.norlemex.android.swiper.wealth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlemex.android.bean.BankCardBean;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.SelectPaymodeActivity;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AmountUtils;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.DateUtils;
import com.norlemex.android.util.JsonObjectWrapper;
import com.norlemex.android.util.LogUtil;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.util.SimpleTextWatcher;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.util.Calendar;

public class FinancingReadyToBuyActivity extends UIBaseActivity implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Button submitButton;

    private EditText amountEdit;
    private TextView nameText, idText, bankNameText, bankEndNoText;
    private TextView bankTipText, changeCardText;
    private View cardTipLayout, buyTipLine;

    private ImageView bankIcon;
    private RelativeLayout balanceLayout, bankLayout;

    private TextView surplusAmountText, balanceText;//被投产品剩余金额值

    private View userInfoLayout, changeCardView, balanceTipLayout;

    private LoadingDialog loadingDialog;
    private SwipeRefreshLayout refreshLayout;
    private View container;
    private TextView balanceBuyText;
    private String title;
    /**
     * Starts as the intent extra and is overwritten by the server value in bindProductInfo; 0
     * requires whole-yuan amounts, any other value multiples of 100 yuan.
     */
    private int productType;
    /**
     * Per-purchase upper limit in cents; isValidAmount rejects anything larger.
     */
    private long canBuyAmount;
    /**
     * Set from the server; when true, bindProductInfo builds bankCard from the response.
     * updatePayModeView also sets it to true for first-time buyers paying by card, after which
     * onActivityResult no longer refreshes the pay-mode views for a new card.
     */
    private boolean support;
    private CheckBox agreeCheckBox;
    /**
     * daikouJS is a JS call that fills the withholding-agreement page with the user's name, masked
     * ID and signing date; it goes both to the agreement web page and to the card-change screen.
     */
    private String userName, credentialsNum, signingDate, daikouJS;
    private BankCardBean bankCard;
    /**
     * True when the server reports the user already holds this product; it hides the identity and
     * card-change views, enables the pay-mode selector and routes purchases to the repeat-buy
     * endpoints.
     */
    private boolean isAlreadyPurchase;
    /**
     * Account balance in cents from balanceAmount; it caps balance purchases and triggers the
     * offer to switch to balance payment.
     */
    private long currentAmount;
    private String sid;
    /**
     * Holds the most recent purchase or status-query request and is reassigned on each call.
     */
    private HttpRequest request;
    /**
     * Set through the pay-mode selector or the switch offer on submit; it only affects endpoint
     * and validation when isAlreadyPurchase is true.
     */
    private boolean isUseBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentWithRefresh(R.layout.activity_financing_ready_to_buy);
        submitButton = layer.getPrimaryButton();

        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        submitButton.setOnClickListener(this);

        // The extras set the title and button text before server data arrives; a type other than 0
        // or 1 leaves both unchanged.
        sid = getIntent().getStringExtra("sid");
        productType = getIntent().getIntExtra("productType", 0);
        if (0 == productType) {
            layer.setTitle("活期转入");
            submitButton.setText("转入");
        } else if (1 == productType) {
            layer.setTitle("定期购买");
            submitButton.setText("购买");
        }
        initViews();
    }

    @Override
    public void onLayerReady() {
        // The spinner is turned on by hand because calling onRefresh directly does not show it;
        // loadProductInfo turns it off in every outcome.
        refreshLayout.setRefreshing(true);
        onRefresh();
    }

    private void initViews() {
        userInfoLayout = findViewById(R.id.user_info_rl);
        changeCardView = findViewById(R.id.change_card);
        changeCardText = (TextView) findViewById(R.id.change_card_tv);
        surplusAmountText = (TextView) findViewById(R.id.surplus_amount);
        nameText = (TextView) findViewById(R.id.name_text);
        idText = (TextView) findViewById(R.id.tv_huoqi_into_id);
        amountEdit = (EditText) findViewById(R.id.amount_edittext);
        agreeCheckBox = (CheckBox) findViewById(R.id.checkbox_huoqi_into);

        TextView agreementTV = (TextView) findViewById(R.id.tv_withhold_agreement);
        bankNameText = ((TextView) findViewById(R.id.bank_name));
        bankEndNoText = ((TextView) findViewById(R.id.bank_endno));
        bankIcon = (ImageView) findViewById(R.id.bank_ico);

        bankLayout = (RelativeLayout) findViewById(R.id.layout_huoqi_into_bank);
        balanceLayout = (RelativeLayout) findViewById(R.id.balance_amount_layout);
        balanceTipLayout = (RelativeLayout) findViewById(R.id.layout_balance_amount_tip);
        balanceText = (TextView) findViewById(R.id.balance_amount_text);
        balanceBuyText = (TextView) findViewById(R.id.buy_balance_amount);
        cardTipLayout = findViewById(R.id.layout_card_tip);
        buyTipLine = findViewById(R.id.buy_tip_line);
        bankTipText = (TextView) findViewById(R.id.tv_bank_tip_1);

        cardTipLayout.setVisibility(View.GONE);
        buyTipLine.setVisibility(View.GONE);

        container = findViewById(R.id.container);
        refreshLayout = layer.getRefreshLayout();
        refreshLayout.setOnRefreshListener(this);

        agreementTV.setText(Html.fromHtml("<u>代扣协议</u>"));
        agreementTV.setOnClickListener(this);

        changeCardView.setOnClickListener(this);
        agreeCheckBox.setOnClickListener(this);
        agreeCheckBox.setOnCheckedChangeListener(this);
        // Content stays invisible until the first successful load, so unbound views are never
        // shown.
        container.setVisibility(View.INVISIBLE);
        amountEdit.addTextChangedListener(new AmountTextWatcher());
        // The filter only limits what can be typed; the amount rules are still checked by
        // isValidAmount on every change.
        amountEdit.setFilters(new InputFilter[]{AmountUtils.AMOUNT_FILTER});

        // 提交按钮 默认设置为disable
        submitButton.setEnabled(false);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setLoadingText("交易中...");
    }

    private void loadProductInfo() {
        HttpRequest req = new HttpRequest("/hdb/getReadyToBuyInfo", true, true);
        req.setShowProgress(false);
        req.addParam("sid", sid);
        req.setContext(this);
        req.send(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int index, ApiResponse result, Object... extra) {
                // Only a successful response reveals the content and re-validates; an error
                // message leaves the current state as it is, and the spinner is cleared in every
                // branch.
                if (result.success) {
                    bindProductInfo(result.data);
                    container.setVisibility(View.VISIBLE);
                    updateSubmitEnabled();
                } else {
                    layer.showToast(result.respMsg);
                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onFailure(int index, String error, int responseCode, Object... extra) {
                layer.showToast(error);
                refreshLayout.setRefreshing(false);
            }
        });
    }


    private void purchase(long amt) {
        // The enabled check also prevents repeat submission: the button is disabled at once and is
        // re-enabled only by a failure or an unsuccessful response.
        if (submitButton.isEnabled()) {
            submitButton.setEnabled(false);
            loadingDialog.setCancelableByUser(false);
            loadingDialog.setLoadingText("交易中...");
            loadingDialog.showLoading();
            layer.hideKeyboard();
            // First purchase uses firstBuyProduct; a repeat buyer paying from balance uses
            // balanceBuyProduct, and one paying by card uses buyProduct.
            if (isAlreadyPurchase) {
                if (isUseBalance) {
                    // 用户已购买产品，使用余额购买
                    request = new HttpRequest("/hdb/balanceBuyProduct", true);
                } else {
                    // 用户已购买产品，使用理财卡购买
                    request = new HttpRequest("/hdb/buyProduct", true);
                }
            } else {
                // 首次购买该产品
                request = new HttpRequest("/hdb/firstBuyProduct", true);
            }
            request.setShowProgress(false);
            request.setTimeout(50000L);
            request.addParam("sid", sid);
            request.addParam("title", title);
            // Card fields are left out whenever bankCard is null.
            if (bankCard != null) {
                request.addParam("bankCard", bankCard.getCardNum());
                request.addParam("bankName", bankCard.getBankName());
            }
            request.addParam("userName", userName);
            request.addParam("credentialsNum", credentialsNum);
            if (bankCard != null) {
                request.addParam("bankCode", bankCard.getBankCode());
            }
            request.addParam("productType", productType + "");
            // amt is the same cents value that isValidAmount checked.
            request.addParam("amt", amt + "");
            request.setContext(this);
            request.send(new HttpClient.ResponseCallback<ApiResponse>() {
                @Override
                public void onSuccess(int index, ApiResponse apiResponse, Object... extra) {
                    loadingDialog.hideLoading();
                    handleBuyResponse(apiResponse);
                }

                @Override
                public void onFailure(int index, String error, int responseCode, Object... extra) {
                    layer.showToast(error);
                    loadingDialog.hideLoading();
                    submitButton.setEnabled(true);
                }
            });
        }
    }

    /**
     * 对话框提示（立即查询和稍后查询）
     */
    private void showProcessingDialog(String msg) {
        // The dialog cannot be cancelled, so one of the two buttons must be chosen;
        // handleBuyResponse re-enables submit right after showing it.
        new AlertDialog.Builder(asContext()).setTitle("提示").setMessage(msg)
                .setPositiveButton("立即查询", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        queryBuyResult();
                        dialog.dismiss();
                    }
                }).setNegativeButton("稍后查询", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * 调用getBuyProductInfo接口查询交易结果
     */
    protected void queryBuyResult() {
        // 先显示查询中
        loadingDialog.setCancelableByUser(false);
        loadingDialog.setLoadingText("查询中...");
        loadingDialog.showLoading();

        // The response goes through handleBuyResponse just like a purchase, so a result that is
        // still processing shows the dialog again and the user can keep querying.
        request = new HttpRequest("/hdb/getBuyProductInfo", true, true);
        request.setShowProgress(false);
        request.setTimeout(50000L);
        request.setContext(this);

        request.send(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int index, ApiResponse apiResponse, Object... extra) {
                loadingDialog.hideLoading();
                handleBuyResponse(apiResponse);
            }

            @Override
            public void onFailure(int index, String error, int responseCode, Object... extra) {
                // A transport failure only shows the error; the submit button's state is left
                // unchanged.
                loadingDialog.hideLoading();
                layer.showToast(error);
            }
        });
    }

    private void handleBuyResponse(ApiResponse response) {
        if (response.success) {
            Intent intent = new Intent(this, TradeSuccessActivity.class);
            // from is 1 for demand and 2 for fixed-term, telling TradeSuccessActivity which kind
            // of trade completed; other types send no from extra.
            if(productType == 0){
                intent.putExtra("from",1);
            }else if(productType == 1){
                intent.putExtra("from",2);
            }
            // amt and buyTime come from the response rather than the input, so the success screen
            // shows the server's record.
            long amt = response.data.getLong("amt");
            String buyTime = response.data.getString("buyTime");
            intent.putExtra("title",title);
            intent.putExtra("amt",amt);
            intent.putExtra("buyTime",buyTime);
            layer.startActivity(intent);
        } else {
            // Either the PROCESSING code or this exact message text marks a pending trade.
            if (response.respCode.equals("PROCESSING") || response.respMsg.equals("处理中.")) {
                showProcessingDialog("交易处理中，是否查询交易状态？");
            } else {
                layer.showToast(response.respMsg);
            }
            // Every unsuccessful response re-enables submit so the user can retry.
            submitButton.setEnabled(true);
        }
    }

    private void bindProductInfo(JsonObjectWrapper wrapper) {
        signingDate = wrapper.getString("signingDate");
        support = wrapper.getBoolean("support");
        isAlreadyPurchase = wrapper.getBoolean("isAlreadyPurchase");

        currentAmount = wrapper.getLong("balanceAmount");
        balanceText.setText("账户余额：" + AppUtils.formatCentsWithCommas(currentAmount) + "元");
        balanceBuyText.setText(AppUtils.formatCentsWithCommas(currentAmount));

        userName = wrapper.getString("userName");
        title = wrapper.getString("title");
        // Overrides the productType from the intent, so validation and the success extra follow
        // the server.
        productType = wrapper.getInt("productType");

        nameText.setText(userName);
        bankTipText.setText(getString(R.string.bank_tip, userName));
        credentialsNum = wrapper.getString("credentialsNum");
        // Keeps the first three characters of the ID number and masks the rest; credentialsNum
        // must have at least three characters or substring throws.
        String idEnd = credentialsNum.substring(0, 3) + "***************";
        idText.setText(idEnd);
        // Values are escaped because they sit inside single-quoted JS string literals; a null
        // value becomes the text null through string concatenation.
        daikouJS = "fill('" + escapeJs(userName) + "','" + escapeJs(idEnd) + "','" + escapeJs(signingDate) + "');";

        if (1 == productType) {
            amountEdit.setHint("100元起购，金额为100的整数倍");
            findViewById(R.id.profit_hint).setVisibility(View.GONE);
        } else {
            amountEdit.setHint("1元起购，金额为整数");
            findViewById(R.id.profit_hint).setVisibility(View.VISIBLE);
            TextView profitTime = (TextView) findViewById(R.id.profit_time_value);
            Calendar calendar = Calendar.getInstance();
            int days = 0;
            // Counts forward two weekdays from today, skipping Saturday and Sunday: from a
            // Thursday it reaches Friday (1) then Monday (2); from a Friday, Monday (1) then
            // Tuesday (2).
            while (days < 2) {
                calendar.add(Calendar.DAY_OF_YEAR, 1);
                int w = calendar.get(Calendar.DAY_OF_WEEK);
                switch (w) {
                    case Calendar.SATURDAY:
                    case Calendar.SUNDAY:
                        break;
                    default:
                        days++;
                        break;
                }
            }
            profitTime.setText(DateUtils.MONTH_DAY_FORMAT.format(calendar.getTime()) + " 星期" + DateUtils.getWeekdayName(calendar));
        }

        canBuyAmount = wrapper.getLong("canBuyAmount");
        surplusAmountText.setText(AppUtils.formatCentsWithCommas(canBuyAmount));
        if (support) {
            updatePayModeView();
            // A card already chosen on the card-change screen is kept across refreshes instead of
            // being replaced by the server's card.
            if (bankCard == null) {
                bankCard = new BankCardBean();
                bankCard.setBankCode(wrapper.getString("bankCode"));
                bankCard.setBankLogoIndex(wrapper.getInt("bankLogoIndex"));
                bankCard.setBankName(wrapper.getString("bankName"));
                bankCard.setCardNum(wrapper.getString("bankCard"));
            }
        }

        // 已购买过该产品
        if (isAlreadyPurchase) {
            // Repeat buyers see no identity or card-change views; the bank and balance rows become
            // clickable and open the pay-mode selector instead.
            userInfoLayout.setVisibility(View.GONE);
            changeCardView.setVisibility(View.GONE);

            findViewById(R.id.hint_icon).setVisibility(View.INVISIBLE);
            findViewById(R.id.hint_icon0).setVisibility(View.VISIBLE);

            balanceTipLayout.setVisibility(View.VISIBLE);
            bankLayout.setOnClickListener(this);
            balanceLayout.setOnClickListener(this);
            findViewById(R.id.right_icon0).setVisibility(View.VISIBLE);
        }
        // Runs even when support is false; with no card it leaves the card views untouched.
        showBankCardInfo();
    }

    // 转义后放入单引号包围的JS字符串
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a'b becomes a\'b.
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private void showBankCardInfo() {
        if (bankCard != null) {
            bankNameText.setText(bankCard.getBankName());
            String cardNo = bankCard.getCardNum();
            // Shows the last four characters of the card number, which must have at least four.
            String end = "尾号" + cardNo.substring(cardNo.length() - 4, cardNo.length());
            bankEndNoText.setText(end);
            // getIdentifier returns 0 when no drawable named bank_ plus the index exists, which
            // selects the generic card icon.
            int resId = getBankLogoResId("bank_" + bankCard.getBankLogoIndex());
            if (resId != 0) {
                bankIcon.setImageResource(resId);
            } else {
                bankIcon.setImageResource(R.drawable.bank_card_icon);
            }
        }
    }

    private void updateSubmitEnabled() {
        boolean result = isValidAmount(amountEdit.getText().toString()) && agreeCheckBox.isChecked();
        // First-time buyers also need an ID number for which getIdCardError returns 0 and a
        // non-null bankCard.
        if (!isAlreadyPurchase) {
            result = result && AppUtils.getIdCardError(credentialsNum) == 0 && bankCard != null;
        }
        submitButton.setEnabled(result);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 20 comes from the card-change screen, which returns the card through the
        // RegularChangeCardActivity session rather than the intent; the session is invalidated
        // once read.
        if (20 == requestCode && RESULT_OK == resultCode) {
            Session2 session = SessionManager.getSession("RegularChangeCardActivity");
            if (session != null) {
                bankCard = (BankCardBean) session.getAttribute("bankBean");
                LogUtil.info("FinancingReadyToBuyActivity",String.valueOf(bankCard));
                if (bankCard != null) {
                    // While support is false the pay-mode views have not been set up, so they are
                    // updated now; for first-time buyers updatePayModeView then sets support to
                    // true.
                    if (!support) {
                        updatePayModeView();
                    }
                    showBankCardInfo();
                }
                session.invalidate();
            }
        } else if (21 == requestCode && RESULT_OK == resultCode) {
            Session2 session = SessionManager.getSession("SelectPaymodeActivity");
            if (session != null) {
                isUseBalance = session.getBoolean("useBalanceAccount");
                updatePayModeView();
                session.invalidate();
            }
        }
        // Runs for every result, cancellations included, because a new card or pay mode can change
        // whether the input is valid.
        updateSubmitEnabled();
    }

    /**
     * Amounts are checked in cents: type 0 needs a multiple of 100 (whole yuan), other types a
     * multiple of 10000 (100 yuan), and every amount must be positive and at most canBuyAmount.
     * For example, 150.50 parses to 15050 and fails type 0 because 15050 % 100 = 50; 300 parses to
     * 30000 and passes type 1 when canBuyAmount is at least 30000.
     */
    private boolean isValidAmount(String amount) {
        if (AmountUtils.isValidAmount(amount)) {
            long value = AmountUtils.parseToCents(amount);
            if (value > 0) {
                if (productType == 0) {
                    if (value % 100 != 0) {
                        return false;
                    }
                } else {
                    if (value % 10000 != 0) {
                        return false;
                    }
                }
                if (value > canBuyAmount) return false;
            } else {
                return false;
            }
            // The balance cap applies only to repeat buyers paying from balance; all other cases
            // pass here.
            return !isAlreadyPurchase || !isUseBalance || value <= currentAmount;
        } else {
            return false;
        }
    }

    private void updatePayModeView() {
        // Balance mode shows only the balance row; card mode shows the card row together with its
        // tip views.
        if (isUseBalance) {
            balanceLayout.setVisibility(View.VISIBLE);
            bankLayout.setVisibility(View.GONE);
            buyTipLine.setVisibility(View.GONE);
            cardTipLayout.setVisibility(View.GONE);
        } else {
            balanceLayout.setVisibility(View.GONE);
            bankLayout.setVisibility(View.VISIBLE);
            cardTipLayout.setVisibility(View.VISIBLE);
            buyTipLine.setVisibility(View.VISIBLE);
            // First-time buyers paying by card get the change-card label, and support is set so
            // later card results skip this call in onActivityResult.
            if (!isAlreadyPurchase) {
                changeCardText.setText("更改理财卡");
                support = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.playBackTransition();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.primary_submit:
                final long totalAmt = AmountUtils.parseToCents(amountEdit.getText().toString());
                // Repeat buyers paying by card whose balance covers the amount are offered a
                // switch to balance. On OK the mode flips before purchase, so balanceBuyProduct is
                // used; cancel closes the dialog without buying.
                if (isAlreadyPurchase && !isUseBalance && totalAmt <= currentAmount) {
                    new AlertDialog.Builder(this).setMessage("您的余额已足够购买该项理财产品，是否切换为余额购买？")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    isUseBalance = true;
                                    updatePayModeView();
                                    purchase(totalAmt);
                                }
                            }).setNegativeButton(android.R.string.cancel, null).show();
                } else {
                    purchase(totalAmt);
                }
                break;
            case R.id.tv_withhold_agreement:
                // The agreement page is opened with daikouJS so it shows the user's details.
                layer.openWebPage("代扣协议", HttpRequest.baseUrl + "/agreement-daikou.html", daikouJS);
                break;
            case R.id.layout_huoqi_into_bank:
            case R.id.balance_amount_layout:
                // Both rows call the selector, which does nothing unless the user is a repeat
                // buyer.
                openPaymodeSelector();
                break;
            case R.id.change_card:
                Intent changeCardIntent = new Intent(this, FinancingChangeCardActivity.class);
                // The displayed name and masked ID are passed instead of the raw ID number; the
                // chosen card returns in onActivityResult under request code 20.
                changeCardIntent.putExtra("name", nameText.getText());
                changeCardIntent.putExtra("id", idText.getText());
                changeCardIntent.putExtra("daikouJS", daikouJS);
                layer.startActivityForResult(changeCardIntent, 20);
                break;
        }
    }

    private void openPaymodeSelector() {
        if (isAlreadyPurchase) {
            // The current card, balance and mode are passed through a named session, and the
            // selector's answer returns in onActivityResult under request code 21.
            Session2 session2 = SessionManager.createSession("SelectPaymodeActivity", 3000L);
            Intent intent = new Intent(this, SelectPaymodeActivity.class);
            session2.setAttribute("bank", bankCard);
            session2.setAttribute("balanceAmount", currentAmount);
            session2.setAttribute("useBalance", isUseBalance);
            layer.startActivityForResult(intent, 21);
        }
    }

    private int getBankLogoResId(String name) {
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }

    @Override
    public void onRefresh() {
        loadProductInfo();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateSubmitEnabled();
    }

    /**
     * Re-validates after every edit so the submit button follows the typed amount.
     */
    private class AmountTextWatcher extends SimpleTextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
            updateSubmitEnabled();
        }
    }
}
