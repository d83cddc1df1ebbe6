/*
 * Lets the user choose between paying from the account balance and paying by bank card. The inputs
 * arrive through a session named "SelectPaymodeActivity", which onCreate reads and invalidates at
 * once. The choice goes back through a freshly obtained session of the same name under
 * "useBalanceAccount", together with RESULT_OK.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.bean.BankCardBean;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;

/**
 * 选择付款方式的Activity
 *
 */
public class SelectPaymodeActivity extends UIBaseActivity implements View.OnClickListener {

    private TextView balanceBeforeText;
    private TextView balanceText;
    private TextView bankNameText;
    private TextView bankNumText;
    private BankCardBean bankCard;
    private long balance;
    private TextView balanceCannotUseText;
    private boolean useBalance;
    private View balanceRow;
    private View bankRow;
    private ImageView balanceSelectedIcon;
    private ImageView bankSelectedIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_select_paymode);
        layer.setTitle("选择付款方式");
        layer.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        balanceRow = findViewById(R.id.paymode_balance);
        bankRow = findViewById(R.id.paymode_bank);

        // The session is a one-shot handoff. Without it the screen closes immediately; after its
        // three values are read, it is invalidated so they cannot be read twice.
        Session2 session = SessionManager.getSession("SelectPaymodeActivity");
        if (session == null) {
            finish();
            return;
        }
        bankCard = (BankCardBean) session.getAttribute("bank");
        balance = session.getLong("balanceAmount", 0);
        useBalance = session.getBoolean("useBalance");
        session.invalidate();
        // bindViews must follow the session read because it checks balance.
        bindViews();
        showCardInfo();
    }

    private void bindViews() {
        balanceBeforeText = (TextView) findViewById(R.id.balance_amount_before);
        balanceText = (TextView) findViewById(R.id.balanceAmount);
        bankNameText = (TextView) findViewById(R.id.bankName);
        bankNumText = (TextView) findViewById(R.id.bankNum);
        balanceCannotUseText = (TextView) findViewById(R.id.balance_cannot_use);
        balanceSelectedIcon = (ImageView) findViewById(R.id.balance_selected_icon);
        bankSelectedIcon = (ImageView) findViewById(R.id.bank_selected_icon);
        // A zero balance greys the balance row and gets no click listener, leaving the bank card
        // as the only choice.
        if (balance == 0) {
            balanceBeforeText.setTextColor(getResources().getColor(R.color.text_grey));
            balanceCannotUseText.setVisibility(View.VISIBLE);
        } else {
            balanceRow.setOnClickListener(this);
        }
        bankRow.setOnClickListener(this);
    }

    private void showCardInfo() {
        bankNameText.setText(bankCard.getBankName());
        String cardNum = bankCard.getCardNum();
        // Keeps the last four characters, so a card number ending in 1234 shows "尾号1234". The
        // number must have at least four characters, or substring throws.
        String lastFour = "尾号" + cardNum.substring(cardNum.length() - 4, cardNum.length());
        bankNumText.setText(lastFour);
        balanceText.setText("可用余额：" + AppUtils.formatCentsPlain(balance) + "元");
        // Marks the choice passed in by the caller; exactly one of the two icons is made visible.
        if (useBalance) {
            balanceSelectedIcon.setVisibility(View.VISIBLE);
        } else {
            bankSelectedIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.afterFinish();
    }

    @Override
    public void onClick(View view) {
        // Obtains a new session under the same name the caller used, so the caller can read the
        // answer from it after this screen finishes.
        Session2 session = SessionManager.obtainSession("SelectPaymodeActivity", 3000L);
        switch (view.getId()) {
            case R.id.paymode_balance:
                session.setAttribute("useBalanceAccount", true);
                setResult(Activity.RESULT_OK);
                break;

            case R.id.paymode_bank:
                session.setAttribute("useBalanceAccount", false);
                setResult(Activity.RESULT_OK);
                break;

            // Reached only by views other than the two rows; the result is cancelled and the
            // session dropped.
            default:
                setResult(Activity.RESULT_CANCELED);
                session.invalidate();
                break;
        }
        finish();
        layer.afterFinish();
    }

}
