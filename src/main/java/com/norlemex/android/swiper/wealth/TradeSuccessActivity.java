/*
 * Confirmation page for three kinds of finished trade, chosen by the integer extra from: 2 shows
 * 购买成功 for a product purchase, 1 shows 转入成功, and 3 shows 提现成功 for a withdrawal sent by
 * TixianActivity. onCreate reads the amount and time extras before bindViews, because bindViews
 * picks texts, labels and visibility from fromType and those values. Shown dates come from
 * DateUtils.getWorkdayAfter on the passed time, with offsets 0, 1 or 2. Refresh loads nothing, and
 * the confirm button simply leaves the page.
 */
package com.norlemex.android.swiper.wealth;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.DateUtils;

public class TradeSuccessActivity extends UIBaseActivity
    implements SwipeRefreshLayout.OnRefreshListener,View.OnClickListener {

    private SwipeRefreshLayout refreshLayout;
    private Button confirmButton;

    private ImageView iconView;
    private TextView titleText;
    private TextView amountText;
    private TextView dateText;
    private TextView labelText1;
    private TextView detailText1;
    private TextView labelText2;
    private TextView detailText2;
    private View extraLayout;

    private int fromType;
    private String amountStr;
    private long amount;
    private String title="";
    private String time="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which matches no branch in bindViews: no title is set and the
        // layout keeps its defaults.
        fromType=getIntent().getIntExtra("from",0);
        amount=getIntent().getLongExtra("amt",0);
        // Formatted once here and reused by every mode's text.
        amountStr= AppUtils.formatCentsPlain(amount);
        // Only the purchase mode carries a product title.
        if(fromType==2){
            title=getIntent().getStringExtra("title");
        }
        // The withdrawal mode gets its time as applyDate; the other modes read buyTime.
        if(fromType==3){
            time=getIntent().getStringExtra("applyDate");
        }else{
            time=getIntent().getStringExtra("buyTime");
        }
        layer.setLayout(R.layout.activity_tradesuccess);
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        refreshLayout=layer.getRefreshLayout();
        refreshLayout.setOnRefreshListener(this);
        confirmButton=layer.getBottomButton();
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(this);
        bindViews();
    }



    @Override
    public void onLayerReady() {

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads nothing here; it only stops the spinner after 5000 ms.
        Handler handler=new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        },5000);
    }

    private void bindViews() {
        iconView=(ImageView)findViewById(R.id.icon1);
        titleText=(TextView)findViewById(R.id.text_1_1);
        amountText=(TextView)findViewById(R.id.text_1_2);
        dateText=(TextView)findViewById(R.id.text_1_3);
        labelText1=(TextView)findViewById(R.id.text_2_1);
        detailText1=(TextView)findViewById(R.id.text_2_2);
        labelText2=(TextView)findViewById(R.id.text_3_1);
        detailText2=(TextView)findViewById(R.id.text_3_2);
        extraLayout=findViewById(R.id.layout_trade_success_3);
        // Each mode fills the same slots differently; offsets 1 and 2 feed the extra rows that
        // modes 1 and 3 make visible.
        if(fromType==2){
            layer.setTitle("购买成功");
            titleText.setText("成功购买"+title);
            amountText.setText(amountStr+"元");
            dateText.setText(DateUtils.getWorkdayAfter(time,0));
        }else if(fromType==1){
            layer.setTitle("转入成功");
            titleText.setText("成功购买掌富宝活期"+amountStr+"元");
            amountText.setVisibility(View.GONE);
            dateText.setText(DateUtils.getWorkdayAfter(time,0));
            detailText1.setVisibility(View.VISIBLE);
            detailText2.setVisibility(View.VISIBLE);
            labelText1.setText("开始计算收益");
            labelText2.setText("收益到账");
            detailText1.setText(DateUtils.getWorkdayAfter(time,1));
            detailText2.setText(DateUtils.getWorkdayAfter(time,2));
        }else if(fromType==3){
            // The fee text depends only on the amount, via the threshold in getFeeRate.
            String feeRate=getFeeRate(amount);
            layer.setTitle("提现成功");
            titleText.setText("提现申请成功"+amountStr+"元\n提现手续费"+feeRate+"元");
            amountText.setVisibility(View.GONE);
            dateText.setText(DateUtils.getWorkdayAfter(time,0));
            labelText1.setText("预计到账时间");
            detailText1.setVisibility(View.VISIBLE);
            detailText1.setText(DateUtils.getWorkdayAfter(time,1));
            iconView.setImageResource(R.drawable.status_turnout_success);
            // Only the withdrawal mode hides this section; it shows one extra row instead of two.
            extraLayout.setVisibility(View.GONE);
        }
    }

    private String getFeeRate(long amt){
        // Below 5000000 the fee text is 1, from 5000000 up it is 5; e.g. 4999999 gives 1 and
        // 5000000 gives 5.
        if(amt < 5000000){
            return "1";
        }else{
            return "5";
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.exit();
    }

    @Override
    public void onClick(View v) {
        // Only the confirm button is handled, and it leaves the page the same way back does.
        switch (v.getId()){
            case R.id.primary_submit:
                onBackPressed();
                break;
        }
    }
}
